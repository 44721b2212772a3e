/*
 * Robolectric tests of CommonActivity's notice counters and its header close button, each run on a
 * fresh activity built in setUp. setNoticeCount must store a count only from a successful response
 * and otherwise return the count it already has. setNoticeReadCount must count the states marked
 * OLD_NOTICE, and its no-argument form must reset that count. Only the close button may finish the
 * screen. Counts are read back through UserInfoManager, so stored values are checked, not only
 * return values.
 */
package jp.co.solnevan.mtl.cameran.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.NoticeItemStateDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.NoticeItemDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    private CommonActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
    }

    @Test
    public void noticeCountIsKeptUnlessTheResponseSucceeds() {
        // A response whose status is SUCCESS stores its count, given as the string "5".
        assertEquals(5, activity.setNoticeCount(notices(ApiConstants.Value.SUCCESS, "5")));
        // Status "1" is taken as a failure here, so the 9 is ignored and the kept 5 is returned.
        assertEquals(5, activity.setNoticeCount(notices("1", "9")));
        // A null response also returns the kept count instead of throwing.
        assertEquals(5, activity.setNoticeCount(null));
        assertEquals(5, UserInfoManager.getInstance(activity).getNoticeCount());
    }

    @Test
    public void readCountCountsNoticesMarkedRead() {
        HashMap<String, NoticeItemStateDto> states = new HashMap<String, NoticeItemStateDto>();
        // Two of the three states are OLD_NOTICE, so the read count must come out as 2; the keys
        // play no part.
        states.put("a1", state(NoticeItemDto.OLD_NOTICE));
        states.put("b2", state(NoticeItemDto.NEW_NOTICE));
        states.put("c3", state(NoticeItemDto.OLD_NOTICE));
        activity.setNoticeReadCount(states);
        assertEquals(2, UserInfoManager.getInstance(activity).getNoticeReadCount());

        // The overload without arguments sets the read count back to 0.
        activity.setNoticeReadCount();
        assertEquals(0, UserInfoManager.getInstance(activity).getNoticeReadCount());
    }

    @Test
    public void headerButtonClosesTheScreenAndOtherViewsDoNot() {
        activity.setContentView(R.layout.common_back_close_header_layout);
        activity.init(null, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_close_btn_imageview).getVisibility());

        // A click from any other view, here the header area, must leave the activity running, so
        // the handler has to check which view was clicked.
        activity.onBackOrCloseButtonClick(activity.findViewById(R.id.header_area));
        assertFalse(activity.isFinishing());
        activity.onBackOrCloseButtonClick(activity.findViewById(R.id.right_close_btn_imageview));
        assertTrue(activity.isFinishing());
    }

    /**
     * The status and the count are both strings, as the response DTO holds them.
     */
    private static ApiResponseNoticeDto notices(String status, String count) {
        ApiResponseNoticeDto dto = new ApiResponseNoticeDto();
        dto.status = status;
        dto.count = count;
        return dto;
    }

    private static NoticeItemStateDto state(int newNotice) {
        NoticeItemStateDto dto = new NoticeItemStateDto();
        dto.newNotice = newNotice;
        return dto;
    }
}
