/*
 * Receives callbacks from the XG push SDK but acts only when a pushed notification has been shown.
 * In that case, if PushUtil allows pushes, it posts its own system notification with the pushed
 * title and content. Every other callback has an empty body, so registration, tag, click and
 * text-message results are ignored.
 */
package xyz.welrara.tibet.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.util.PushUtil;

public class MyXGPushBaseReceiver extends XGPushBaseReceiver {
    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {

    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        // A false isPush stops the method before any system service is fetched or any notification
        // is posted.
        if (!PushUtil.isPush(context)) {
            return;
        }
        String title = xgPushShowedResult.getTitle();
        String content = xgPushShowedResult.getContent();
        // From Android 8.0 a notification that names no channel is not shown, so this branch
        // creates a channel first. Older versions take the else branch, which has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }

            // Creating a channel whose id already exists does not add a second one, so running
            // this on every push is harmless. The id must match the one passed to setChannelId
            // below.
            NotificationChannel channel = new NotificationChannel("channel", "tibet", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.icon_tibet_logo);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setChannelId("channel");
            // The fixed id 0 makes each new push replace the previous notification instead of
            // stacking beside it.
            manager.notify(0, builder.build());

        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.icon_tibet_logo);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            // This uses the same id 0 as the Android 8.0 branch, so here too only the latest push
            // stays visible.
            manager.notify(0, builder.build());
        }
    }
}
