package jp.co.solnevan.mtl.cameran.android.dto;

/**
 * Result of a share: status 0 failed, 1 posted, 4 log in again; message tells why it failed.
 */
public class SnsResponseShareDto {
	public int status;
	public String message;

	public SnsResponseShareDto() {}

	public SnsResponseShareDto(int status, String message) {
		this.status = status;
		this.message = message;
	}
}
