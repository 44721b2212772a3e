package jp.co.solnevan.mtl.cameran.android.dto;

/**
 * SNS user handed to AbstractSnsManager.ApiRequestCallback; nothing reads its members.
 */
public class SnsUserInfoDto {
}
