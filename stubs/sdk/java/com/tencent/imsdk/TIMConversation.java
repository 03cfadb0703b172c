// Stand-in for the chat SDK's conversation: a type and a peer (user or group id); sending stores
// the message in the in-process chat service.
package com.tencent.imsdk;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    public void sendMessage(TIMMessage message, TIMValueCallBack<TIMMessage> callBack) {
        String error = ChatService.send(this, message);
        if (error != null) {
            ChatService.fail(callBack, error);
        } else {
            ChatService.succeed(callBack, message);
        }
    }
}
