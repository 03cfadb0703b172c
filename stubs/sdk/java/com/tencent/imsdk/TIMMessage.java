// Stand-in for the chat SDK's message: its elements, and once sent its sender and conversation;
// one object is shared by the conversations of all its sides.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    final List<TIMElem> elems = new ArrayList<>();
    String sender;
    TIMConversationType type;
    String peer;// the receiver, or the group id
    boolean read;

    public void addElement(TIMElem elem) {
        elems.add(elem);
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public String getSender() {
        return sender;
    }

    // Sent by the signed-in user
    public boolean isSelf() {
        return sender != null && sender.equals(ChatService.user);
    }

    // Its conversation as the signed-in user sees it: for C2C the other user, for Group the group id
    public TIMConversation getConversation() {
        if (type == null) {
            return null;
        }
        if (type == TIMConversationType.C2C && !isSelf()) {
            return new TIMConversation(type, sender);
        }
        return new TIMConversation(type, peer);
    }
}
