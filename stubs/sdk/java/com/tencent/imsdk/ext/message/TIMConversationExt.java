// Stand-in for the chat SDK's conversation history: the signed-in user's messages, newest first.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.ChatService;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    // Up to count messages older than last (the newest when null); the ones received become read
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callBack) {
        ChatService.succeed(callBack, ChatService.history(conversation, count, last, true));
    }

    public List<TIMMessage> getLastMsgs(int count) {
        return ChatService.history(conversation, count, null, false);
    }
}
