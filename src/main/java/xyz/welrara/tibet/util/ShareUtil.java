/*
 * Shares a webpage link to WeChat chats or Moments and to QQ or Qzone. Both WeChat entry points go
 * through shareToWeChat and differ only in the scene value. The QQ entry points build a Bundle for
 * the Tencent SDK with title, summary, target URL and images, and report back through the caller's
 * IUiListener.
 */
package xyz.welrara.tibet.util;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import xyz.welrara.tibet.application.MyApplication;

/**
 * 分享网页到微信好友、朋友圈、QQ和QQ空间
 */
public class ShareUtil {
    // 占位的应用id，真实的id由发布者在微信和QQ开放平台申请
    public static final String WX_APP_ID = "wx0000000000000000";
    /**
     * Each QQ share creates a Tencent instance with this id, bound to the activity passed in.
     */
    public static final String QQ_APP_ID = "1000000000";

    public static void shareToWx(String title, String description, byte[] thumb, String url) {
        shareToWeChat(title, description, thumb, url, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToCircle(String title, String description, byte[] thumb, String url) {
        shareToWeChat(title, description, thumb, url, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareToWeChat(String title, String description, byte[] thumb, String url, int scene) {
        // A new API object is created and registered with the app id on every share. It is built
        // on the application context, so no activity is held.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpageObject);
        message.title = title;
        message.description = description;
        // thumbData carries the thumbnail as encoded image bytes.
        message.thumbData = thumb;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the millisecond clock gives each request a distinct transaction tag.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        iwxapi.sendReq(req);
    }

    public static void shareToQQ(Activity activity, String title, String summary, String imagePath, String url, IUiListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        // QQ takes a single local image path, whereas Qzone takes a list of paths.
        bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        Tencent.createInstance(QQ_APP_ID, activity).shareToQQ(activity, bundle, listener);
    }

    public static void shareToQZone(Activity activity, String title, String summary, List<String> imagePaths, String url, IUiListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        bundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        bundle.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, summary);
        bundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        // Copied into an ArrayList because Bundle only stores ArrayList<String>.
        bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, new ArrayList<>(imagePaths));
        Tencent.createInstance(QQ_APP_ID, activity).shareToQzone(activity, bundle, listener);
    }
}
