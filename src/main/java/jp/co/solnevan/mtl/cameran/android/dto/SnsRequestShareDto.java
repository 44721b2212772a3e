package jp.co.solnevan.mtl.cameran.android.dto;

/**
 * What a share posts to an SNS: the words and, for Twitter, the URL of the uploaded photo.
 */
public class SnsRequestShareDto {
	public String url;
	public String message;
	public String imageUrl;
	public String facebookToken;
}
