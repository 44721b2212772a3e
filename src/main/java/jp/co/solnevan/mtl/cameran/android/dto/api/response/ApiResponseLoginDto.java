/*
 * Login response holding the auth token returned by the server, on top of what ApiResponseDto
 * carries. writeToParcel lets the parent write first and then appends the token; the Parcel
 * constructor reads in that same order, and CREATOR rebuilds instances through it.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ログインレスポンス
 *
 */
public class ApiResponseLoginDto extends ApiResponseDto implements Parcelable {

	/** インテントパラメータの名前 */
	public static final String PARAM_KEY = ApiResponseLoginDto.class.getCanonicalName();

	/** 認証トークン */
	public String token;
	
	public ApiResponseLoginDto() {}
	
	/**
	 * super(source) must run before reading token so the read position matches where writeToParcel
	 * put it.
	 */
	public ApiResponseLoginDto(Parcel source) {
		super(source);
		token = source.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(token);
	}

	public static final Creator<ApiResponseLoginDto> CREATOR = new Creator<ApiResponseLoginDto>() {
		@Override
		public ApiResponseLoginDto[] newArray(int size) {
			return new ApiResponseLoginDto[size];
		}

		@Override
		public ApiResponseLoginDto createFromParcel(Parcel source) {
			return new ApiResponseLoginDto(source);
		}
	};
}
