/*
 * Shows an image fetched from a URI, with a centered progress view on top of it. show() clears the
 * current image and looks the URI up in the cache: either a static memory cache shared by every
 * instance, or a per-view file cache chosen by XML attributes. On a miss it starts a
 * DownloadImageTask, which turns the bytes into a scaled bitmap through ImageConverter.onPreCache
 * and passes the result through onPreShow to setResultImage. setResultImage shows the bitmap,
 * fading from the progress drawable when a TransitionListener is set. It also writes a JPEG copy
 * to app storage and hides the progress view. mIsDisplayed and mTask let onVisibilityChanged start
 * a new load when the view becomes visible with no image and no running download.
 */
package jp.co.solnevan.mtl.cameran.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;

import calvizo.core.cache.Cache;
import calvizo.core.cache.FileCache;
import calvizo.core.cache.MemoryCache;
import calvizo.core.task.DownloadTask;
import calvizo.core.util.BitmapUtil;
import calvizo.core.view.ExtendableImageView;

public class WebImageView extends FrameLayout {
    /**
     * Static nested class that holds the view explicitly. mMaxAge is copied when the task is
     * built, so setMaxAge affects only later downloads.
     */
    static class DownloadImageTask extends DownloadTask<Integer, Bitmap> {
        WebImageView mWebImageView;

        DownloadImageTask(Cache<Bitmap> cache, WebImageView webImageView) {
            super(cache);
            mWebImageView = webImageView;
            maxAge = mWebImageView.mMaxAge;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap passes through the default onPreShow unchanged, and setResultImage
            // then shows the default image.
            Bitmap converted = mWebImageView.mImageConverter.onPreShow(bitmap);
            mWebImageView.setResultImage(converted, false);
        }

        @Override
        protected Bitmap getContent(byte[] bin) {
            return mWebImageView.mImageConverter.onPreCache(bin);
        }
    }

    /**
     * 画像のキャッシュ保持領域
     */
    private static final Cache<Bitmap> sMemoryCache = new MemoryCache<Bitmap>();

    private Cache<Bitmap> mCache;

    private Context mContext;

    /**
     * 画像の表示領域
     */
    ImageView mImageView;

    /**
     * Default decoding and display hooks. onPreCache decodes as RGB_565 and shrinks images wider
     * than maxImageWidth, keeping the aspect ratio. onPreShow returns the bitmap as is.
     */
    public static class ImageConverter {
        WebImageView mWebImageView;

        public ImageConverter(WebImageView webImageView) {
            mWebImageView = webImageView;
        }

        public Bitmap onPreCache(byte[] bin) {
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            bitmap = BitmapUtil.getBitmap(bin, options);

            // リサイズ
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            // A limit of 0 turns resizing off, and images no wider than the limit keep their size.
            if (mWebImageView.maxImageWidth != 0
                    && imgWidth > mWebImageView.maxImageWidth) {
                // Multiplying before dividing keeps integer precision. A 1200x900 image with the
                // 480 limit becomes 480 * 900 / 1200 = 360 px high.
                int resizeHeight = mWebImageView.maxImageWidth
                        * imgHeight / imgWidth;
                bitmap = BitmapUtil.resize(bitmap, mWebImageView.maxImageWidth,
                        resizeHeight);
            }

            return bitmap;
        }

        public Bitmap onPreShow(Bitmap bitmap) {
            return bitmap;
        }
    }

    ImageConverter mImageConverter;

    /**
     * 取得（ダウンロード）中の表示領域
     */
    View mProgressView;

    /**
     * 取得（ダウンロード）中の表示領域の表示設定
     */
    int mProgressVisibility;
    /**
     * 成功時の遷移アクション
     */
    private TransitionListener mTransitionListener;

    DownloadImageTask mTask;

    String mUri;

    /**
     * Width limit in pixels used by onPreCache; 0 disables scaling.
     */
    public int maxImageWidth = 480;

    /**
     * 0 means there is no default image; the image is then cleared instead.
     */
    int mDefaultImageId = 0;

    /**
     * Six hours, which is 21,600,000 ms. Each download task copies it.
     */
    long mMaxAge = 6 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Set once an image, a cached bitmap or the default for a null URI is shown. A failed download
     * leaves it false so that becoming visible retries.
     */
    boolean mIsDisplayed = false;

    boolean mIsExtendable = false;

    public WebImageView(Context context) {
        super(context);

        mContext = context;
        mImageView = new ImageView(context);
        mCache = sMemoryCache;
        init(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);

        mContext = context;

        // loadAttrs has already run, so mIsExtendable holds the XML value before the image view
        // class is chosen.
        if (mIsExtendable) {
            mImageView = new ExtendableImageView(context, attrs);
        } else {
            mImageView = new ImageView(context, attrs);
        }
        init(context);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttrs(context, attrs);

        mContext = context;

        if (mIsExtendable) {
            mImageView = new ExtendableImageView(context, attrs, defStyle);
        } else {
            mImageView = new ImageView(context, attrs, defStyle);
        }
        init(context);
    }

    /**
     * Reads attributes without a namespace. cache="file" selects a FileCache whose format is PNG
     * for compressFormat="png" and JPEG otherwise, with quality defaulting to 100. Any other value
     * uses the shared memory cache.
     */
    protected void loadAttrs(Context context, AttributeSet attrs) {
        String cache = attrs.getAttributeValue(null, "cache");
        if ("file".equals(cache)) {
            String compressFormat = attrs.getAttributeValue(null,
                    "compressFormat");
            Bitmap.CompressFormat cf;
            if ("png".equals(compressFormat)) {
                cf = Bitmap.CompressFormat.PNG;
            } else {
                cf = Bitmap.CompressFormat.JPEG;
            }
            int quality = attrs.getAttributeIntValue(null, "quality", 100);
            mCache = new FileCache<Bitmap>(context,
                    new FileCache.OnBitmapCacheListener(cf, quality));
        } else {
            mCache = sMemoryCache;
        }

        mIsExtendable = attrs.getAttributeBooleanValue(null, "extendable",
                false);

        // A nonzero progressResId replaces the ProgressBar with an ImageView. setResultImage can
        // then use its drawable directly as the start of a transition.
        int resId = attrs.getAttributeResourceValue(
                null, "progressResId", 0);
        if (resId != 0) {
            ImageView progress = new ImageView(context);
            progress.setImageResource(resId);
            mProgressView = progress;
        }
        String progressVisibility = attrs.getAttributeValue(null,
                "progressVisibility");
        if ("gone".equals(progressVisibility)) {
            mProgressVisibility = View.GONE;
        } else if ("visible".equals(progressVisibility)) {
            mProgressVisibility = View.VISIBLE;
        } else {
            mProgressVisibility = View.INVISIBLE;
        }
    }

    /**
     * Creates a ProgressBar when no progress image was set. The image view is added first and the
     * centered progress view second, so the progress draws on top.
     */
    protected void init(Context context) {
        // 待機中の表示領域
        if (mProgressView == null) {
            mProgressView = new ProgressBar(context);
        }
        mProgressView.setVisibility(mProgressVisibility);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mProgressView.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mImageView.setLayoutParams(layoutParams2);
        addView(mImageView);
        addView(mProgressView);
    }

    /**
     * 画像をロードして表示する
     */
    public void show() {
        // Cancels any download still running for an earlier URI before the new lookup.
        clearImage();

        if (mImageConverter == null) {
            mImageConverter = new ImageConverter(this);
        }

        // A null URI shows the default image and counts as displayed, so visibility changes do not
        // reload it.
        if (mUri != null) {
            Bitmap bitmap = mCache.get(mUri);
            if (bitmap == null) {
                // Progress is shown on a cache miss whatever mProgressVisibility says.
                mProgressView.setVisibility(View.VISIBLE);
                try {
                    mTask = new DownloadImageTask(mCache, this);
                    mTask.execute(mUri);
                } catch (RejectedExecutionException re) {
                    // 実行キューが一杯の場合は少し待ってから再実行する
                    // The retry runs on the UI thread a second later. If it fails again, it ends
                    // like a failed download: the default image is shown, the progress hidden, and
                    // the view tries again when it next becomes visible.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mTask = new DownloadImageTask(mCache,
                                        WebImageView.this);
                                mTask.execute(mUri);
                            } catch (Exception e) {
                                setResultImage(null, false);
                            }
                        }
                    };

                    // The runnable reads mUri when it runs, so a setUri call during the one-second
                    // wait changes what is fetched.
                    postDelayed(r, 1000);

                }
            } else {
                // Cache hits pass isCached = true, which skips the transition.
                setResultImage(bitmap, true);
                mIsDisplayed = true;
            }
        } else {
            showDefaultImage();
            mIsDisplayed = true;
        }
    }

    /**
     * 画像のダウンロード後.
     */
    void setResultImage(Bitmap bitmap, boolean isCached) {
        if (bitmap == null) {
            showDefaultImage();
        } else {
            // Image保存したい場合：Start
            int lastIndex = mUri.lastIndexOf(File.separator);
            String fileName = mUri.substring(lastIndex + 1);
            try {
                // Storage failures are only printed; the image is still displayed.
                storeImage(fileName, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Image保存したい場合：End
            if (mTransitionListener == null || isCached || mProgressView == null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                Drawable from;
                if (mProgressView instanceof ImageView) {
                    from = ((ImageView) mProgressView).getDrawable();
                } else {
                    // A progress view that is not an ImageView, such as the default ProgressBar,
                    // is captured as a bitmap from its drawing cache.
                    mProgressView.setDrawingCacheEnabled(true);
                    from = new BitmapDrawable(mProgressView.getDrawingCache());
                }
                // from is null when the progress image has no drawable; the bitmap is then set
                // directly.
                if (from == null) {
                    mImageView.setImageBitmap(bitmap);
                } else {
                    mImageView.setImageDrawable(mTransitionListener.onTransition(from,
                            new BitmapDrawable(getContext().getResources(), bitmap)));
                }
            }

            mIsDisplayed = true;
        }
        mTask = null;

        // 待機中の表示領域を非表示
        mProgressView.setVisibility(View.INVISIBLE);

    }

    /**
     * A missing resource id or an id that cannot be found both clear the image view.
     */
    private void showDefaultImage() {
        if (mDefaultImageId == 0) {
            mImageView.setImageBitmap(null);
        } else {
            try {
                mImageView
                        .setImageDrawable(getResources().getDrawable(
                                mDefaultImageId));
                if (mProgressView.getVisibility() != View.INVISIBLE) {
                    mProgressView.setVisibility(View.INVISIBLE);
                }
            } catch (Resources.NotFoundException e) {
                mImageView.setImageBitmap(null);
            }
        }
    }

    private void clearImage() {
        mImageView.setImageBitmap(null);
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mIsDisplayed = false;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    public void setDefaultImageId(int defaultImageId) {
        mDefaultImageId = defaultImageId;
    }

    public void setMaxAge(long maxAge) {
        mMaxAge = maxAge;
    }

    public void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    public Cache<Bitmap> getCache() {
        return mCache;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The changed view can be this view or an ancestor. A reload happens only when nothing is
        // displayed and no task is running, for example after a failed download.
        if (visibility == View.VISIBLE && !mIsDisplayed && mTask == null) {
            show();
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageConverter(ImageConverter imageConverter) {
        mImageConverter = imageConverter;
    }

    public void setProgressDrawable(Drawable d) {
        // Has no effect when a progressResId image replaced the ProgressBar.
        if (mProgressView instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) mProgressView;
            progress.setProgressDrawable(d);
        }
    }

    public void setTransitionListener(TransitionListener listener) {
        mTransitionListener = listener;
    }

    public static interface TransitionListener {
        /**
         * The returned drawable is shown in place of the downloaded bitmap, starting from the
         * progress drawable.
         */
        Drawable onTransition(Drawable from, Drawable to);
    }

    /**
     * プログレスダイアログを非表示にする
     */
    public void dismissProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ダウンロードした画像をファイルに保存
     *
     * @param name ファイル名
     * @param bmp  画像
     */
    private void storeImage(String name, Bitmap bmp) throws Exception {
        FileOutputStream fos = null;

        String storeFolderName = "wallpaper_image";
        try {
            File dir = StorageUtil
                    .appDirInit(mContext, storeFolderName);
            File imageFile = new File(dir,
                    name);
            fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
