/*
 * Asks the Graph API, on a background thread, which permissions the stored Facebook token holds,
 * and hands a yes/no answer to the listener on the UI thread. The token comes from
 * UserInfoManager, and the caller gets the answer only through onCheckFinish.
 */
package jp.co.solnevan.mtl.cameran.android.task.sns;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

import org.json.JSONArray;
import org.json.JSONObject;

import calvizo.core.util.HttpClientUtil;

public class FacebookPermissionCheckTask extends AsyncTask<Integer, Integer, Boolean> {

	Context context;
	FacebookPermissionListener listener;

	public interface FacebookPermissionListener {
		public void onCheckFinish(final boolean hasPermission);
	}
	
	public FacebookPermissionCheckTask(Context context, 
			FacebookPermissionListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		boolean rtn = false;
		
		UserInfoManager manager = UserInfoManager.getInstance(context);
		String accessToken = manager.getFacebookToken();
		
		try {
			
			// Any failure lands in the catch and leaves the answer false, whether it is a network
			// error, a reply that is not JSON or a missing status_update value.
			String url = "https://graph.facebook.com/me/permissions?access_token=" + accessToken;
			final String response = HttpClientUtil.getContentAsString(url, "UTF-8");

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject != null && jsonObject.has("data")) {
				JSONArray data = jsonObject.getJSONArray("data");
				if (data.length() == 0) {
					rtn = false;
				} else {
					// Only the first entry of data is read. The result is true only when that
					// entry has a publish_stream key and its status_update value is exactly 1.
					JSONObject each = data.getJSONObject(0);
					if (each != null && each.has("publish_stream")) {
						int posts = each.getInt("status_update");
						if (posts != 1) {
							rtn = false;
						} else {
							rtn = true;
						}						
					} else {
						rtn = false;
					}
					
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtn;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		listener.onCheckFinish(result);
	}
    
}
