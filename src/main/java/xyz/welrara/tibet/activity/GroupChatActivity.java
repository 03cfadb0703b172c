/*
 * Shows a group conversation of the IM library: up to 100 earlier messages on opening, new
 * messages as they arrive, and the user's own sent text. All three sources hand their TIMMessage
 * lists to addMessages, which fetches the senders' profiles and pairs each message with its
 * profile in messageBeanList for the adapter. The message listener is added in onCreate and
 * removed in onDestroy. The menu's single item opens MemberActivity for the same group id.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.bean.MessageBean;
import xyz.welrara.tibet.util.ToastUtil;

/**
 * 群聊：群（"id"，2~8为各党支部，0为书记群）的历史和新消息，只发送文字；工具栏进入群成员
 */
public class GroupChatActivity extends BaseActivity {
    Toolbar toolbar;
    ListView listView;
    EditText editText;
    Button button;
    /**
     * Group id from the "id" extra, also used as the conversation's peer string; it is 0 when the
     * extra is missing.
     */
    int id;
    TIMConversation timConversation;
    /**
     * Adapter rows in display order, oldest first; each row pairs a message with its sender's
     * profile.
     */
    List<MessageBean> messageBeanList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group);
        toolbar = findViewById(R.id.t);
        listView = findViewById(R.id.lv);
        editText = findViewById(R.id.et);
        button = findViewById(R.id.b2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView.setAdapter(adapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString().trim();
                if (content.length() == 0) {
                    ToastUtil.show(context, "消息内容不能为空");
                    return;
                }
                // A message with one text element; the adapter reads only element 0, which is this
                // text.
                TIMMessage timMessage = new TIMMessage();
                TIMTextElem timTextElem = new TIMTextElem();
                timTextElem.setText(content);
                timMessage.addElement(timTextElem);
                // The message is added to the list only in sendCallback, after the send succeeds.
                timConversation.sendMessage(timMessage, sendCallback);
                // The box is cleared right after the send starts, before its result is known.
                editText.setText("");
            }
        });
        // onDestroy removes this listener, so no callbacks reach the screen after it is finished.
        MyApplication.getInstance().getTimManager().addMessageListener(messageListener);
        id = getIntent().getIntExtra("id", 0);
        timConversation = MyApplication.getInstance().getTimManager().getConversation(TIMConversationType.Group, String.valueOf(id));
        // At most 100 earlier messages are fetched; historyCallback puts them in order and hands
        // them on.
        new TIMConversationExt(timConversation).getMessage(100, null, historyCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getTimManager().removeMessageListener(messageListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the value onOptionsItemSelected tests for.
        MenuItem member = menu.add(0, 0, 0, getResources().getString(R.string.chat_group_member));
        member.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            Intent intent = new Intent(context, MemberActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
        // Other items, such as the home arrow, are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    // Asks for the senders' profiles, then appends the messages in the order given
    private void addMessages(final List<TIMMessage> timMessages) {
        // An empty list, for example a listener batch with no message for this group, returns here
        // without a profile request.
        if (timMessages.size() == 0) {
            return;
        }
        // Each sender is asked for only once; for example, messages from A, B and A give the list
        // [A, B].
        List<String> users = new ArrayList<>();
        for (TIMMessage timMessage : timMessages) {
            if (!users.contains(timMessage.getSender())) {
                users.add(timMessage.getSender());
            }
        }
        TIMFriendshipManager.getInstance().getUsersProfile(users, new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.show(context, desc);
            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                // The outer loop runs over the messages, which keeps their order. A message whose
                // sender has no matching profile is dropped.
                for (TIMMessage timMessage : timMessages) {
                    for (TIMUserProfile timUserProfile : timUserProfiles) {
                        if (timUserProfile.getIdentifier().equals(timMessage.getSender())) {
                            messageBeanList.add(new MessageBean(timUserProfile, timMessage));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // Scrolls to the newest row after every batch.
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    TIMValueCallBack<List<TIMMessage>> historyCallback = new TIMValueCallBack<List<TIMMessage>>() {
        @Override
        public void onError(int code, String desc) {
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(List<TIMMessage> timMessages) {
            // Newest first as fetched; reversed so the newest ends up last
            Collections.reverse(timMessages);
            addMessages(timMessages);
        }
    };

    TIMValueCallBack<TIMMessage> sendCallback = new TIMValueCallBack<TIMMessage>() {
        @Override
        public void onError(int code, String desc) {
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(TIMMessage timMessage) {
            // A sent message takes the same path, so it also gets the sender's profile before it
            // is shown.
            addMessages(Collections.singletonList(timMessage));
        }
    };

    TIMMessageListener messageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> list) {
            // Only this group's messages; others stay for the other listeners
            List<TIMMessage> timMessages = new ArrayList<>();
            for (TIMMessage timMessage : list) {
                TIMConversation conversation = timMessage.getConversation();
                // Example: with id 3, a group message whose peer is "3" is kept, while a
                // one-to-one message or a message for group "5" is skipped.
                if (conversation.getType() == TIMConversationType.Group && conversation.getPeer().equals(String.valueOf(id))) {
                    timMessages.add(timMessage);
                }
            }
            addMessages(timMessages);
            // Returning false lets the other registered listeners see the same messages.
            return false;
        }
    };

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messageBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // There are two row types, so a recycled view is only reused for a message on the same
            // side.
            return 2;
        }

        // Own messages are type 0 on the right, the others type 1 on the left
        @Override
        public int getItemViewType(int position) {
            if (messageBeanList.get(position).getTimMessage().isSelf()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The sender's name above the one-to-one chat's row
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_group, parent, false);
                FrameLayout frameLayout = convertView.findViewById(R.id.fl);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv);
                // The side is chosen once, when the row is built; because of the view types, a
                // recycled row always belongs to the same side.
                if (getItemViewType(position) == 0) {
                    LayoutInflater.from(context).inflate(R.layout.item_chat_single_right, frameLayout, true);
                    // Own messages hide the ctv view and align the sender's name to the right.
                    convertView.findViewById(R.id.ctv).setVisibility(View.GONE);
                    holder.nameView.setGravity(Gravity.END);
                } else {
                    LayoutInflater.from(context).inflate(R.layout.item_chat_single_left, frameLayout, true);
                }
                // Every message is shown as text, so the image, voice and file views stay hidden
                convertView.findViewById(R.id.sdv2).setVisibility(View.GONE);
                convertView.findViewById(R.id.b).setVisibility(View.GONE);
                convertView.findViewById(R.id.ll).setVisibility(View.GONE);
                holder.avatarView = convertView.findViewById(R.id.sdv1);
                holder.textView = convertView.findViewById(R.id.tv1);
                // The text view is forced visible because every element type is shown as text
                // here.
                holder.textView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TIMUserProfile timUserProfile = messageBeanList.get(position).getTimUserProfile();
            holder.avatarView.setImageURI(timUserProfile.getFaceUrl());
            holder.nameView.setText(timUserProfile.getNickName());
            // Only the first element is read; image, voice and file elements are shown as a fixed
            // label instead of their content.
            TIMElem timElem = messageBeanList.get(position).getTimMessage().getElement(0);
            if (timElem.getType() == TIMElemType.Text) {
                holder.textView.setText(((TIMTextElem) timElem).getText());
            } else if (timElem.getType() == TIMElemType.Image) {
                holder.textView.setText("[图片消息]");
            } else if (timElem.getType() == TIMElemType.Sound) {
                holder.textView.setText("[语音消息]");
            } else if (timElem.getType() == TIMElemType.File) {
                holder.textView.setText("[文件消息]");
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            SimpleDraweeView avatarView;
            TextView textView;
        }
    };
}
