/*
 * Shows a grid of wallpaper thumbnails, some locked, and opens a detail screen for unlocked ones.
 * onCreate reads the unlocked count, parses the wallpaper list saved in preferences, and then
 * either requests the current list from the server with the spinner shown, or, when offline, binds
 * the saved list at once. onFinishTask takes the server list when its status is SUCCESS and the
 * saved list otherwise, then runs GetWallpaperThumTask to download thumbnails into subDir before
 * visibleGridView binds the adapter. wallpaperDto, wallpaperDtoOld, wallpaperDtoNew, subDir and
 * mSpinner are shared by the callbacks and the inner task, which reads them on its background
 * thread.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.activity.setting.adapter.SettingWallpaperListAdapter;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseWallpaperListDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiParser;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestWallpaperListTask;
import jp.co.solnevan.mtl.cameran.android.util.Logger;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;
import calvizo.core.util.HttpClientUtil;

public class WallpaperListActivity extends CommonActivity implements View.OnClickListener, AsyncTaskCallback<ApiResponseWallpaperListDto> {

    /**
     * Rebuilt on every visibleGridView call, so it always wraps the current wallpaperDto.
     */
    private SettingWallpaperListAdapter adapter;
    /** GridView */
    private GridView wallpaper_thum_gridview;
    /**
     * Created in init, which must run before anything shows it; shown during the list request and
     * during the thumbnail download.
     */
    private ProgressDialog mSpinner;
    /**
     * Holds thumbnails and full images, each named by the last path segment of its URL; the
     * adapters read the same directory.
     */
    private File subDir;
    private GetWallpaperThumTask thumTask;
    /**
     * The list being displayed. It always points at wallpaperDtoNew or wallpaperDtoOld and is
     * never a copy of either.
     */
    private ArrayList<WallpaperDto> wallpaperDto;
    private ArrayList<WallpaperDto> wallpaperDtoNew;
    /**
     * Stays null when nothing is saved or the saved string isn't a JSON array.
     */
    private ArrayList<WallpaperDto> wallpaperDtoOld;
    private final int DIALOG_WALLPAPER_HINT = 1;
    private ApiRequestWallpaperListTask listTask;
    /**
     * Positions 0 to wallpaperReleaseNum - 1 are unlocked. The initial 1 leaves only the first
     * wallpaper unlocked until onCreate reads the stored count.
     */
    private int wallpaperReleaseNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_wallpaper_list_activity_layout);

        // バッジ数リセット
        UserInfoManager infoManager = UserInfoManager.getInstance(getApplicationContext());
        infoManager.clearBadgeCount();
        // 壁紙の開放数を取得する
        wallpaperReleaseNum = infoManager.getWallpapersCount();

        // 外部領域に保存しているファイルを読み込むディレクトリの確保
        subDir = StorageUtil.appDirInit(getApplicationContext(), "wallpaper_image");
        // 終了時のデフォルトアニメーションは無効とする
        mDefaultAnimFinishActivity = false;

        // Must come before mSpinner.show() below and before visibleGridView, since both use views
        // set up in init.
        init();

        // 保存されていた壁紙一覧を取得
        AppPref appPref = new AppPref(getApplicationContext());
        String oldWallpaperList = appPref.getWallpaperList();
        // The saved list is the fallback when the server is unreachable or answers without
        // success, and the baseline for the version check in GetWallpaperThumTask.
        if (oldWallpaperList != null) {
            try {
                JSONArray jsonArray = new JSONArray(oldWallpaperList);
                int cnt = jsonArray.length();
                wallpaperDtoOld = new ArrayList<WallpaperDto>(cnt);
                for (int i = 0; i < cnt; i++) {
                    wallpaperDtoOld.add(ApiParser.parceWallpaper(jsonArray.getJSONObject(i)));
                }
                wallpaperDto = wallpaperDtoOld;
            } catch (JSONException e) {
            }
        }

        // サーバーから最新の壁紙一覧を取得
        if (ApplicationUtil.isNetworkConnected(getApplicationContext())) {
            // The spinner is dismissed in onFinishTask when the request returns.
            mSpinner.show();
            listTask = new ApiRequestWallpaperListTask(this, getApplicationContext());
            listTask.execute();
        } else {
            // Offline, no thumbnails are downloaded; the grid shows only files already in subDir.
            wallpaperDto = wallpaperDtoOld;
            if (wallpaperDto != null) {
                // GridView設定
                visibleGridView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        gaUtil.trackPageView("壁紙一覧画面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled task never dismisses the spinner, so it is closed here.
        mSpinner.dismiss();
        // タスクのキャンセル
        if (listTask != null) {
            // Cancelling keeps the callbacks from running on a destroyed activity; each reference
            // is cleared after its cancel.
            listTask.cancel(true);
            listTask = null;
        }

        if (thumTask != null) {
            thumTask.cancel(true);
            thumTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 102 is the request code used in onClick for the detail screen. A canceled result
            // closes this list too, and the platform reports RESULT_CANCELED when the detail
            // screen finishes without setting a result.
            case 102:
                if (resultCode == RESULT_CANCELED) {
                    //自activityを閉じる
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Ids other than DIALOG_WALLPAPER_HINT keep the superclass dialog, including the id passed
        // by showDialog(DIALOG_NETWORK_UNCONNECTED) in onFinishTask.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_WALLPAPER_HINT:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // アラートダイアログのメッセージを設定
                alertDialogBuilder.setMessage(getResources().getString(R.string.additional_method_message));
                // アラートダイアログのOKボタンがクリックされた時に呼び出されるコールバックリスナーを登録
                alertDialogBuilder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる
                        dialog.dismiss();
                    }
                });
                // アラートダイアログをキャンセルできないようにする
                alertDialogBuilder.setCancelable(false);
                // setCancelable(false) leaves the OK button as the only way to close the hint.
                dialog = alertDialogBuilder.create();
                break;
        }
        return dialog;
    }

    // -------------------------------------------------------------------------
    // イベントリスナー
    // -------------------------------------------------------------------------

    /*
    * クリックリスナー
    */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wallpaper_close_btn_imageview) {
            //自activityを閉じる
            finish();
        } else {
            // The tag is the grid position that SettingWallpaperListAdapter stores as a string on
            // each cell's cover image.
            int wallpaperNumber = Integer.parseInt((String) view.getTag());
            // With wallpaperReleaseNum 3, positions 0, 1 and 2 open the detail screen; position 3
            // and later show the hint dialog.
            if (wallpaperNumber > wallpaperReleaseNum - 1) {
                // 未開放の壁紙の場合のガイドメッセージ
                // GA
                gaUtil.trackEvent("壁紙一覧画面", "画像を選択", "画像を選択ロック", -1L);
                showDialog(DIALOG_WALLPAPER_HINT);
            } else {
                gaUtil.trackEvent("壁紙一覧画面", "画像を選択", "画像を選択アンロック", -1L);
                Intent i = new Intent(getApplicationContext(), WallpaperDetailActivity.class);
                // The detail screen gets the grid position, so it depends on the same list order.
                i.putExtra("index", wallpaperNumber);
                startActivityForResult(i, 102);
            }
        }

    }

    @Override
    public void onFinishTask(ApiResponseWallpaperListDto response) {
        // API通信が終了したらダイアログを閉じる
        mSpinner.dismiss();

        // 正しく壁紙の一覧が受け取れたかをチェックし処理
        if (response != null && ApiConstants.Value.SUCCESS.equals(response.status)) {
            // On failure wallpaperDtoNew keeps its previous value, which is null unless an earlier
            // call set it.
            wallpaperDtoNew = response.wallpaperList;
        }
        // The network dialog appears only when neither list exists; in that case no grid is bound.
        if (wallpaperDtoNew == null && wallpaperDtoOld == null) {
            showDialog(DIALOG_NETWORK_UNCONNECTED);
        } else if (wallpaperDtoNew != null) {
            wallpaperDto = wallpaperDtoNew;
        } else {
            wallpaperDto = wallpaperDtoOld;
        }
        if (wallpaperDto != null) {
            // This runs for the saved list too, so missing or outdated thumbnails are fetched
            // whenever any list is available.
            thumTask = new GetWallpaperThumTask();
            thumTask.execute();
        }
    }

    /**
     * Goes through wallpaperDto in order and downloads each missing or outdated thumbnail into
     * subDir. It returns false on the first failure, which leaves later entries undownloaded, but
     * the grid is still bound afterwards.
     */
    private class GetWallpaperThumTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSpinner.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            int cnt = wallpaperDto.size();
            for (int i = 0; i < cnt; i++) {
                WallpaperDto dto = wallpaperDto.get(i);
                // The file name is the text after the last separator, e.g. ".../thumb/wp3_s.jpg"
                // gives "wp3_s.jpg". If there is no separator, lastIndexOf gives -1 and the whole
                // string is used.
                int index = dto.imageUrlSmall.lastIndexOf(File.separator);
                String fileName = dto.imageUrlSmall.substring(index + 1);
                String filePath = subDir.getPath() + File.separator + fileName;
                File mFile = new File(filePath);
                if (mFile.exists()) {
                    // Versions are compared by index with the saved list, not by wallpaper
                    // identity. A matching version keeps the cached thumbnail and skips the
                    // download.
                    if (dto.version == wallpaperDtoOld.get(i).version) {
                        continue;
                    } else {
                        // When the version has changed, both the thumbnail and the cached full
                        // image are deleted, so the detail pager fetches the new full image again.
                        mFile.delete();
                        index = dto.imageUrl.lastIndexOf(File.separator);
                        String wpFileName = dto.imageUrl.substring(index + 1);
                        String wpFilePath = subDir.getPath() + File.separator + wpFileName;
                        File wpFile = new File(wpFilePath);
                        if (wpFile.exists()) {
                            wpFile.delete();
                        }
                    }
                }
                try {
                    byte[] data = HttpClientUtil.getContentAsBytes(dto.imageUrlSmall);
                    // decodeByteArray returns null for undecodable bytes; storeImage then throws,
                    // and the catch below turns that into a false result.
                    Bitmap imageImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // サムネイルを保存
                    storeImage(fileName, imageImage);
                } catch (R2SystemException e) {
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed on success and on failure, because the grid is shown either way.
            mSpinner.dismiss();
            super.onPostExecute(result);

            // The result only changes the debug log; the grid is bound on both paths.
            if (result) {
                if (ApplicationUtil.isDebuggable(getApplicationContext())) {
                    Logger.d(getClass().getSimpleName(), "サムネイル保存成功");
                }
            } else {
                if (ApplicationUtil.isDebuggable(getApplicationContext())) {
                    Logger.d(getClass().getSimpleName(), "サムネイル保存失敗");
                }
            }
            // GridView設定
            visibleGridView();
        }

    }

    /**
     * UI部品設定
     */
    private void init() {
        // クローズボタン
        findViewById(R.id.wallpaper_close_btn_imageview).setOnClickListener(this);
        wallpaper_thum_gridview = (GridView) findViewById(R.id.wallpaper_thum_gridview);
        //スピナー設定
        mSpinner = new ProgressDialog(this);
        // Window features must be requested before the dialog is first shown.
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getString(R.string.msg_loading_wp_info));
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to subDir under fileName, overwriting any existing
     * file. Open and compress failures propagate to doInBackground; only the close failure is
     * ignored.
     */
    private void storeImage(String fileName, Bitmap mFinalBitmap) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(subDir, fileName));
            mFinalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // GridView設定
    private void visibleGridView() {
        // GridViewにアダプタをセット
        adapter = new SettingWallpaperListAdapter(getApplicationContext(), R.layout.include_wallpaper_grid_item_layout, 0,
                wallpaperDto, this, wallpaperReleaseNum);
        // The adapter gets this activity as its click listener, so taps on cells and the lock
        // check end up in onClick.
        wallpaper_thum_gridview.setAdapter(adapter);
    }
}
