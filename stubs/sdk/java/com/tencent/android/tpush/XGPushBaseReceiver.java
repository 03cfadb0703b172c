// Stand-in for the push SDK's base receiver: turns the stand-in's broadcast (ACTION, with String
// extras "kind", "title" and "content") into a call of the matching method.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra("kind");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        // Every call here reports error code 0, and only a shown notification carries data from
        // the broadcast; the SDK passes its real codes and filled-in results.
        if ("register".equals(kind))
            onRegisterResult(context, 0, new XGPushRegisterResult());
        else if ("unregister".equals(kind))
            onUnregisterResult(context, 0);
        else if ("settag".equals(kind))
            onSetTagResult(context, 0, content);
        else if ("deletetag".equals(kind))
            onDeleteTagResult(context, 0, content);
        else if ("text".equals(kind))
            onTextMessage(context, new XGPushTextMessage());
        else if ("clicked".equals(kind))
            onNotifactionClickedResult(context, new XGPushClickedResult());
        else if ("showed".equals(kind))
            onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
