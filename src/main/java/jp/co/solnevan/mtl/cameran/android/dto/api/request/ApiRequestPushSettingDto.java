/*
 * Push notification setting request: the device token and the on/off status, both Strings, plus
 * the inherited auth token. Null or empty values are left out of the parameters by the base class.
 * Parcel order is token, deviceToken, pushSetting on both sides.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Push通知設定登録リクエストパラメータ
 *
 */
public class ApiRequestPushSettingDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestPushSettingDto.class.getCanonicalName();

	/** Push通知トークン */
	public String deviceToken;
	/** Push通知on/offステータス */
	public String pushSetting;

	public ApiRequestPushSettingDto() {
	}

	/**
	 * Reads deviceToken then pushSetting after super, the order writeToParcel uses; both are
	 * strings, so swapping them would not fail but would swap the values.
	 */
	public ApiRequestPushSettingDto(Parcel src) {
		super(src);
		deviceToken = src.readString();
		pushSetting = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(deviceToken);
		dest.writeString(pushSetting);
	}

	public static final Creator<ApiRequestPushSettingDto> CREATOR = new Creator<ApiRequestPushSettingDto>() {
		@Override
		public ApiRequestPushSettingDto[] newArray(int size) {
			return new ApiRequestPushSettingDto[size];
		}

		@Override
		public ApiRequestPushSettingDto createFromParcel(Parcel source) {
			return new ApiRequestPushSettingDto(source);
		}
	};
}
