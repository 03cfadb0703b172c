/*
 * Reads the signed-in user from the package-named private preferences. Missing values give id 0 or
 * an empty string, so getId returning 0 means signed out.
 */
package xyz.welrara.tibet.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读取LoginActivity保存的登录用户，id为0表示未登录
 */
public class UserUtil {
    /**
     * This is the same preferences file the language and push settings use, so every key in it
     * must stay distinct.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getId(Context context) {
        return preferences(context).getInt("id", 0);
    }

    public static String getName(Context context) {
        return preferences(context).getString("name", "");
    }

    public static String getAvatar(Context context) {
        return preferences(context).getString("avatar", "");
    }

    public static String getBranch(Context context) {
        return preferences(context).getString("branch", "");
    }

    public static String getPost(Context context) {
        return preferences(context).getString("post", "");
    }
}
