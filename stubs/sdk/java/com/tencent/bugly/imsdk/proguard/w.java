// Stand-in for the chat SDK crash log's own error log.
package com.tencent.bugly.imsdk.proguard;

import android.util.Log;

public final class w {
    // Logs the throwable; true when logged
    public static boolean a(Throwable throwable) {
        Log.w("imsdk", throwable.toString(), throwable);
        return true;
    }
}
