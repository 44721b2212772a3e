package calvizo.core.task;

import android.os.AsyncTask;
import android.util.Log;

import calvizo.core.R2Constants;
import calvizo.core.cache.Cache;
import calvizo.core.exception.R2SystemException;
import calvizo.core.util.HttpClientUtil;

/**
 * Fetches one URL in the background: a cached result is returned as is; otherwise the bytes are
 * downloaded, turned into a Result by getContent and cached for maxAge ms. A failed download
 * gives null.
 */
public abstract class DownloadTask<Progress, Result> extends AsyncTask<String, Progress, Result> {

    protected final Cache<Result> cache;

    /** Lifetime in ms of the cached result. */
    protected long maxAge;

    public DownloadTask(Cache<Result> cache) {
        this.cache = cache;
    }

    @Override
    protected Result doInBackground(String... params) {
        String url = params[0];
        Result ret = cache.get(url);
        if (ret == null) {
            try {
                byte[] bin = HttpClientUtil.getContentAsBytes(url);
                ret = getContent(bin);
                if (ret != null) {
                    cache.set(url, ret, maxAge);
                }
            } catch (R2SystemException e) {
                Log.w(R2Constants.LOG_TAG, "Failed to download " + url, e);
            }
        }
        return ret;
    }

    /**
     * Turns the downloaded bytes into the result; null means nothing is cached.
     */
    protected abstract Result getContent(byte[] bin);
}
