package jp.co.solnevan.mtl.cameran.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.NoticeItemStateDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.NoticeItemDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.util.GoogleAnalyticsUtil;

/**
 * Base of every screen: analytics, the common header, progress, notice counts and the shared
 * dialogs.
 */
public class CommonActivity extends Activity implements DialogInterface.OnClickListener {

    /** Header with the back button (sub screens). */
    protected static final int HEADER_BACK = 1;
    /** Header with the close button on the left. */
    protected static final int HEADER_LEFT_CLOSE = 2;
    /** Header with the close button on the right. */
    protected static final int HEADER_RIGHT_CLOSE = 3;

    /** Network not connected. */
    protected static final int DIALOG_NETWORK_UNCONNECTED = 3;
    /** Something failed; try again. */
    protected static final int DIALOG_ERROR = 16;

    /** Built for the Amazon Appstore rather than Google Play. */
    private static final boolean AMAZON_ANDROID_STORE_APP = false;

    protected GoogleAnalyticsUtil gaUtil;

    /** false: the screen closes without the default finish animation. */
    protected boolean mDefaultAnimFinishActivity = true;

    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gaUtil = new GoogleAnalyticsUtil(this);
    }

    @Override
    public void finish() {
        super.finish();
        if (!mDefaultAnimFinishActivity) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Sets up the common header: type 1 shows the back button, 2 the left close button, 3 the
     * right close button.
     */
    protected void init(View.OnClickListener listener, int headerType) {
        int id;
        switch (headerType) {
        case HEADER_BACK:
            id = R.id.back_btn_imageview;
            break;
        case HEADER_LEFT_CLOSE:
            id = R.id.left_close_btn_imageview;
            break;
        case HEADER_RIGHT_CLOSE:
            id = R.id.right_close_btn_imageview;
            break;
        default:
            return;
        }
        View button = findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * Closes the screen when the view is the header's back or close button; other views are
     * ignored.
     */
    protected void onBackOrCloseButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn_imageview || id == R.id.left_close_btn_imageview
                || id == R.id.right_close_btn_imageview) {
            finish();
        }
    }

    protected void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.Theme_CustomProgressDialog);
            mProgressDialog.setContentView(R.layout.include_progress);
            mProgressDialog.setCancelable(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns "" when the version name can't be read.
     */
    protected String getVersionName() {
        try {
            return ApplicationUtil.getVersionName(this);
        } catch (R2SystemException e) {
            return "";
        }
    }

    protected boolean isAmazonAndroidStoreApp() {
        return AMAZON_ANDROID_STORE_APP;
    }

    /**
     * Stores the number of notices from a successful response and returns the stored number,
     * which stays as it was when the response is missing or failed.
     */
    protected int setNoticeCount(ApiResponseNoticeDto result) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        if (result != null && ApiConstants.Value.SUCCESS.equals(result.status) && result.count != null) {
            try {
                userInfoManager.setNoticeCount(Integer.parseInt(result.count));
            } catch (NumberFormatException e) {
                // keeps the stored count
            }
        }
        return userInfoManager.getNoticeCount();
    }

    /**
     * Stores the number of notices marked read.
     */
    protected void setNoticeReadCount(HashMap<String, NoticeItemStateDto> stateMap) {
        int readCount = 0;
        for (NoticeItemStateDto state : stateMap.values()) {
            if (state.newNotice == NoticeItemDto.OLD_NOTICE) {
                readCount++;
            }
        }
        UserInfoManager.getInstance(this).setNoticeReadCount(readCount);
    }

    /**
     * Resets the read count, so every notice counts as unread again.
     */
    protected void setNoticeReadCount() {
        UserInfoManager.getInstance(this).setNoticeReadCount(0);
    }

    /**
     * Drops the drawables of the view and all its children so their bitmaps can be freed.
     */
    protected void cleanupView(View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_NETWORK_UNCONNECTED:
            return new AlertDialog.Builder(this).setMessage(R.string.msg_network_unconected)
                    .setPositiveButton(R.string.label_ok, null).create();
        case DIALOG_ERROR:
            return new AlertDialog.Builder(this).setTitle(R.string.network_error)
                    .setMessage(R.string.msg_try_again).setPositiveButton(R.string.label_ok, null).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
