/*
 * Notice list request carrying a locale and a page number besides the token. page is an int, so
 * the base class's reflection always sends it, e.g. page=0 when it was never set, while a null
 * locale is left out.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * お知らせリストリクエストDTO
 *
 */
public class ApiRequestNoticeDto extends ApiRequestDto implements Parcelable {
	
	/** インテントパラメータ名 */
	public static final String PARAM_NAME = ApiRequestNoticeDto.class.getCanonicalName();
	
	/** 言語情報 */
	public String locale;
	/** ページ番号 */
	public int page;
	
	public ApiRequestNoticeDto() {
	}
	
	public ApiRequestNoticeDto(Parcel src) {
		super(src);
		locale = src.readString();
		// page follows locale as an int, matching the order and types in writeToParcel.
		page = src.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(locale);
		dest.writeInt(page);
	}

	public static final Creator<ApiRequestNoticeDto> CREATOR = new Creator<ApiRequestNoticeDto>() {
		@Override
		public ApiRequestNoticeDto[] newArray(int size) {
			return new ApiRequestNoticeDto[size];
		}

		@Override
		public ApiRequestNoticeDto createFromParcel(Parcel source) {
			return new ApiRequestNoticeDto(source);
		}
	};
}
