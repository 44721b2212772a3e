/*
 * Whole-file text I/O: write encodes a string in a charset and replaces the file's contents, and
 * getString reads a file to its end and decodes it. Both turn IOException into R2SystemException
 * and close the stream in finally through IOUtil.closeQuietly, so a failing close never hides the
 * result or the first error.
 */
package calvizo.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import calvizo.core.R2Constants;
import calvizo.core.exception.R2SystemException;

public class FileUtil {

    protected FileUtil() {
    }

    /**
     * Writes the text to the file in the given charset, replacing what was there.
     */
    public static void write(String data, String charset, File file) throws R2SystemException {
        // Declared outside try so finally can reach it; if the constructor throws it stays null,
        // which closeQuietly skips.
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // also ends up as R2SystemException.
            os.write(data.getBytes(charset));
            os.flush();
        } catch (IOException e) {
            throw new R2SystemException(e);
        } finally {
            IOUtil.closeQuietly(os);
        }
    }

    /**
     * Reads the whole file as text in the given charset.
     */
    public static String getString(File file, String charset) throws R2SystemException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[R2Constants.BUFFER_SIZE];
            int len;
            // read returns -1 only at end of stream and may fill less than the buffer, so only len
            // bytes are copied.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray(), charset);
        } catch (IOException e) {
            throw new R2SystemException(e);
        } finally {
            IOUtil.closeQuietly(is);
        }
    }
}
