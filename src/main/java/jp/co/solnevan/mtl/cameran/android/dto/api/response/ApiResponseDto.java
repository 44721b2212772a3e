package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every API response: the status the server returns.
 */
public class ApiResponseDto implements Parcelable {

	/** ApiConstants.Value.SUCCESS on success */
	public String status;

	public ApiResponseDto() {}

	public ApiResponseDto(Parcel source) {
		status = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
	}

}
