/*
 * One notice entry, the element type of ApiResponseNoticeDto.itemList, parcelled field by field
 * with no parent part. It holds a key, a sort key, title, timestamp text, content, a version and a
 * new flag. NEW_NOTICE and OLD_NOTICE hold 1 and 0, the values documented for newNotice. CREATOR
 * is what ApiResponseNoticeDto passes to createTypedArrayList to rebuild each entry.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * お知らせDTO
 *
 */
public class NoticeItemDto implements Parcelable {

	/** インテントパラメータの名前 */
	public static String PARAM_NAME = NoticeItemDto.class.getCanonicalName();
	/** お知らせ New 標識 [1:new]*/
	public static int NEW_NOTICE = 1;
	/** お知らせ New 標識 [0:old]*/
	public static int OLD_NOTICE = 0;
	
	/** お知らせのキー */
	public String keyStr;
	/** ソートのキー */
	public int sortKey;
	/** お知らせのタイトル */
	public String title;
	/** 日付 */
	public String timestamp;
	/** お知らせの内容 */
	public String content;
	/** お知らせのバージョン */
	public int version;
	/** 新着標識 (NEW_NOTICE / OLD_NOTICE) */
	public int newNotice;
	
	
	public NoticeItemDto() {}
	
	/**
	 * Seven values are read in write order: keyStr, sortKey, title, timestamp, content, version,
	 * newNotice; ints and strings alternate, so any reordering breaks the read.
	 */
	public NoticeItemDto(Parcel parcel) {
		keyStr = parcel.readString();
		sortKey = parcel.readInt();
		title = parcel.readString();
		timestamp = parcel.readString();
		content = parcel.readString();
		version = parcel.readInt();
		newNotice = parcel.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is not used; every field is written the same way, strings with writeString and ints
	 * with writeInt.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(keyStr);
		dest.writeInt(sortKey);
		dest.writeString(title);
		dest.writeString(timestamp);
		dest.writeString(content);
		dest.writeInt(version);
		dest.writeInt(newNotice);
	}
	
	/**
	 * createTypedArrayList calls createFromParcel once per element, so each entry is read with the
	 * constructor above.
	 */
	public static final Creator<NoticeItemDto> CREATOR
	= new Creator<NoticeItemDto>() {
		
		@Override
		public NoticeItemDto[] newArray(int size) {
			return new NoticeItemDto[size];
		}
		
		@Override
		public NoticeItemDto createFromParcel(Parcel source) {
			return new NoticeItemDto(source);
		}
	};
}
