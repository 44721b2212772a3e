/*
 * Supplies one full-size WebImageView page per wallpaper to a ViewPager. instantiateItem loads the
 * image from the cached file named by the last path segment of imageUrl when it exists, otherwise
 * from the URL when online. The page view is added in instantiateItem, returned as the page key,
 * matched by identity in isViewFromObject and removed in destroyItem.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;
import jp.co.solnevan.mtl.cameran.android.view.WebImageView;

import calvizo.core.util.ApplicationUtil;

public class SettingWallpaperPagerAdapter extends PagerAdapter {

    /** コンテキスト */
    private Context mContext;
    /**
     * Positions in the pager map directly to indexes in this list.
     */
    private ArrayList<WallpaperDto> wallpaperList;
    /**
     * The same wallpaper_image directory the list screen writes to, so a full image cached earlier
     * is reused.
     */
    private File subDir;

    /** コンストラクタ */
    public SettingWallpaperPagerAdapter(Context context, ArrayList<WallpaperDto> wallpaperList) {
        mContext = context;
        this.wallpaperList = wallpaperList;
        // 外部領域に保存しているファイルを読み込むディレクトリの確保
        subDir = StorageUtil.appDirInit(context, "wallpaper_image");
    }

    @Override
    public int getCount() {
        return wallpaperList.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager pager = (ViewPager) container;
        // Imageにダウンロードした画像を管理するクラスWebImageView
        WebImageView wallpaper_image = new WebImageView(mContext);
        // Limits the image width to the window width recorded in CameranApp.
        wallpaper_image.setMaxImageWidth(CameranApp.WINDOW_WIDTH);
        // Page 0 shows the bundled drawable unless a cached or downloaded file replaces it.
        if (position == 0) {
            wallpaper_image.setDefaultImageId(R.drawable.gallery0);
        }
        // The file name is the text after the last separator of the full-size URL; it differs from
        // the thumbnail's name, which comes from imageUrlSmall.
        int index = wallpaperList.get(position).imageUrl.lastIndexOf(File.separator);
        String fileName = wallpaperList.get(position).imageUrl.substring(index + 1);
        File mFile = new File(subDir.getPath() + File.separator + fileName);
        if (mFile.exists()) {
            String filePath = subDir.getPath() + File.separator + fileName;
            try {
                // With the image taken from a local file, the loading indicator is dismissed
                // before the view is shown.
                wallpaper_image.dismissProgress();
                // show() without a URI marks the view as shown, so attaching it to the pager
                // doesn't clear the image set here.
                wallpaper_image.show();
                wallpaper_image.getImageView().setImageBitmap(StorageUtil.getAppDirImage(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // ネットワークがONの場合
            if (ApplicationUtil.isNetworkConnected(mContext)) {
                // URI指定
                wallpaper_image.setUri(wallpaperList.get(position).imageUrl);
                // 表示開始(読み込み中を表示する)
                wallpaper_image.show();
            } else {
                // Offline with no cached file the page stays blank, except page 0.
                wallpaper_image.dismissProgress();
                wallpaper_image.show();
            }
        }
        // The view must be added to the pager here; the pager itself doesn't attach the returned
        // object.
        pager.addView(wallpaper_image);

        // Returning the view itself as the key is what lets isViewFromObject compare by identity.
        return wallpaper_image;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;

    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        // Removing the view undoes the addView in instantiateItem for pages the pager no longer
        // keeps.
        viewPager.removeView(view);
    }

}
