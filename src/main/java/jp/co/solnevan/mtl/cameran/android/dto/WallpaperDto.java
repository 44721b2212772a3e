package jp.co.solnevan.mtl.cameran.android.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wallpaper of the server's list, also kept as JSON in AppPref.
 */
public class WallpaperDto implements Parcelable {

	/** newFlg of a wallpaper marked new */
	public static int NEW_WALLPAPER = 1;

	public String name;
	/** Absolute URL of the full-size image */
	public String imageUrl;
	/** Absolute URL of the thumbnail */
	public String imageUrlSmall;
	/** Raised when the images change */
	public int version;
	public int newFlg;

	public WallpaperDto() {}

	public WallpaperDto(Parcel source) {
		name = source.readString();
		imageUrl = source.readString();
		imageUrlSmall = source.readString();
		version = source.readInt();
		newFlg = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(imageUrl);
		dest.writeString(imageUrlSmall);
		dest.writeInt(version);
		dest.writeInt(newFlg);
	}

	public static final Creator<WallpaperDto> CREATOR = new Creator<WallpaperDto>() {
		@Override
		public WallpaperDto[] newArray(int size) {
			return new WallpaperDto[size];
		}

		@Override
		public WallpaperDto createFromParcel(Parcel source) {
			return new WallpaperDto(source);
		}
	};
}
