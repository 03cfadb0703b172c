/*
 * Shows a short-duration toast with the given text.
 */
package xyz.welrara.tibet.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示短时提示
 */
public class ToastUtil {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
