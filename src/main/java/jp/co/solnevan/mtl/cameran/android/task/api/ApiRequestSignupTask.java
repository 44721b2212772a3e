/*
 * Sends a signup request on a background thread, retrying until it succeeds, and delivers the
 * final response to a callback on the main thread.
 */
package jp.co.solnevan.mtl.cameran.android.task.api;

import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseLoginDto;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;

public class ApiRequestSignupTask extends AsyncTask<ApiRequestLogInDto, Integer, ApiResponseLoginDto> {

	private AsyncTaskCallback<ApiResponseLoginDto> callback;

	public ApiRequestSignupTask(AsyncTaskCallback<ApiResponseLoginDto> callback) {
		this.callback = callback;
	}

	@Override
	protected ApiResponseLoginDto doInBackground(ApiRequestLogInDto... params) {
		// 成功しなかった場合は、リトライする
		ApiResponseLoginDto ret = new ApiResponseLoginDto();
		// Only params[0] is sent; a null response or any status other than SUCCESS is retried, up
		// to API_RETRY_NUM attempts in total.
		for (int i = 0; i < ApiConstants.Value.API_RETRY_NUM; i++) {
			ret = ApiManagerCameran.requestSignup(params[0]);
			if (ret != null && ApiConstants.Value.SUCCESS.equals(ret.status)) {
				break;
			} 
		}
		// After all attempts fail this is the last response, which may be null.
		return ret;
	}

	@Override
	protected void onPostExecute(ApiResponseLoginDto result) {
		super.onPostExecute(result);
		// Runs on the main thread; the callback must handle a null or failed result.
		callback.onFinishTask(result);
	}

}
