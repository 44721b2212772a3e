/*
 * Shows wallpapers in a ViewPager and saves the one on screen as a JPEG in external storage.
 * onCreate parses the wallpaper list from a JSON string kept in AppPref, keeps only the first
 * entries up to the count from UserInfoManager, and opens the pager at the page given by the INDEX
 * extra. onPageSelected keeps index in step with the visible page, and save reads that entry. save
 * prefers a cached file in subDir named after the last segment of the image URL, uses a bundled
 * drawable for the first wallpaper, and reports the result in a dialog or a toast.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.setting.adapter.SettingWallpaperPagerAdapter;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiParser;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;

import calvizo.core.util.IOUtil;
import calvizo.core.util.ToastUtil;

public class WallpaperDetailActivity extends CommonActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Null until onCreate parses it; after trimming, list positions match pager pages one to one.
	 */
	private ArrayList<WallpaperDto> wallpaperList;
	private ViewPager wallpaper_viewpager;
	private SettingWallpaperPagerAdapter adapter;
	/**
	 * Starts from the INDEX extra (0 if absent), is updated by onPageSelected and is read by save.
	 */
	private int index;
	// 保存先のディレクトリ
	private File subDir;
	/**
	 * Id shared by showDialog in save and the switch in onCreateDialog.
	 */
	private final int DIALOG_SAVED = 1;
	/**
	 * Replaced in onCreate; the number of leading entries kept from the parsed list.
	 */
	private int wallpaperReleaseNum = 1;
	
	public final static String INDEX = "index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_detail_activity_layout);

		index = getIntent().getIntExtra(INDEX, 0);
		
		wallpaperReleaseNum = UserInfoManager.getInstance(getApplicationContext()).getWallpapersCount();

		// 保存先のディレクトリ作成
		this.subDir = StorageUtil.appDirInit(getApplicationContext(), "wallpaper_image");
		// Runs before the parsing because it assigns wallpaper_viewpager, which is used below.
		init();
		
		// 一度取得してみる
		String json = new AppPref(getApplicationContext()).getWallpaperList();
		if(wallpaperList == null){
			try {
				// If parsing fails before any entry is added, the list stays null or empty and the
				// pager gets no adapter.
				JSONArray array = new JSONArray(json);
				int cnt = array.length();
				wallpaperList = new ArrayList<WallpaperDto>(cnt);
				for (int i = 0; i < cnt; i++) {
					WallpaperDto dto = ApiParser.parceWallpaper(array.getJSONObject(i));
					wallpaperList.add(dto);
				}
			} catch (JSONException e) {
			}
		}
		
		if(wallpaperList != null && !wallpaperList.isEmpty()){
			// Keeps the first wallpaperReleaseNum entries in order, e.g. 10 parsed with a count of
			// 4 leaves pages 0 to 3; the count must not exceed the parsed size, since get is
			// called for every position below it.
			ArrayList<WallpaperDto> tmpList = new ArrayList<WallpaperDto>(wallpaperReleaseNum);
			WallpaperDto dto;
			for (int i = 0; i < wallpaperReleaseNum; i++) {
				dto = wallpaperList.get(i);
				tmpList.add(dto);
			}
			wallpaperList = tmpList;
			adapter = new SettingWallpaperPagerAdapter(getApplicationContext(), wallpaperList);
			wallpaper_viewpager.setAdapter(adapter);
			wallpaper_viewpager.setCurrentItem(index);
			wallpaper_viewpager.setOnPageChangeListener(this);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// GAトラッキング
		gaUtil.trackPageView("壁紙保存画面");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// For ids other than DIALOG_SAVED, the base class's dialog is returned unchanged.
		Dialog dialog = super.onCreateDialog(id);
		
		switch (id) {
		case DIALOG_SAVED: {
			// Not cancelable, so only the OK button closes the message.
			dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.download_complete_message)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setCancelable(false).create();
			
		} break;
		default:
			break;
		}
		
		return dialog;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps save working on the wallpaper that is on screen.
		this.index = position;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper_back_btn_imageview: {
			gaUtil.trackEvent("壁紙保存画面", "待受一覧に戻るボタン", "待受一覧に戻るボタン", -1);
			
			// 戻る
			setResult(RESULT_OK);
			finish();
		}
			break;
		case R.id.wallpaper_dl_btn: {
			// 保存する
			save();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on key release and consumes the event, so the back key leaves with RESULT_OK like
		// the back button; other keys take the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void init() {
		findViewById(R.id.wallpaper_back_btn_imageview).setOnClickListener(this);
		findViewById(R.id.wallpaper_dl_btn).setOnClickListener(this);

		wallpaper_viewpager = (ViewPager) findViewById(R.id.wallpaper_viewpager);
	}

	private void save() {
		// ダウンロード済みの画像ファイルがあれば読み込む
		File wallpaperFile = null;
		// The file name is the URL text after the last separator, e.g. ".../img/w3.png" gives
		// "w3.png", which is looked up in subDir.
		String farst = wallpaperList.get(index).imageUrl.substring(wallpaperList.get(index).imageUrl.lastIndexOf(File.separator) + 1);
		wallpaperFile = new File(subDir.getPath() + File.separator + farst);
		Bitmap bitmap = null;
		// The drawable is set first, so a cached file for index 0 still replaces it when one
		// exists.
		if (index == 0) {
			// 最初の壁紙はリソースの画像を使う
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gallery0);
		}
		if (wallpaperFile.exists()) {
			InputStream is = null;
			try {
				wallpaperFile = new File(subDir.getPath() + File.separator + farst);
				is = new FileInputStream(wallpaperFile);
				bitmap = BitmapFactory.decodeStream(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				IOUtil.closeQuietly(is);
			}
		}

		// 保存
		if (bitmap != null) {
			// GAトラッキング
			gaUtil.trackEvent("壁紙保存画面", "壁紙を保存", "壁紙保存："+index+"："+wallpaperList.get(index).name, -1);
			
			// Bitmapをjpgで保存する
			StringBuffer sb = new StringBuffer();
			// Reached only with a bitmap; without one, save does nothing and shows no message. The
			// path is the storage root, then APP_NAME, then the wallpaper name plus ".jpg", so
			// entries with the same name write to the same file.
			sb.append(Environment.getExternalStorageDirectory().getPath());
			sb.append("/");
			sb.append(CameranApp.APP_NAME);
			sb.append("/");
			sb.append(wallpaperList.get(index).name);
			sb.append(".jpg");
			
			// Dialogを表示する
			if (StorageUtil.saveJpgFileAndAddGallery(this, sb.toString(), bitmap)) {
				// Built by the DIALOG_SAVED case in onCreateDialog.
				showDialog(DIALOG_SAVED);
			} else {
				// Shown when the save helper returns false.
				ToastUtil.showToast(getApplicationContext(), getString(R.string.msg_camera_capture_save_err));
			}
		}
	}
}
