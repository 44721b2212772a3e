/*
 * Runs each API task end to end against a LocalServer started for every test, with
 * ApiConstants.BASE_URL pointed at it, and checks both the parsed response and what the server or
 * AppPref stored. Each test starts a task whose callback appends to the results list; finish then
 * blocks on the task, drains Robolectric's main looper so the callback runs, and pops the first
 * result. Most tests call signup first to get a token, which later requests carry and
 * server.user(token) looks up. The last test points BASE_URL at a closed port and expects every
 * task to hand its callback null.
 */
package jp.co.solnevan.mtl.cameran.android.task.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvizo.core.util.HttpClientUtil;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.NoticeItemStateDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInFacebookDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestLogInTwitterDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestPushSettingDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseLoginDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseSharePhotoDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseWallpaperListDto;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiParser;
import jp.co.solnevan.mtl.cameran.android.pref.AppPref;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;

/**
 * Each API call through its task against the local server, and the failures the callers branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTasksTest {

    /**
     * Response status is a string, so each assert compares it with the API's success value, not a
     * boolean.
     */
    private static final String SUCCESS = ApiConstants.Value.SUCCESS;
    private LocalServer server;
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty every time;
     * finish expects exactly one entry per task it waits for.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // BASE_URL is a static field that the tasks read, so it has to be reset here before every
        // test; otherwise the closed-port address set by serverDownGivesTheTasksNullResult would
        // leak into later tests.
        ApiConstants.BASE_URL = server.baseUrl();
    }

    /**
     * Each call builds a fresh callback that adds whatever the task delivers, null included, to
     * the shared list.
     */
    private <T> AsyncTaskCallback<T> callback() {
        return result -> results.add(result);
    }

    /** Waits for the task's worker and hands its result to the callback, as the main looper does. */
    @SuppressWarnings("unchecked")
    private <T> T finish(AsyncTask<?, ?, ?> task) throws Exception {
        // This only waits for the background work and throws TimeoutException after 30 seconds;
        // the callback runs later, from onPostExecute on the main looper.
        task.get(30, TimeUnit.SECONDS);
        // Robolectric keeps the main looper paused, so without this idle the posted onPostExecute
        // never runs, results stays empty and remove(0) throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong result type surfaces only as a ClassCastException
        // where the caller assigns it.
        return (T) results.remove(0);
    }

    /**
     * Signs up the given device id, fails the test unless the status is success, and returns the
     * issued token.
     */
    private String signup(String uuid) throws Exception {
        ApiRequestLogInDto params = new ApiRequestLogInDto();
        params.uuid = uuid;
        params.locale = "ja_JP";
        ApiResponseLoginDto result = finish(new ApiRequestSignupTask(callback()).execute(params));
        assertEquals(SUCCESS, result.status);
        return result.token;
    }

    @Test
    public void signupThenLoginWithTheIssuedToken() throws Exception {
        String token = signup("device-1");
        ApiRequestLogInDto params = new ApiRequestLogInDto();
        params.token = token;
        params.uuid = "device-1";
        params.deviceToken = "reg-1";
        ApiResponseLoginDto result = finish(new ApiRequestLoginTask(callback()).execute(params));

        assertEquals(SUCCESS, result.status);
        assertEquals(token, result.token);
        assertEquals("reg-1", server.user(token).get("deviceToken"));
        // The server issues tokens per uuid: signing up "device-1" again returns the same token,
        // while "device-2" gets a different one.
        assertEquals(token, signup("device-1"));
        assertNotEquals(token, signup("device-2"));
    }

    @Test
    public void noticesComeInPagesOfTwentyAndRoundTripThroughTheCache() throws Exception {
        ApiRequestNoticeDto params = new ApiRequestNoticeDto();
        params.locale = "ja";
        // page is left unset on this first call; the test then sets it to 1 and reuses the same
        // params object for the second page.
        ApiResponseNoticeDto page0 = finish(new ApiRequestNoticeTask(callback()).execute(params));
        params.page = 1;
        ApiResponseNoticeDto page1 = finish(new ApiRequestNoticeTask(callback()).execute(params));

        assertEquals(SUCCESS, page0.status);
        // count is a string covering all 22 notices, while a page holds at most 20, so page 1 gets
        // the remaining 2.
        assertEquals("22", page0.count);
        assertEquals(20, page0.itemList.size());
        assertEquals(2, page1.itemList.size());
        // The asserts expect newest first: n22 opens page 0, and n01 is the second and last item
        // of page 1.
        assertEquals("n22", page0.itemList.get(0).keyStr);
        assertEquals("n01", page1.itemList.get(1).keyStr);

        // The item list is serialised to a JSON string and one item is parsed back, to check that
        // the timestamp survives the cache round trip.
        String cached = ApiManagerCameran.reverseNoticeItemDtoList(page1.itemList);
        assertEquals(page1.itemList.get(1).timestamp,
                ApiManagerCameran.parseItemOfNotices(new JSONArray(cached).getJSONObject(1)).timestamp);
        HashMap<String, NoticeItemStateDto> states = new HashMap<String, NoticeItemStateDto>();
        NoticeItemStateDto read = new NoticeItemStateDto();
        read.keyStr = "n01";
        read.sortKey = 1;
        states.put("n011", read);
        String json = ApiManagerCameran.reverseNoticeItemStateDtoList(states);
        // newNotice is never set on the stored state, and it comes back from the JSON round trip
        // as 0.
        assertEquals(0, ApiManagerCameran.getNoticeItemStateDtoMap(json).get("n011").newNotice);
        // A null JSON string yields a null map, not an empty one, so callers must check for null.
        assertNull(ApiManagerCameran.getNoticeItemStateDtoMap(null));
    }

    @Test
    public void pushSettingOnAndOffIsStoredForTheToken() throws Exception {
        String token = signup("device-push");
        ApiRequestPushSettingDto params = new ApiRequestPushSettingDto();
        params.token = token;
        params.deviceToken = "reg-push";
        // Sending "0" and then "1" proves that each call overwrites the stored value rather than
        // keeping the first.
        for (String setting : new String[] {"0", "1"}) {
            params.pushSetting = setting;
            ApiResponseDto result = finish(new ApiRequestPushSettingTask(callback()).execute(params));
            assertEquals(SUCCESS, result.status);
            assertEquals(setting, server.user(token).get("pushSetting"));
        }
    }

    @Test
    public void facebookLoginAcceptsAnIssuedTokenAndRejectsOthers() throws Exception {
        ApiRequestLogInFacebookDto params = new ApiRequestLogInFacebookDto();
        params.token = signup("device-fb");
        params.facebookId = "100";
        params.facebookToken = server.newFacebookToken();
        params.fbName = "Taro";
        ApiResponseDto good = finish(new ApiRequestLoginFacebookTask(callback()).execute(params));
        // Only the Facebook token changes on the reused params, so the ERROR_OAUTH result is down
        // to that token not being one the server issued.
        params.facebookToken = "expired";
        ApiResponseDto bad = finish(new ApiRequestLoginFacebookTask(callback()).execute(params));

        assertEquals(SUCCESS, good.status);
        assertEquals("Taro", server.user(params.token).get("fbName"));
        assertEquals(ApiConstants.Value.ERROR_OAUTH, bad.status);
    }

    @Test
    public void twitterLoginRecordsTheAccountAndRejectsAnUnknownToken() throws Exception {
        ApiRequestLogInTwitterDto params = new ApiRequestLogInTwitterDto();
        params.token = signup("device-tw");
        params.twitterId = 42L;
        params.twScreenName = "taro";
        ApiResponseDto good = finish(new ApiRequestLoginTwitterTask(callback()).execute(params));
        // The issued token is kept before params.token is overwritten, because server.user needs
        // it to check the stored twitterId, where the long 42 reads back as "42".
        String token = params.token;
        params.token = "unknown";
        ApiResponseDto bad = finish(new ApiRequestLoginTwitterTask(callback()).execute(params));

        assertEquals(SUCCESS, good.status);
        assertEquals("42", server.user(token).get("twitterId"));
        assertEquals(ApiConstants.Value.ERROR_OAUTH, bad.status);
    }

    @Test
    public void photoUploadReturnsAUrlServingTheFile() throws Exception {
        File photo = new File(LocalServer.DATA_DIR, "wallpaper1.jpg");
        ApiRequestSharePhotoDto params = new ApiRequestSharePhotoDto();
        params.token = signup("device-photo");
        // The comment mixes non-ASCII text with '&', so it only round-trips if it is encoded as
        // UTF-8 and the '&' is escaped rather than splitting the query.
        params.comment = "夕焼け & 海";
        params.kind = ApiConstants.Value.KIND_TWITTER;
        params.photo = photo.getPath();
        ApiResponseSharePhotoDto result = finish(new ApiRequestSharePhotoTask(callback()).execute(params));

        assertEquals(SUCCESS, result.status);
        // The returned URL is fetched and its bytes are compared with the uploaded file, so a URL
        // that merely exists does not pass.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), HttpClientUtil.getContentAsBytes(result.url));
        assertEquals("夕焼け & 海", server.user(params.token).get("comment"));
        assertTrue(params.toQueryString().contains("comment=" + URLEncoder.encode("夕焼け & 海", "UTF-8")));
    }

    @Test
    public void wallpaperListIsStoredInAppPref() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The wallpaper task takes no request DTO, only a Context, which it uses to write the list
        // into AppPref.
        ApiResponseWallpaperListDto result = finish(new ApiRequestWallpaperListTask(callback(), context).execute());

        assertEquals(SUCCESS, result.status);
        assertEquals(3, result.wallpaperList.size());
        JSONArray stored = new JSONArray(new AppPref(context).getWallpaperList());
        // The stored preference is a JSON array that ApiParser.parceWallpaper can read back,
        // compared here at index 2 of the 3 entries.
        assertEquals(result.wallpaperList.get(2).imageUrlSmall, ApiParser.parceWallpaper(stored.getJSONObject(2)).imageUrlSmall);
        assertTrue(HttpClientUtil.getContentAsBytes(result.wallpaperList.get(2).imageUrlSmall).length > 0);
    }

    @Test
    public void serverDownGivesTheTasksNullResult() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the socket is closed once its address is
        // in BASE_URL, so connections to it are refused instead of hanging.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ApiConstants.BASE_URL = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
        closed.close();
        Context context = RuntimeEnvironment.getApplication();
        ApiRequestLogInDto params = new ApiRequestLogInDto();
        params.uuid = "device-down";

        // On a connection failure each task still calls its callback, passing null, so finish
        // returns null here instead of throwing.
        assertNull(finish(new ApiRequestSignupTask(callback()).execute(params)));
        assertNull(finish(new ApiRequestNoticeTask(callback()).execute(new ApiRequestNoticeDto())));
        assertNull(finish(new ApiRequestWallpaperListTask(callback(), context).execute()));
        // A failed wallpaper fetch writes nothing, so AppPref still has no list.
        assertNull(new AppPref(context).getWallpaperList());
    }
}
