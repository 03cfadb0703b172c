// Stand-in for the chat SDK's cloud service: one in-process store of sign-in, messages, read state,
// offline messages and profiles for every user of the app, shared by the stand-in's classes.
package com.tencent.imsdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.bugly.imsdk.proguard.x;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class ChatService {
    /**
     * This state lives only in static memory, so it is lost when the process ends and never
     * reaches another device, unlike the SDK's server, which keeps each user's messages.
     */
    static String user;// the signed-in identifier of this process
    // owner -> conversation key ("C2C/peer", "Group/id") -> messages oldest first, in order of last message
    static final Map<String, LinkedHashMap<String, List<TIMMessage>>> store = new HashMap<>();
    // receiver -> messages sent to them while they were not signed in
    static final Map<String, List<TIMMessage>> away = new HashMap<>();
    static final Map<String, TIMUserProfile> profiles = new HashMap<>();
    static final List<TIMMessageListener> listeners = new ArrayList<>();
    private static Map<String, List<String>> groups;// group id -> member ids, from imsdk/groups.json

    private ChatService() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void succeed(final TIMCallBack callBack) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    public static <T> void succeed(final TIMValueCallBack<T> callBack, final T value) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(value);
            }
        });
    }

    /**
     * Every failure here has code 1, with the text as its description; the SDK reports a separate
     * code for each error.
     */
    static void fail(final TIMCallBack callBack, final String desc) {
        x.a("E", "imsdk", desc);
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(1, desc);
            }
        });
    }

    public static void fail(final TIMValueCallBack<?> callBack, final String desc) {
        x.a("E", "imsdk", desc);
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(1, desc);
            }
        });
    }

    // Signs the identifier in, then hands it what others sent it while away, one message a call
    static void login(String identifier) {
        // Only one user is signed in per process, so a message reaches its receiver only when that
        // user next signs in within this process; the SDK pushes messages to a signed-in user at
        // once.
        user = identifier;
        List<TIMMessage> list = away.remove(identifier);
        if (list != null) {
            for (TIMMessage message : list) {
                deliver(message);
            }
        }
    }

    private static void deliver(final TIMMessage message) {
        post(new Runnable() {
            @Override
            public void run() {
                List<TIMMessage> list = new ArrayList<>();
                list.add(message);
                for (TIMMessageListener listener : new ArrayList<>(listeners)) {
                    if (listener.onNewMessages(list)) {
                        break;
                    }
                }
            }
        });
    }

    // Stores a sent message for its sender and receivers; returns the error text, or null
    static String send(TIMConversation conversation, TIMMessage message) {
        if (user == null) {
            return "未登录";
        }
        List<String> owners = new ArrayList<>();
        owners.add(user);
        if (conversation.getType() == TIMConversationType.Group) {
            List<String> members = members(conversation.getPeer());
            if (members == null) {
                return "群组不存在";
            }
            for (String member : members) {
                if (!owners.contains(member)) {
                    owners.add(member);
                }
            }
        } else if (!owners.contains(conversation.getPeer())) {
            owners.add(conversation.getPeer());
        }
        message.sender = user;
        message.type = conversation.getType();
        message.peer = conversation.getPeer();
        for (TIMElem elem : message.elems) {
            elem.sent();
        }
        for (String owner : owners) {
            String peer = message.type == TIMConversationType.C2C && !owner.equals(user) ? user : message.peer;
            LinkedHashMap<String, List<TIMMessage>> conversations = conversations(owner);
            List<TIMMessage> list = conversations.remove(message.type + "/" + peer);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(message);
            conversations.put(message.type + "/" + peer, list);
            if (owner.equals(user)) {
                continue;
            }
            List<TIMMessage> waiting = away.get(owner);
            if (waiting == null) {
                waiting = new ArrayList<>();
                away.put(owner, waiting);
            }
            waiting.add(message);
        }
        return null;
    }

    private static LinkedHashMap<String, List<TIMMessage>> conversations(String owner) {
        if (owner == null) {
            return new LinkedHashMap<>();
        }
        LinkedHashMap<String, List<TIMMessage>> conversations = store.get(owner);
        if (conversations == null) {
            conversations = new LinkedHashMap<>();
            store.put(owner, conversations);
        }
        return conversations;
    }

    // The signed-in user's conversations that hold messages, latest first
    public static List<TIMConversation> conversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (String key : conversations(user).keySet()) {
            int i = key.indexOf('/');
            list.add(0, new TIMConversation(TIMConversationType.valueOf(key.substring(0, i)), key.substring(i + 1)));
        }
        return list;
    }

    public static boolean deleteConversation(TIMConversationType type, String peer) {
        return conversations(user).remove(type + "/" + peer) != null;
    }

    // Up to count of the signed-in user's messages in the conversation older than last (or the
    // newest when null), newest first; fetched messages from others become read when markRead
    public static List<TIMMessage> history(TIMConversation conversation, int count, TIMMessage last, boolean markRead) {
        List<TIMMessage> result = new ArrayList<>();
        List<TIMMessage> all = conversations(user).get(conversation.getType() + "/" + conversation.getPeer());
        if (all == null) {
            return result;
        }
        int end = last == null ? all.size() : all.indexOf(last);
        for (int i = end - 1; i >= 0 && result.size() < count; i--) {
            TIMMessage message = all.get(i);
            result.add(message);
            if (markRead && !user.equals(message.sender)) {
                message.read = true;
            }
        }
        return result;
    }

    public static boolean isRead(TIMMessage message) {
        return message.read;
    }

    // The group's member ids, or null for a group the data file lacks
    public static synchronized List<String> members(String groupId) {
        if (groups == null) {
            // Group membership comes from a bundled resource and never changes here; the SDK keeps
            // groups on its server.
            InputStream in = ChatService.class.getClassLoader().getResourceAsStream("imsdk/groups.json");
            Map<String, List<String>> map = new HashMap<>();
            try {
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONArray array = json.getJSONArray(id);
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    map.put(id, list);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            groups = map;
        }
        return groups.get(groupId);
    }

    // A download: copies the sent file's bytes to the path, answering on the main looper
    static void copy(final String from, final String to, final TIMCallBack callBack) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    x.a("E", "imsdk", "下载失败 " + e);
                    callBack.onError(1, "下载失败");
                    return;
                }
                callBack.onSuccess();
            }
        });
    }

    static String fileUrl(String path) {
        return Uri.fromFile(new File(path)).toString();
    }
}
