/*
 * Base request DTO that holds the auth token and turns the public fields of whatever subclass it
 * really is into HTTP parameters by reflection. toQueryList and toQueryMap both walk
 * getClass().getFields(), so a subclass only declares public fields and they are sent along with
 * the inherited token. toQueryString builds on toQueryList. Static fields such as PARAM_NAME are
 * skipped, null or empty values are dropped, and ArrayList values are joined with commas. Parcel
 * support covers only the token, and subclasses call super first, so the token leads every parcel.
 */
package jp.co.solnevan.mtl.cameran.android.dto.api.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * CameranアプリのAPIリクエストの基底DTO
 *
 */
public class ApiRequestDto implements Parcelable {

	/** 認証トークン */
	public String token;

	public ApiRequestDto() {
	}

	/**
	 * Reads the token as the first string, mirroring writeToParcel; subclass constructors call
	 * this before reading their own fields, which keeps both sides in the same order.
	 */
	public ApiRequestDto(Parcel src) {
		token = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(token);
	}

	/**
	 * 各プロパティを "名前=値" で "&" 連結したクエリ文字列を返す
	 */
	public String toQueryString() {
		ArrayList<String> query = new ArrayList<String>();
		ArrayList<NameValuePair> queryList = toQueryList();
		for (NameValuePair nv : queryList) {
			// Names and values are URL-encoded as UTF-8. For example, token "a&b" and page 2 give
			// "token=a%26b&page=2", in getFields() order.
			try {
				query.add(new StringBuilder(URLEncoder.encode(nv.getName(), "UTF-8")).append("=").append(URLEncoder.encode(nv.getValue(), "UTF-8")).toString());
			} catch (UnsupportedEncodingException e) {
			}
		}
		// Joins the encoded pairs with '&'; when no field has a value the list is empty and
		// nothing is joined.
		return TextUtils.join("&", query);
	}
	
	/**
	 * 各プロパティをパラメータに持つリストを返す
	 */
	public ArrayList<NameValuePair> toQueryList() {
		ArrayList<NameValuePair> query = new ArrayList<NameValuePair>();
		Class<? extends ApiRequestDto> cls = getClass();
		// getFields returns public fields only, including inherited ones such as token; the Java
		// spec does not fix their order, so parameter order is not guaranteed.
		Field[] fields = cls.getFields();
		
		for (Field f : fields) {
			try {
				int mod = f.getModifiers();
				// The value is read before the static check, so static constants are fetched too
				// and then discarded by the condition below.
				Object valObj = f.get(this);
				if (!Modifier.isStatic(mod) && valObj != null) {
					String name = f.getName();
					String value;
					// Strings pass through; ArrayList elements are cast to String and joined with
					// commas, e.g. ["a","b"] gives "a,b"; anything else, including primitives
					// boxed by get(), goes through String.valueOf, so an int page of 2 becomes "2"
					// and an unset int is still sent as "0".
					if (f.getType().equals(String.class)) {
						value = (String)valObj;
					} else if (f.getType().equals(ArrayList.class)) {
						ArrayList<String> list = new ArrayList<String>();
						for (Object val : (ArrayList<?>)valObj) {
							list.add((String) val);
						}
						value = TextUtils.join(",", list);
					} else {
						value = String.valueOf(valObj);
					}
					// Only empty text is dropped here, e.g. an empty String or an empty ArrayList
					// joined to nothing.
					if (!TextUtils.isEmpty(value)) {
						query.add(new BasicNameValuePair(name, value));
					}
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		
		return query;
	}
	
	/**
	 * 各プロパティをパラメータに持つマップを返す
	 */
	public Map<String, String> toQueryMap() {
		// Same conversion as toQueryList, but into a HashMap, so the result has no defined order.
		Map<String, String> query = new HashMap<String, String>();
		Class<? extends ApiRequestDto> cls = getClass();
		Field[] fields = cls.getFields();
		
		for (Field f : fields) {
			try {
				int mod = f.getModifiers();
				Object valObj = f.get(this);
				if (!Modifier.isStatic(mod) && valObj != null) {
					String name = f.getName();
					String value;
					if (f.getType().equals(String.class)) {
						value = (String)valObj;
					} else if (f.getType().equals(ArrayList.class)) {
						ArrayList<String> list = new ArrayList<String>();
						for (Object val : (ArrayList<?>)valObj) {
							list.add((String) val);
						}
						value = TextUtils.join(",", list);
					} else {
						value = String.valueOf(valObj);
					}
					if (!TextUtils.isEmpty(value)) {
						query.put(name, value);
					}
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		
		return query;
	}
}
