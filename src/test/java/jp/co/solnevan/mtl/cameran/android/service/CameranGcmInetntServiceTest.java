/*
 * Covers push handling: launch registration ending with the server storing the device token,
 * notifications built from received messages, and no notification when push is off. deliver runs
 * the main looper, sends an ordered broadcast limited to the app's own package, then passes each
 * started service intent to one CameranGcmInetntService by calling onHandleIntent directly.
 * message sends a RECEIVE broadcast and reads the notification posted under the id
 * R.string.notification_id_gcm_message.
 */
package jp.co.solnevan.mtl.cameran.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.SplashActivity;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.gcm.GCMManager;
import jp.co.solnevan.mtl.cameran.android.server.LocalServer;

/**
 * J14: CameranApp's launch registers with the GCM stand-in; its broadcasts reach the receiver,
 * which starts the service (run here as the system would run it).
 */
@RunWith(RobolectricTestRunner.class)
public class CameranGcmInetntServiceTest {

    private Application app;
    private LocalServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        // API calls go to the local server, so the registration and the stored token can be read
        // back from it.
        ApiConstants.BASE_URL = server.baseUrl();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers the launch's registration broadcast, then the given one (ordered broadcasts go one
     * at a time), and runs each service the receiver started.
     */
    private void deliver(Intent broadcast) {
        // This first idle handles the launch's pending registration before any further broadcast
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        if (broadcast != null) {
            // setPackage limits delivery to this app's receivers.
            app.sendOrderedBroadcast(broadcast.setPackage(app.getPackageName()), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CameranGcmInetntService service = Robolectric.setupService(CameranGcmInetntService.class);
        // Started-service intents are handled one at a time in the order started, until none
        // remain.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onHandleIntent(started);
        }
    }

    private Notification message(String text, String url) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text).putExtra("url", url));
        return shadowOf(notifications).getNotification(R.string.notification_id_gcm_message);
    }

    @Test
    public void launchRegistersAndTheServerStoresTheDeviceToken() {
        // With null, only the launch's registration is delivered.
        deliver(null);
        String regId = GCMManager.getRegistrationId(app);
        assertNotNull(regId);
        assertEquals(regId, server.user(UserInfoManager.getInstance(app).getCameranToken()).get("deviceToken"));
    }

    @Test
    public void messageOpensSplashOrItsUrl() {
        Notification n = message("hello", null);
        assertEquals("hello", n.tickerText);
        // A message without a url opens SplashActivity; one with a url gives an ACTION_VIEW intent
        // for that address.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent view = shadowOf(message("news", "http://example.com/n").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/n", view.getDataString());
    }

    @Test
    public void noNotificationWithPushOff() {
        GCMManager.setReceiveState(app, false);
        // With push off, getNotification returns null and no notification is posted at all.
        assertNull(message("hello", null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
