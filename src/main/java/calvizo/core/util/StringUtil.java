/*
 * Null-safe emptiness checks; a string of only spaces counts as non-empty.
 */
package calvizo.core.util;

public class StringUtil {

    protected StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        // Exact negation, so null gives false.
        return !isEmpty(str);
    }
}
