/*
 * Login request parameters: device uuid, locale and push device token, sent next to the inherited
 * auth token. The public fields reach the API through the base class's reflection, where nulls are
 * left out, and PARAM_NAME is skipped there because it is static.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ログインリクエストDTO
 *
 */
public class ApiRequestLogInDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestLogInDto.class.getCanonicalName();
	
	/** UUID */
	public String uuid;
	/** ロケール */
	public String locale;
	/** Push通知のデバイストークン */
	public String deviceToken;

	public ApiRequestLogInDto() {
	}
	
	/**
	 * Reads token through super, then uuid, locale and deviceToken, the exact order writeToParcel
	 * writes them.
	 */
	public ApiRequestLogInDto(Parcel src) {
		super(src);
		uuid = src.readString();
		locale = src.readString();
		deviceToken = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(uuid);
		dest.writeString(locale);
		dest.writeString(deviceToken);
	}

	public static final Creator<ApiRequestLogInDto> CREATOR = new Creator<ApiRequestLogInDto>() {
		@Override
		public ApiRequestLogInDto[] newArray(int size) {
			return new ApiRequestLogInDto[size];
		}

		@Override
		public ApiRequestLogInDto createFromParcel(Parcel source) {
			return new ApiRequestLogInDto(source);
		}
	};
}
