package jp.co.solnevan.mtl.cameran.android.manager.sns;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;

import jp.co.solnevan.mtl.cameran.android.dto.SnsRequestShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsResponseShareDto;
import jp.co.solnevan.mtl.cameran.android.dto.SnsUserInfoDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import calvizo.core.exception.R2SystemException;

/**
 * Base for the SNS managers. Token state is read from and written to the shared UserInfoManager,
 * not held in the subclasses.
 */
public abstract class AbstractSnsManager {

    /**
     * onAuthError receives a readable description of the failure. onCancel is used when the user
     * backs out.
     */
    public interface AuthCallback {
        public void onAuthSuccess(String token);

        public void onAuthError(String error);

        public void onCancel();
    }
    
    public interface ApiRequestCallback {
        public void onSuccess(SnsUserInfoDto dto);

        public void onFailed();
    }
    
    protected UserInfoManager infoManager;
    protected Activity activity;

    /**
     * UserInfoManager is looked up through the activity, so every manager built in the same
     * process shares its stored tokens.
     */
    public AbstractSnsManager(Activity acitivity) {
        this.activity = acitivity;
        this.infoManager = UserInfoManager.getInstance(acitivity);
    }

    /**
     * session validation
     * 
     * @return
     */
    public abstract boolean isSessionValid();

    /**
     * authorize
     */
    public abstract void authorize(int operation, AuthCallback callback);

    /**
     * authorize callback
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public abstract void authorizeCallback(int requestCode, int resultCode, Intent data);

    /**
     * get token
     * 
     * @return
     */
    public abstract String getAccessToken();

    /**
     * get token secret
     * 
     * @return
     */
    public abstract String getAccessTokenSecret();

    /**
     * get token expired time
     * 
     * @return
     */
    public abstract long getTokenExpire(); 
    
    /**
     * share 
     * @param requestDto
     * @param filePath
     * @return
     */
    public abstract SnsResponseShareDto share(SnsRequestShareDto requestDto, final String filePath);
    
    /**
     * get share max length
     * @return
     */
    public abstract int getMaxBodyLength();
    
    /**
     * get user info.
     */
    public abstract void getUserInfo();
    
    /**
     * sns logout
     */
    public abstract void logout();

    /**
     * get content by get
     * 
     * @param url
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws R2SystemException 
     */
    protected String getContentsByGet(String url) throws ClientProtocolException, IOException, R2SystemException {
        // Builds a new client for each call and shuts it down after. The body is returned
        // whatever the HTTP status is. Timeouts and connection failures surface as IOException.
        HttpClient httpClient = createHttpClient();
        try {
            HttpUriRequest get = new HttpGet(url);
            HttpResponse response = httpClient.execute(get);
            String result = EntityUtils.toString(response.getEntity()); 
            return result;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * prepare client
     * 
     * @return
     */
    private HttpClient createHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams httpParams = httpClient.getParams();
        // 5000 ms applies separately to connecting and to each wait between received data. It is
        // not a limit on the whole request.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        return httpClient;
    }
}
