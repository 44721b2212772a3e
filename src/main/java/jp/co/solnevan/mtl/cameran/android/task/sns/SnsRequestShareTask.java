/*
 * Runs a share request through an SNS manager off the UI thread and passes the response to the
 * callback on the UI thread. Only the first request parameter is used, so execute must receive at
 * least one.
 */
package jp.co.solnevan.mtl.cameran.android.task.sns;

import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.SnsRequestShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsResponseShareDto;
import jp.co.solnevan.mtl.cameran.android.manager.sns.AbstractSnsManager;
import jp.co.solnevan.mtl.cameran.android.manager.sns.FacebookManager;

public class SnsRequestShareTask extends AsyncTask<SnsRequestShareDto, Integer, SnsResponseShareDto>{
	
	private AbstractSnsManager snsManager;
	private AsyncTaskCallback<SnsResponseShareDto> callback;
	private String filePath;
	
	public SnsRequestShareTask(AbstractSnsManager snsManager,
			AsyncTaskCallback<SnsResponseShareDto> callback, String filePath) {
		this.snsManager = snsManager;
		this.callback = callback;
		this.filePath = filePath;
	}

	@Override
	protected SnsResponseShareDto doInBackground(SnsRequestShareDto... params) {
		SnsResponseShareDto rtn = new SnsResponseShareDto();
		// Facebook shares are tried up to API_RETRY_NUM times, stopping at the first response
		// whose status is 1 or 4. Otherwise the last response, possibly null, is returned; with a
		// retry count of zero, the empty DTO created above is returned.
		if(snsManager instanceof FacebookManager) {
			for(int i=0; i<ApiConstants.Value.API_RETRY_NUM; i++) {
				rtn = snsManager.share(params[0], filePath);
				if(rtn!=null &&
						(rtn.status == 1 ||
						 rtn.status == 4 ))
				{
					return rtn;
				}
			}
		} else {
			// Other managers get a single attempt.
			rtn = snsManager.share(params[0], filePath);
		}
		return rtn;
	}

	@Override
	protected void onPostExecute(SnsResponseShareDto result) {
		callback.onFinishTask(result);
	}
}
