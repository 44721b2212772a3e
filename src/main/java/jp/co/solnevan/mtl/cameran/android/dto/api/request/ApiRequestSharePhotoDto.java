/*
 * Photo upload request whose comment, kind and photo are all Strings, including the photo data
 * itself. Through the base class each becomes a parameter, and an empty comment is dropped rather
 * than sent empty. The photo string is also carried whole in the parcel, after token, comment and
 * kind.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 写真アップロードリクエスト
 *
 */
public class ApiRequestSharePhotoDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestSharePhotoDto.class.getCanonicalName();
	
	/** コメント文 */
	public String comment;
	
	/** 種別 */
	public String kind;
	
	/** 写真データ */
	public String photo;
	
	public ApiRequestSharePhotoDto() {
	}

	/**
	 * Reads comment, kind and photo after super, the order writeToParcel writes them.
	 */
	public ApiRequestSharePhotoDto(Parcel src) {
		super(src);
		comment = src.readString();
		kind = src.readString();
		photo = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(comment);
		dest.writeString(kind);
		dest.writeString(photo);
	}

	public static final Creator<ApiRequestSharePhotoDto> CREATOR = new Creator<ApiRequestSharePhotoDto>() {
		@Override
		public ApiRequestSharePhotoDto[] newArray(int size) {
			return new ApiRequestSharePhotoDto[size];
		}

		@Override
		public ApiRequestSharePhotoDto createFromParcel(Parcel source) {
			return new ApiRequestSharePhotoDto(source);
		}
	};
}
