/*
 * Handles the app's file storage: timestamped JPEG paths in an app folder on external storage,
 * saving bitmaps as JPEG and registering them with the media store, removing hidden JPEG caches,
 * and small text and internal-directory helpers. A save flows from saveJpgFileAndAddGallery to
 * saveJpgFile to addGalleryJpg. Each failure on that path is reported as an analytics event
 * through GoogleAnalyticsUtil before it is rethrown or turned into false. Paths made with the
 * hidden flag are the ones deleteJpgCacheFiles later removes.
 */
package jp.co.solnevan.mtl.cameran.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import jp.co.solnevan.mtl.cameran.android.CameranApp;

import calvizo.core.util.IOUtil;

/**
 * ファイルストレージ関係のユーティリティクラスです.
 *
 */
public class StorageUtil {
	
	private static final String TAG = StorageUtil.class.getSimpleName(); 
	
	/**
	 * コンストラクター
	 */
	private StorageUtil(){}
	
	/**
	 * サポートするファイル形式をJPGと定義しフルパスを返す
	 * @return　ファイルパス
	 */
	public static String createAppDefaultFilepath() {
		return createAppDefaultFilepath(false);
	}
	
	/**
	 * Builds external storage/APP_NAME/timestamp.jpg with the timestamp to the second. Two calls
	 * within the same second return the same path, and a save to it overwrites the earlier file.
	 */
	public static String createAppDefaultFilepath(final boolean asInvisibleFile) {
		StringBuffer sb = new StringBuffer();
		sb.append(Environment.getExternalStorageDirectory().getPath()).append("/");
		sb.append(CameranApp.APP_NAME).append("/");
		if (asInvisibleFile) {
			// The leading dot hides the file and is what deleteJpgCacheFiles looks for when
			// clearing caches.
			sb.append(".");
		}
		sb.append(DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString());
		sb.append(".jpg");
		return sb.toString();
	}
	
	/**
	 * アプリケーションディレクトリ内のjpgを削除します.
	 */
	public static boolean deleteJpgCacheFiles(Context context) {
		boolean rtn = false;
		try {
			StringBuffer sb = new StringBuffer();
			// "/sdcard" or ...
			sb.append(Environment.getExternalStorageDirectory().getPath()).append("/");
			sb.append(CameranApp.APP_NAME).append("/");
			final File appDir = new File(sb.toString());
			// When the folder is missing or not writable, nothing is deleted and false is
			// returned.
			if (appDir.canWrite()) {
				FilenameFilter filter = new FilenameFilter() {
				    public boolean accept(File dir, String filename) {
				        // Matches names that start with a dot and end in .jpg or .jpeg, all lower
				        // or all upper case. ".a.jpg" matches, but "a.jpg" and ".a.Jpg" do not.
				        return filename.matches("^\\..+\\.(JPG|jpg|JPEG|jpeg)$");
				    }
				};
				final File[] delfiles = appDir.listFiles(filter);
				for (int i=0; i<delfiles.length; ++i) {
					if (delfiles[i].delete()) {
						Logger.d(TAG, "deleteJpgCacheFiles success %s", delfiles[i].getAbsolutePath());
					} else {
						Logger.w(TAG, "deleteJpgCacheFiles failed %s", delfiles[i].getAbsolutePath());
					}
				}
			} else {
				Logger.w(TAG, "deleteJpgCacheFiles can't write dir");
				return rtn;
			}
			// True means the folder was scanned, even if some files could not be deleted. Any
			// exception, such as a null listing, yields false.
			rtn = true;
		} catch (Exception e) {
		}
		return rtn;
	}
	
	/**
	 * JPGフォーマット・ギャラリー共有ファイルを保存します.
	 * @param context
	 * @param filepath
	 * @param bitmap
	 * @return 成功true
	 */
    public static boolean saveJpgFileAndAddGallery(Context context, String filepath, Bitmap bitmap) {
    	// Exceptions from saveJpgFile, already reported there, become false here.
    	boolean rtn = false;
    	try {
			rtn = saveJpgFile(context, filepath, bitmap, true);
		} catch (Exception e) {
		}
		return rtn;
    }
	
	
	/**
	 * JPGフォーマットでファイルを保存します.
	 * @param context
	 * @param filepath
	 * @param bitmap
	 * @param addGallery　true:共有ファイルに追加、false:cache
	 * @return 成功true
	 * @throws Exception　処理例外
	 */
    public static boolean saveJpgFile(Context context, String filepath, Bitmap bitmap, boolean addGallery) throws Exception {
		
		boolean rtn = false;
		
		FileOutputStream out = null;
		File file = null ;
		try {
			
			// File作成
			try {
				file = new File(filepath);

				// ディレクトリがなければ作成
				file.getParentFile().mkdirs();

				// An existing file at this path is overwritten.
				out = new FileOutputStream(filepath);
				
				// Quality 100 is the highest JPEG setting. A failed compression, e.g. on a full
				// storage, returns false and the file is not added to the gallery.
				rtn = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				
				Logger.d(TAG, "saveJpgFile %s: %s size:%dx%d", rtn ? "success" : "failed", filepath, bitmap.getWidth(), bitmap.getHeight());
				
				// The gallery is updated only after a successful compression. The result of the
				// gallery insert does not change the returned value.
				if (rtn && addGallery) {
					addGalleryJpg(context, file);
					Logger.d(TAG, "addGallery success: %s", file.getPath());
				}
				
			} catch (Exception e) {
				// Failures are reported with the exception message, device model, SDK level and
				// app version, then rethrown to the caller.
				GoogleAnalyticsUtil ga = new GoogleAnalyticsUtil(context);
				ga.trackEvent("異常系", "保存失敗", "save:" + e.getMessage() + ":" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + ga.getAppVerName(context), -1);
				throw e;
			}
			
		} finally {
			IOUtil.closeQuietly(out);
			// The bitmap is recycled on every path, success included, so callers must not draw it
			// after this call.
			if (bitmap != null) {
				try {
					bitmap.recycle();
				} catch (Exception e) {
				}
			}	
		}
		return rtn;
	}
	
	/**
	 * テキストファイル生成
	 */	
	public static boolean saveTextFile(final Context context, final String filePath, final String text) {
        boolean rtn = true;
        final File file = new File(filePath);
        // ディレクトリがなければ作成
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
			// Opens in append mode, so repeated calls add to the end of the file rather than
			// replacing it.
			fos = new FileOutputStream(file, true);
	        osw = new OutputStreamWriter(fos, "UTF-8");
	        bw = new BufferedWriter(osw);
	        bw.write(text);
	        bw.flush();
	        bw.close();
		} catch (Exception e) {
			// Any failure returns false, and the finally block still closes the streams.
			return !rtn;
		}  finally {
			IOUtil.closeQuietly(fos);
			IOUtil.closeQuietly(osw);
			IOUtil.closeQuietly(bw);
		}
        return rtn;
	}
	
	/**
	 * テキストファイル読み込み
	 */	
	public static String readTextFile(final Context context, final String filePath) {
        File file = new File(filePath);
        String rtn = null;
        if (file.exists()) {
            BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(filePath));
				// Each line overwrites the previous one, so only the last line read is returned: a
				// file holding "a" and "b" on two lines yields "b". A missing or empty file, or a
				// read error, yields null.
				while (br.ready()) {
	            	rtn = br.readLine();
				}
			} catch (FileNotFoundException e) {
				rtn = null;
			} catch (IOException e) {
				rtn = null;
			} finally {
				IOUtil.closeQuietly(br);
			}
        }
        return rtn;
	}
	
	/**
	 * appDirの初期化
	 * @return
	 */
	public static File appDirInit(Context context, String dirName) {
		// アプリ用のディレクトリ内にディレクトリ作成.
        File subDir = new File(context.getFilesDir(), dirName);
        // mkdir creates only this one level inside the files directory. The File is returned
        // whether or not mkdir succeeded.
        if (!subDir.exists()) {
        	subDir.mkdir();
        }
        return subDir;
	}
	
	/**
	 * appDir保存画像取得
	 * @param filePath
	 * @return
	 * @throws FileNotFoundException 
	 */
	public static Bitmap getAppDirImage(final String filePath) throws FileNotFoundException {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
			// decodeStream yields null when the file is not a decodable image, and a missing file
			// throws FileNotFoundException to the caller.
			return BitmapFactory.decodeStream(in);
		} finally {
			IOUtil.closeQuietly(in);
		}
	}
	
    /**
     * JPGファイルをメディアデータベース(ギャラリー)に追加します.
     * 追加に失敗した場合はMediaScannerConnectionでスキャンを依頼します.
     * 
     * @param context
     * @param path
     *            追加するファイル
     * @return メディアデータベースへの追加に成功した場合true
     */
    private static boolean addGalleryJpg(final Context context, final File path) {
        try {
            final ContentValues values = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // The modification time is stored in seconds, hence dividing the milliseconds by 1000.
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.SIZE, path.length());
            values.put(MediaStore.MediaColumns.TITLE, path.getName());
            values.put(MediaStore.MediaColumns.DATA, path.getPath());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Returns true whenever insert does not throw, whatever Uri it returns.
            return true;
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			
			// A failed insert is reported with a CP: label, and then the file is handed to
			// MediaScannerConnection as a fallback.
			final GoogleAnalyticsUtil ga = new GoogleAnalyticsUtil(context);
			final String appVersion = ga.getAppVerName(context);
			ga.trackEvent("異常系", "ギャラリー追加失敗", "CP:" + e.getMessage() + ":" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + appVersion , -1);
			try {
				final String[] paths = new String[] {path.getPath()};
				final String[] mimeTypes = new String[] {"image/jpeg"};
				MediaScannerConnection.scanFile(context.getApplicationContext(), paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// The scan finishes asynchronously. A null Uri means it failed, and that
						// is reported with an MSC: label.
						if (uri != null) {
							Logger.d(TAG, "MediaScannerConnection scanFile success");
						} else {
							Logger.e(TAG, "MediaScannerConnection scanFile failed");
							ga.trackEvent("異常系", "ギャラリー追加失敗", "MSC:" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + appVersion , -1);
						}
					}
				});
				// False is returned at once, before the outcome of the scan is known.
				return false;
			} catch (Exception e2) {
				Logger.e(TAG, e2.getMessage());
				ga.trackEvent("異常系", "ギャラリー追加失敗", "MSC:" + e2.getMessage() + ":" + Build.MODEL + ":" + Integer.parseInt(Build.VERSION.SDK) + ":" + appVersion , -1);
				return false;
			}		
		}
    }
}
