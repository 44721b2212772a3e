/*
 * Drives the information screen against the local server. The notices row shows the server's
 * unread count as a badge, reading notices lowers it once the screen comes back to the front, and
 * each row opens its own screen. Each tap is paired with follow(), which opens the activity the
 * screen started last, so the next follow() reads the next start.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class InfomationActivityTest {

    /** J9: the unread badge from the server, and every row opening its screen. */
    @Test
    public void infoScreenShowsTheBadgeAndOpensEveryScreen() throws Exception {
        // Runs before the activity is built so its first request reaches the local server.
        server();
        ActivityController<InfomationActivity> controller = Robolectric.buildActivity(InfomationActivity.class).setup();
        InfomationActivity info = controller.get();
        idle();
        assertEquals("22", badge(info));

        tap(info, "info");
        NoticeActivity notices = follow(info, NoticeActivity.class);
        ((ListView) notices.findViewById(R.id.notice_activity_listview)).getChildAt(0)
                .findViewById(R.id.notice_cell_back_framelayout).performClick();
        // Pause, stop and restart bring the screen back to resume, where the badge is refreshed:
        // one read notice turns 22 into 21.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("21", badge(info));

        tap(info, "facebook");
        WebViewActivity page = follow(info, WebViewActivity.class);
        assertEquals("https://www.facebook.com/photoapp.example",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The web page's close button finishes that screen.
        page.findViewById(R.id.close_btn).performClick();
        assertTrue(page.isFinishing());
        tap(info, "twitter");
        assertEquals("https://twitter.com/photoapp_example", shadowOf((WebView) follow(info, WebViewActivity.class)
                .findViewById(R.id.webview)).getLastLoadedUrl());

        tap(info, "standby_screen");
        follow(info, WallpaperListActivity.class);
        tap(info, "setting");
        follow(info, SettingsActivity.class);
        tap(info, "support");
        follow(info, SupportActivity.class);
    }

    @Test
    public void readingEveryNoticeClearsTheBadge() throws Exception {
        server();
        ActivityController<InfomationActivity> controller = Robolectric.buildActivity(InfomationActivity.class).setup();
        idle();
        tap(controller.get(), "info");
        ListView list = follow(controller.get(), NoticeActivity.class).findViewById(R.id.notice_activity_listview);
        // ListView has child views only for visible rows, so each row is scrolled into view, laid
        // out by idle, and found at i minus the first visible position.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            idle();
            list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.notice_cell_back_framelayout).performClick();
            idle();
        }
        // Scrolling down loaded past the first page, to all 22 notices.
        assertEquals(22, list.getCount());

        controller.pause().stop().restart().start().resume();
        idle();
        View row = controller.get().findViewById(android.R.id.content).findViewWithTag("info");
        // With all notices read the badge is hidden instead of showing 0.
        assertEquals(View.GONE, row.findViewById(R.id.badge_textview).getVisibility());
    }

    private static void tap(InfomationActivity info, String tag) {
        info.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
    }

    private static String badge(InfomationActivity info) {
        View row = info.findViewById(android.R.id.content).findViewWithTag("info");
        return ((TextView) row.findViewById(R.id.badge_textview)).getText().toString();
    }
}
