// Stand-in for the chat SDK crash log's app info: created once, d names the log file (the package
// name), C is the native log (none here).
package com.tencent.bugly.imsdk.crashreport.common.info;

import android.content.Context;

public final class a {
    private static a instance;
    public String d;
    public NativeLog C;

    public interface NativeLog {
        boolean appendLogToNative(String level, String tag, String log);
    }

    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
            instance.d = context.getPackageName();
        }
        return instance;
    }

    // The info, or null before a(Context)
    public static synchronized a b() {
        return instance;
    }
}
