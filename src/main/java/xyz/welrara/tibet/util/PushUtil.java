/*
 * Keeps the push flag under "push" in the package-named private preferences, true when never set;
 * apply saves in the background.
 */
package xyz.welrara.tibet.util;

import android.content.Context;

/**
 * 推送开关：是否显示推送和新消息通知，默认打开
 */
public class PushUtil {
    public static boolean isPush(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("push", true);
    }

    public static void setPush(Context context, boolean push) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("push", push).apply();
    }
}
