// Stand-in for the push SDK's manager: registerPush records the account and answers with a token
// made from it, later on the main looper.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.UUID;

public class XGPushManager {

    private static String account;

    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        XGPushManager.account = account;
        // Always succeeds here; the token is a name-based UUID, the same for the same account.
        final String token = UUID.nameUUIDFromBytes(account.getBytes(Charset.forName("UTF-8"))).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
    }

    // The account last registered, or null.
    public static String getAccount() {
        return account;
    }
}
