package calvizo.core.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    protected IOUtil() {
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
}
