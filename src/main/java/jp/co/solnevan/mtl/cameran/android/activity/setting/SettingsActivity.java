/*
 * Runs the settings screen, which has two tables of switches: one for push notifications and
 * saving the original photo, and one for the Facebook and Twitter accounts. Every toggle becomes a
 * change the user must confirm. onCheckedChanged records the switch's tag and new state in
 * buttonTag and isButtonChecked, then shows a confirmation or logout dialog. OK runs
 * changeSetting; Cancel or back runs notChangeSetting, which sets the switch back with its
 * listener detached. Push changes go to the server through ApiRequestPushSettingTask (after a
 * signup if needed), the save flag is stored locally, and account changes go through SnsManager,
 * whose SnsCallback methods update the account row and close the progress indicator. The Facebook
 * UiLifecycleHelper receives the activity's create, resume, pause, save, activity-result and
 * destroy events.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestPushSettingDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseDto;
import jp.co.solnevan.mtl.cameran.android.manager.SnsManager;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.gcm.GCMManager;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestPushSettingTask;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.view.RoundTableView;

import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.DisplayUtil;
import calvizo.core.view.SlideButton;

public class SettingsActivity extends CommonActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SnsManager.SnsCallback {

	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	/**
	 * Width of the slider knob, run through DisplayUtil.dipToPx for every switch row in both
	 * tables.
	 */
	private static final int SLIDE_BUTTON_SLIDER_WIDTH = 40;
	
	/**
	 * Margin given to both RoundTableView instances.
	 */
	private final int TABLE_VIEW_MARGIN = 10;
	
	/**
	 * Switches hold the inverse of what they store: push and save are checked when their stored
	 * flag is false, and an SNS switch is checked when no valid token exists for it.
	 */
	private SlideButton pushSlideButton;
	
	private SlideButton saveSlideButton;
	
	private SlideButton facebookSlideButton;
	
	private SlideButton twitterSlideButton;
	
	private LayoutInflater inflater;
	
	private TextView facebookAccountTextView;
	
	private ImageView facebookImageView;
	
	private TextView twitterAccountTextView;
	
	private ImageView twitterImageView;
	
	private TextView facebookTitleTextView;
	
	private LinearLayout facebookStatusLinearLayout;
	
	private TextView twitterTitleTextView;
	
	private LinearLayout twitterStatusLinearLayout;
	
	private UserInfoManager infoManager;
	
	private ApiRequestPushSettingTask pushSettingTask;
	
	/**
	 * Tag of the switch toggled most recently, one of the four tags set in the init methods. The
	 * dialogs and async callbacks share it, so only the latest toggle is remembered.
	 */
	private String buttonTag;
	
	private SnsManager snsManager;
	
	/**
	 * New checked state from the latest toggle. Its negation is the value that gets stored or
	 * requested, and the value itself is what a failure restores.
	 */
	private boolean isButtonChecked;
	
	/**
	 * Built in onCreate with SnsManager's Facebook status callback.
	 */
	private UiLifecycleHelper facebookUiHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_activity_layout);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		infoManager = UserInfoManager.getInstance(this);
		
		snsManager = new SnsManager(this);
		snsManager.setCallback(this);
		
		// Created after snsManager because it takes the manager's Facebook status callback.
		facebookUiHelper = new UiLifecycleHelper(this, snsManager.getFbStatusCallback());
		facebookUiHelper.onCreate(savedInstanceState);

		mDefaultAnimFinishActivity = false;
		
		// Must run after inflater and infoManager are set, because both table builders use them.
		init();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		gaUtil.trackPageView("設定画面");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		facebookUiHelper.onResume();
		
		Logger.d(TAG, "onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		facebookUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    facebookUiHelper.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		// Any push request still in flight is cancelled and its reference cleared before the SNS
		// manager and the Facebook helper are torn down.
		if (pushSettingTask != null) {
			pushSettingTask.cancel(true);
			pushSettingTask = null;
		}

		snsManager.destroy();
		
		facebookUiHelper.onDestroy();
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Logger.d(TAG, "onActivityResult");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		facebookUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		Logger.d(TAG, "onCheckedChanged");
		
		// The tag tells which of the four switches fired and drives every later branch in
		// changeSetting and notChangeSetting.
		buttonTag = (String) buttonView.getTag();
		
		Logger.d(TAG, "buttonTag:%s", buttonTag);
		
		isButtonChecked = isChecked;	// 同じ値だが、リクエストのコールバックなどで使用するためフィールドに入れておく
		
		// A checked SNS switch means logging out (checked means no valid token), so it gets the
		// logout dialog that names the account. Every other change, including an SNS login, uses
		// the generic confirmation with id 21.
		if (isButtonChecked) {
			if ("tw_token".equals(buttonTag)) {
				removeDialog(22);
				showDialog(22);	
			} else if ("fb_token".equals(buttonTag)) {
				removeDialog(23);
				showDialog(23);
			} else {
				showDialog(21);
			}
		} else {
			showDialog(21);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		
		// Managed dialogs are created once per id and then reused. The logout dialogs are removed
		// before each showing, so their message names the account logged in at that moment.
		Dialog dialog = super.onCreateDialog(id);
		
		// Id 21 is the generic confirmation. Cancel and back both revert the switch; back also
		// dismisses the managed dialog.
		if (21 == id) {
			
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.msg_setting_alert)
			.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeSetting();
				}
				
			})
			.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					notChangeSetting();
				}
				
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					notChangeSetting();
					dismissDialog(id);
				}
				
			})
			.create();
			
		} else if (DIALOG_NETWORK_UNCONNECTED == id) {
			
			// OK and back both revert, because the change was never applied.
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.msg_network_unconected)
			.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					notChangeSetting();
				}
				
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					notChangeSetting();
				}
				
			})
			.create();
		} else if (23 == id || 22 == id) {
			
			// Ids 22 (Twitter) and 23 (Facebook) use buttonTag as set by the toggle that opened
			// the dialog.
			dialog = createLogoutAlertDialog(buttonTag, id);
		}
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Any view click routed here goes to the base class's back/close handling.
		super.onBackOrCloseButtonClick(v);
	}
	
	/**
	 * 初期化処理
	 */
	private void init() {
		super.init(this, HEADER_BACK);
		
		// Each table builder clears its container before adding rows, so running it again replaces
		// the rows instead of duplicating them.
		initOtherSettingsTable();
		
		initSnsSettingsTable();
	}

	/**
	 * その他セクションのテーブルセルの初期化
	 */
	private void initOtherSettingsTable() {
		
		ArrayList<View> tableRows = new ArrayList<View>();
		View view;
		
		view = inflater.inflate(R.layout.menu_table_view_cell_sliderswitch, null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.label_setting_menu_push);
		pushSlideButton = (SlideButton) view.findViewById(R.id.slide_button);
		pushSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));
		// TODO pushSetting が true:しない, false:する のためこうしているが, 分かりにくい
		pushSlideButton.setChecked(!infoManager.getSettingMenuPush(), false);
		// The listener is attached only after the initial setChecked, so loading the stored value
		// does not open a dialog.
		pushSlideButton.setOnCheckedChangeListener(this);
		// The tag is the key that onCheckedChanged and changeSetting use to route this switch.
		pushSlideButton.setTag("setting_menu_push");
		tableRows.add(view);
		
		view = inflater.inflate(R.layout.menu_table_view_cell_sliderswitch, null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.label_setting_menu_save);
		saveSlideButton = (SlideButton) view.findViewById(R.id.slide_button);
		saveSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));
		// TODO saveSetting が true:しない, false:する のためこうしているが, 分かりにくい
		saveSlideButton.setChecked(!infoManager.getSettingMenuSave(), false);
		saveSlideButton.setOnCheckedChangeListener(this);
		saveSlideButton.setTag("setting_menu_save");
		tableRows.add(view);
		
		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.settings_activity_root_liniearlayout_first);
		rootLayout.removeAllViews();
		
		RoundTableView tableView = new RoundTableView(getApplicationContext(), tableRows, null, TABLE_VIEW_MARGIN, 0L);
		rootLayout.addView(tableView);		
	}
	
	/**
	 * Snsセクションのテーブルセルの初期化
	 */
	private void initSnsSettingsTable() {
		ArrayList<View> tableRows = new ArrayList<View>();
		View view;
		
		// facebook
		view = inflater.inflate(R.layout.menu_table_view_cell_sliderswitch_snsaccount, null);
		facebookStatusLinearLayout = (LinearLayout) view.findViewById(R.id.account_info_linearlayout);
		facebookTitleTextView = (TextView) view.findViewById(R.id.title);
		facebookTitleTextView.setText(R.string.label_setting_menu_facebook);
		facebookAccountTextView = (TextView) view.findViewById(R.id.table_account);
		((TextView) view.findViewById(R.id.table_title)).setText(R.string.label_setting_menu_facebook);
		facebookImageView = (ImageView) view.findViewById(R.id.icon);
		facebookSlideButton = (SlideButton) view.findViewById(R.id.slide_button);
		facebookSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));
		// Checked means no valid Facebook token, that is, logged out; the same check sets the
		// row's icon and account text just below.
		facebookSlideButton.setChecked(!infoManager.hasValidFacebookToken());
		facebookSlideButton.setOnCheckedChangeListener(this);
		facebookSlideButton.setTag("fb_token");
		initSnsView(ApiConstants.Value.FACEBOOK, infoManager.hasValidFacebookToken());
		tableRows.add(view);
		
		// twitter
		view = inflater.inflate(R.layout.menu_table_view_cell_sliderswitch_snsaccount, null);
		twitterStatusLinearLayout = (LinearLayout) view.findViewById(R.id.account_info_linearlayout);
		twitterTitleTextView = (TextView) view.findViewById(R.id.title);
		twitterTitleTextView.setText(R.string.label_setting_menu_twitter);
		twitterAccountTextView = (TextView) view.findViewById(R.id.table_account);
		((TextView) view.findViewById(R.id.table_title)).setText(R.string.label_setting_menu_twitter);
		twitterImageView = (ImageView) view.findViewById(R.id.icon);
		twitterSlideButton = (SlideButton) view.findViewById(R.id.slide_button);
		twitterSlideButton.setSliderWidth(DisplayUtil.dipToPx(this, SLIDE_BUTTON_SLIDER_WIDTH));
		// Same rule as Facebook: checked when there is no valid Twitter token.
		twitterSlideButton.setChecked(!infoManager.hasValidTwitterToken());
		twitterSlideButton.setOnCheckedChangeListener(this);
		twitterSlideButton.setTag("tw_token");
		initSnsView(ApiConstants.Value.TWITTER, infoManager.hasValidTwitterToken());
		tableRows.add(view);

		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.settings_activity_root_liniearlayout_second);
		rootLayout.removeAllViews();
		
		RoundTableView tableView = new RoundTableView(getApplicationContext(), tableRows, null, TABLE_VIEW_MARGIN, 0L);
		rootLayout.addView(tableView);		
	}
	
	/**
	 * 設定変更処理
	 */
	private void changeSetting() {
		
		// Saving the original photo is local only, so it skips the network check. Every other tag
		// needs a connection; without one the network dialog is shown, and its OK reverts the
		// switch.
		if ("setting_menu_save".equals(buttonTag)
				|| ApplicationUtil.isNetworkConnected(getApplicationContext())) {
			
			if ("setting_menu_push".equals(buttonTag)) {
				
				// The event label is OFF when the switch became checked and ON otherwise.
				gaUtil.trackEvent("設定画面", "プッシュ通知", (isButtonChecked) ? "OFF" : "ON", -1L);
				
				// Example: the switch goes from unchecked to checked, so isButtonChecked is true
				// and requestPushSetting(false) sends pushSetting "0".
				requestPushSetting(!isButtonChecked);
				
			} else if ("setting_menu_save".equals(buttonTag)) {
				
				gaUtil.trackEvent("設定画面", "元写真の保存", (isButtonChecked) ? "OFF" : "ON", -1L);

				// Stored as the inverse of the new switch state, which matches how
				// initOtherSettingsTable reads it back.
				infoManager.setSettingMenuSave(!isButtonChecked);
				
			} else if ("fb_token".equals(buttonTag)) {
				
				if (isButtonChecked) {
					// Facebookアカウントのオンボタンの設定を変更しようとし, 現在オンの状態ならばオフにしようとしている
					gaUtil.trackEvent("設定画面", "facebookアカウント", "OFF", -1L);
				}
				
				// Checked means logged out, so a checked switch gives login=false, which is a
				// logout. ON events are tracked later, in the auth success callbacks.
				snsLogin(ApiConstants.Value.FACEBOOK, !isButtonChecked);
				
			} else if ("tw_token".equals(buttonTag)) {
				
				if (isButtonChecked) {
					// Twitterアカウントのオンボタンの設定を変更しようとし, 現在オンの状態ならばオフにしようとしている
					gaUtil.trackEvent("設定画面", "Twitterアカウント", "OFF", -1L);
				}
				
				snsLogin(ApiConstants.Value.TWITTER, !isButtonChecked); 
			} else {
				
				Logger.w(TAG, "changeSetting unknown buttonTag:%s", buttonTag);
			}
			
		} else {
			showDialog(DIALOG_NETWORK_UNCONNECTED);
		}
	}
	
	/**
	 * 設定変更を戻す処理
	 */
	private void notChangeSetting() {
		
		// Each branch puts the switch back to its state before the toggle. The listener is removed
		// while doing so, so that setChecked does not start another confirmation.
		if ("setting_menu_push".equals(buttonTag)) {
			
			pushSlideButton.setOnCheckedChangeListener(null);
			pushSlideButton.setChecked(!isButtonChecked);
			pushSlideButton.setOnCheckedChangeListener(this);
			
		} else if ("setting_menu_save".equals(buttonTag)) {
			
			saveSlideButton.setOnCheckedChangeListener(null);
			saveSlideButton.setChecked(!isButtonChecked);
			saveSlideButton.setOnCheckedChangeListener(this);
			
		} else if ("fb_token".equals(buttonTag)) {
			
			// Passing isButtonChecked as the login flag restores the login state from before the
			// toggle; a checked (logout) toggle reverts to logged in.
			snsSwitchChange(ApiConstants.Value.FACEBOOK, isButtonChecked);
			
		} else if ("tw_token".equals(buttonTag)) {
			
			snsSwitchChange(ApiConstants.Value.TWITTER, isButtonChecked);
		}
	}
	
	/**
	 * プッシュ通知設定リクエストの発行
	 * 
	 * @param isSwitchOn
	 */
	private void requestPushSetting(boolean isSwitchOn) {
		
		// Progress stays visible until the push callback or the signup error callback dismisses
		// it.
		showProgress();
		
		// The local receive state is set before the server is asked; a failure sets it back.
		GCMManager.setReceiveState(getApplicationContext(), isSwitchOn);
		
		// ログインしてなければログインフローに乗っかってもらう 
		if (!infoManager.isCameranSignUp()) {

			// No server call is made on this path. onCameranSignupSuccess calls this method again,
			// and onCameranSignupError reverts the change.
			snsManager.signup();
			
		} else {
			
			// プッシュ通知要求をサーバに送信
			ApiRequestPushSettingDto params = new ApiRequestPushSettingDto();
			
			params.token = infoManager.getCameranToken();
			params.deviceToken = GCMManager.getRegistrationId(this);
			// The server gets "1" or "0" from the switch argument.
			params.pushSetting = (isSwitchOn) ? "1" : "0";
			
			// Held in a field so that onDestroy can cancel it; a later toggle replaces the
			// reference.
			pushSettingTask = new ApiRequestPushSettingTask(pushSettingCallback);
			pushSettingTask.execute(params);
		}
	}
	/**
	 * Reads isButtonChecked when the result arrives, so the stored value follows whichever toggle
	 * happened most recently.
	 */
	protected AsyncTaskCallback<ApiResponseDto> pushSettingCallback = new AsyncTaskCallback<ApiResponseDto>() {

		@Override
		public void onFinishTask(ApiResponseDto result) {
			
			// A null result counts as a failure.
			if (result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
				
				Logger.d(TAG, "PUSH ON/OFF API success");
				
				// Example: the switch was unchecked with stored true; checking it makes
				// isButtonChecked true, and success stores false.
				infoManager.setSettingMenuPush(!isButtonChecked);
				
			} else {
				
				Logger.d(TAG, "PUSH ON/OFF API failed");
				
				restorePushSetting();
			}
			
			dismissProgress();
		}
		
	};
	
	/**
	 * After a failed push request or signup: the stored value, the receive state and the switch go
	 * back to what they were before the toggle (isButtonChecked is the new state, so it is also
	 * the previous "on" value).
	 */
	private void restorePushSetting() {
		infoManager.setSettingMenuPush(isButtonChecked);
		GCMManager.setReceiveState(getApplicationContext(), isButtonChecked);
		notChangeSetting();
	}
	 
	/** 
	 * SNSログイン、ログアウト処理
	 * 
	 * @param snsName
	 * @param login
	 */
	private void snsLogin(final String snsName, boolean login) {
		
		showProgress();
		
		if (login) {
			// The result arrives through the SnsCallback auth methods below, which update the row
			// and dismiss the progress indicator.
			snsManager.login(snsName, false);
		} else {
			
			// ログアウトは別スレッドで行い、完了後にUIスレッドでスイッチを更新する
			final Handler handler = new Handler();
			// The Handler is bound to the looper of the calling thread. This runs from a dialog
			// click, so the posted runnable runs on the UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					snsManager.logout(snsName);
					
					Logger.d(TAG, "%s logout success", snsName);
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// After logout the row shows the logged-out state and the switch is
							// checked.
							snsSwitchChange(snsName, false);
							dismissProgress();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * SNSスイッチの設定変更時にこのメソッドでviewの変更を行う
	 * 
	 * @param snsName
	 * @param login
	 */
	private void snsSwitchChange(String snsName, boolean login) {
		
		// The views are updated first, then the switch. login=true shows the account block and
		// unchecks the switch.
		initSnsView(snsName, login);
		
		// setChecked で onCheckedChanged が呼ばれないよう、イベントリスナを一度外す
		if (ApiConstants.Value.TWITTER.equals(snsName)) {
			twitterSlideButton.setOnCheckedChangeListener(null);
			twitterSlideButton.setChecked(!login);
			twitterSlideButton.setOnCheckedChangeListener(this);
		} else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
			facebookSlideButton.setOnCheckedChangeListener(null);
			facebookSlideButton.setChecked(!login);
			facebookSlideButton.setOnCheckedChangeListener(this);
		} else {
			Logger.w(TAG, "snsSwitchOn unknown snsName:%s", snsName);
		}
	}
	
	/**
	 * SNSビューの状態を設定する
	 * 
	 * @param snsName
	 * @param isOn
	 */
	private void initSnsView(String snsName, boolean isOn) {
		
		if (ApiConstants.Value.TWITTER.equals(snsName)) {
			// When logged in, the plain title is hidden and the account block shows the stored
			// screen name. When logged out, only the title shows and the old account text stays
			// hidden.
			twitterImageView.setImageResource((isOn) ? R.drawable.icon_twitter_on : R.drawable.icon_twitter_off);
			twitterTitleTextView.setVisibility((isOn)? View.GONE : View.VISIBLE);
			twitterStatusLinearLayout.setVisibility((isOn) ? View.VISIBLE : View.GONE);
			if (isOn) {
				twitterAccountTextView.setText(infoManager.getTwitterScreenName());
			}
		} else if (ApiConstants.Value.FACEBOOK.equals(snsName)) {
			facebookImageView.setImageResource((isOn) ? R.drawable.icon_facebook_on : R.drawable.icon_facebook_off);
			facebookTitleTextView.setVisibility((isOn)? View.GONE : View.VISIBLE);
			facebookStatusLinearLayout.setVisibility((isOn) ? View.VISIBLE : View.GONE);
			if (isOn) {
				facebookAccountTextView.setText(infoManager.getFacebookScreenName());
			}
		} else {
			Logger.w(TAG, "snsSwitchOn unknown snsName:%s", snsName);
		}
	}
	
	/**
	 * Facebook/Twitterのログアウトダイアログの生成
	 * 
	 * @param buttonTag
	 * @param id
	 * @return
	 */
	private AlertDialog createLogoutAlertDialog(String buttonTag, final int id) {
		
		String screenName = null;
		
		// Only the two SNS tags are accepted and any other tag throws; dialogs 22 and 23 are only
		// shown for those tags.
		if ("tw_token".equals(buttonTag)) {
			
			screenName = infoManager.getTwitterScreenName();
			
		} else if("fb_token".equals(buttonTag)) {
			
			screenName = infoManager.getFacebookScreenName();
			
		} else {
			throw new IllegalArgumentException(String.format("onCreateDialog unknown button tag: %s", buttonTag));
		}
		
		return new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_logout_alert, screenName))
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK carries out the logout through changeSetting; the cancel paths revert
						// the same way dialog 21 does.
						changeSetting();
					}
					
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						notChangeSetting();
					}
					
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						notChangeSetting();
						dismissDialog(id);
					}
				})
				.create();
	}
	
	@Override
	public void onCameranSignupSuccess() {
		Logger.d(TAG, "onCameranSignupSuccess");
		
		// Repeats the push request once signup has finished, using the state recorded by the
		// original toggle.
		requestPushSetting(!isButtonChecked);
	}

	@Override
	public void onCameranSignupError(final String message) {
		
		Logger.d(TAG, "onCameranSignupError");
		
		// The label has the form message:model:SDK level:app version, and String.valueOf turns a
		// null message into "null".
		gaUtil.trackEvent("異常系", "cameranログイン失敗", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		// signup runs on this screen only for the push switch
		restorePushSetting();
		dismissProgress();
	}

	@Override
	public void onTwitterAuthSuccess() {
		
		Logger.d(TAG, "onTwitterAuthSuccess");
		
		// Marks the Twitter row as logged in, unchecks its switch, and only then tracks the ON
		// event.
		snsSwitchChange(ApiConstants.Value.TWITTER, true);
		
		gaUtil.trackEvent("設定画面", "Twitterアカウント", "ON", -1L);
		
		dismissProgress();
	}

	@Override
	public void onTwitterAuthError(final String message) {

		gaUtil.trackEvent("異常系", "tw認証失敗", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		// The auth error, cancel and login API error callbacks all end in the same reset; cancel
		// alone logs no event.
		onTwitterLoginErrorCommon();
	}

	@Override
	public void onTwitterAuthCancel() {
		onTwitterLoginErrorCommon();
	}

	@Override
	public void onTwitterLoginError(final String message) {

		gaUtil.trackEvent("異常系", "twログインAPI失敗", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		onTwitterLoginErrorCommon();
	}
	
	/**
	 * Twitterのエラー発生時の共通処理
	 */
	private void onTwitterLoginErrorCommon() {
		// Clears any partly completed Twitter login on the callback's own thread, then shows the
		// row as logged out with its switch checked.
		snsManager.logout(ApiConstants.Value.TWITTER);
		snsSwitchChange(ApiConstants.Value.TWITTER, false);
		dismissProgress();
	}

	/**
	 * The share callbacks from SnsCallback take no action on this screen.
	 */
	@Override
	public void onTwitterSharePhotoError(String errorMessage) {
		
	}

	@Override
	public void onTwitterShareSuccess() {
		
	}

	@Override
	public void onTwitterShareOAuthError(String errorMessage) {
		
	}

	@Override
	public void onTwitterShareError(String errorMessage) {
		
	}

	@Override
	public void onFacebookAuthSuccess() {

		Logger.d(TAG, "onFacebookAuthSuccess");
		
		// Marks the Facebook row as logged in and unchecks its switch before tracking the ON
		// event.
		snsSwitchChange(ApiConstants.Value.FACEBOOK, true);
		
		gaUtil.trackEvent("設定画面", "facebookアカウント", "ON", -1L);

		dismissProgress();
	}

	@Override
	public void onFacebookAuthPermissionError(String message) {

		// Like the Twitter handlers, each Facebook failure logs an event in the same label format,
		// and this one is tagged as a permission failure; every failure then resets through
		// onFacebookLoginErrorCommon.
		gaUtil.trackEvent("異常系", "fb認証失敗(Permission)", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		onFacebookLoginErrorCommon();
	}
	
	@Override
	public void onFacebookAuthError(final String message) {
		gaUtil.trackEvent("異常系", "fb認証失敗", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		onFacebookLoginErrorCommon();
	}

	@Override
	public void onFacebookAuthCancel() {
		onFacebookLoginErrorCommon();
	}

	@Override
	public void onFacebookLoginError(final String message) {
		gaUtil.trackEvent("異常系", "fbログインAPI失敗", 
				new StringBuilder(String.valueOf(message)).append(":").append(Build.MODEL).append(":")
				.append(Integer.parseInt(Build.VERSION.SDK)).append(":").append(getVersionName()).toString()
				, -1L);
		
		onFacebookLoginErrorCommon();
	}
	
	/**
	 * Facebookのエラー発生時の共通処理
	 */
	private void onFacebookLoginErrorCommon() {
		// Mirrors onTwitterLoginErrorCommon: logs out, shows the row as logged out and closes the
		// progress indicator.
		snsManager.logout(ApiConstants.Value.FACEBOOK);
		snsSwitchChange(ApiConstants.Value.FACEBOOK, false);
		dismissProgress();
	}

	/**
	 * Facebook share callbacks also take no action here.
	 */
	@Override
	public void onFacebookSharePhotoError(String errorMessage) {
		
	}

	@Override
	public void onFacebookShareSuccess() {
		
	}

	@Override
	public void onFacebookShareOAuthError(String errorMessage) {
		
	}

	@Override
	public void onFacebookShareError(String errorMessage) {
		
	}

}
