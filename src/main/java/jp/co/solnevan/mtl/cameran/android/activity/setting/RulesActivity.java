/*
 * Shows the terms-of-use screen from a static layout with a close button in the header. Every
 * click goes to the base class's back-or-close handling, and each start records a page view.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.os.Bundle;
import android.view.View;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;

/**
 * 設定画面 - 利用規約画面用Activityクラス. <br>
 * <p/>
 * 
 */
public class RulesActivity extends CommonActivity implements View.OnClickListener {

	// ////////////////////////////////////////////////////////////////////////////
	// Override Methods
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rules_activity_layout);
		mDefaultAnimFinishActivity = false;
		init();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		gaUtil.trackPageView("利用規約画面");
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
		// The activity passes itself to the base setup together with the right-side close header
		// style.
		super.init(this, HEADER_RIGHT_CLOSE);
	}
}
