/*
 * Information menu screen that builds three rounded tables of tagged cells and starts a screen for
 * whichever cell is tapped. The cell that opens the notices list carries an unread badge. On each
 * resume, if the network is up, it runs ApiRequestNoticeTask with this activity as callback;
 * onFinishTask stores the fetched count through the base class and redraws the badge. Offline, the
 * badge is drawn from the counts already stored in UserInfoManager. onDestroy cancels a
 * still-running request.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.WebViewActivity;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestNoticeTask;
import jp.co.solnevan.mtl.cameran.android.view.RoundTableView;

import calvizo.core.util.ApplicationUtil;

/**
 * お知らせ画面
 *  <br>目的：<br>お知らせ画面表示
 *  <br>概要：<br>表示画面へアクセス
 *  <br>　　　表示画面からの遷移
 * 
 */
public class InfomationActivity extends CommonActivity implements View.OnClickListener, RoundTableView.OnCellClickListener,
                                                    AsyncTaskCallback<ApiResponseNoticeDto> {

    /**
     * Margin value passed to every RoundTableView built in init.
     */
    private final int TABLE_VIEW_MARGIN = 10;

    /**
     * Each cell carries one of these tags; onCellClick compares the tapped view's tag against them
     * to choose the destination.
     */
    private final String TAG_MENU_STANDBY_SCREEN = "standby_screen";
    private final String TAG_MENU_INFO = "info";
    private final String TAG_MENU_FACEBOOK = "facebook";
    private final String TAG_MENU_TWITTER = "twitter";
    private final String TAG_MENU_SETTING = "setting";
    private final String TAG_MENU_SUPPORT = "support";
    private ApiRequestNoticeTask mNoticeTask = null;
    /**
     * Kept because only this table holds the notices cell, whose badge visibleBadge updates.
     */
    private RoundTableView mSecondRoundTableView = null;
    /**
     * Title of the notices cell, which is also the key visibleBadge passes to identify the cell.
     */
    private String mBadgeTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return value is discarded, so the call runs only for what getInstance does
        // internally before the screen is built.
        UserInfoManager.getInstance(this);

        setContentView(R.layout.infomation_activity_layout);
        mDefaultAnimFinishActivity = false;
        init();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        gaUtil.trackPageView("Infomation画面");
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from the notices screen refreshes the badge with
        // updated read counts.
        if (ApplicationUtil.isNetworkConnected(getApplicationContext())) {
            // 未読件数の取得
            startNoticeApiTask();
        } else {
            //バッジを表示
            visibleBadge();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onBackOrCloseButtonClick(v);
    }

    @Override
    public void onCellClick(ViewGroup parent, View v, int position, long id) {
        // Tagの取得
        String tag = (String)v.getTag();
        // Tag内容による処理を行う
        if (TAG_MENU_STANDBY_SCREEN.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "蟷川実花撮り下ろし壁紙",
                    "蟷川実花撮り下ろし壁紙", -1L);
            startActivity(new Intent(getApplicationContext(), WallpaperListActivity.class));
        } else if (TAG_MENU_INFO.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "お知らせ",
                    "お知らせ", -1L);
            startActivity(new Intent(getApplicationContext(), NoticeActivity.class));
        } else if (TAG_MENU_FACEBOOK.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "公式facebook",
                    "公式facebook", -1L);
            Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
            intent.putExtra("webview_url","https://www.facebook.com/photoapp.example");
            startActivity(intent);
        } else if (TAG_MENU_TWITTER.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "公式twitter",
                    "公式twitter", -1L);
            Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
            intent.putExtra("webview_url","https://twitter.com/photoapp_example");
            startActivity(intent);
        } else if (TAG_MENU_SETTING.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "設定",
                    "設定", -1L);
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (TAG_MENU_SUPPORT.equals(tag)) {
            gaUtil.trackEvent("Infomation画面", "サポート",
                    "サポート", -1L);
            startActivity(new Intent(getApplicationContext(), SupportActivity.class));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onFinishTask(ApiResponseNoticeDto result) {
        // 通知件数の保存
        super.setNoticeCount(result);
        //バッジを表示(お知らせ)
        visibleBadge();
    }

    @Override
    protected void onDestroy() {
        if (mNoticeTask != null) {
            // Only a task that is still running and not yet cancelled is cancelled; cancel(true)
            // also interrupts its worker thread. The reference is cleared in all cases.
            if (mNoticeTask.getStatus() == AsyncTask.Status.RUNNING) {
                if (!mNoticeTask.isCancelled()) {
                    mNoticeTask.cancel(true);
                }
            }
            mNoticeTask = null;
        }        
        super.onDestroy();
    }
    
    /**
     * 初期処理.<br>
     */
    private void init() {
        // タイトル設定
        super.init(this, HEADER_LEFT_CLOSE);
        
        //待ち受け画面ボタン
        ArrayList<RoundTableView.CellContent> contents = new ArrayList<RoundTableView.CellContent>();
        contents.add(new RoundTableView.CellContent(getString(R.string.label_info_menu_standby_screen), null, true, TAG_MENU_STANDBY_SCREEN));
        LinearLayout layout_f = (LinearLayout) findViewById(R.id.infomation_activity_root_layout_first);
        layout_f.removeAllViews();
        layout_f.addView(new RoundTableView(getApplicationContext(), contents, this, TABLE_VIEW_MARGIN));
        
        //お知らせ　facebook twitter 設定
        ArrayList<RoundTableView.CellContent> contents_s = new ArrayList<RoundTableView.CellContent>();
        mBadgeTitle = getString(R.string.label_info_menu_info);
        // Tag strings are passed as the fourth CellContent argument; onCellClick reads them back
        // from the tapped view.
        contents_s.add(new RoundTableView.CellContent(mBadgeTitle, null, true, TAG_MENU_INFO));
        contents_s.add(new RoundTableView.CellContent(getString(R.string.label_info_menu_facebook), null, true, TAG_MENU_FACEBOOK));
        contents_s.add(new RoundTableView.CellContent(getString(R.string.label_info_menu_twitter), null, true, TAG_MENU_TWITTER));
        contents_s.add(new RoundTableView.CellContent(getString(R.string.label_info_menu_setting), null, true, TAG_MENU_SETTING));
        mSecondRoundTableView = new RoundTableView(getApplicationContext(), contents_s, this, TABLE_VIEW_MARGIN); 
        LinearLayout layout_s = (LinearLayout) findViewById(R.id.infomation_activity_root_layout_second);
        layout_s.removeAllViews();
        layout_s.addView(mSecondRoundTableView);
        
        //サポートボタン
        ArrayList<RoundTableView.CellContent> contents_t= new ArrayList<RoundTableView.CellContent>();
        contents_t.add(new RoundTableView.CellContent(getString(R.string.label_info_menu_support), null, true, TAG_MENU_SUPPORT));
        LinearLayout layout_t = (LinearLayout) findViewById(R.id.infomation_activity_root_layout_third);
        layout_t.removeAllViews();
        layout_t.addView(new RoundTableView(getApplicationContext(), contents_t, this, TABLE_VIEW_MARGIN));

    }
    
    /**
     * お知らせ未読数バッジの表示
     */
    private void visibleBadge() {
        if (mSecondRoundTableView != null) {
            int allCount = UserInfoManager.getInstance(this).getNoticeCount();
            int readCount = UserInfoManager.getInstance(this).getNoticeReadCount();
            int unreadCount = allCount - readCount;
            mSecondRoundTableView.visibleBadge(mBadgeTitle, unreadCount);
        }
    }
    
    /**
     * お知らせ通信開始.<br>
     */
    private void startNoticeApiTask() {
        // リクエストDTOに設定
        ApiRequestNoticeDto request = new ApiRequestNoticeDto();
        String locale = Locale.getDefault().getLanguage();
        request.locale = locale;
        request.page = 0;

        // API通信処理
        mNoticeTask = new ApiRequestNoticeTask(this);
        mNoticeTask.execute(request);
    }
}
