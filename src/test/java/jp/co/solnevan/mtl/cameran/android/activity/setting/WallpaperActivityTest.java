/*
 * Exercises the wallpaper list and detail screens against the server list of three wallpapers. It
 * checks which grid cells show a thumbnail, a lock cover or a new mark, and that the detail pager
 * shows an image whose file is stored. It also covers saving to external storage and reading the
 * list back when offline. Unlock state follows UserInfoManager's wallpaper count, which the second
 * test raises once before opening the list. cell and pageBitmap read views directly instead of
 * going through taps.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.solnevan.mtl.cameran.android.CameranApp;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.view.WebImageView;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /** J12: the list from the server, an unlocked wallpaper downloaded into the pager and saved. */
    @Test
    public void unlockedWallpaperIsShownAndSaved() throws Exception {
        WallpaperListActivity list = open(WallpaperListActivity.class);
        GridView grid = list.findViewById(R.id.wallpaper_thum_gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(new File(list.getFilesDir(), "wallpaper_image/wallpaper2_s.jpg").isFile());
        // With the count untouched, cell 0 shows its thumbnail, cell 1 shows the lock cover and
        // cell 2 shows the new mark.
        assertEquals(View.VISIBLE, cell(grid, 0, R.id.wallpaperthumbBtn).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 1, R.id.wallpaperthumbBtn_cover).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2, R.id.wallpaperNewImg).getVisibility());
        // a row view reused for row 0 before its thumbnail is stored keeps no other wallpaper
        View row = grid.getAdapter().getView(1, null, grid);
        // The view handed back was bound to position 1 and so held wallpaper 1's thumbnail. With
        // row 0's file deleted, getView must leave the image null.
        assertTrue(new File(list.getFilesDir(), "wallpaper_image/wallpaper0_s.jpg").delete());
        assertNull(((ImageView) grid.getAdapter().getView(0, row, grid).findViewById(R.id.wallpaperthumbBtn)).getDrawable());

        // Tapping the cover of an unlocked cell starts the detail screen, which follow returns.
        cell(grid, 0, R.id.cover_imageview).performClick();
        WallpaperDetailActivity detail = follow(list, WallpaperDetailActivity.class);
        assertNotNull(pageBitmap(detail));
        assertTrue(new File(detail.getFilesDir(), "wallpaper_image/wallpaper0.jpg").isFile());

        detail.findViewById(R.id.wallpaper_dl_btn).performClick();
        // Saving writes "Wallpaper 0.jpg" into a folder named CameranApp.APP_NAME at the root of
        // external storage, and a dialog reports completion.
        assertTrue(new File(Environment.getExternalStorageDirectory(), CameranApp.APP_NAME + "/Wallpaper 0.jpg").isFile());
        assertEquals(detail.getString(R.string.download_complete_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // opened again, the page comes from the stored file
        assertNotNull(pageBitmap(open(WallpaperDetailActivity.class, detail.getIntent())));

        // the app's folder can't be written: no "saved" message
        File folder = new File(Environment.getExternalStorageDirectory(), CameranApp.APP_NAME);
        // The folder is moved aside and a plain file is created at its path, so the save has no
        // directory to write into and shows the save-error toast instead.
        folder.renameTo(new File(folder.getParent(), "moved"));
        new FileOutputStream(folder).close();
        detail.findViewById(R.id.wallpaper_dl_btn).performClick();
        assertEquals(detail.getString(R.string.msg_camera_capture_save_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesUnlockWallpapersInOrder() {
        // One count-up unlocks wallpaper 1 only: its cover turns invisible, while wallpaper 2
        // stays covered.
        UserInfoManager.getInstance(app()).countUpWallpaperCount();
        WallpaperListActivity list = open(WallpaperListActivity.class);
        GridView grid = list.findViewById(R.id.wallpaper_thum_gridview);
        assertEquals(View.INVISIBLE, cell(grid, 1, R.id.wallpaperthumbBtn_cover).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2, R.id.wallpaperthumbBtn_cover).getVisibility());

        // A locked cell shows the message about other ways to unlock and starts no activity.
        cell(grid, 2, R.id.cover_imageview).performClick();
        assertEquals(list.getString(R.string.additional_method_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(list).getNextStartedActivity());

        cell(grid, 1, R.id.cover_imageview).performClick();
        WallpaperDetailActivity detail = follow(list, WallpaperDetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.wallpaper_viewpager);
        // The pager holds only the unlocked wallpapers, two here, and opens at the tapped one,
        // index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void offlineListComesFromTheStoredOne() {
        // On a first offline open nothing is stored yet, so the grid gets no adapter at all.
        network(false);
        assertNull(((GridView) open(WallpaperListActivity.class).findViewById(R.id.wallpaper_thum_gridview)).getAdapter());

        // One online open stores the list. The next offline open builds all three cells from it,
        // and a thumbnail still decodes to a bitmap.
        network(true);
        open(WallpaperListActivity.class);
        network(false);
        WallpaperListActivity list = open(WallpaperListActivity.class);
        GridView grid = list.findViewById(R.id.wallpaper_thum_gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertNotNull(((BitmapDrawable) ((ImageView) cell(grid, 1, R.id.wallpaperthumbBtn)).getDrawable()).getBitmap());
    }

    private static View cell(GridView grid, int position, int id) {
        // A null convertView makes the adapter inflate a fresh cell on each call, so checks on one
        // cell do not see state left by another.
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    private static Object pageBitmap(WallpaperDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.wallpaper_viewpager);
        // The pager's first child is taken as the shown page; its ImageView must hold a
        // BitmapDrawable for the cast.
        WebImageView page = (WebImageView) pager.getChildAt(0);
        return ((BitmapDrawable) page.getImageView().getDrawable()).getBitmap();
    }
}
