// Stand-in for the chat SDK's group manager: a group's members, from the data file imsdk/groups.json.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.ChatService;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManagerExt {
    private static final TIMGroupManagerExt instance = new TIMGroupManagerExt();

    public static TIMGroupManagerExt getInstance() {
        return instance;
    }

    /**
     * Answers even when no user is signed in, where the SDK fails calls made before login.
     */
    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> callBack) {
        List<String> members = ChatService.members(groupId);
        if (members == null) {
            ChatService.fail(callBack, "群组不存在");
            return;
        }
        List<TIMGroupMemberInfo> list = new ArrayList<>();
        for (String member : members) {
            list.add(new TIMGroupMemberInfo(member));
        }
        ChatService.succeed(callBack, list);
    }
}
