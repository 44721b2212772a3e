/*
 * Sends the app's server requests and turns the JSON replies into response DTOs. Each public
 * request builds a body (a URL-encoded form, or a multipart body for the photo) and hands it to
 * the second post overload. That overload opens a new HTTP client, reads the reply into a
 * JSONObject and shuts the client down; toLogin, toStatus or inline code then copies the needed
 * keys into a DTO. A connection, file, read or JSON error reaches the caller as null, so null has
 * to be handled apart from a non-success status. The notice helpers convert between stored JSON
 * strings and notice lists or read-state maps.
 */
package jp.co.solnevan.mtl.cameran.android.manager.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.util.HttpClientUtil;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.NoticeItemStateDto;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInFacebookDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInTwitterDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestPushSettingDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseLoginDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseWallpaperListDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.NoticeItemDto;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

/**
 * Calls of the app's server API. Each request posts the DTO's fields as a form to
 * ApiConstants.BASE_URL + path and reads the JSON answer; a call that fails to connect or to
 * parse returns null. Run on a worker thread.
 */
public class ApiManagerCameran {

	private static final String TAG = ApiManagerCameran.class.getSimpleName();
	/**
	 * Used for the form encoding, the multipart text parts and the decoding of every reply.
	 */
	private static final String CHARSET = "UTF-8";

	private ApiManagerCameran() {}

	public static ApiResponseLoginDto requestSignup(ApiRequestLogInDto params) {
		return toLogin(post(ApiConstants.PATH_SIGNUP, params));
	}

	public static ApiResponseLoginDto requestLogIn(ApiRequestLogInDto params) {
		return toLogin(post(ApiConstants.PATH_LOGIN, params));
	}

	public static ApiResponseDto requestFbLogin(ApiRequestLogInFacebookDto params) {
		return toStatus(post(ApiConstants.PATH_LOGIN_FACEBOOK, params));
	}

	public static ApiResponseDto requestTwLogin(ApiRequestLogInTwitterDto params) {
		return toStatus(post(ApiConstants.PATH_LOGIN_TWITTER, params));
	}

	public static ApiResponseDto requestPushSetting(ApiRequestPushSettingDto params) {
		return toStatus(post(ApiConstants.PATH_PUSH_SETTING, params));
	}

	public static ApiResponseNoticeDto requestNotice(ApiRequestNoticeDto params) {
		JSONObject json = post(ApiConstants.PATH_NOTICE, params);
		if (json == null) {
			return null;
		}
		ApiResponseNoticeDto dto = new ApiResponseNoticeDto();
		dto.status = optString(json, "status");
		// Notice count is kept as a string, while the wallpaper reply reads its count as an int.
		dto.count = optString(json, "count");
		try {
			// A missing itemList leaves dto.itemList null, not empty.
			JSONArray items = json.optJSONArray("itemList");
			if (items != null) {
				dto.itemList = new ArrayList<NoticeItemDto>(items.length());
				for (int i = 0; i < items.length(); i++) {
					// An item that isn't an object, or lacks keyStr or sortKey, throws and makes
					// the whole reply null instead of a partial list.
					dto.itemList.add(parseItemOfNotices(items.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			Logger.w(TAG, "notice parse error:%s", e.getMessage());
			return null;
		}
		return dto;
	}

	/**
	 * Uploads the file named by params.photo as the multipart part "photo", with the other fields.
	 */
	public static ApiResponseSharePhotoDto requestSharePhoto(ApiRequestSharePhotoDto params) {
		JSONObject json;
		try {
			// params.photo is a file path. A failure reading that file is caught here; network and
			// parse failures come back from post as null.
			json = post(ApiConstants.PATH_SHARE_PHOTO, multipart(params.toQueryMap(), "photo", new File(params.photo)));
		} catch (IOException e) {
			Logger.w(TAG, "photo read error:%s", e.getMessage());
			return null;
		}
		if (json == null) {
			return null;
		}
		ApiResponseSharePhotoDto dto = new ApiResponseSharePhotoDto();
		dto.status = optString(json, "status");
		dto.url = optString(json, "url");
		dto.imageUrl = optString(json, "imageUrl");
		return dto;
	}

	/**
	 * Fetches the wallpaper list; on success its JSON array is also stored with
	 * AppPref.setWallpaperList, where the wallpaper and share screens read it.
	 */
	public static ApiResponseWallpaperListDto requestWallpaperList(Context context) {
		JSONObject json = post(ApiConstants.PATH_WALLPAPER_LIST, new ApiRequestDto());
		if (json == null) {
			return null;
		}
		ApiResponseWallpaperListDto dto = new ApiResponseWallpaperListDto();
		dto.status = optString(json, "status");
		dto.error = optString(json, "error");
		// optInt gives 0 when count is absent or not a number.
		dto.count = json.optInt("count");
		JSONArray array = json.optJSONArray("wallpaperList");
		if (array != null) {
			try {
				dto.wallpaperList = new ArrayList<WallpaperDto>(array.length());
				for (int i = 0; i < array.length(); i++) {
					dto.wallpaperList.add(ApiParser.parceWallpaper(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Logger.w(TAG, "wallpaper parse error:%s", e.getMessage());
				return null;
			}
			// The array is stored only after every item has parsed and the status is success. So
			// the stored list is never partial, and an error reply leaves the previously stored
			// list in place.
			if (ApiConstants.Value.SUCCESS.equals(dto.status)) {
				new AppPref(context).setWallpaperList(array.toString());
			}
		}
		return dto;
	}

	// ---------------------------------------------
	// notice cache (JSON kept in UserInfoManager)
	// ---------------------------------------------
	/**
	 * Read states keyed by keyStr + sortKey, as NoticeActivity looks them up; null when json is
	 * null or unreadable.
	 */
	public static HashMap<String, NoticeItemStateDto> getNoticeItemStateDtoMap(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			HashMap<String, NoticeItemStateDto> map = new HashMap<String, NoticeItemStateDto>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				NoticeItemStateDto dto = new NoticeItemStateDto();
				dto.keyStr = item.getString("keyStr");
				dto.sortKey = item.getInt("sortKey");
				dto.newNotice = item.getInt("newNotice");
				// Example: keyStr "n" with sortKey 12 gives the key "n12". A later entry with the
				// same key replaces the earlier one.
				map.put(dto.keyStr + dto.sortKey, dto);
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Inverse of getNoticeItemStateDtoMap. The array follows the HashMap's iteration order, not
	 * insertion order; reading it back rebuilds the same keys.
	 */
	public static String reverseNoticeItemStateDtoList(HashMap<String, NoticeItemStateDto> map) {
		if (map == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (NoticeItemStateDto dto : map.values()) {
				array.put(new JSONObject().put("keyStr", dto.keyStr).put("sortKey", dto.sortKey)
						.put("newNotice", dto.newNotice));
			}
			return array.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Writes the list, in order, in the shape parseItemOfNotices reads back. A null field is left
	 * out by JSONObject.put and reads back as null.
	 */
	public static String reverseNoticeItemDtoList(ArrayList<NoticeItemDto> list) {
		if (list == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (NoticeItemDto dto : list) {
				array.put(new JSONObject().put("keyStr", dto.keyStr).put("sortKey", dto.sortKey)
						.put("title", dto.title).put("timestamp", dto.timestamp).put("content", dto.content)
						.put("version", dto.version).put("newNotice", dto.newNotice));
			}
			return array.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * One notice of the server's itemList or of the cached list.
	 */
	public static NoticeItemDto parseItemOfNotices(JSONObject json) throws JSONException {
		NoticeItemDto dto = new NoticeItemDto();
		// keyStr and sortKey are required because get* throws when they are missing; the other
		// fields default to null or 0.
		dto.keyStr = json.getString("keyStr");
		dto.sortKey = json.getInt("sortKey");
		dto.title = optString(json, "title");
		dto.timestamp = optString(json, "timestamp");
		dto.content = optString(json, "content");
		dto.version = json.optInt("version");
		dto.newNotice = json.optInt("newNotice");
		return dto;
	}

	// ---------------------------------------------
	// HTTP
	// ---------------------------------------------
	private static ApiResponseLoginDto toLogin(JSONObject json) {
		// Null in gives null out, so a failed post passes straight through; toStatus does the
		// same.
		if (json == null) {
			return null;
		}
		ApiResponseLoginDto dto = new ApiResponseLoginDto();
		dto.status = optString(json, "status");
		dto.token = optString(json, "token");
		return dto;
	}

	private static ApiResponseDto toStatus(JSONObject json) {
		if (json == null) {
			return null;
		}
		ApiResponseDto dto = new ApiResponseDto();
		dto.status = optString(json, "status");
		return dto;
	}

	private static String optString(JSONObject json, String name) {
		// isNull is true for a missing key and for a JSON null. Both give null here, where
		// optString alone would give "" or the text "null".
		return json.isNull(name) ? null : json.optString(name);
	}

	private static JSONObject post(String path, ApiRequestDto params) {
		try {
			// UrlEncodedFormEntity throws UnsupportedEncodingException, an IOException, for an
			// unknown charset; that also ends as null.
			return post(path, new UrlEncodedFormEntity(params.toQueryList(), CHARSET));
		} catch (IOException e) {
			return null;
		}
	}

	private static JSONObject post(String path, HttpEntity entity) {
		// A new client for each call, shut down in the finally block after the body has been read
		// into a string.
		HttpClient httpClient = HttpClientUtil.createHttpClient();
		try {
			HttpPost post = new HttpPost(ApiConstants.BASE_URL + path);
			post.setEntity(entity);
			HttpResponse response = httpClient.execute(post);
			// The HTTP status code is not checked. Any reply whose body parses as a JSON object is
			// returned, and the DTO's status field is what callers test.
			return new JSONObject(EntityUtils.toString(response.getEntity(), CHARSET));
		} catch (IOException e) {
			Logger.w(TAG, "%s failed:%s", path, e.getMessage());
			return null;
		} catch (JSONException e) {
			Logger.w(TAG, "%s bad response:%s", path, e.getMessage());
			return null;
		} finally {
			// Runs on every path, so the client is released even when the read or the parse fails.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A multipart/form-data body: each field as a text part, then the file as the part fileField.
	 */
	private static HttpEntity multipart(Map<String, String> fields, String fileField, File file) throws IOException {
		// Current time in ms makes the boundary string differ per request; the same value goes in
		// the body and in the content type.
		String boundary = "----cameran" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// A field with the file part's name is skipped, so only the file part carries that
			// name.
			if (!fileField.equals(field.getKey())) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=" + CHARSET + "\r\n\r\n" + field.getValue() + "\r\n")
						.getBytes(CHARSET));
			}
		}
		// The file part always declares image/jpeg and uses the file's own name.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			// read returns -1 at end of file, which ends the loop; the whole file ends up in
			// memory before sending.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		// The leading CRLF ends the file data; the trailing two dashes mark the last boundary.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		return entity;
	}
}
