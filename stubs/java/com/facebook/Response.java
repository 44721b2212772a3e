// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

import org.json.JSONObject;

public class Response {

    private final Request request;
    private final JSONObject body;
    private final FacebookRequestError error;

    Response(Request request, JSONObject body, FacebookRequestError error) {
        this.request = request;
        this.body = body;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    public FacebookRequestError getError() {
        return error;
    }

    JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "{Response: body: " + body + ", error: " + error + "}";
    }
}
