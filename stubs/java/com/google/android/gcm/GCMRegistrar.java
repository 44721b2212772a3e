// Stand-in for the GCM client GCMRegistrar (push service, not served): answers the app with REGISTRATION broadcasts.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * register and unregister answer at once with the broadcast the push service would send,
 * addressed to this package; the app's receiver reads the extras "registration_id" and
 * "unregistered".
 */
public final class GCMRegistrar {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMRegistrar() {
    }

    /**
     * Every device can use this stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when no receiver of this package takes the REGISTRATION
     * broadcast.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in " + context.getPackageName());
        }
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.sendOrderedBroadcast(intent, null);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra("unregistered", context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }
}
