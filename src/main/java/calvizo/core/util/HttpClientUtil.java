/*
 * GET helpers that return a response body as bytes or as text. Each call builds its own client
 * with createHttpClient, passes it to get for the status check, reads the entity and shuts the
 * client's connection manager down in finally, so no connection outlives the call. IOException is
 * wrapped in R2SystemException, and get throws one itself for any status but 200.
 */
package calvizo.core.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import calvizo.core.exception.R2SystemException;

/**
 * HTTP GET of absolute URLs. Any failure, and any status other than 200, is an R2SystemException.
 */
public class HttpClientUtil {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 5000;

    protected HttpClientUtil() {
    }

    public static byte[] getContentAsBytes(String url) throws R2SystemException {
        HttpClient httpClient = createHttpClient();
        try {
            HttpResponse response = get(httpClient, url);
            return EntityUtils.toByteArray(response.getEntity());
        } catch (IOException e) {
            throw new R2SystemException(e);
        } finally {
            // Runs on success and on every failure, including the non-200 case, and releases the
            // client made for this call only.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public static String getContentAsString(String url, String charset) throws R2SystemException {
        HttpClient httpClient = createHttpClient();
        try {
            HttpResponse response = get(httpClient, url);
            // charset is used when the response names none
            return EntityUtils.toString(response.getEntity(), charset);
        } catch (IOException e) {
            throw new R2SystemException(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Shared by both public getters; it returns the response only when the status is 200, so they
     * can read the entity directly.
     */
    private static HttpResponse get(HttpClient httpClient, String url) throws IOException, R2SystemException {
        HttpResponse response = httpClient.execute(new HttpGet(url));
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            // The error body is read and dropped before throwing so the connection is released; a
            // 404, for example, gives the message "HTTP 404 for " plus the URL.
            EntityUtils.consume(response.getEntity());
            throw new R2SystemException("HTTP " + status + " for " + url);
        }
        return response;
    }

    /**
     * A client with 5-second connect and read timeouts.
     */
    public static HttpClient createHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        // The socket timeout limits each wait for data, not the whole transfer.
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        return httpClient;
    }
}
