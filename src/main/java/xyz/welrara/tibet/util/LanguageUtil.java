/*
 * Stores the news language under "language" in the package-named private preferences and returns
 * "zh" when nothing is set; apply saves in the background.
 */
package xyz.welrara.tibet.util;

import android.content.Context;

/**
 * 新闻语言设置："zh"中文（默认）或"bo"藏文
 */
public class LanguageUtil {
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("language", "zh");
    }

    public static void setLanguage(Context context, String language) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("language", language).apply();
    }
}
