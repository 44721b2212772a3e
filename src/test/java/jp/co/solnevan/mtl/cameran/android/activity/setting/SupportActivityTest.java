/*
 * Drives the support settings screen under Robolectric, using the static helpers from Screens. One
 * test taps the screen's tagged rows and checks the about and rules screens they open, the mail
 * intent with its device line, and the inquiry page URL. The other checks that a RoundTableView
 * row built by the test itself reports a tap. Screens.server() runs before each test.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.view.RoundTableView;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /** J13: about with version and licences, the rules, a mail to support with the device details. */
    @Test
    public void supportShowsAboutRulesAndStartsAMail() {
        SupportActivity support = open(SupportActivity.class);

        // Rows are found by view tag from the content root, so the test does not depend on their
        // ids or their order on screen.
        support.findViewById(android.R.id.content).findViewWithTag("about_app").performClick();
        String about = texts(follow(support, SettingAboutActivity.class));
        assertTrue(about, about.contains("ver 1.0\n"));
        // The about text must contain every entry of the license string array joined with no
        // separator.
        assertTrue(about, about.contains(String.join("", support.getResources().getStringArray(R.array.license))));

        support.findViewById(android.R.id.content).findViewWithTag("terms").performClick();
        assertTrue(texts(follow(support, RulesActivity.class)).contains("Terms of use"));

        support.findViewById(android.R.id.content).findViewWithTag("inquiry").performClick();
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The expected body is three line breaks, then version, model, the os.version property,
        // radio version and fingerprint, each followed by a slash.
        assertEquals("\n\n\n1.0/" + Build.MODEL + "/" + System.getProperty("os.version") + "/" + Build.getRadioVersion()
                + "/" + Build.FINGERPRINT + "/", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The inquiry screen is opened directly, not from a row, and only the last URL its web
        // view loaded is checked.
        InquiryActivity inquiry = open(InquiryActivity.class);
        WebView page = inquiry.findViewById(R.id.inquiryWebView);
        assertEquals("http://photoapp.example/contact/contact.html", shadowOf(page).getLastLoadedUrl());
    }

    /** A table row of the caller's own without a title still takes a tap. */
    @Test
    public void rowWithoutTitleTakesATap() {
        SupportActivity support = open(SupportActivity.class);
        View row = new View(support);
        // A one-element array lets the listener lambda count calls, because a captured local must
        // be effectively final.
        int[] taps = {0};
        // The row view belongs to the test and has no title set; the last two constructor
        // arguments are 0 and 0L.
        support.addContentView(new RoundTableView(support, row, (parent, view, position, id) -> taps[0]++, 0, 0L),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle();
        // A DOWN and then an UP at the same point and time make one tap, so the listener must run
        // exactly once.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals(1, taps[0]);
    }
}
