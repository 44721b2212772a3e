/*
 * Shows a finished photo and shares it. Twitter and Facebook posts go through SnsManager;
 * Instagram and Weibo get the photo by a hand-off to their own app through ACTION_SEND. It also
 * answers ACTION_IMAGE_CAPTURE callers with the image. For Twitter or Facebook, a tap checks the
 * network, opens ShareWordsInputActivity for request 101, and onActivityResult then passes the
 * text and path to SnsManager.share. SnsManager reports back through the SnsCallback methods.
 * These re-enable the buttons, show a dialog or retry, and on success release the next wallpaper.
 * The snsName field is set at tap time and is read by every later callback and retry. Every
 * lifecycle step is forwarded to the Facebook UiLifecycleHelper.
 */
package jp.co.solnevan.mtl.cameran.android.activity.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.setting.InfomationActivity;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.manager.SnsManager;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiParser;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.userlog.MTLUserLogger;

import org.json.JSONArray;
import org.json.JSONException;

import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.StringUtil;

/**
 * 投稿画面のActivityクラス
 *
 */
public class ShareActivity extends CommonActivity implements View.OnClickListener, SnsManager.SnsCallback{
	/** ログに使用するTAG文字列 */
	private static final String TAG = ShareActivity.class.getSimpleName();

	/** Intentパラメータキー */
	public static final String INTENT_PARAM_FILEPAH = "filepath";
	public static final String INTENT_PARAM_MESSAGE = "message";

	/** 選択された写真のパス */
	private String filePath;
	/** ログイン成功時にシェアする対象 */
	private String snsName;
	/** SNS呼び出し時に共用する Facebook->onActivityResultで利用 */
	private UiLifecycleHelper facebookUiHelper;
	/** ユーザー情報Manager*/
	private UserInfoManager infoManager;
	/** つぶやき入力画面で使用 */
	private String message;
	/** SNSからの結果受取り用 */
	private SnsManager snsManager;

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_activity_layout);
		// Read once here; the capture reply, the words input screen, SnsManager and the app
		// hand-off all build on this same path.
		filePath = getIntent().getStringExtra(INTENT_PARAM_FILEPAH);
		Logger.d(TAG, "filepath:" + filePath);

		infoManager = UserInfoManager.getInstance(this);
		// SnsManager must exist before the UiLifecycleHelper, because the helper is built around
		// its Facebook status callback.
		snsManager = new SnsManager(this);
		snsManager.setCallback(this);

		facebookUiHelper = new UiLifecycleHelper(this, snsManager
				.getFbStatusCallback());
		// The helper gets the saved state here, ahead of the resume, pause, save, result and
		// destroy calls forwarded later.
		facebookUiHelper.onCreate(savedInstanceState);

		// Registers this activity as the click listener of the seven views that btnSetEnabled
		// later toggles.
		init();

		// Starts empty on each create, so the words input screen gets no prefill until one input
		// has returned text.
		message = "";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The page-name string used here is also the category of most trackEvent calls in this
		// screen.
		gaUtil.trackPageView("\u6295\u7a3f\u753b\u9762");
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		facebookUiHelper.onResume();

		// バッジ表示
		visibleBadge();

		// When started with ACTION_IMAGE_CAPTURE this screen answers the caller instead of
		// offering sharing. The result carries a quarter-size thumbnail as "data". If EXTRA_OUTPUT
		// is given, the image at filePath is written there as JPEG at quality 100; RESULT_OK is
		// returned unless that write fails, and the screen closes. Because this runs in onResume,
		// it happens on the first resume, and the wallpaper notice below is never reached.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
			Intent intent = getIntent();
			// Example: a 1600x1200 photo gives a 400x300 thumbnail; the scaled copy is a separate
			// bitmap that stays in the result.
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			intent.putExtra("data", Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true));
			int resultCode = RESULT_OK;

			Uri saveUri = getIntent().getExtras().getParcelable(
					MediaStore.EXTRA_OUTPUT);
			if (saveUri != null) {
				OutputStream outputStream;
				try {
					outputStream = getContentResolver()
							.openOutputStream(saveUri);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					resultCode = RESULT_CANCELED;
				}
			}
			// Recycled only after both the scaling and the compress have read from it.
			bmp.recycle();

			setResult(resultCode, intent);
			finish();
		} else if (!new AppPref(getApplicationContext()).getWallpaper()) {
			// Dialog 10 is shown on the first resume whose preference flag is false; the flag is
			// then set, so later resumes skip it.
			showDialog(10);
			new AppPref(getApplicationContext()).setWallpaper();
		}
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookUiHelper.onSaveInstanceState(outState);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		facebookUiHelper.onPause();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The SnsManager is released before the helper and the superclass are torn down.
		snsManager.destroy();

		facebookUiHelper.onDestroy();
		super.onDestroy();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The helper sees every result, whatever the request code, so a Facebook login result is
		// handled before the switch below.
		facebookUiHelper.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 101 is the one startWordsInput uses, and it arrives after the user confirms the
		// text.
		case 101:
			if (resultCode == RESULT_OK) {
				// Disables every button and shows progress, so a second share can't start; each
				// share callback turns them back on.
				btnSetEnabled(false);
				// Kept in the field so that opening the input screen again prefills the same text.
				message = data.getStringExtra("message");
				snsManager.setShareMessage(message);
				snsManager.setPhotoFilepath(filePath);
				// snsName still holds the service chosen at tap time, because the input screen ran
				// in between in this same instance.
				snsManager.share(snsName);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see jp.co.solnevan.mtl.cameran.android.activity.CommonActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not listed below, such as DIALOG_ERROR, keep whatever dialog the superclass
		// returned.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
		case 10:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_add_wallpaper)
					.setPositiveButton(R.string.label_ok, null).create();
			break;
		case 20:
			// Both buttons route to onClick(DialogInterface, int). Because the dialog can't be
			// cancelled, the user must either retry the login or restore the buttons.
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_fb_permission_err)
					.setPositiveButton(R.string.label_ok, this)
					.setNegativeButton(R.string.label_cancel, this)
					.setCancelable(false).create();
			break;
		case 5:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_upload_complete)
					.setPositiveButton(R.string.label_ok, null).create();
			break;
		case 4:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_share_error)
					.setPositiveButton(getString(R.string.label_ok), null)
					.create();
			break;
		case 6:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_instagram)
					.setPositiveButton(getString(R.string.label_ok), null)
					.create();
			break;
		case 7:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_weibo)
					.setPositiveButton(getString(R.string.label_ok), null)
					.create();
			break;
		case 12:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_upload_cancel)
					.setPositiveButton(R.string.label_ok, null).create();
			break;
		case DIALOG_NETWORK_UNCONNECTED:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_network_unconected)
					.setPositiveButton(getString(R.string.label_ok), null)
					.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Twitter and Facebook set snsName before the network check, so it is already set by the
		// time the words input screen returns.
		switch (id) {
		// Twitter投稿ボタン
		case R.id.share_tw_relativelayout:
			// SNS名を設定
			snsName = ApiConstants.Value.TWITTER;

			// Besides the plain connectivity check, isNetworkConnected treats airplane mode as
			// offline.
			if (!isNetworkConnected()) {
				showDialog(DIALOG_NETWORK_UNCONNECTED);
			} else {
				startWordsInput();
			}
			break;
		// Facebook投稿ボタン
		case R.id.share_fb_relativelayout:
			// SNS名を設定
			snsName = ApiConstants.Value.FACEBOOK;
			if (!isNetworkConnected()) {
				showDialog(DIALOG_NETWORK_UNCONNECTED);
			} else {
				startWordsInput();
			}
			break;
		// Instagram投稿ボタン （Instagramアプリ）
		case R.id.share_ig_relativelayout:
			// Instagram and Weibo skip the network check and go straight to the app hand-off.
			shareOtherApp(ApiConstants.Value.INSTAGRAM);
			break;
		// Weibo投稿ボタン （Weiboアプリ）
		case R.id.share_wb_relativelayout:
			shareOtherApp(ApiConstants.Value.WEIBO);
			break;
		// フィルター画面に戻るボタン
		case R.id.share_back_btn_imageview:
			gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762",
					"\u30d5\u30a3\u30eb\u30bf\u30fc\u753b\u9762\u306b\u623b\u308b\u30dc\u30bf\u30f3",
					"\u30d5\u30a3\u30eb\u30bf\u30fc\u753b\u9762\u306b\u623b\u308b\u30dc\u30bf\u30f3", -1L);
			// Back returns RESULT_OK, while the retake button returns RESULT_CANCELED; the caller
			// tells the two apart by this code.
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
			break;
		// 再撮影ボタン
		case R.id.share_retry_btn:
			gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762",
					"\u518d\u64ae\u5f71\u30dc\u30bf\u30f3\u30bf\u30c3\u30d7",
					"\u518d\u64ae\u5f71\u30dc\u30bf\u30f3\u30bf\u30c3\u30d7", -1L);
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		// インフォメーションボタン
		case R.id.share_info_btn_imageview:
			gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762",
					"Info\u30dc\u30bf\u30f3\u30bf\u30c3\u30d7",
					"Info\u30dc\u30bf\u30f3\u30bf\u30c3\u30d7", -1L);
			startActivity(new Intent(getApplicationContext(),
					InfomationActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass handler runs first. In this class only dialog 20 uses this listener, so
		// positive means retry the login.
		super.onClick(dialog, which);
		switch (which) {
		// Retries the login for the service chosen at tap time; a successful auth then calls share
		// through the callbacks.
		case AlertDialog.BUTTON_POSITIVE:
			snsManager.login(snsName);
			break;

		default:
			// Any other button hides the progress and re-enables the screen, ending the attempt.
			dismissProgress();
			btnSetEnabled(true);
			break;
		}
	}

	/**
	 * バックキー押された場合の処理をオーバーライドしている
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Back is consumed; its key-down and every other key go to the
		// superclass.
		boolean ret = true;

		// バックキーを押下した場合
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Gives the same RESULT_OK as the on-screen back button.
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		} else {
			// 上記以外キーを押下した場合本来の動作
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	/**
	 * 初期化処理
	 */
	private void init() {
		// フィルター画面に戻るヘボタン押下時
		findViewById(R.id.share_back_btn_imageview).setOnClickListener(this);
		// インフォメーションボタン押下時
		findViewById(R.id.share_info_btn_imageview).setOnClickListener(this);
		// Twitterボタン押下時
		findViewById(R.id.share_tw_relativelayout).setOnClickListener(this);
		// Facebookボタン押下時
		findViewById(R.id.share_fb_relativelayout).setOnClickListener(this);
		// Instagramボタン押下時
		findViewById(R.id.share_ig_relativelayout).setOnClickListener(this);
		// Weiboボタン押下時
		findViewById(R.id.share_wb_relativelayout).setOnClickListener(this);
		// 再撮影ボタン押下時
		findViewById(R.id.share_retry_btn).setOnClickListener(this);

	}

	/**
	 * つぶやき入力画面
	 */
	private void startWordsInput() {
		// The photo is passed as the data Uri together with snsName; the message extra is added
		// only when earlier text exists.
		Intent i = new Intent(getApplicationContext(),
				ShareWordsInputActivity.class);
		i.setData(Uri.fromFile(new File(filePath)));
		i.putExtra("snsName", snsName);
		if (message != null && message.length() > 0) {
			i.putExtra("message", message);
		}
		// Request 101 must match the case in onActivityResult, or the typed text is never shared.
		startActivityForResult(i, 101);
	}

	/**
	 * 他のアプリでシェアする処理（Instagram、Weibo）
	 * 
	 * @param appName
	 *            アプリ名
	 */
	private void shareOtherApp(String appName) {
		// This intent is first used only as a query. Intent.setType clears the data set just
		// before, so the match is by action, type and DEFAULT category.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// 共有する画像URI
		intent.setData(Uri.fromFile(new File(filePath)));
		// 共有する画像タイプ
		intent.setType("image/jpg");

		intent.addCategory("android.intent.category.DEFAULT");

		final PackageManager packageManager = this.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category.
		final List<ResolveInfo> resolveInfos = packageManager
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		String className = null;
		String packegeName = null;
		// appName is compared to the package name, and the first match wins. Example: Instagram
		// matches only when an activity of that package takes image/jpg sends.
		for (final ResolveInfo info : resolveInfos) {
			if (appName.equals(info.activityInfo.packageName)) {
				className = info.activityInfo.name;
				packegeName = info.activityInfo.packageName;
				break;
			}
		}
		// Both names are set together or stay null, so this is true only when a matching activity
		// was found.
		if (StringUtil.isNotEmpty(className)
				&& StringUtil.isNotEmpty(packegeName)) {
			if(ApiConstants.Value.INSTAGRAM.equals(appName)){
				gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762","\u6295\u7a3f","instgram",-1L);
			}else{
				gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762","\u6295\u7a3f","weibo",-1L);
			}
			// UserLog記録
			MTLUserLogger.getInstance(getApplicationContext()).stampAsync("7");
			// Making the intent explicit sends it straight to the found activity; the photo goes
			// in EXTRA_STREAM, because setType cleared the data.
			intent.setClassName(packegeName, className);
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpg");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
					.fromFile(new File(filePath)));
			startActivity(intent);
		} else {
			// Fallback chain: no Instagram shows dialog 6. No WEIBO retries once with WEIBOEN. No
			// WEIBOEN shows dialog 7, so the recursion stops after one step.
			if (ApiConstants.Value.INSTAGRAM.equals(appName)) {
				// 対象のアプリが端末内に無い場合
				showDialog(6);
			} else if (ApiConstants.Value.WEIBOEN.equals(appName)) {
				showDialog(7);
			} else {
				shareOtherApp(ApiConstants.Value.WEIBOEN);
			}
		}
	}

	/**
	 * 投稿画面ボタン活性化/非活性化
	 * 
	 * @param enabled
	 *            true:活性化 false:非活性化
	 */
	private void btnSetEnabled(boolean enabled) {
		// Must list the same seven views that init registers, or one of them could be tapped
		// during a share.
		findViewById(R.id.share_back_btn_imageview).setEnabled(enabled);
		findViewById(R.id.share_info_btn_imageview).setEnabled(enabled);
		findViewById(R.id.share_tw_relativelayout).setEnabled(enabled);
		findViewById(R.id.share_fb_relativelayout).setEnabled(enabled);
		findViewById(R.id.share_ig_relativelayout).setEnabled(enabled);
		findViewById(R.id.share_wb_relativelayout).setEnabled(enabled);
		findViewById(R.id.share_retry_btn).setEnabled(enabled);

		// Progress follows the button state: disabled means a share is in progress.
		if (enabled) {
			dismissProgress();
		} else {
			showProgress();
		}
	}

	/**
	 * 投稿成功時の壁紙開放処理
	 */
	private void wallpaperRelease() {

		// Wallpaper list stored as JSON in prefs. If none is stored yet or parsing fails at the top
		// level the list stays empty. If it fails partway, the entries already parsed are kept.
		String wallpaperListStr = new AppPref(getApplicationContext())
				.getWallpaperList();
		// Stays empty if parsing fails at once, so the check below then treats nothing as left to
		// release.
		ArrayList<WallpaperDto> wallpaperList = new ArrayList<WallpaperDto>();
		try {
			JSONArray array = new JSONArray(wallpaperListStr != null ? wallpaperListStr : "[]");
			int cnt = array.length();
			// Presized to the entry count; the order of the entries fixes the order of release.
			wallpaperList = new ArrayList<WallpaperDto>(cnt);
			for (int i = 0; i < cnt; ++i) {
				wallpaperList
						.add(ApiParser.parceWallpaper(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// 解析に失敗した場合は無視
		}

		// 未開放の壁紙が残っているか確認
		final int wallpeperCount = infoManager.getWallpapersCount();
		// wallpapersCount is the number already released. Example: 3 entries and a count of 3 or
		// more shows the plain upload-complete dialog 5.
		if (wallpaperList.size() <= wallpeperCount) {
			showDialog(5);
		} else {
			// 壁紙開放数増加
			infoManager.countUpWallpaperCount();
			// バッジカウント増加
			infoManager.countUpBadgeCount();
			// Refreshes the badge right away, since countUpBadgeCount changed one of its terms.
			visibleBadge();

			// Re-read after the increment. Example: 3 entries and a count of 1 give 2 here, so
			// entry index 1 is the wallpaper just released.
			final int wallpeperCount2 = infoManager.getWallpapersCount();
			gaUtil.trackEvent("\u58c1\u7d19\u4fdd\u5b58\u753b\u9762",
					"\u58c1\u7d19\u3092\u89e3\u653e",
					"\u58c1\u7d19\u958b\u653e\uff1a" + wallpeperCount2
							+ "\uff1a"
							+ wallpaperList.get(wallpeperCount2 - 1).name, -1L);

			// Shown directly rather than through showDialog, since the text depends on the
			// released wallpaper's name.
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.msg_release_wallpaper,
									wallpaperList.get(wallpeperCount2 - 1).name))
					.setPositiveButton(getString(R.string.label_ok), null)
					.create().show();
		}

	}

	/**
	 * バッジ表示
	 */
	private void visibleBadge() {
		// The badge sums the unreleased-badge count and the unread notices.
		TextView badge_textview = (TextView) findViewById(R.id.badge_textview);

		// バッジカウント取得
		final int badgeCount = infoManager.getBadgeCount();

		// 未読のお知らせ確認
		final int noticeCount = infoManager.getNoticeCount();
		final int noticeReadCount = infoManager.getNoticeReadCount();
		// Can come out negative when more notices are marked read than exist; the check below then
		// adds nothing.
		final int newNoticeCount = noticeCount - noticeReadCount;

		// バッジ表示設定
		int badgeCount2 = badgeCount;
		// Example: badgeCount 2, 5 notices, 3 read gives 4; a total of 0 or less hides the badge.
		if (newNoticeCount > 0) {
			badgeCount2 = badgeCount2 + newNoticeCount;
		}
		if (badgeCount2 > 0) {
			badge_textview.setText(String.valueOf(badgeCount2));
			badge_textview.setVisibility(View.VISIBLE);
		} else {
			badge_textview.setVisibility(View.GONE);
		}
	}

	/**
	 * ネットワーク接続確認（機内モード時は未接続とみなす）
	 */
	private boolean isNetworkConnected() {
		// Stays false unless the connectivity check passes and airplane mode isn't 1; a missing
		// setting also leaves it false.
		boolean ret = false;
		if (ApplicationUtil.isNetworkConnected(getApplicationContext())) {
			try {
				ret = Settings.System.getInt(getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON) != 1;
			} catch (Settings.SettingNotFoundException e) {
			}
		}
		return ret;
	}

	/**
	 * SNS投稿に失敗した時、ログアウトさせて再度投稿を行う
	 * @param snsName - SNS名
	 */
	private void shareRetry(final String snsName) {
		// Progress shows until a share callback calls btnSetEnabled(true).
		showProgress();
		// Bound to the looper of the thread that calls shareRetry, so share runs back there.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Logs out off that thread first, so the share that follows has to authenticate
				// again.
				snsManager.logout(snsName);
				Logger.d(TAG, "%s logout success", snsName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						snsManager.share(snsName);
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onCameranSignupSuccess() {
		Logger.d(TAG, "onCameranSignupSuccess");
		// Sign-up was a step before sharing, so the same share is repeated for the service chosen
		// at tap time.
		snsManager.share(snsName);
	}

	@Override
	public void onCameranSignupError(String message) {
		Logger.w(TAG, "onCameranSignupError");
		// The label is the message, model, SDK level and app version joined by ':'; String.valueOf
		// turns a null message into "null".
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"cameran\u30ed\u30b0\u30a4\u30f3\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		// Unlike the login failures, this path doesn't log out of any service.
		btnSetEnabled(true);
		showDialog(DIALOG_ERROR);
	}

	@Override
	public void onFacebookAuthSuccess() {
		Logger.d(TAG, "onFacebookAuthSuccess");
		// Login came up during a share, so the share is retried once auth succeeds.
		snsManager.share(snsName);
	}

	@Override
	public void onFacebookAuthPermissionError(String message) {
		Logger.w(TAG, "onFacebookAuthPermissionError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"fb\u8a8d\u8a3c\u5931\u6557(Permission)",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		// Dialog 20 lets the user retry the login through onClick(DialogInterface, int).
		onFacebookLoginErrorCommon(message, 20);
	}

	@Override
	public void onFacebookAuthError(String message) {
		Logger.w(TAG, "onFacebookAuthError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"fb\u8a8d\u8a3c\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		onFacebookLoginErrorCommon(message, DIALOG_ERROR);
	}

	@Override
	public void onFacebookAuthCancel() {
		Logger.d(TAG, "onFacebookAuthCancel");
		// A null message always passes the marker check, so the cancel dialog 12 is always shown.
		onFacebookLoginErrorCommon(null, 12);
	}

	@Override
	public void onFacebookLoginError(String message) {
		Logger.w(TAG, "onFacebookLoginError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"fb\u30ed\u30b0\u30a4\u30f3API\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		onFacebookLoginErrorCommon(message, DIALOG_ERROR);
	}

	/**
	 * Re-enables the screen and logs out of Facebook, so the next attempt authenticates again. No
	 * dialog is shown when the message contains the fixed marker string.
	 */
	private void onFacebookLoginErrorCommon(String message, int dialogID) {
		btnSetEnabled(true);
		snsManager.logout(ApiConstants.Value.FACEBOOK);
		if (message == null || !message.contains("\u4f8b\u5916\u7121\u8996")) {
			// Only ids 20, DIALOG_ERROR and 12 show a dialog here; any other id shows nothing.
			switch (dialogID) {
			case 20:
				showDialog(20);
				break;
			case DIALOG_ERROR:
				showDialog(DIALOG_ERROR);
				break;
			case 12:
				showDialog(12);
				break;
			}
		}
	}

	@Override
	public void onFacebookSharePhotoError(String message) {
		Logger.w(TAG, "onFacebookSharePhotoError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"fb\u753b\u50cf\u9001\u4fe1\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		btnSetEnabled(true);
		// No logout here; the session stays for the next attempt.
		showDialog(DIALOG_ERROR);
	}

	@Override
	public void onFacebookShareSuccess() {
		Logger.d(TAG, "onFacebookShareSuccess");
		// Buttons come back before wallpaperRelease, which may then show dialog 5 or the release
		// notice.
		btnSetEnabled(true);
		gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762",
				"\u6295\u7a3f", "f", -1L);
		MTLUserLogger.getInstance(getApplicationContext()).stampAsync("6");
		// 壁紙開放
		wallpaperRelease();
	}

	@Override
	public void onFacebookShareOAuthError(String message) {
		Logger.w(TAG, "onFacebookShareOAuthError");
		btnSetEnabled(true);
		gaUtil.trackEvent("\u7570\u5e38\u7cfb",
				"fb\u518d\u8a8d\u8a3c\u3078\u9077\u79fb", new StringBuilder(String.valueOf(message))
						.append(":").append(Build.MODEL).append(":")
						.append(Build.VERSION.SDK_INT).append(":")
						.append(this.getVersionName()).toString(), -1L);
		// Re-authenticates through logout and then shares again. The whole share is repeated
		// rather than only the login.
		shareRetry(snsName);
	}

	@Override
	public void onFacebookShareError(String message) {
		Logger.w(TAG, "onFacebookShareError");
		btnSetEnabled(true);
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"fb\u6295\u7a3f\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		showDialog(DIALOG_ERROR);
	}

	@Override
	public void onTwitterAuthSuccess() {
		Logger.d(TAG, "onTwitterAuthSuccess");
		// Same pattern as Facebook: a successful auth resumes the share the user asked for.
		snsManager.share(snsName);
	}

	@Override
	public void onTwitterAuthError(String message) {
		Logger.w(TAG, "onTwitterAuthError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"tw\u8a8d\u8a3c\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		onTwitterLoginErrorCommon(message, DIALOG_ERROR);
	}

	@Override
	public void onTwitterAuthCancel() {
		Logger.w(TAG, "onTwitterAuthCancel");
		// Cancel passes 12, which the Twitter switch doesn't handle, so a cancelled Twitter auth
		// shows no dialog.
		onTwitterLoginErrorCommon(null, 12);
	}

	@Override
	public void onTwitterLoginError(String message) {
		Logger.w(TAG, "onTwitterLoginError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"tw\u30ed\u30b0\u30a4\u30f3API\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		onTwitterLoginErrorCommon(message, DIALOG_ERROR);
	}

	/**
	 * Like the Facebook version, but with the Twitter logout and only DIALOG_ERROR handled.
	 */
	private void onTwitterLoginErrorCommon(String message, int dialogID) {
		btnSetEnabled(true);
		snsManager.logout(ApiConstants.Value.TWITTER);
		if (message == null || !message.contains("\u4f8b\u5916\u7121\u8996")) {
			switch (dialogID) {
			case DIALOG_ERROR:
				showDialog(DIALOG_ERROR);
				break;
			}
		}
	}

	@Override
	public void onTwitterSharePhotoError(String message) {
		Logger.w(TAG, "onTwitterSharePhotoError");
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"tw\u753b\u50cf\u9001\u4fe1\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		btnSetEnabled(true);
		// Unlike the auth failures, the Twitter session isn't cleared here.
		showDialog(DIALOG_ERROR);
	}

	@Override
	public void onTwitterShareSuccess() {
		Logger.d(TAG, "onTwitterShareSuccess");
		// Mirrors the Facebook success path: track, stamp and then release a wallpaper.
		btnSetEnabled(true);
		gaUtil.trackEvent("\u6295\u7a3f\u753b\u9762",
				"\u6295\u7a3f", "t", -1L);
		MTLUserLogger.getInstance(getApplicationContext()).stampAsync("5");
		// 壁紙開放
		wallpaperRelease();
	}

	@Override
	public void onTwitterShareOAuthError(String message) {
		Logger.w(TAG, "onTwitterShareOAuthError");
		btnSetEnabled(true);
		gaUtil.trackEvent("\u7570\u5e38\u7cfb",
				"tw\u518d\u8a8d\u8a3c\u3078\u9077\u79fb", new StringBuilder(String.valueOf(message))
						.append(":").append(Build.MODEL).append(":")
						.append(Build.VERSION.SDK_INT).append(":")
						.append(this.getVersionName()).toString(), -1L);
		// snsName is passed, so the retry covers the service the user chose, the same way as the
		// Facebook path.
		shareRetry(snsName);
	}

	@Override
	public void onTwitterShareError(String message) {
		Logger.w(TAG, "onTwitterShareError");
		btnSetEnabled(true);
		gaUtil.trackEvent(
				"\u7570\u5e38\u7cfb",
				"tw\u6295\u7a3f\u5931\u6557",
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Build.VERSION.SDK_INT).append(":").append(this.getVersionName()).toString(),
				-1L);
		// A general share failure shows the shared error dialog and leaves the session as it is.
		showDialog(DIALOG_ERROR);
	}

}
