/*
 * Posts user-log stamps to the app's server. getInstance hands out one logger, made on first call.
 * Each stampAsync call starts its own thread and runs stamp on it, which sends the id as a
 * URL-encoded form body in a POST and logs the response code. An IOException is caught on that
 * thread and only logged, so callers get neither a result nor an error back.
 */
package jp.co.solnevan.mtl.userlog;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.util.Logger;

/**
 * User log: stamps (ids of things the user did) posted to the app's server.
 */
public class MTLUserLogger {
    private static final String TAG = MTLUserLogger.class.getSimpleName();

    /** Path of the stamp call under ApiConstants.BASE_URL; form parameter "id". */
    private static final String PATH_STAMP = "userlog/stamp";

    /**
     * Created once by getInstance and kept for the life of the process; no context is stored in
     * it.
     */
    private static MTLUserLogger instance;

    private MTLUserLogger() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a logger; the context
     * argument is not used.
     */
    public static synchronized MTLUserLogger getInstance(Context context) {
        if (instance == null) {
            instance = new MTLUserLogger();
        }
        return instance;
    }

    /**
     * Posts the stamp in the background; a failure is only logged.
     */
    public void stampAsync(final String id) {
        // Each call gets a new thread with no queue or retry, so stamps sent close together may
        // reach the server in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stamp(id);
                } catch (IOException e) {
                    Logger.e(TAG, "stamp %s failed:%s", id, e.getMessage());
                }
            }
        }).start();
    }

    private void stamp(String id) throws IOException {
        // The path is appended to BASE_URL as it is, so BASE_URL must end with '/' for the URL to
        // be well formed.
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConstants.BASE_URL + PATH_STAMP).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, or HttpURLConnection
            // refuses to give the stream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // Encoding the id keeps characters such as '&' or '=' from splitting the form, so
            // "a&b" is sent as "id=a%26b".
            out.write(("id=" + URLEncoder.encode(id, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the request; the response body is never read.
            Logger.d(TAG, "stamp %s:%d", id, connection.getResponseCode());
        } finally {
            // In finally, so the connection is released whether the write or the read failed.
            connection.disconnect();
        }
    }
}
