/*
 * Shows the user's chat entry points: a branch group chat picked by the user's branch, a
 * secretaries' group shown only to users whose post ends with a fixed suffix, and a list of
 * one-to-one conversations. refresh() reads the local conversation list and keeps only the C2C
 * ones. It then requests those peers' profiles, and MyTIMValueCallBack pairs each profile with its
 * conversation's latest message into conversationBeanList, which the adapter renders. A message
 * listener is registered in onCreateView and removed in onDestroyView, and it reruns refresh() for
 * every batch of new messages. A long press stores the row position so that the context menu's
 * delete action knows which conversation to remove.
 */
package xyz.welrara.tibet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.activity.GroupChatActivity;
import xyz.welrara.tibet.activity.PersonActivity;
import xyz.welrara.tibet.activity.SingleChatActivity;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseFragment;
import xyz.welrara.tibet.bean.ConversationBean;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

/**
 * 交互Fragment
 */
public class InteractionFragment extends BaseFragment {
    /**
     * Any incoming batch rebuilds the whole list through refresh() rather than updating single
     * rows.
     */
    TIMMessageListener timMessageListener = new TIMMessageListener() {//新消息监听
        @Override
        public boolean onNewMessages(List<TIMMessage> list) {//新消息
            refresh();//刷新
            return false;
        }
    };
    LinearLayout branchGroupLayout;//群聊，党支部群聊
    LinearLayout secretaryGroupLayout;//群聊，书记群聊
    RecyclerView recyclerView;//列表
    TextView textView;//党支部名称
    /**
     * Only MyTIMValueCallBack.onSuccess rebuilds it, and only refresh() and the delete action
     * clear or shrink it. The adapter reads it directly, so each change is followed by
     * notifyDataSetChanged.
     */
    List<ConversationBean> conversationBeanList = new ArrayList<>();//会话列表
    /**
     * Set in the row's long-click listener and read in onContextItemSelected. It holds an adapter
     * position at the moment of the press, not a conversation identifier.
     */
    int contextPosition;//长按的会话位置
    /**
     * Each row shows the peer's avatar and nickname plus a one-line summary of the latest stored
     * message.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_interaction, parent, false);//item_interaction布局
            return new ViewHolder(view);//返回对象
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns this inner ViewHolder.
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The listeners read getAdapterPosition() when the click happens instead of capturing
            // position, so a click after the list changed still resolves to the row currently
            // shown.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SingleChatActivity.class);//数据类型，目标类型
                    // The peer identifier is a String parsed with Integer.valueOf, so this path
                    // requires a decimal identifier; a non-numeric one throws
                    // NumberFormatException.
                    intent.putExtra("id", Integer.valueOf(conversationBeanList.get(viewHolder.getAdapterPosition()).getTimUserProfile().getIdentifier()));//key-value
                    startActivity(intent);//启动singleChat
                }
            });
            viewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long click unconsumed, so the platform goes on to
                    // build the context menu registered on the RecyclerView, and
                    // onCreateContextMenu adds the delete item.
                    contextPosition = viewHolder.getAdapterPosition();//记住长按的会话，再弹出“删除”
                    return false;
                }
            });
            viewHolder.simpleDraweeView.setImageURI(conversationBeanList.get(position).getTimUserProfile().getFaceUrl());
            viewHolder.simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PersonActivity.class);//数据类型，目标类型
                    intent.putExtra("id", Integer.valueOf(conversationBeanList.get(viewHolder.getAdapterPosition()).getTimUserProfile().getIdentifier()));//key-value
                    startActivity(intent);//启动personActivity
                }
            });
            viewHolder.nameView.setText(conversationBeanList.get(position).getTimUserProfile().getNickName());
            // Only the first element of the latest message decides the summary. Element types
            // other than the four handled below leave messageView untouched.
            TIMElem timElem = conversationBeanList.get(position).getTimMessage().getElement(0);
            if (timElem.getType() == TIMElemType.Text)//如果是文本消息
            {
                TIMTextElem timTextElem = (TIMTextElem) timElem;
                viewHolder.messageView.setText(timTextElem.getText());
            } else if (timElem.getType() == TIMElemType.Image) {//如果是图片
                viewHolder.messageView.setText("[图片消息]");
            } else if (timElem.getType() == TIMElemType.Sound) {//如果是语音
                viewHolder.messageView.setText("[语音消息]");
            } else if (timElem.getType() == TIMElemType.File) {//如果是文件
                viewHolder.messageView.setText("[文件消息]");
            }
        }

        @Override
        public int getItemCount() {
            return conversationBeanList.size();
        }

        // Caches the four views of item_interaction so binding does not look them up again for
        // every row.
        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout linearLayout;//列表，单击，跳转单聊界面
            SimpleDraweeView simpleDraweeView;//列表，单击，跳转朋友个人信息界面
            TextView nameView;
            TextView messageView;

            ViewHolder(View itemView) {//构造器（初始化列表控件）
                super(itemView);
                linearLayout = itemView.findViewById(R.id.ll);
                simpleDraweeView = itemView.findViewById(R.id.sdv);
                nameView = itemView.findViewById(R.id.tv1);
                messageView = itemView.findViewById(R.id.tv2);
            }
        }

    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interaction, container, false);//使用fragment_interaction布局
        branchGroupLayout = view.findViewById(R.id.ll1);
        secretaryGroupLayout = view.findViewById(R.id.ll2);
        textView = view.findViewById(R.id.tv);
        recyclerView = view.findViewById(R.id.rv);
        // The group id sent to GroupChatActivity comes from the user's branch name. Each listed
        // branch maps to a fixed id from 2 to 8; for example, the first case sends id 2. A branch
        // name matching no case starts nothing.
        branchGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GroupChatActivity.class);//跳转groupChatActivity
                switch (UserUtil.getBranch(context))//判断所在党支部
                {
                    case "泽当镇党委"://如果用户所在党支部是泽当镇党委
                        intent.putExtra("id", 2);//发出id=2的Intent
                        startActivity(intent);//显示
                        break;
                    case "郭沙居委会党支部"://如果用户所在党支部是郭沙居委会党支部
                        intent.putExtra("id", 3);//发出id=3的Intent
                        startActivity(intent);//显示
                        break;
                    case "结莎社区党支部"://如果用户所在党支部是结莎社区党支部
                        intent.putExtra("id", 4);//发出id=4的Intent
                        startActivity(intent);//显示
                        break;
                    case "金鲁社区党支部"://如果用户所在党支部是金鲁社区党支部
                        intent.putExtra("id", 5);//发出id=5的Intent
                        startActivity(intent);//显示
                        break;
                    case "乃东社区党支部"://如果用户所在党支部是乃东社区党支部
                        intent.putExtra("id", 6);//发出id=6的Intent
                        startActivity(intent);//显示
                        break;
                    case "赞堂社区党支部"://如果用户所在党支部是赞堂社区党支部
                        intent.putExtra("id", 7);//发出id=7的Intent
                        startActivity(intent);//显示
                        break;
                    case "泽当居委会党支部"://如果用户所在党支部是泽当居委会党支部
                        intent.putExtra("id", 8);//发出id=8的Intent
                        startActivity(intent);//显示
                        break;
                }
            }
        });
        secretaryGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GroupChatActivity.class);//跳转groupChatActivity
                // The secretaries' group always uses id 0, whatever the user's branch.
                intent.putExtra("id", 0);
                startActivity(intent);//显示
            }
        });
        // Visibility is decided once, when the view is created, so a later change of post only
        // shows after the view is rebuilt.
        if (UserUtil.getPost(context).endsWith("书记")) {//如果是党支部书记
            secretaryGroupLayout.setVisibility(View.VISIBLE);//如果是党支部书记显示
        } else {//否则
            secretaryGroupLayout.setVisibility(View.GONE);//否则不显示
        }
        // The heading is the branch name with a fixed suffix appended.
        textView.setText(UserUtil.getBranch(context) + "群");
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(viewHolderAdapter);
        // Lets long-pressed rows inside the list open the menu built in onCreateContextMenu.
        registerForContextMenu(recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));//分隔符
        // The adapter is set before the listener is added, so a refresh fired by an incoming
        // message always has an adapter to notify.
        MyApplication.getInstance().getTimManager().addMessageListener(timMessageListener);
        // Initial load. The profile lookup is asynchronous, so rows appear only when
        // MyTIMValueCallBack runs.
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener here stops a destroyed view from refreshing on later messages; it
        // pairs with the add in onCreateView.
        MyApplication.getInstance().getTimManager().removeMessageListener(timMessageListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {//长按弹出“删除”选项
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item id 0 given here is the value onContextItemSelected switches on.
        menu.add(0, 0, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {//动作响应
        switch (item.getItemId()) {
            case 0:
                // Deletes the local C2C conversation with the peer of the remembered row. The list
                // and adapter change only when the call reports success.
                boolean bRet = TIMManagerExt.getInstance().deleteConversation(TIMConversationType.C2C, conversationBeanList.get(contextPosition).getTimUserProfile().getIdentifier());
                if (bRet) {
                    conversationBeanList.remove(contextPosition);
                    // The whole adapter is refreshed because removing an entry shifts the
                    // positions of every later row.
                    viewHolderAdapter.notifyDataSetChanged();
                    ToastUtil.show(context, "删除成功");
                } else {
                    ToastUtil.show(context, "删除失败");
                }
                break;
        }
        // The superclass result is returned for every item, including the handled delete item.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the list in two stages: a synchronous filter of local conversations, then an
     * asynchronous profile lookup that fills the list in MyTIMValueCallBack.
     */
    private void refresh() {//刷新
        List<TIMConversation> timConversationList = TIMManagerExt.getInstance().getConversationList();//会话
        List<TIMConversation> c2cConversationList = new ArrayList<>();//会话
        for (int i = 0; i < timConversationList.size(); i++) {
            if (timConversationList.get(i).getType() == TIMConversationType.C2C)//如果是单聊
            {
                c2cConversationList.add(timConversationList.get(i));//添加会话
            }
        }
        // For example, with three local conversations of which two are C2C, two peer identifiers
        // are requested. With none, no callback would run, so the list is cleared right here.
        if (c2cConversationList.size() > 0)//如果有消息
        {
            List<String> userIdList = new ArrayList<>();
            for (int i = 0; i < c2cConversationList.size(); i++) {
                userIdList.add(c2cConversationList.get(i).getPeer());
            }
            // Each refresh gets its own callback holding its own snapshot of conversations, so
            // profiles are always matched against the list that requested them.
            TIMFriendshipManager.getInstance().getUsersProfile(userIdList, new MyTIMValueCallBack(c2cConversationList));
        } else {//如果没有单聊会话
            conversationBeanList.clear();//清空
            viewHolderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the peer profiles for one refresh and turns them, with that refresh's
     * conversations, into conversationBeanList entries.
     */
    class MyTIMValueCallBack implements TIMValueCallBack<List<TIMUserProfile>> {
        List<TIMConversation> timConversationList;//会话

        private MyTIMValueCallBack(List<TIMConversation> timConversationList) {//构造器
            this.timConversationList = timConversationList;
        }

        @Override
        public void onError(int code, String desc) {
            // On error the current list is left as it was and only the description is shown.
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(List<TIMUserProfile> timUserProfileList) {
            // Any count mismatch rejects the whole result. For example, three conversations with
            // two returned profiles keeps the previous list and shows the error toast.
            if (timUserProfileList.size() == timConversationList.size())//如果“对方简介”表中的会话数==“会话”表中的会话数
            {
                conversationBeanList.clear();//清空
                // Pairing is by identifier in a nested loop, so entries follow conversation order,
                // not profile order.
                for (int i = 0; i < timConversationList.size(); i++)//遍历会话
                {
                    for (int j = 0; j < timUserProfileList.size(); j++) {
                        if (timUserProfileList.get(j).getIdentifier().equals(timConversationList.get(i).getPeer())) {
                            TIMUserProfile timUserProfile = timUserProfileList.get(j);
                            TIMConversation timConversation = timConversationList.get(i);
                            // Reads at most one message, the newest stored locally for this
                            // conversation.
                            List<TIMMessage> timMessageList = new TIMConversationExt(timConversation).getLastMsgs(1);
                            if (timMessageList.size() > 0) {//没有本地消息的会话不显示
                                conversationBeanList.add(new ConversationBean(timUserProfile, timMessageList.get(0)));
                            }
                        }
                    }
                }
                // A single notification after the full rebuild, covering removed as well as added
                // rows.
                viewHolderAdapter.notifyDataSetChanged();
            } else {
                ToastUtil.show(context, "数据异常");
            }
        }
    }
}
