/*
 * Tests the notice list against the local server, which serves 22 notices, 20 on the first page.
 * Scrolling to the end loads the rest, a tapped notice shows its text and loses its new mark, and
 * without a network the list falls back to what an earlier online visit stored.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Fresh server and user state for each test.
        server();
    }

    /** J10: the first page, the next one at the end of the list, a tapped notice read and opened. */
    @Test
    public void noticesArePagedAndReadByTapping() {
        NoticeActivity notices = open(NoticeActivity.class);
        ListView list = notices.findViewById(R.id.notice_activity_listview);
        assertEquals(20, list.getCount());

        // Selecting the last of the 20 rows loads the next page.
        list.setSelection(19);
        idle();
        assertEquals(22, list.getCount());

        list.setSelection(0);
        idle();
        list.getChildAt(0).findViewById(R.id.notice_cell_back_framelayout).performClick();
        idle();
        // The row is looked up again after idle so the check sees it as redrawn after the tap.
        View row = list.getChildAt(0);
        TextView content = row.findViewById(R.id.notice_cell_content_textview);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("Notice 22 of the local server. Details follow.", content.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.notice_cell_new_imageview).getVisibility());
        UserInfoManager user = UserInfoManager.getInstance(notices);
        // With 22 notices and one read, 21 stay unread.
        assertEquals(21, user.getNoticeCount() - user.getNoticeReadCount());
    }

    @Test
    public void offlineShowsTheStoredNotices() {
        // With nothing stored yet, going offline shows the empty message.
        network(false);
        NoticeActivity notices = open(NoticeActivity.class);
        assertEquals(View.VISIBLE, notices.findViewById(R.id.notice_activity_no_message_linearlayout).getVisibility());

        // One online visit stores the first page; offline afterwards, those 20 show.
        network(true);
        open(NoticeActivity.class);
        network(false);
        notices = open(NoticeActivity.class);
        assertEquals(20, ((ListView) notices.findViewById(R.id.notice_activity_listview)).getCount());
    }
}
