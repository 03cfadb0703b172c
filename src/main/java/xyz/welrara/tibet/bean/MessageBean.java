/*
 * Pairs a sender's TIMUserProfile with one TIMMessage for a chat-history row; both references are
 * fixed at construction and exposed read-only.
 */
package xyz.welrara.tibet.bean;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMUserProfile;

/**
 * 聊天记录的一项：发送者资料和消息
 */
public class MessageBean {
    private TIMUserProfile timUserProfile;
    private TIMMessage timMessage;

    public MessageBean(TIMUserProfile timUserProfile, TIMMessage timMessage) {
        this.timUserProfile = timUserProfile;
        this.timMessage = timMessage;
    }

    public TIMUserProfile getTimUserProfile() {
        return timUserProfile;
    }

    public TIMMessage getTimMessage() {
        return timMessage;
    }
}
