/*
 * Sends a share-photo request on a background thread, retrying until it succeeds, and delivers the
 * final response to a callback on the main thread.
 */
package jp.co.solnevan.mtl.cameran.android.task.api;

import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;

public class ApiRequestSharePhotoTask extends AsyncTask<ApiRequestSharePhotoDto, Integer, ApiResponseSharePhotoDto> {

	private AsyncTaskCallback<ApiResponseSharePhotoDto> callback;

	public ApiRequestSharePhotoTask(AsyncTaskCallback<ApiResponseSharePhotoDto> callback) {
		this.callback = callback;
	}

	@Override
	protected ApiResponseSharePhotoDto doInBackground(ApiRequestSharePhotoDto... params) {
		// 成功しなかった場合は、リトライする
		ApiResponseSharePhotoDto ret = new ApiResponseSharePhotoDto();
		// Only params[0] is sent; a null response or any status other than SUCCESS is retried, so
		// with an API_RETRY_NUM of 3 the request may be sent up to three times.
		for (int i = 0; i < ApiConstants.Value.API_RETRY_NUM; i++) {
			ret = ApiManagerCameran.requestSharePhoto(params[0]);
			if (ret != null && ApiConstants.Value.SUCCESS.equals(ret.status)) {
				break;
			}
		}
		// After all attempts fail this is the last response, which may be null.
		return ret;
	}

	@Override
	protected void onPostExecute(ApiResponseSharePhotoDto result) {
		super.onPostExecute(result);
		// Runs on the main thread; the callback must handle a null or failed result.
		callback.onFinishTask(result);
	}

}
