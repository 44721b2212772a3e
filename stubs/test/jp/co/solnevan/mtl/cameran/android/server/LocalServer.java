// Stand-in for the app's own server, Twitter's OAuth/REST API (as twitter4j 3.0.6 calls it) and the Facebook Graph API.
package jp.co.solnevan.mtl.cameran.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One JDK HttpServer on loopback with in-memory state; data files and images are read from DATA_DIR.
 * <ul>
 * <li>App API (form or multipart posts, JSON answers with "status": "0" success, "401" unknown token,
 * "400" missing input): api/signup (a token per uuid), api/login, api/login/twitter, api/login/facebook
 * (also needs a facebookToken issued here), api/push_setting, api/photo (multipart part "photo", served
 * back at the returned url/imageUrl), api/notice (pages of 20 of notices.json; count: the notices marked new,
 * which is all of them, since the app also pages up to it), api/wallpaper_list
 * (wallpapers.json, images under wallpapers/), userlog/stamp (parameter id).</li>
 * <li>Twitter: twitter/oauth/request_token, twitter/oauth/authorize, twitter/oauth/access_token and,
 * under twitter/1.1/, account/verify_credentials.json, users/show.json, statuses/update.json; an unknown
 * access token gets 401.</li>
 * <li>Facebook: facebook/dialog/oauth is the login page, whose link leads to redirect_uri with a new
 * access_token and expires_in; facebook/oauth/access_token issues a token; facebook/me and facebook/me/photos
 * (multipart "picture" and "message") take access_token; an unknown token gets 401 with error code 190.</li>
 * <li>A revoked Twitter or Facebook token is refused by Twitter and Facebook, while the app's API still takes it.</li>
 * </ul>
 */
public class LocalServer {

    /** Folder of the data files, relative to the project root (the working directory of runs and tests). */
    public static final String DATA_DIR = "stubs/test/jp/co/solnevan/mtl/cameran/android/server";
    private static final String OK = "0";
    private static final String ERROR_OAUTH = "401";
    private static final String BAD_REQUEST = "400";
    private static final int PAGE_SIZE = 20;
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern OAUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static LocalServer instance;

    private final HttpServer server;
    private final String baseUrl;
    private int seq;
    /** Cameran token to everything the app sent with it */
    private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
    private final Map<String, String> tokenByUuid = new HashMap<String, String>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    /** request token to {callback, verifier} */
    private final Map<String, String[]> twitterRequests = new HashMap<String, String[]>();
    private String lastTwitterRequest;
    /** access token to user id */
    private final Map<String, Long> twitterTokens = new HashMap<String, Long>();
    private final Map<String, Long> facebookTokens = new HashMap<String, Long>();
    private final Set<String> revoked = new HashSet<String>();
    private final List<String> stamps = new ArrayList<String>();
    private final List<String> tweets = new ArrayList<String>();
    private final List<String> facebookPosts = new ArrayList<String>();

    /** Starts the server on the given port (0: a free one): java ...LocalServer [port] */
    public static void main(String[] args) throws IOException {
        System.out.println("local server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    /** The running server, started on a free loopback port at the first call. */
    public static LocalServer start() throws IOException {
        return start(0);
    }

    public static synchronized LocalServer start(int port) throws IOException {
        if (instance == null) {
            instance = new LocalServer(port);
        }
        return instance;
    }

    private LocalServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Base URL, ending with "/": the value of ApiConstants.BASE_URL. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Points twitter4j (read once per class loader) at this server. */
    public void setTwitter4jProperties() {
        System.setProperty("twitter4j.restBaseURL", baseUrl + "twitter/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl + "twitter/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl + "twitter/oauth/access_token");
        System.setProperty("twitter4j.oauth.authorizationURL", baseUrl + "twitter/oauth/authorize");
    }

    // ---- what it recorded

    /** Everything the app sent with this Cameran token (uuid, locale, deviceToken, pushSetting, twitter and facebook fields, comment, kind), or null. */
    public synchronized Map<String, String> user(String token) {
        Map<String, String> user = users.get(token);
        return user == null ? null : new HashMap<String, String>(user);
    }

    public synchronized List<String> stamps() {
        return new ArrayList<String>(stamps);
    }

    public synchronized List<String> tweets() {
        return new ArrayList<String>(tweets);
    }

    public synchronized List<String> facebookPosts() {
        return new ArrayList<String>(facebookPosts);
    }

    /** A Facebook access token, as facebook/oauth/access_token gives one. */
    public synchronized String newFacebookToken() {
        String token = "fb" + (++seq);
        facebookTokens.put(token, 100000L + seq);
        return token;
    }

    /** Makes Twitter and Facebook refuse an access token they issued, as when the user takes the app's access back. */
    public synchronized void revoke(String accessToken) {
        revoked.add(accessToken);
    }

    /** The URL the authorize page's approval leads to, for the latest request token, or null. */
    public synchronized String twitterCallbackUrl() {
        String[] request = twitterRequests.get(lastTwitterRequest);
        return request == null ? null
                : request[0] + (request[0].contains("?") ? "&" : "?") + "oauth_token=" + lastTwitterRequest + "&oauth_verifier=" + request[1];
    }

    // ---- requests

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        readParams(ex, p, files);
        if (path.startsWith("api/")) {
            api(ex, path.substring(4), p, files);
        } else if (path.startsWith("twitter/")) {
            twitter(ex, path.substring(8), p);
        } else if (path.startsWith("facebook/")) {
            facebook(ex, path.substring(9), p, files);
        } else if (path.equals("userlog/stamp")) {
            stamps.add(p.get("id"));
            json(ex, 200, status(OK));
        } else if (path.startsWith("photos/") && photos.containsKey(path.substring(7))) {
            send(ex, 200, "image/jpeg", photos.get(path.substring(7)));
        } else if (path.startsWith("wallpapers/") && !path.contains("..") && dataFile(path.substring(11)).isFile()) {
            send(ex, 200, "image/jpeg", Files.readAllBytes(dataFile(path.substring(11)).toPath()));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void api(HttpExchange ex, String call, Map<String, String> p, Map<String, byte[]> files) throws IOException, JSONException {
        String token = p.get("token");
        Map<String, String> user = token == null ? null : users.get(token);
        if (call.equals("signup")) {
            String uuid = p.get("uuid");
            if (uuid == null) {
                json(ex, 200, status(BAD_REQUEST));
                return;
            }
            token = tokenByUuid.get(uuid);
            if (token == null) {
                token = "t" + (++seq) + "-" + Long.toHexString(System.nanoTime());
                tokenByUuid.put(uuid, token);
                users.put(token, new HashMap<String, String>());
            }
            users.get(token).putAll(p);
            json(ex, 200, status(OK).put("token", token));
        } else if (call.equals("notice")) {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(dataFile("notices.json").toPath()), StandardCharsets.UTF_8));
            int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0;
            JSONArray items = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(all.length(), (page + 1) * PAGE_SIZE); i++) {
                items.put(all.get(i));
            }
            int newCount = 0;
            for (int i = 0; i < all.length(); i++) {
                newCount += all.getJSONObject(i).getInt("newNotice");
            }
            json(ex, 200, status(OK).put("count", String.valueOf(newCount)).put("itemList", items));
        } else if (call.equals("wallpaper_list")) {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(dataFile("wallpapers.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject wallpaper = list.getJSONObject(i);
                wallpaper.put("imageUrl", baseUrl + "wallpapers/" + wallpaper.getString("imageUrl"));
                wallpaper.put("imageUrlSmall", baseUrl + "wallpapers/" + wallpaper.getString("imageUrlSmall"));
            }
            json(ex, 200, status(OK).put("count", list.length()).put("wallpaperList", list));
        } else if (user == null
                || (call.equals("login/facebook") && !facebookTokens.containsKey(p.get("facebookToken")))) {
            json(ex, 200, status(ERROR_OAUTH));
        } else if (call.equals("photo")) {
            if (!files.containsKey("photo")) {
                json(ex, 200, status(BAD_REQUEST));
                return;
            }
            String id = String.valueOf(++seq);
            photos.put(id, files.get("photo"));
            user.putAll(p);
            json(ex, 200, status(OK).put("url", baseUrl + "photos/" + id).put("imageUrl", baseUrl + "photos/" + id));
        } else if (call.equals("login") || call.equals("login/twitter") || call.equals("login/facebook")
                || call.equals("push_setting")) {
            user.putAll(p);
            JSONObject answer = status(OK);
            json(ex, 200, call.equals("login") ? answer.put("token", token) : answer);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void twitter(HttpExchange ex, String call, Map<String, String> p) throws IOException, JSONException {
        String token = p.get("oauth_token");
        // The OAuth signature, consumer key and timestamp are never checked in this stub, so any
        // request gets a request token and any verifier match gets an access token, unlike
        // Twitter, which refuses OAuth requests whose signature does not verify.
        if (call.equals("oauth/request_token")) {
            String request = "rt" + (++seq);
            twitterRequests.put(request, new String[] {p.get("oauth_callback"), "v" + seq});
            lastTwitterRequest = request;
            form(ex, "oauth_token=" + request + "&oauth_token_secret=rs" + seq + "&oauth_callback_confirmed=true");
        } else if (call.equals("oauth/authorize") && twitterRequests.containsKey(token)) {
            lastTwitterRequest = token;
            String url = twitterCallbackUrl().replace("&", "&amp;");
            send(ex, 200, "text/html; charset=UTF-8", ("<html><body><a id=\"allow\" href=\"" + url
                    + "\">Authorize app</a></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("oauth/access_token") && twitterRequests.containsKey(token)
                && twitterRequests.get(token)[1].equals(p.get("oauth_verifier"))) {
            twitterRequests.remove(token);
            String access = "at" + (++seq);
            twitterTokens.put(access, 200000L + seq);
            form(ex, "oauth_token=" + access + "&oauth_token_secret=as" + seq + "&user_id=" + twitterTokens.get(access)
                    + "&screen_name=user" + twitterTokens.get(access));
        } else if (!twitterTokens.containsKey(token) || revoked.contains(token)) {
            json(ex, 401, new JSONObject().put("errors", new JSONArray().put(
                    new JSONObject().put("code", 89).put("message", "Invalid or expired token."))));
        } else if (call.equals("1.1/account/verify_credentials.json")) {
            json(ex, 200, twitterUser(twitterTokens.get(token)));
        } else if (call.equals("1.1/users/show.json")) {
            // Any numeric user_id gets a made-up user built from that number in this stub, whereas
            // Twitter answers 404 for an account that does not exist and also accepts screen_name;
            // a request without user_id makes parseLong throw, which the constructor's handler
            // turns into a 500.
            json(ex, 200, twitterUser(Long.parseLong(p.get("user_id"))));
        } else if (call.equals("1.1/statuses/update.json")) {
            // Every status is stored and answered with success in this stub, repeated text
            // included, whereas Twitter refuses a status that duplicates a recent one from the
            // same account.
            tweets.add(p.get("status"));
            json(ex, 200, new JSONObject().put("id", 300000L + (++seq)).put("text", p.get("status"))
                    .put("user", twitterUser(twitterTokens.get(token))));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject twitterUser(long id) throws JSONException {
        return new JSONObject().put("id", id).put("name", "Local User " + id).put("screen_name", "user" + id)
                .put("profile_image_url_https", baseUrl + "twitter/profile_normal.png");
    }

    private void facebook(HttpExchange ex, String call, Map<String, String> p, Map<String, byte[]> files) throws IOException, JSONException {
        if (call.equals("oauth/access_token")) {
            // A new token is issued whatever the request carries in this stub, whereas the Graph
            // API issues one only for a valid client_id and client_secret together with a code or
            // other grant.
            json(ex, 200, new JSONObject().put("access_token", newFacebookToken()).put("token_type", "bearer")
                    .put("expires_in", 5184000));
            return;
        }
        if (call.equals("dialog/oauth")) {
            // The dialog shows its link at once and ignores client_id and response_type in this
            // stub; Facebook first has the user log in, and for response_type=token it puts
            // access_token and expires_in in the URL fragment after "#", not in the query string
            // as here.
            String url = p.get("redirect_uri") + "?access_token=" + newFacebookToken() + "&amp;expires_in=5184000";
            send(ex, 200, "text/html; charset=UTF-8", ("<html><body><a id=\"allow\" href=\"" + url
                    + "\">Log in</a></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Long id = revoked.contains(p.get("access_token")) ? null : facebookTokens.get(p.get("access_token"));
        if (id == null) {
            json(ex, 401, new JSONObject().put("error", new JSONObject().put("message", "Error validating access token.")
                    .put("type", "OAuthException").put("code", 190)));
        } else if (call.equals("me")) {
            json(ex, 200, new JSONObject().put("id", String.valueOf(id)).put("name", "Local User " + id));
        } else if (call.equals("me/photos") && files.containsKey("picture")) {
            String photo = String.valueOf(++seq);
            photos.put(photo, files.get("picture"));
            facebookPosts.add(p.get("message"));
            json(ex, 200, new JSONObject().put("id", photo).put("post_id", id + "_" + photo));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ---- helpers

    private static File dataFile(String name) {
        return new File(DATA_DIR, name);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /** Query, form or multipart fields into p, files into files; OAuth header fields too. */
    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH.matcher(auth);
            while (m.find()) {
                p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body, boundary, p, files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
        }
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= b.length && b[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headerEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    files.put(name.group(1), content);
                } else {
                    p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
