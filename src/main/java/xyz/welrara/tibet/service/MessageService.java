/*
 * An unbound service that, in onCreate, registers one listener with the application's TIMManager.
 * While the push setting is on, the listener turns each incoming message into a system
 * notification. It reads PushUtil when each message arrives, so the SettingActivity switch takes
 * effect without restarting the service. Notification ids come from a counter, so each message
 * gets its own notification instead of replacing the last one.
 */
package xyz.welrara.tibet.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;

import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.util.PushUtil;

/**
 * 新消息服务：推送开关打开时，每条新的聊天消息显示一条通知
 */
public class MessageService extends Service {
    /**
     * Incremented before each notify, so the first id used is 1.
     */
    int notificationId;

    TIMMessageListener timMessageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> list) {
            if (PushUtil.isPush(MessageService.this)) {
                for (TIMMessage timMessage : list) {
                    showNotification(timMessage);
                }
            }
            // 返回false，其他界面的监听器也能收到消息
            return false;
        }

        private void showNotification(TIMMessage timMessage) {
            String content = "";
            // Only the first element decides the text: text is shown as is, image, sound and file
            // get a fixed label, and any other type leaves the text empty.
            TIMElem timElem = timMessage.getElement(0);
            if (timElem.getType() == TIMElemType.Text) {
                content = ((TIMTextElem) timElem).getText();
            } else if (timElem.getType() == TIMElemType.Image) {
                content = "[图片消息]";
            } else if (timElem.getType() == TIMElemType.Sound) {
                content = "[语音消息]";
            } else if (timElem.getType() == TIMElemType.File) {
                content = "[文件消息]";
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(MessageService.this);
            builder.setSmallIcon(R.drawable.icon_tibet_logo);
            // The title is the sender's identifier string as the message reports it.
            builder.setContentTitle(timMessage.getSender());
            builder.setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            // API 26及以上需要通知渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating a channel with an existing id does not add another one, so running
                // this for every message keeps a single "channel".
                manager.createNotificationChannel(new NotificationChannel("channel", "tibet", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("channel");
            }
            manager.notify(++notificationId, builder.build());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.getInstance().getTimManager().addMessageListener(timMessageListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so it is used only as a started
        // service.
        return null;
    }
}
