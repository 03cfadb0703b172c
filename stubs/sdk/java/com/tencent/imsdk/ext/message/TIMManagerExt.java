// Stand-in for the chat SDK's conversation list: the signed-in user's conversations.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.ChatService;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

public class TIMManagerExt {
    private static final TIMManagerExt instance = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return instance;
    }

    // The conversations that hold messages, latest first
    public List<TIMConversation> getConversationList() {
        return ChatService.conversationList();
    }

    // True when the conversation existed
    public boolean deleteConversation(TIMConversationType type, String peer) {
        return ChatService.deleteConversation(type, peer);
    }
}
