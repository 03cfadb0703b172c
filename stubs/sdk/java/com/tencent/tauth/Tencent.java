// Stand-in for the QQ app behind the QQ SDK: a share holding a title and a target URL is answered
// with onComplete(bundle), any other with onError, later on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;

public class Tencent {

    /**
     * Ignores appId and context; each call returns a new object.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, QQShare.SHARE_TO_QQ_TITLE, QQShare.SHARE_TO_QQ_TARGET_URL, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, QzoneShare.SHARE_TO_QQ_TITLE, QzoneShare.SHARE_TO_QQ_TARGET_URL, listener);
    }

    private void share(final Bundle params, String titleKey, String urlKey, final IUiListener listener) {
        final boolean ok = !TextUtils.isEmpty(params.getString(titleKey)) && !TextUtils.isEmpty(params.getString(urlKey));
        // Answered by a main-looper post, never within the call, and QQ is never opened.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok)
                    listener.onComplete(params);
                else
                    listener.onError(new UiError(-1, "分享内容缺少标题或链接", null));
            }
        });
    }
}
