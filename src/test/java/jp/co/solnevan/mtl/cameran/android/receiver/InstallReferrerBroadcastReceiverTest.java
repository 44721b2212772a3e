/*
 * Checks that an INSTALL_REFERRER broadcast with referrer "abc" leaves exactly one Tracker page
 * view, "referrer/abc".
 */
package jp.co.solnevan.mtl.cameran.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerBroadcastReceiverTest {

    @Test
    public void referrerIsTrackedAsAPageView() {
        // PAGE_VIEWS is static, so it is cleared to drop entries left by other tests.
        Tracker.PAGE_VIEWS.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "abc"));
        // Idling runs the receiver before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("referrer/abc"), Tracker.PAGE_VIEWS);
    }
}
