// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API call with the session's access token: GET of a path, or a multipart POST of a
 * picture with a message.
 */
public class Request {

    /** System property: base URL of the Graph API, ending with "/". */
    public static final String BASE_URL_PROPERTY = "facebook.baseURL";

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final File picture;
    private final String message;
    private final Callback callback;

    private Request(Session session, String graphPath, File picture, String message, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.picture = picture;
        this.message = message;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(response.getBody() == null ? null : new GraphUser(response.getBody()), response);
            }
        });
    }

    /** Posts the picture with the message to me/photos (the app's modified SDK had this call). */
    public static Request newUploadPhotoMessageRequest(Session session, File picture, String message, Callback callback) {
        return new Request(session, "me/photos", picture, message, callback);
    }

    public Session getSession() {
        return session;
    }

    /** Runs the call on this thread, then the callback. */
    public Response executeAndWait() {
        Response response = perform();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Runs the call in the background, then the callback on the UI thread. */
    public void executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                return perform();
            }

            @Override
            protected void onPostExecute(Response response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }.execute();
    }

    static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY);
    }

    private Response perform() {
        try {
            URL url = new URL(baseUrl() + graphPath + "?access_token="
                    + URLEncoder.encode(String.valueOf(session.getAccessToken()), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (picture != null) {
                String boundary = "----" + System.nanoTime();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n"
                        + message + "\r\n--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"" + picture.getName()
                        + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write(Files.readAllBytes(picture.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            connection.disconnect();
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new Response(this, null, new FacebookRequestError(error.optInt("code"), error.optString("message")));
            }
            return new Response(this, json, null);
        } catch (IOException | JSONException e) {
            return new Response(this, null, new FacebookRequestError(-1, e.toString()));
        }
    }
}
