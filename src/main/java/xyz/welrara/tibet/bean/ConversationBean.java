/*
 * Pairs the other user's TIMUserProfile with a TIMMessage so one conversation row can show both;
 * both are set once in the constructor and only read afterwards.
 */
package xyz.welrara.tibet.bean;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMUserProfile;

/**
 * 会话列表的一项：对方资料和最后一条消息
 */
public class ConversationBean {
    private TIMUserProfile timUserProfile;
    private TIMMessage timMessage;

    public ConversationBean(TIMUserProfile timUserProfile, TIMMessage timMessage) {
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
