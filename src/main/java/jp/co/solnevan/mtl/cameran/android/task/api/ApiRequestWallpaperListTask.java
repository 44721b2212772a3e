/*
 * Fetches the wallpaper list on a background thread using the stored context and delivers the
 * response to a callback on the main thread. It makes a single attempt and does not retry.
 */
package jp.co.solnevan.mtl.cameran.android.task.api;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseWallpaperListDto;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;

public class ApiRequestWallpaperListTask extends AsyncTask<Integer, Integer, ApiResponseWallpaperListDto> {
    
    private Context mContext;

    public ApiRequestWallpaperListTask(AsyncTaskCallback<ApiResponseWallpaperListDto> callback, Context context) {
        this.callback = callback;
        this.mContext = context;
    }

    /**
     * Declared after the constructor but assigned there, so it is set before execute is called.
     */
    private AsyncTaskCallback<ApiResponseWallpaperListDto> callback;

    @Override
    protected ApiResponseWallpaperListDto doInBackground(Integer... params) {
        // The Integer params are ignored; only the context is passed to the request.
        return ApiManagerCameran.requestWallpaperList(mContext);
    }

    @Override
    protected void onPostExecute(ApiResponseWallpaperListDto result) {
        super.onPostExecute(result);
        // Runs on the main thread with whatever the single request returned.
        callback.onFinishTask(result);
    }

}
