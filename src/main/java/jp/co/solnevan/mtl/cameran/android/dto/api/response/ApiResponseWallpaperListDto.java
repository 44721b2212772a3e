/*
 * Wallpaper list response with an error string, a count and a list of WallpaperDto. The parcel
 * holds the parent part, then error, count and the list, written through writeTypedList and read
 * back with WallpaperDto.CREATOR. count is parcelled as its own int and is not taken from the list
 * size, so the two only agree if whoever fills the object sets both.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;

/**
 * 壁紙リストレスポンス
 * 
 * @see jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto
 */
public class ApiResponseWallpaperListDto extends ApiResponseDto implements Parcelable {
	
	/** インテントパラメータの名前 */
	public static final String PARAM_KEY = ApiResponseWallpaperListDto.class.getCanonicalName();
	
	/**
	 * error is parcelled first among this class's fields, before count.
	 */
	public String error;
	/** リスト件数 */
	public int count;
	/** WallpaperDtoリスト */
	public ArrayList<WallpaperDto> wallpaperList;
	
	public ApiResponseWallpaperListDto() {}
	
	public ApiResponseWallpaperListDto(Parcel source) {
		super(source);
		// error
		error = source.readString();
		// readInt pairs with writeInt(count); the typed list must be read last because it was
		// written last.
		count = source.readInt();
		wallpaperList = source.createTypedArrayList(WallpaperDto.CREATOR);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// error
		dest.writeString(error);
		// count
		dest.writeInt(count);
		// WallpaperDtoリスト
		dest.writeTypedList(wallpaperList);
	}

	public static final Creator<ApiResponseWallpaperListDto> CREATOR
	= new Creator<ApiResponseWallpaperListDto>() {

		@Override
		public ApiResponseWallpaperListDto[] newArray(int size) {
			return new ApiResponseWallpaperListDto[size];
		}

		@Override
		public ApiResponseWallpaperListDto createFromParcel(Parcel source) {
			return new ApiResponseWallpaperListDto(source);
		}
	};
}
