package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.cameran.android.R;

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

        support.findViewById(android.R.id.content).findViewWithTag("about_app").performClick();
        String about = texts(follow(support, SettingAboutActivity.class));
        assertTrue(about, about.contains("ver 1.0\n"));
        assertTrue(about, about.contains(String.join("", support.getResources().getStringArray(R.array.license))));

        support.findViewById(android.R.id.content).findViewWithTag("terms").performClick();
        assertTrue(texts(follow(support, RulesActivity.class)).contains("Terms of use"));

        support.findViewById(android.R.id.content).findViewWithTag("inquiry").performClick();
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("\n\n\n1.0/" + Build.MODEL + "/" + System.getProperty("os.version") + "/" + Build.getRadioVersion()
                + "/" + Build.FINGERPRINT + "/", mail.getStringExtra(Intent.EXTRA_TEXT));

        InquiryActivity inquiry = open(InquiryActivity.class);
        WebView page = inquiry.findViewById(R.id.inquiryWebView);
        assertEquals("http://photoapp.example/contact/contact.html", shadowOf(page).getLastLoadedUrl());
    }
}
