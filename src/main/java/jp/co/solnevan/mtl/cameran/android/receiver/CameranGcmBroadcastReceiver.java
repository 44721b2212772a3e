/*
 * Forwards each received broadcast to CameranGcmInetntService, which takes a wake lock and starts
 * the service, then reports RESULT_OK for ordered broadcasts.
 */
package jp.co.solnevan.mtl.cameran.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.solnevan.mtl.cameran.android.service.CameranGcmInetntService;

public class CameranGcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CameranGcmInetntService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}

}
