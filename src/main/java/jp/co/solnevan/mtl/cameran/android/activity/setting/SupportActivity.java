/*
 * Builds a support menu of three rows in a RoundTableView and reacts to row taps by comparing the
 * tapped view's tag with the three tag constants. Each match logs an analytics event, then opens
 * the about screen, the terms screen, or a mail composer whose body is prefilled with app and
 * device details. onCreate sets the content view before init because init looks up the root layout
 * in it and rebuilds its children, while onClick hands every click to the base class's back/close
 * handling.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.util.DeviceUtil;
import jp.co.solnevan.mtl.cameran.android.view.RoundTableView;

/**
 * サポート一覧画面用Activity.
 *
 */
public class SupportActivity extends CommonActivity implements View.OnClickListener, RoundTableView.OnCellClickListener {
	
	/** メニューにあるTableViewのマージン */
	private final int TABLE_VIEW_MARGIN = 10;
	
	/**
	 * Each tag is passed into its CellContent in init and compared in onCellClick; a tag matching
	 * none of the three makes a tap do nothing.
	 */
	private static final String TAG_MENU_ABOUT_APP = "about_app";
	private static final String TAG_MENU_TERMS = "terms";
	private static final String TAG_MENU_INQUIRY = "inquiry";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ユーザー情報を取得
		UserInfoManager.getInstance(this);
		
		// Must come before init, which finds the root layout inside this content view.
		setContentView(R.layout.support_activity_layout);

		mDefaultAnimFinishActivity = false;
		
		init();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// GAトラッキング
		gaUtil.trackPageView("サポート画面");
	}
	
	@Override
	public void onCellClick(ViewGroup parent, View view, int index, long id) {
		// Equality is checked on the constants, so a null tag simply matches no branch.
		String tag = (String) view.getTag();
		
		if(TAG_MENU_ABOUT_APP.equals(tag)){
			// GAトラッキング
			gaUtil.trackEvent("サポート画面", "このアプリについて", "このアプリについて", -1);
			
			Intent intent = new Intent(getApplicationContext(), SettingAboutActivity.class);
			startActivity(intent);
		}
		else if(TAG_MENU_TERMS.equals(tag)){
			// GAトラッキング
			gaUtil.trackEvent("サポート画面", "利用規約", "利用規約", -1);
			
			Intent intent = new Intent(getApplicationContext(), RulesActivity.class);
			startActivity(intent);
		}
		else if(TAG_MENU_INQUIRY.equals(tag)){
			// GAトラッキング
			gaUtil.trackEvent("サポート画面", "お問い合わせ", "お問い合わせ", -1);
			
			//----------------------------------------------------------
			// お問い合わせメールアドレスに、アプリバージョンや端末情報を記載した上で送信できるようにする.
			//----------------------------------------------------------
			Intent intent = new Intent();
			// ACTION_SENDTO with a mailto URI offers only apps that handle mailto, with the
			// address taken from the URI.
			intent.setAction(android.content.Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:support@mail.example"));
			StringBuilder sb = new StringBuilder();
			// Three blank lines leave room for the user's text above the details, which are joined
			// by slashes with a trailing one, e.g. "version/model/kernel/baseband/fingerprint/".
			sb.append("\n\n\n");
			sb.append(CameranApp.APP_VERSION_NAME).append("/");
			sb.append(DeviceUtil.getModelName()).append("/");
			sb.append(DeviceUtil.getKernelVersion()).append("/");
			sb.append(DeviceUtil.getBaseBandVersion(getApplicationContext())).append("/");
			sb.append(DeviceUtil.getFingerPrint()).append("/");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		// Any click routed here, whatever the view, goes to the base class's back/close handling.
		super.onBackOrCloseButtonClick(view);
	}
	
	//-----------------------------
	// Private Methods
	//-----------------------------
	/**
	 * 初期化を行います.
	 */
	private void init() {
		// ヘッダ部を初期化
		super.init(this, HEADER_BACK);
		
		// TableViewを生成
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.support_content_root_layout);
		// Clears the container so the table built below is its only child.
		rootLayout.removeAllViews();

		ArrayList<RoundTableView.CellContent> cellContentList = new ArrayList<RoundTableView.CellContent>();
		cellContentList.add(new RoundTableView.CellContent(getString(R.string.label_support_menu_about_app), null, true, TAG_MENU_ABOUT_APP));
		cellContentList.add(new RoundTableView.CellContent(getString(R.string.label_support_menu_terms), null, true, TAG_MENU_TERMS));
		cellContentList.add(new RoundTableView.CellContent(getString(R.string.label_support_menu_inquiry), null, true, TAG_MENU_INQUIRY));

		// This activity is passed as the cell listener, which is how taps reach onCellClick.
		RoundTableView table = new RoundTableView(getApplicationContext(), cellContentList, this, TABLE_VIEW_MARGIN);
		rootLayout.addView(table);
	}
}
