package jp.co.solnevan.mtl.cameran.android.activity.callback;

/**
 * AsyncTask用コールバックインターフェイス.
 *<br>概要：<br>Activityクラスで利用する処理はこのインターフェイスをimplementsさせる
 * 
 * @param <T> ApiResponseXXX型
 */
public interface AsyncTaskCallback<T> {
    
    /**
     * 終了処理.<br>
     * @param result response型
     */
    public void onFinishTask(T result);

}
