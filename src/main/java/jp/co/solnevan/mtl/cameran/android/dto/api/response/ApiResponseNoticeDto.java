/*
 * Notice list response: a total count kept as a String and a list of NoticeItemDto entries. The
 * parent part is parcelled first, then count, then the list through the typed-list calls that use
 * NoticeItemDto.CREATOR for each element.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * お知らせリスト返却DTO
 *
 */
public class ApiResponseNoticeDto extends ApiResponseDto implements Parcelable {

	/** インテントパラメータの名前 */
	public static String PARAM_NAME = ApiResponseNoticeDto.class.getCanonicalName();
	/** お知らせの全数 */
	public String count;
	/** お知らせの具体的な内容 */
	public ArrayList<NoticeItemDto> itemList;
	
	public ApiResponseNoticeDto() {}
	
	public ApiResponseNoticeDto(Parcel parcel) {
		super(parcel);
		// count is read before the list, mirroring writeToParcel. A null itemList is written by
		// writeTypedList as a -1 length, so createTypedArrayList gives it back as null.
		count = parcel.readString();
		// DTOの配列の場合下記の方法で読み取る
		itemList = parcel.createTypedArrayList(NoticeItemDto.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(count);
		// DTOの配列は下記の方法で書き込む
		dest.writeTypedList(itemList);
	}
	
	public static final Creator<ApiResponseNoticeDto> CREATOR
	= new Creator<ApiResponseNoticeDto>() {
		
		@Override
		public ApiResponseNoticeDto[] newArray(int size) {
			return new ApiResponseNoticeDto[size];
		}
		
		@Override
		public ApiResponseNoticeDto createFromParcel(Parcel source) {
			return new ApiResponseNoticeDto(source);
		}
	};
}
