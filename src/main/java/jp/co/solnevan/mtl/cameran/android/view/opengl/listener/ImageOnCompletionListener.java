package jp.co.solnevan.mtl.cameran.android.view.opengl.listener;

import android.graphics.Bitmap;

import java.util.EventListener;

/**
 * 画像処理完了リスナー.
 *
 */
public interface ImageOnCompletionListener extends EventListener {

    /**
     * メイン画像描画完了コールバック
     * 
     * @param titleId フィルターのタイトルID (Renderer.mTitleId)
     * @param renderType 描画タイプ (Renderer.mRenderType)
     */
    void onCompletionMainImage(int titleId, int renderType);

    /**
     * サムネイル画像(単体)処理完了コールバック (スレッド内処理)
     * 
     * @param index 編集モード位置
     * @param thumb サムネイル画像
     */
    void onCompletionThumb(int index, Bitmap thumb);

    /**
     * サムネイル画像（複数）処理完了コールバック.（スレッド内処理）
     */
    void onCompletionThumbAll();

    /**
     * BluerEditの左ボタンを押下されたときの処理
     * くまちゃんの位置移動/写真の移動スケーリング終了時などに発火
     * @param isRepositionRect レクトの位置移動、或いはサイズ変更を確定するときはtrue
     * @param isSetBlurParam ボケの設定値を保存するときはtrue
     */
    void onLeaveBlurEdit(boolean isRepositionRect, boolean isSetBlurParam);
    
    /**
     * 画像保存完了コールバック
     * 
     * @param mainBitmap 保存した画像(縮小されている)
     */
    void onCompletionSaveImage(Bitmap mainBitmap);

    /**
     * 画像処理を実行し始めるコールバック.
     * @param titleId フィルターのタイトルID (Renderer.mTitleId)
     * @param renderType 描画タイプ (Renderer.mRenderType)
     */
    void onProcessMainImage(int titleId, int renderType);

    /**
     * ガウシアンブラー特殊エフェクト処理開始時コールバック
     */
    void onProcessMainImageGaussianBlur();

    /**
     * ガウシアンブラー特殊エフェクトの1回処理が完了するコールバック
     */
    void onCompletionMainImageGaussianFadeOnce();

    /**
     * サムネイルエラー時コールバック.
     * @param index エラーが出ているシェーダーのインデックス
     * @param error エラーメッセージ
     */
    void onErrorThumb(int index, String error);

    /**
     * メイン画像描画中エラー時コールバック.
     * @param titleId フィルターのタイトルID (Renderer.mTitleId)
     * @param renderType 描画タイプ (Renderer.mRenderType)
     * @param error エラーメッセージ
     */
    void onErrorMainImage(int titleId, int renderType, String error);

}
