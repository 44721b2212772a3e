package jp.co.solnevan.mtl.cameran.android.dto;

/**
 * Read state of one notice, stored on the device.
 */
public class NoticeItemStateDto {
	public String keyStr;
	public int sortKey;
	public int newNotice;
}
