package jp.co.solnevan.mtl.cameran.android.manager.api;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;

/**
 * Reads items of the server's JSON, which the app also keeps as its cache.
 */
public class ApiParser {

	private ApiParser() {}

	public static WallpaperDto parceWallpaper(JSONObject json) throws JSONException {
		WallpaperDto dto = new WallpaperDto();
		dto.name = json.getString("name");
		dto.imageUrl = json.getString("imageUrl");
		dto.imageUrlSmall = json.getString("imageUrlSmall");
		dto.version = json.optInt("version");
		dto.newFlg = json.optInt("newFlg");
		return dto;
	}
}
