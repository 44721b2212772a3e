/*
 * Photo upload response with two URLs, url and imageUrl. The parent part is parcelled first, then
 * url, then imageUrl, and the Parcel constructor reads them back in that order.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiResponseSharePhotoDto extends ApiResponseDto implements Parcelable {

	/** インテントパラメータの名前 */
	public static final String PARAM_KEY = ApiResponseSharePhotoDto.class.getCanonicalName();

	/** レスポンス URL*/
	public String url;
	public String imageUrl;
	
	public ApiResponseSharePhotoDto() {}
	
	/**
	 * super(source) runs first so the two strings are read from where writeToParcel put them, url
	 * before imageUrl.
	 */
	public ApiResponseSharePhotoDto(Parcel source) {
		super(source);
		url = source.readString();
		imageUrl = source.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(url);
		dest.writeString(imageUrl);
	}

	public static final Creator<ApiResponseSharePhotoDto> CREATOR = new Creator<ApiResponseSharePhotoDto>() {
		@Override
		public ApiResponseSharePhotoDto[] newArray(int size) {
			return new ApiResponseSharePhotoDto[size];
		}

		@Override
		public ApiResponseSharePhotoDto createFromParcel(Parcel source) {
			return new ApiResponseSharePhotoDto(source);
		}
	};
}
