/*
 * Handles push-messaging intents on an IntentService worker thread. runIntentInService, called
 * from the broadcast receiver, acquires a shared partial wake lock and starts this service with
 * the same intent; onHandleIntent releases the lock when it finishes, so each start is paired with
 * one acquire. A registration intent triggers a login or signup that carries the new device token,
 * and the registration ID is saved only when the server reports success. A message intent posts a
 * status-bar notification when the receive setting is on, opening either a URL or the splash
 * screen.
 */
package jp.co.solnevan.mtl.cameran.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.util.Locale;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.SplashActivity;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseLoginDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;
import jp.co.solnevan.mtl.cameran.android.manager.gcm.GCMManager;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

import calvizo.core.util.StringUtil;

public class CameranGcmInetntService extends IntentService {
    private static final String TAG = CameranGcmInetntService.class.getSimpleName();

    /**
     * Intent extra keys read from incoming push messages.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_URL = "url";

    /**
     * Class object used as the monitor that guards creation and release of sWakeLock.
     */
    private static final Object LOCK = CameranGcmInetntService.class;
    /**
     * One wake lock shared by all starts; Android wake locks are reference-counted by default, so
     * each acquire needs a matching release.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * The no-argument constructor lets the system create the service; the worker thread gets an
     * empty name.
     */
    public CameranGcmInetntService() {
        super("");
    }

    public CameranGcmInetntService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.e(TAG, "onHandleIntent gcm received");

        try {
            String action = intent.getAction();
            Logger.e(TAG, "onHandleIntent action: %s", action);

            // Actions other than these two do nothing, and the finally block releases the wake
            // lock on every path, including when an exception is thrown.
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(intent);
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                handleMessage(intent);
            }
        } finally {
            // Pairs with the acquire in runIntentInService; without this release the CPU would
            // stay awake.
            synchronized (LOCK) {
                sWakeLock.release();
            }
        }
    }

    /**
     * Gcm用サービス
     * 
     * @param context
     * @param intent
     */
    public static void runIntentInService(Context context, Intent intent) {
        synchronized (LOCK) {
            // Created lazily on the first call and reused by every later call.
            if (sWakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
            }
        }
        // Acquired before startService so the device stays awake until onHandleIntent runs and
        // releases it.
        sWakeLock.acquire();
        // Retargets the received intent at this service while keeping its action and extras.
        intent.setClassName(context, CameranGcmInetntService.class.getName());
        context.startService(intent);
    }

    /**
     * メッセージ受信時処理
     * 
     * @param intent
     */
    private void handleMessage(Intent intent) {

        // When the user's receive setting is off, the message is only logged and then dropped.
        if (!GCMManager.getReceiveState(getApplicationContext())) {
            Logger.e(TAG, "handleMessage device receive setting off");
        } else {

            String message = intent.getStringExtra(KEY_MESSAGE);
            String url = intent.getStringExtra(KEY_URL);

            Logger.e(TAG, "handleMessage message:%s url:%s", message, url);
            // A message with empty text posts nothing; the url may still be null or empty.
            if (!StringUtil.isEmpty(message)) {
                notifyMessage(message, url);
            }
        }
    }

    /**
     * 端末登録完了時、登録解除完了時の処理
     */
    private void handleRegistration(Intent intent) {

        Logger.e(TAG, "レジストレーションID受信");

        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        // The three extras are checked independently, so one intent can take more than one branch.
        if (registrationId != null) {
            onRegister(registrationId);
        }
        if (unregistered != null) {
            onUnRegister();
        }
        // SERVICE_NOT_AVAILABLE is not logged; any other error string is logged as a warning and
        // otherwise ignored.
        if (error != null && !"SERVICE_NOT_AVAILABLE".equals(error)) {
            Logger.w(TAG, "Received error: " + error);
        }
    }

    /**
     * GCMサーバーに端末を登録(登録ID確定)時に呼び出されます
     * 
     * @param registrationId
     */
    private void onRegister(String registrationId) {
        Logger.d(TAG, "レジストレーションID:" + registrationId);

        UserInfoManager userInfoManager = UserInfoManager.getInstance(getApplicationContext());

        // The request carries the device UUID, the default locale string (for example ja_JP) and
        // the new registration ID as the device token.
        ApiRequestLogInDto param = new ApiRequestLogInDto();
        param.uuid = userInfoManager.getUUID();
        param.locale = Locale.getDefault().toString();
        param.deviceToken = registrationId;

        ApiResponseLoginDto ret = null;

        // トークンの有無を判定してログインorサインアップを行う
        String cameranToken = userInfoManager.getCameranToken();
        // A stored token means an existing account, so a login is sent with that token; otherwise
        // a signup is sent.
        if (StringUtil.isNotEmpty(cameranToken)) {
            param.token = userInfoManager.getCameranToken();
            ret = ApiManagerCameran.requestLogIn(param);
        } else {
            ret = ApiManagerCameran.requestSignup(param);
        }

        // A null or failed response leaves both the stored token and the stored registration ID
        // unchanged.
        if (ret != null && ApiConstants.Value.SUCCESS.equals(ret.status)) {
            // An empty token in a successful reply keeps the token that is already stored.
            if (StringUtil.isNotEmpty(ret.token)) {
                userInfoManager.setCameranToken(ret.token);
            }
            GCMManager.setRegistrationId(getApplicationContext(), registrationId);
        }
    }

    /**
     * GCMサーバーから登録解除された時に呼び出されます
     */
    private void onUnRegister() {

    }

    /**
     * メッセージ通知処理
     * 
     * @param message
     */
    private void notifyMessage(String message, String url) {
        Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.icn_status_bar, message, System.currentTimeMillis());
        Intent intent;
        // With no url the notification opens SplashActivity; otherwise it opens an ACTION_VIEW for
        // the parsed URI.
        if (StringUtil.isEmpty(url)) {
            intent = new Intent(getApplicationContext(), SplashActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification.setLatestEventInfo(context, context.getText(R.string.app_name), message, contentIntent);
        // The fixed id means each new message replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(R.string.notification_id_gcm_message, notification);
    }
}
