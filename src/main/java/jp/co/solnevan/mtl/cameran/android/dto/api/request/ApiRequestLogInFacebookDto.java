/*
 * Facebook login request parameters: user id, access token, user name and profile image URL, on
 * top of the inherited auth token. They become query parameters through the base class's
 * reflection, where null fields are omitted. Parcel order is token, facebookId, facebookToken,
 * fbName, fbImageUrl on both write and read.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebookアカウントログインリクエストパラメータ
 *
 */
public class ApiRequestLogInFacebookDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestLogInFacebookDto.class.getCanonicalName();
	
	/** FacebookのユーザID */
	public String facebookId;
	/** Facebookのトークン */
	public String facebookToken;
	/** Facebookのユーザ名 */
	public String fbName;
	/** Facebookプロフィール画像 */
	public String fbImageUrl;

	public ApiRequestLogInFacebookDto() {
	}

	/**
	 * A field added here must also be written at the same position in writeToParcel, or every
	 * later string lands in the wrong field.
	 */
	public ApiRequestLogInFacebookDto(Parcel src) {
		super(src);
		facebookId = src.readString();
		facebookToken = src.readString();
		fbName = src.readString();
		fbImageUrl = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(facebookId);
		dest.writeString(facebookToken);
		dest.writeString(fbName);
		dest.writeString(fbImageUrl);
	}

	public static final Creator<ApiRequestLogInFacebookDto> CREATOR = new Creator<ApiRequestLogInFacebookDto>() {
		@Override
		public ApiRequestLogInFacebookDto[] newArray(int size) {
			return new ApiRequestLogInFacebookDto[size];
		}

		@Override
		public ApiRequestLogInFacebookDto createFromParcel(Parcel source) {
			return new ApiRequestLogInFacebookDto(source);
		}
	};
}
