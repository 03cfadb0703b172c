// Stand-in for the chat SDK's message read state.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.ChatService;
import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    // True once its receiver has fetched it with getMessage
    public boolean isRead() {
        return ChatService.isRead(message);
    }
}
