/*
 * Shows the about screen: the app version and license text built from a string-array resource,
 * under a close header. init fills both views once during onCreate, clicks go to the base
 * back-or-close handling, and each start records a page view.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.StringUtil;

/**
 * 設定画面 - このアプリについて一覧用Activityクラス. <br>
 * <p/>
 * 
 */
public class SettingAboutActivity extends CommonActivity implements View.OnClickListener {

	// ////////////////////////////////////////////////////////////////////////////
	// Override Methods
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_activity_layout);
		mDefaultAnimFinishActivity = false;
		init();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		gaUtil.trackPageView("このアプリについて一覧画面");
	}
	
	@Override
	public void onClick(View v) {
		super.onBackOrCloseButtonClick(v);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Private Methods
	// ////////////////////////////////////////////////////////////////////////////	
	/**
	 * 初期化処理.
	 */
	private void init() {
		super.init(this, HEADER_RIGHT_CLOSE);
		
		// The version starts empty and the lookup exception is ignored, so a failed lookup leaves
		// the version view as the layout defines it.
		String version = "";
		try {
			version = ApplicationUtil.getVersionName(getApplicationContext());
		} catch (R2SystemException e) {
		}

		// For example, version "1.2.0" is shown as "ver 1.2.0".
		if(StringUtil.isNotEmpty(version)) {
			TextView versionTextView = (TextView)findViewById(R.id.setting_about_version_textview);
			versionTextView.setText("ver " + version);
		}
		
		String[] license = getResources().getStringArray(R.array.license);
		TextView licenseTextView = (TextView)findViewById(R.id.setting_about_license_textview);
		int cnt = license.length;
		// Array entries are joined with no separator, so any line breaks must be inside the
		// entries themselves.
		StringBuilder licenseSb = new StringBuilder();
		for(int i = 0; i < cnt; i++) {
			licenseSb.append(license[i]);
		}
		licenseTextView.setText(licenseSb.toString());
		
	}
}
