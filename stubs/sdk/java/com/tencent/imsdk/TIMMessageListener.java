// Stand-in for the chat SDK's new-message listener: returning true keeps the messages from the
// listeners added after it.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> list);
}
