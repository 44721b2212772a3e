/*
 * Fetches notices on a background thread and delivers the response to a callback on the main
 * thread, retrying only while the server answers with a status other than success.
 */
package jp.co.solnevan.mtl.cameran.android.task.api;

import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;

/**
 * お知らせAPIリクエストタスクです
 *
 */
public class ApiRequestNoticeTask extends AsyncTask<ApiRequestNoticeDto, Integer, ApiResponseNoticeDto>
{
	private AsyncTaskCallback<ApiResponseNoticeDto> callback;
	
	public ApiRequestNoticeTask(AsyncTaskCallback<ApiResponseNoticeDto> callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected ApiResponseNoticeDto doInBackground(ApiRequestNoticeDto... params)
	{
		// 応答が成功以外の場合は、リトライする
		ApiResponseNoticeDto ret = new ApiResponseNoticeDto();
		for (int i = 0; i < ApiConstants.Value.API_RETRY_NUM; i++)
		{
			ret = ApiManagerCameran.requestNotice(params[0]);
			// A null response ends the loop at once instead of being retried; only a non-null
			// response with a status other than SUCCESS is retried, up to API_RETRY_NUM attempts.
			if (ret == null || ApiConstants.Value.SUCCESS.equals(ret.status))
			{
				break;
			}
		}
		return ret;
	}

	@Override
	protected void onPostExecute(ApiResponseNoticeDto result)
	{
		// Runs on the main thread; the result may be null or failed.
		callback.onFinishTask(result);
	}
}
