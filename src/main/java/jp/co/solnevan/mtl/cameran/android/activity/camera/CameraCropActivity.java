/*
 * Crop screen that loads the image named by the launching intent's data URI, lets the user pan and
 * zoom it behind a square overlay, and writes the square under the overlay as a JPEG to the
 * EXTRA_OUTPUT URI. onCreate wires one ZoomState into both the ZoomListener and the
 * ZoomableImageView, so touch changes on the view are what the view draws. setupTexture loads the
 * source bitmap through loadMasterTexture and getFilename. On OK, capture renders the overlay area
 * and the result is saved. The activity finishes with RESULT_OK carrying the output URI,
 * RESULT_CANCELED, or RESULT_FIRST_USER when the image cannot be decoded.
 */
package jp.co.solnevan.mtl.cameran.android.activity.camera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import calvizo.core.util.ToastUtil;
import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;
import jp.co.solnevan.mtl.cameran.android.view.crop.PhotoCaptureView;
import jp.co.solnevan.mtl.cameran.android.view.crop.ZoomListener;
import jp.co.solnevan.mtl.cameran.android.view.crop.ZoomState;
import jp.co.solnevan.mtl.cameran.android.view.crop.ZoomableImageView;

/**
 * 保存用クロッピング画面.
 * クロッピングしたイメージは渡されたURIに保存される。<br>
 */
public class CameraCropActivity extends CommonActivity implements
        View.OnClickListener {
    /**
     * Default output edge in pixels when the intent has no "outputX" extra; cropSize also drives
     * the decode downsampling in loadMasterTexture.
     */
    private final int PIC_CROP_MIN = 640;

    private View mCancelButton;
    private View mOkButton;
    private ZoomableImageView mPhotoView;

    private PhotoCaptureView mSquareRectView;
    private ZoomState mZoomState;
    private ZoomListener mZoomListener;
    /**
     * Destination taken from MediaStore.EXTRA_OUTPUT; its path is written on OK and returned as
     * the result data.
     */
    private Uri sameImageUri;
    /**
     * Width and height of the saved square image, because capture scales the crop to cropSize by
     * cropSize.
     */
    private int cropSize;

    /**
     * Full source image shown in mPhotoView; onDestroy recycles it.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_crop_activity_layout);
        sameImageUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        cropSize = getIntent().getIntExtra("outputX", PIC_CROP_MIN);
        mZoomState = new ZoomState();
        mZoomListener = new ZoomListener();
        mZoomListener.setZoomState(mZoomState);
        mPhotoView = (ZoomableImageView) findViewById(R.id.preview);
        mPhotoView.setZoomState(mZoomState);
        mPhotoView.setOnTouchListener(mZoomListener);

        mSquareRectView = (PhotoCaptureView) findViewById(R.id.capture);

        mCancelButton = findViewById(android.R.id.button1);
        mCancelButton.setOnClickListener(this);
        mOkButton = findViewById(android.R.id.button2);
        mOkButton.setOnClickListener(this);

        // Without a source URI there is nothing to crop, so the caller gets RESULT_CANCELED at
        // once.
        if (getIntent().getData() != null) {
            setupTexture();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables OK, which onClick disables before saving, so a second tap cannot start a
        // second save.
        mOkButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPhotoView.setOnTouchListener(null);
        // Drops the observers registered on the shared zoom state; the touch listener is cleared
        // first so no new zoom changes arrive.
        mZoomState.deleteObservers();

        // ビットマップの解放
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mOkButton) {
            // Disabled first so repeated taps during the synchronous capture and save are ignored.
            mOkButton.setEnabled(false);
            Bitmap cropEditBitmap = capture();
            File mFile = new File(sameImageUri.getPath());
            UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
            boolean result;
            // The save-to-gallery user setting picks between saving and registering in the
            // gallery, or a plain file write. In the plain case an exception leaves result false,
            // so the user sees the error toast.
            if (userInfoManager.getSettingMenuSave()) {
                result = StorageUtil.saveJpgFileAndAddGallery(
                        getApplicationContext(), mFile.getPath(), cropEditBitmap);
            } else {
                result = false;
                try {
                    result = StorageUtil.saveJpgFile(
                            getApplicationContext(), mFile.getPath(), cropEditBitmap, false);
                } catch (Exception e) {
                }
            }

            if (result) {
                Intent intent = new Intent();
                intent.setData(sameImageUri);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtil.showToast(getApplicationContext(), getString(R.string.msg_camera_capture_save_err));
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * クロップした保存用の画像を作成.
     * @return クロップ済み保存用画像
     */
    Bitmap capture() {
        Rect r = mSquareRectView.getSquareRect();
        Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        c.translate(-r.left, -r.top);

        mPhotoView.capture(c);
        try {
            return Bitmap.createScaledBitmap(b, cropSize, cropSize, true);
        } finally {
            b.recycle();
        }
    }

    private void setupTexture() {
        mBitmap = loadMasterTexture();

        // A null bitmap means decoding failed, so the activity finishes with RESULT_FIRST_USER
        // instead of showing an empty view.
        if (mBitmap == null) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            mPhotoView.setImage(mBitmap);
        }
    }

    /**
     * Decodes the source image. When no file path can be resolved it reads the content stream as
     * is, with no rotation or downsampling. When a path exists it reads the EXIF orientation,
     * decodes the size only, picks a sample size from cropSize, decodes, and then rotates to
     * upright.
     */
    private Bitmap loadMasterTexture() {
        final String filename = getFilename(getIntent().getData());
        Bitmap b = null;

        if (filename == null) {
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(getIntent().getData());
                b = BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                setResult(RESULT_FIRST_USER);
                finish();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            int angle = 0;
            try {
                // A missing orientation tag returns the default 0, which hits the default branch
                // and leaves angle at 0; an IOException also leaves it at 0.
                switch (new ExifInterface(filename).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle += 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle += 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle += 270;
                    break;
                default:
                    break;
                }
            } catch (IOException e) {
                // do nothing
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            int scale = 0;
            // For a 90 or 270 degree rotation the stored height becomes the displayed width, so
            // height is compared instead. Example: width 3000 with cropSize 640 gives 3000/640 = 4
            // by integer division, which is used as inSampleSize. An edge of 640 or less leaves
            // scale 0 and decodes at full size.
            if (angle % 180 == 0) {
                if (options.outWidth > cropSize) {
                    scale = options.outWidth / cropSize;
                }
            } else {
                if (options.outHeight > cropSize) {
                    scale = options.outHeight / cropSize;
                }
            }

            if (scale != 0) {
                options.inDither = true;
                options.inSampleSize = scale;
            }

            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(filename, options);

            if (angle != 0) {
                Matrix m = new Matrix();
                m.postRotate(angle);
                // Rotation produces a new bitmap, so the unrotated one is recycled and replaced.
                Bitmap temp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

                b.recycle();
                b = temp;
            }
        }

        return b;
    }

    /**
     * Looks up the file path in the media store DATA column. It returns null when the query
     * returns no cursor or no row, which sends loadMasterTexture down the stream path.
     */
    private String getFilename(Uri photoUri) {
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Resolves a name in three steps: a context class loader resource, then a local file, then a
     * URL. Each failure is swallowed and the next step tried; null is returned when all three
     * fail.
     */
    public static InputStream getInputStream(String name) {
        InputStream is = null;
        is = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(name);
        if (is != null) {
            return is;
        }
        File file = new File(name);
        try {
            is = new FileInputStream(file);
        } catch (Exception e) {
            // do nothing
            is = null;
            try {
                URL url = new URL(name);
                if (url != null) {
                    is = url.openStream();
                }
            } catch (Exception ex) {
                // do nothing
                is = null;
            }
        }
        return is;
    }
}
