package calvizo.core.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    protected ToastUtil() {
    }

    /**
     * Shows a short toast; call it on the UI thread.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
