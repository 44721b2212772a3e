/*
 * Tests the settings screen against the local server, which also answers the Twitter and Facebook
 * requests. Switches are flipped through their confirmation dialog, and logins are finished by
 * playing the browser on the web view that is shown. Network work and callbacks finish
 * asynchronously, so checks that depend on them go through waitFor, which idles the main looper
 * and sleeps until a condition holds. The account switches read unchecked while logged in, and the
 * keep-original switch reads checked when its stored value is false.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import static jp.co.solnevan.mtl.cameran.android.activity.setting.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.share.ShareActivityTest;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.gcm.GCMManager;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;
import jp.co.solnevan.mtl.cameran.android.view.TwitterDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private LocalServer server;
    private SettingsActivity settings;
    private UserInfoManager info;

    @Before
    public void setUp() throws Exception {
        // server() runs first because it resets UserInfoManager and points the API at the server.
        // The Twitter4j and Facebook settings route those libraries there too, and clearing the
        // Facebook session starts each test logged out; the screen opens last so it reads this
        // state.
        server = server();
        server.setTwitter4jProperties();
        System.setProperty(Request.BASE_URL_PROPERTY, server.baseUrl() + "facebook/");
        Session.setActiveSession(null);
        settings = open(SettingsActivity.class);
        info = UserInfoManager.getInstance(settings);
    }

    /** J11: push off and on again through signup and the server, and the keep-original switch. */
    @Test
    public void pushAndKeepOriginalSwitchesAreStored() {
        toggle("setting_menu_push");
        // Turning push off reaches the server as pushSetting "0" for this token, and is also
        // stored locally and in GCMManager's receive state.
        assertEquals("0", server.user(info.getCameranToken()).get("pushSetting"));
        assertFalse(info.getSettingMenuPush());
        assertFalse(GCMManager.getReceiveState(settings));

        toggle("setting_menu_push");
        assertEquals("1", server.user(info.getCameranToken()).get("pushSetting"));
        assertTrue(info.getSettingMenuPush());

        toggle("setting_menu_save");
        assertFalse(info.getSettingMenuSave());
        // Stored false shows as checked for the keep-original switch.
        assertTrue(button("setting_menu_save").isChecked());
    }

    @Test
    public void refusedPushRequestPutsTheSwitchBack() {
        // A token the server doesn't know makes the push request fail, so the switch goes back and
        // the stored settings stay on.
        info.setCameranToken("unknown");
        toggle("setting_menu_push");
        assertFalse(button("setting_menu_push").isChecked());
        assertTrue(info.getSettingMenuPush());
        assertTrue(GCMManager.getReceiveState(settings));
    }

    /** J11: Twitter and Facebook login from their switches, logout after the confirmation. */
    @Test
    public void snsAccountsLogInAndOut() throws Exception {
        logInToTwitter();
        assertFalse(button("tw_token").isChecked());

        toggle("fb_token");
        // Facebook login runs in LoginActivity, started for result. The test builds it from that
        // intent, approves its web view (the content view's first child) and hands its result back
        // to the settings screen.
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        approve((WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(settings).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Done once a valid token exists and the screen name shows as a whole text line.
        waitFor(() -> info.hasValidFacebookToken() && texts(settings).contains(info.getFacebookScreenName() + "\n"));
        assertFalse(button("fb_token").isChecked());

        String name = info.getTwitterScreenName();
        toggle("tw_token");
        // toggle has already confirmed; the dialog's message named the account being logged out.
        assertEquals(settings.getString(R.string.msg_logout_alert, name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitFor(() -> info.getTwitterToken() == null && !texts(settings).contains(name + "\n"));
        toggle("fb_token");
        waitFor(() -> info.getFacebookToken() == null);
        // Both accounts are logged out and both switches read checked again.
        assertTrue(button("tw_token").isChecked() && button("fb_token").isChecked());
    }

    @Test
    public void logoutDialogNamesTheAccountLoggedInNow() throws Exception {
        String first = logInToTwitter();
        toggle("tw_token");
        waitFor(() -> info.getTwitterToken() == null);
        String second = logInToTwitter();
        assertNotEquals(first, second);

        // A bare click opens the dialog without confirming, so its message can still be read.
        button("tw_token").performClick();
        assertEquals(settings.getString(R.string.msg_logout_alert, second), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Twitter gives no request token: the login dialog closes and the switch goes back. */
    @Test
    public void twitterLoginThatCannotStartClosesItsDialog() {
        Configuration conf = ConfigurationContext.getInstance();
        String url = conf.getOAuthRequestTokenURL();
        // A suffix on the request token URL in twitter4j's shared configuration makes the request
        // fail; the finally block restores it for later tests.
        ReflectionHelpers.setField(conf, "oAuthRequestTokenURL", url + "_gone");
        try {
            toggle("tw_token");
        } finally {
            ReflectionHelpers.setField(conf, "oAuthRequestTokenURL", url);
        }
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof TwitterDialog && d.isShowing()));
        assertTrue(button("tw_token").isChecked());
    }

    /** Logs in through the switch and returns the screen name shown. */
    private String logInToTwitter() throws Exception {
        toggle("tw_token");
        // The dialog's web view counts only once it has loaded a URL, so approve has a page to act
        // on.
        waitFor(() -> twitterWebView() != null);
        approve(twitterWebView());
        waitFor(() -> info.hasValidTwitterToken() && texts(settings).contains(info.getTwitterScreenName() + "\n"));
        return info.getTwitterScreenName();
    }

    private CompoundButton button(String tag) {
        return settings.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    /** Flips the switch and confirms. */
    private void toggle(String tag) {
        button(tag).performClick();
        // toggle expects each flip to show a confirmation dialog; it presses the positive button
        // and idles so the resulting work starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static WebView twitterWebView() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TwitterDialog && dialog.isShowing()) {
                WebView view = ReflectionHelpers.getField(dialog, "mWebView");
                // The first showing TwitterDialog decides the result: its web view, or null until
                // a page has loaded.
                return shadowOf(view).getLastLoadedUrl() == null ? null : view;
            }
        }
        return null;
    }

    /** Plays the browser on the login page, then lets the app take the answer. */
    private static void approve(WebView webView) throws Exception {
        ShareActivityTest.approve(webView);
        idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds, each running due main-thread work and sleeping 20 ms, about 5 seconds
        // in all; the final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
