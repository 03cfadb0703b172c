// Stand-in for the chat SDK's manager: init, sign-in, message listeners and conversations of the
// in-process chat service (ChatService).
package com.tencent.imsdk;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.imsdk.proguard.x;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    Context context;

    public static TIMManager getInstance() {
        return instance;
    }

    // Keeps the context and starts the SDK's crash log
    public void init(Context context) {
        this.context = context;
        x.a(context);
    }

    // Signs the identifier in (another call switches the user), then hands it the messages others
    // sent it while away
    public void login(String identifier, String userSig, TIMCallBack callBack) {
        // Any non-empty signature is accepted, where the SDK has the server verify userSig.
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            ChatService.fail(callBack, "用户名或签名为空");
            return;
        }
        x.a("I", "imsdk", "login " + identifier);
        ChatService.succeed(callBack);
        ChatService.login(identifier);
    }

    public void addMessageListener(TIMMessageListener listener) {
        ChatService.listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        ChatService.listeners.remove(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    // For tests: call between test cases. Clears all messages, offline messages, profiles,
    // message listeners and the signed-in user.
    public static void reset() {
        ChatService.user = null;
        ChatService.store.clear();
        ChatService.away.clear();
        ChatService.profiles.clear();
        ChatService.listeners.clear();
    }
}
