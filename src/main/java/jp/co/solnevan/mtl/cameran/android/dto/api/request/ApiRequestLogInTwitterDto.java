/*
 * Twitter login request parameters: numeric user id, name, screen name and profile image URL, plus
 * the inherited token. twitterId is a primitive long, so the base class's reflection never sees it
 * as null and always sends it as decimal text, e.g. twitterId=0 when left unset. The string fields
 * are dropped from the parameters when null or empty.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Twitterアカウントログインリクエストパラメータ
 *
 */
public class ApiRequestLogInTwitterDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestLogInTwitterDto.class.getCanonicalName();
	
	/** TwitterのユーザID */
	public long twitterId;
	/** Twitterのユーザ名 */
	public String twName;
	/** Twitterのユーザスクリーン名 */
	public String twScreenName;
	/** Twitterのプロフィール画像 */
	public String twImageUrl;

	public ApiRequestLogInTwitterDto() {
	}

	public ApiRequestLogInTwitterDto(Parcel src) {
		super(src);
		// readLong pairs with writeLong in writeToParcel; a type mismatch would shift every value
		// read after it.
		twitterId = src.readLong();
		twName = src.readString();
		twScreenName = src.readString();
		twImageUrl = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(twitterId);
		dest.writeString(twName);
		dest.writeString(twScreenName);
		dest.writeString(twImageUrl);
	}

	public static final Creator<ApiRequestLogInTwitterDto> CREATOR = new Creator<ApiRequestLogInTwitterDto>() {
		@Override
		public ApiRequestLogInTwitterDto[] newArray(int size) {
			return new ApiRequestLogInTwitterDto[size];
		}

		@Override
		public ApiRequestLogInTwitterDto createFromParcel(Parcel source) {
			return new ApiRequestLogInTwitterDto(source);
		}
	};
}
