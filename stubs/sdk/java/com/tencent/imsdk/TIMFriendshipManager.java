// Stand-in for the chat SDK's profile manager: profiles as last set in the in-process chat service.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    // Each id's profile as last set; an id never set has just its identifier
    public void getUsersProfile(List<String> users, TIMValueCallBack<List<TIMUserProfile>> callBack) {
        List<TIMUserProfile> list = new ArrayList<>();
        for (String id : users) {
            TIMUserProfile profile = ChatService.profiles.get(id);
            list.add(profile != null ? profile : new TIMUserProfile(id));
        }
        ChatService.succeed(callBack, list);
    }

    // Sets the signed-in user's nickname and face URL
    public void modifyProfile(ModifyUserProfileParam param, TIMCallBack callBack) {
        if (ChatService.user == null) {
            ChatService.fail(callBack, "未登录");
            return;
        }
        // A new profile replaces the stored one, so an unset nickname or face URL becomes null,
        // unlike the SDK, which changes only the fields set.
        TIMUserProfile profile = new TIMUserProfile(ChatService.user);
        profile.nickName = param.nickname;
        profile.faceUrl = param.faceUrl;
        ChatService.profiles.put(ChatService.user, profile);
        ChatService.succeed(callBack);
    }

    public static class ModifyUserProfileParam {
        String nickname;
        String faceUrl;

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
        }
    }
}
