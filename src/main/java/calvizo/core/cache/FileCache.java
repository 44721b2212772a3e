/*
 * Keeps cached values as one file per key in an "r2cache" folder under the app's cache directory,
 * and uses each file's last-modified time to record when it expires. A pluggable
 * OnObjectCacheListener turns values into files and back; nested listeners cover Java
 * serialization, UTF-8 strings and compressed bitmaps. set writes through the listener and then
 * stamps the file's time, and get checks that time before reading. Every 100th set across all
 * instances starts a background CleanTask that trims the folder to a byte budget. clear and
 * CleanTask lock on the same directory File object, so they never run at the same time for one
 * cache.
 */
package calvizo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import calvizo.core.R2Constants;
import calvizo.core.exception.R2SystemException;
import calvizo.core.util.BitmapUtil;
import calvizo.core.util.FileUtil;
import calvizo.core.util.IOUtil;

public class FileCache<T> implements Cache<T> {

    private static final String R2CACHE_NAME = "r2cache";
    /**
     * Byte budget for CleanTask, compared against File.length sums.
     */
    private static final long DEFAULT_MAX_CACHE_SIZE = 1000000;
    // timestamps are shifted back by one year so that lastModified holds the expiry time
    private static final long TIME_ALIGNMENT = (long) 365 * (long) (24 * 60 * 60 * 1000);
    /**
     * Static, so the every-100-calls cleaning schedule counts set calls from every FileCache
     * instance together.
     */
    private static final AtomicInteger sAccessCount = new AtomicInteger(0);

    private final File mCacheDir;
    private long mCacheSize;
    private OnObjectCacheListener<T> mListener;

    public FileCache(Context context) {
        this(context, new OnDefaultObjectCacheListener<T>());
    }

    /**
     * If the directory cannot be created, this only logs; later writes then fail inside the
     * listener and set leaves no entry.
     */
    public FileCache(Context context, OnObjectCacheListener<T> listener) {
        mCacheSize = DEFAULT_MAX_CACHE_SIZE;
        mCacheDir = new File(context.getCacheDir(), R2CACHE_NAME);
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            Log.w(R2Constants.LOG_TAG, "Failed to create " + mCacheDir.getAbsolutePath());
        }
        mListener = listener;
    }

    @Override
    public T get(String key) {
        File cacheFile = getCacheFile(key);
        if (cacheFile.exists()) {
            long now = System.currentTimeMillis();

            // check expiration
            long expirationTime = cacheFile.lastModified() - (now - TIME_ALIGNMENT);
            // The stored time is setTime - TIME_ALIGNMENT + maxAge, so this difference equals
            // setTime + maxAge - now; with maxAge 60000 a read 30000 ms later gives 30000 and is a
            // hit, while at 60000 ms it gives 0 and the file is deleted.
            if (expirationTime > 0) {
                // A listener that fails to read returns null, which the caller cannot tell apart
                // from a miss.
                return mListener.onDeserialize(cacheFile);
            }

            // drop old entry
            if (!cacheFile.delete()) {
                Log.w(R2Constants.LOG_TAG, "Failed to delete " + cacheFile.getAbsolutePath());
            }
        }
        return null;
    }

    @Override
    public void set(String key, T obj, long maxAge) {
        // run clean task once every 100 access
        if (sAccessCount.getAndAdd(1) % 100 == 0) {
            // getAndAdd returns the old value, so the very first set cleans (0 % 100), then
            // resetting to 1 makes the next clean fall on the call that sees 100.
            sAccessCount.set(1);
            // The budget is copied now, so a later setCacheSize only affects tasks created after
            // it.
            CleanTask cleanTask = new CleanTask(mCacheSize);
            try {
                // If the executor refuses the task, cleaning is skipped for this round and the
                // write still goes ahead.
                cleanTask.execute(mCacheDir);
            } catch (RejectedExecutionException e) {
                // do nothing
            }
        }

        File cacheFile = getCacheFile(key);
        // When the listener reports failure the timestamp is left alone.
        if (mListener.onSerialize(cacheFile, obj)) {
            // alignment
            long lifetime = (System.currentTimeMillis() - TIME_ALIGNMENT) + maxAge;
            if (!cacheFile.setLastModified(lifetime)) {
                Log.w(R2Constants.LOG_TAG, "Could not change a timestamp of " + cacheFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void clear() {
        // Same lock object that CleanTask takes, so a clean and a clear never interleave on this
        // directory.
        synchronized (mCacheDir) {
            File[] files = mCacheDir.listFiles();
            if (files != null && files.length != 0) {
                for (File file : files) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            // delete when VM close
                            file.deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    private File getCacheFile(String key) {
        // Keys whose String.hashCode values are equal map to the same file and overwrite each
        // other; a null key throws NullPointerException here.
        return new File(mCacheDir, Integer.toHexString(key.hashCode()));
    }

    public void setCacheSize(long cacheSize) {
        mCacheSize = cacheSize;
    }

    public void setOnObjectCacheListener(OnObjectCacheListener<T> listener) {
        mListener = listener;
    }

    /**
     * Walks the given directories and deletes files once the running total of kept sizes is over
     * the budget; any exception abandons the current directory silently.
     */
    private static class CleanTask extends AsyncTask<File, Void, Void> {

        private final long mCacheSize;

        CleanTask(long cacheSize) {
            mCacheSize = cacheSize;
        }

        @Override
        protected Void doInBackground(File... params) {
            long size = 0;
            for (File cacheDir : params) {
                try {
                    synchronized (cacheDir) {
                        File[] files = cacheDir.listFiles();
                        if (files == null || files.length == 0) {
                            continue;
                        }

                        // Sorted newest timestamp first, which here means latest expiry first, so
                        // files closest to expiring are the ones deleted.
                        Arrays.sort(files, new LastModifiedComparator());
                        for (File file : files) {
                            // The file that pushes the total past the budget is still kept: with
                            // budget 1000000 and sizes 600000, 500000, 200000, the first two are
                            // kept (total 1100000) and only the third is deleted.
                            if (size > mCacheSize) {
                                // delete over cache
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        // delete when VM close
                                        file.deleteOnExit();
                                    }
                                }
                            } else {
                                size += file.length();
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            return null;
        }

        private static final class LastModifiedComparator implements Comparator<File>, Serializable {

            private static final long serialVersionUID = 1L;

            @Override
            public int compare(File f1, File f2) {
                long lm1 = f1.lastModified();
                long lm2 = f2.lastModified();
                // Reversed order: a smaller lastModified sorts later.
                return lm1 < lm2 ? 1 : lm1 > lm2 ? -1 : 0;
            }
        }
    }

    public static class OnDefaultObjectCacheListener<E> implements OnObjectCacheListener<E> {

        /**
         * Writes obj with Java serialization, so obj must be Serializable; any exception yields
         * false and set then skips the timestamp.
         */
        public boolean onSerialize(File file, E obj) {
            boolean ret = false;
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(obj);
                oos.flush();
                ret = true;

            } catch (Exception e) {
                Log.w(R2Constants.LOG_TAG, "Failed to write to " + file.getAbsolutePath());
            } finally {
                IOUtil.closeQuietly(oos);
            }
            return ret;
        }

        @SuppressWarnings("unchecked")
        public E onDeserialize(File file) {
            E ret = null;
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                ret = (E) ois.readObject();
            } catch (Exception e) {
                Log.w(R2Constants.LOG_TAG, "Failed to read from " + file.getAbsolutePath());
            } finally {
                IOUtil.closeQuietly(ois);
                IOUtil.closeQuietly(fis);
            }
            return ret;
        }

    }

    public static class OnStringCacheListener implements OnObjectCacheListener<String> {

        public boolean onSerialize(File file, String obj) {
            boolean ret = false;
            // A null string writes nothing and returns false, so no entry is created.
            if (obj != null) {
                try {
                    FileUtil.write(obj, R2Constants.UTF_8, file);
                    ret = true;
                } catch (R2SystemException e) {
                    Log.w(R2Constants.LOG_TAG, "Failed to write to " + file.getAbsolutePath());
                }
            }
            return ret;
        }

        public String onDeserialize(File file) {
            String ret = null;
            try {
                ret = FileUtil.getString(file, R2Constants.UTF_8);
            } catch (R2SystemException e) {
                Log.w(R2Constants.LOG_TAG, "Failed to read from " + file.getAbsolutePath());
            }
            return ret;
        }
    }

    public static class OnBitmapCacheListener implements OnObjectCacheListener<Bitmap> {

        private Bitmap.CompressFormat mFormat;
        private int mQuality;

        public OnBitmapCacheListener() {
            this(Bitmap.CompressFormat.JPEG, 100);
        }

        public OnBitmapCacheListener(Bitmap.CompressFormat format, int quality) {
            mFormat = format;
            mQuality = quality;
        }

        public boolean onSerialize(File file, Bitmap obj) {
            boolean ret = false;
            if (obj != null) {
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(file), R2Constants.BUFFER_SIZE);
                    // The boolean result of compress is ignored, so success means only that no
                    // IOException occurred.
                    obj.compress(mFormat, mQuality, bos);
                    bos.flush();
                    ret = true;
                } catch (IOException e) {
                    Log.w(R2Constants.LOG_TAG, "Failed to write to " + file.getAbsolutePath());
                } finally {
                    IOUtil.closeQuietly(bos);
                }
            }
            return ret;
        }

        public Bitmap onDeserialize(File file) {
            BufferedInputStream bis = null;
            Bitmap ret = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and has no alpha channel, so any transparency is
            // lost on the read back.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            try {
                bis = new BufferedInputStream(new FileInputStream(file), R2Constants.BUFFER_SIZE);
                ret = BitmapUtil.getBitmap(bis, options);
            } catch (IOException e) {
                Log.w(R2Constants.LOG_TAG, "Failed to read from " + file.getAbsolutePath());
            } finally {
                IOUtil.closeQuietly(bis);
            }
            return ret;
        }

    }

    /**
     * onSerialize reports whether the file was written, and set uses that to decide whether to
     * stamp the expiry; onDeserialize returns null when it cannot read, which get passes straight
     * to its caller.
     */
    public static interface OnObjectCacheListener<E> {
        boolean onSerialize(File file, E obj);

        E onDeserialize(File file);
    }
}
