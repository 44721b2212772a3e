/*
 * Runs ShareActivity against a LocalServer that answers the app's API, Twitter and Facebook calls,
 * while the test fills in the words screen, the login pages and the result passing itself. setUp
 * points ApiConstants.BASE_URL, the twitter4j properties and the Facebook request base at that
 * server. It also clears the UserInfoManager singleton, the Facebook session and the Tracker
 * events, notes the server's stamp count, writes a small JPEG and opens the share screen on it.
 * The app's network work runs off the main thread, so tests poll with waitFor. They then check the
 * new stamps, the server's tweets and posts, and the latest dialog message. The last two tests
 * follow an image-capture request from another app.
 */
package jp.co.solnevan.mtl.cameran.android.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.camera.CameraActivity;
import jp.co.solnevan.mtl.cameran.android.activity.filter.FilterActivity;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.device.MediaStoreProvider;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;
import jp.co.solnevan.mtl.cameran.android.view.TwitterDialog;

/**
 * The share screen with a saved photo, against the local server: the test plays the user and the
 * browser of the login pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private LocalServer server;
    /**
     * newStamps drops the first stampsBefore entries, so only stamps recorded after setUp count.
     */
    private int stampsBefore;
    private File photo;
    private ShareActivity activity;
    private UserInfoManager info;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ApiConstants.BASE_URL = server.baseUrl();
        server.setTwitter4jProperties();
        System.setProperty(Request.BASE_URL_PROPERTY, server.baseUrl() + "facebook/");
        // Nulling the singleton field makes getInstance build a fresh UserInfoManager, so tokens
        // and counts from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(UserInfoManager.class, "sInstance", null);
        Session.setActiveSession(null);
        Tracker.EVENTS.clear();
        stampsBefore = server.stamps().size();

        Context context = RuntimeEnvironment.getApplication();
        // Airplane mode starts off; the offline test turns it on to reach the not-connected
        // message.
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        photo = new File(context.getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A blank 64x64 ARGB bitmap saved as JPEG at quality 90 serves as the shared photo; its
        // pixels are never checked.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // setup() takes the activity through create, start and resume, with the extra naming the
        // photo file.
        activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra(ShareActivity.INTENT_PARAM_FILEPAH, photo.getPath())).setup().get();
        info = UserInfoManager.getInstance(activity);
    }

    @Test
    public void twitterTweetsTheWordsWithThePhotoUrlAndUnlocksAWallpaper() throws Exception {
        // Requesting the wallpaper list first gives the share a list to unlock from, so the count
        // reaches 2 and the message names "Wallpaper 1".
        ApiManagerCameran.requestWallpaperList(activity);
        post(R.id.share_tw_relativelayout, "Hello Twitter");
        approve(twitterWebView());
        // The assertions below run only after a "5" stamp is recorded since setUp.
        waitFor(() -> newStamps().contains("5"));

        String tweet = last(server.tweets());
        // The tweet is the typed words, one space, then a photos/ URL on the local server.
        assertTrue(tweet, tweet.startsWith("Hello Twitter " + server.baseUrl() + "photos/"));
        assertEquals(info.getTwitterScreenName(), server.user(info.getCameranToken()).get("twScreenName"));
        assertEquals(activity.getString(R.string.msg_release_wallpaper, "Wallpaper 1"), latestMessage());
        assertEquals(2, info.getWallpapersCount());
        // The Tracker event must have the escaped text as its second field and "t" as its third.
        assertTrue(Tracker.EVENTS.stream().anyMatch(e -> e[1].equals("\u6295\u7a3f") && e[2].equals("t")));
        // The Twitter button must be enabled again once the share is done.
        assertTrue(activity.findViewById(R.id.share_tw_relativelayout).isEnabled());
    }

    /** Posting before the wallpapers screen was ever opened: no list to unlock from. */
    @Test
    public void facebookPostsThePhotoWithTheWords() throws Exception {
        post(R.id.share_fb_relativelayout, "Hello Facebook");
        answerFacebookLogin(true);
        // Waits for a "6" stamp before reading the server's Facebook posts.
        waitFor(() -> newStamps().contains("6"));

        assertEquals("Hello Facebook", last(server.facebookPosts()));
        assertEquals(info.getFacebookId(), server.user(info.getCameranToken()).get("facebookId"));
        assertEquals(activity.getString(R.string.msg_upload_complete), latestMessage());
    }

    @Test
    public void instagramIsHandedThePhotoAndAMissingWeiboIsSaid() throws Exception {
        ComponentName instagram = new ComponentName(ApiConstants.Value.INSTAGRAM, "com.instagram.android.Share");
        // The package manager gets an Instagram activity that accepts ACTION_SEND of images, so
        // the tap can resolve to that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, filter);

        activity.findViewById(R.id.share_ig_relativelayout).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(instagram, sent.getComponent());
        assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Handing the photo over is followed by a "7" stamp on the server.
        waitFor(() -> newStamps().contains("7"));

        activity.findViewById(R.id.share_wb_relativelayout).performClick();
        // No Weibo app is registered, so the tap shows the Weibo message and starts no activity.
        assertEquals(activity.getString(R.string.msg_weibo), latestMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterAsksToLogInAgainWhenItRefusesTheToken() throws Exception {
        post(R.id.share_tw_relativelayout, "First");
        approve(twitterWebView());
        waitFor(() -> newStamps().contains("5"));
        // Revoking the token on the server makes the next tweet with it be refused.
        server.revoke(info.getTwitterToken());

        post(R.id.share_tw_relativelayout, "Second");
        // The refused token must bring the login dialog back to a loaded page, clear the stored
        // token and leave no "Second" tweet on the server.
        twitterWebView();
        assertNull(info.getTwitterToken());
        assertFalse(last(server.tweets()).startsWith("Second"));
    }

    @Test
    public void facebookAsksToLogInAgainOnError190() throws Exception {
        post(R.id.share_fb_relativelayout, "First");
        answerFacebookLogin(true);
        waitFor(() -> newStamps().contains("6"));
        server.revoke(info.getFacebookToken());

        post(R.id.share_fb_relativelayout, "Second");
        // After the refusal, the share starts the Facebook LoginActivity for a result, and the
        // stored token is cleared.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(info.getFacebookToken());
        assertEquals("First", last(server.facebookPosts()));
    }

    @Test
    public void offlineSharingSaysSoAndOpensNothing() {
        // With airplane mode on, the Twitter tap only shows the not-connected message.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        activity.findViewById(R.id.share_tw_relativelayout).performClick();
        assertEquals(activity.getString(R.string.msg_network_unconected), latestMessage());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // With airplane mode off but no active network, the Facebook tap still starts nothing for
        // a result.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.share_fb_relativelayout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledFacebookLoginPostsNothing() throws Exception {
        post(R.id.share_fb_relativelayout, "Not posted");
        // Finishing LoginActivity without logging in returns its result to the share, which shows
        // the cancel message and enables the button again.
        answerFacebookLogin(false);

        assertEquals(activity.getString(R.string.msg_upload_cancel), latestMessage());
        assertTrue(activity.findViewById(R.id.share_fb_relativelayout).isEnabled());
        assertFalse(server.facebookPosts().contains("Not posted"));
    }

    /** Another app asks for a photo: after Save, it is written where asked and the caller gets RESULT_OK. */
    @Test
    public void photoRequestOfAnotherAppIsAnsweredOnSave() throws Exception {
        // Registering MediaStoreProvider under the "media" authority and adding one camera lets
        // CameraActivity take a picture in the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        File requested = new File(activity.getCacheDir(), "requested.jpg");
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(requested));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        camera.findViewById(R.id.camera_btn_shutter).performClick();
        // Idling the main looper after each tap runs the work those taps posted before the next
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent toFilter = shadowOf(camera).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        filter.findViewById(R.id.save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toShare = shadowOf(filter).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();

        // each screen hands the caller's wait for a result on and closes
        assertTrue(camera.isFinishing() && filter.isFinishing() && share.isFinishing());
        // The AND is non-zero only if both intents carry FLAG_ACTIVITY_FORWARD_RESULT, so the
        // result set by the share screen goes to the first caller.
        assertTrue((toFilter.getFlags() & toShare.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Bitmap answer = BitmapFactory.decodeFile(requested.getPath());
        // The file written at EXTRA_OUTPUT must decode to an image 640 pixels wide.
        assertEquals(640, answer.getWidth());
    }

    /** A photo request without a place to write gets the photo back as a thumbnail. */
    @Test
    public void photoRequestWithoutAnOutputGetsAThumbnail() {
        // With no EXTRA_OUTPUT, the result intent carries a "data" bitmap, which is 16 pixels wide
        // for the 64-wide photo.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(ShareActivity.INTENT_PARAM_FILEPAH, photo.getPath())).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals(16, ((Bitmap) shadowOf(share).getResultIntent().getParcelableExtra("data")).getWidth());
    }

    /** Taps the network's button, types the words on the words screen and posts them. */
    private void post(int button, String words) {
        activity.findViewById(button).performClick();
        // The tap starts the words screen for a result; the test builds that screen from the same
        // intent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ShareWordsInputActivity input = Robolectric.buildActivity(ShareWordsInputActivity.class, started.intent)
                .setup().get();
        EditText box = input.findViewById(R.id.share_edittext);
        // The edit box must be at least as wide as the image view beside it.
        assertTrue(box.getWidth() >= input.findViewById(R.id.share_imageview).getWidth());
        box.setText(words);
        // The counter shows 140 minus the length typed, so for "Hello Twitter" it reads 127.
        assertEquals(String.valueOf(140 - words.length()),
                ((TextView) input.findViewById(R.id.share_remain_textview)).getText().toString());
        input.findViewById(R.id.share_share_button).performClick();
        // The two activities are built separately, so the words screen's result code and intent
        // are handed back by hand through receiveResult.
        shadowOf(activity).receiveResult(started.intent, shadowOf(input).getResultCode(),
                shadowOf(input).getResultIntent());
    }

    /** The web view of the Twitter login dialog, once it was sent to the authorize page. */
    private WebView twitterWebView() throws Exception {
        // The dialog's web view is read by reflection from mWebView; the wait ends once a
        // TwitterDialog is showing and its view has loaded a URL.
        waitFor(() -> twitterDialog() != null
                && shadowOf((WebView) ReflectionHelpers.getField(twitterDialog(), "mWebView")).getLastLoadedUrl() != null);
        return ReflectionHelpers.getField(twitterDialog(), "mWebView");
    }

    private static TwitterDialog twitterDialog() {
        // Scans every dialog shown so far and returns the first TwitterDialog still showing, or
        // null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TwitterDialog && dialog.isShowing()) {
                return (TwitterDialog) dialog;
            }
        }
        return null;
    }

    /** Answers the Facebook login screen the share opened: logs in, or backs out. */
    private void answerFacebookLogin(boolean logIn) throws Exception {
        // The login screen is started off the main thread's direct path, so the test waits until a
        // start-for-result is recorded before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        if (logIn) {
            // The login WebView is the first child of LoginActivity's content root.
            approve((WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
        } else {
            login.finish();
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
    }

    /** Plays the browser: loads the page the web view was sent to and follows its link. */
    public static void approve(WebView webView) throws Exception {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole page
        // as one token.
        String page = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        // The first href, with "&amp;" turned back into "&", goes to the WebViewClient as if the
        // user had followed the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&"));
    }

    /** Runs the main looper until the condition holds (the app's tasks run on other threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 rounds of idling plus 20 ms sleep, about ten seconds, and the final
        // assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> newStamps() {
        List<String> stamps = server.stamps();
        // Returns a view of the server's list from index stampsBefore to its end.
        return stamps.subList(stampsBefore, stamps.size());
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static <T> T last(List<T> list) {
        // Needs a non-empty list; get(-1) throws on an empty one.
        return list.get(list.size() - 1);
    }
}
