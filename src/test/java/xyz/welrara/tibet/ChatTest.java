package xyz.welrara.tibet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.bugly.imsdk.proguard.x;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.welrara.tibet.activity.GroupChatActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.activity.MemberActivity;
import xyz.welrara.tibet.activity.PersonActivity;
import xyz.welrara.tibet.activity.PhotoActivity;
import xyz.welrara.tibet.activity.SingleChatActivity;
import xyz.welrara.tibet.fragment.InteractionFragment;
import xyz.welrara.tibet.fragment.SelfFragment;
import xyz.welrara.tibet.service.MessageService;
import xyz.welrara.tibet.util.PushUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ChatTest extends TestSupport {
    private static final String ID1 = "540502198001010011", ID2 = "540502198502020022";

    /** Own profile from the self tab's avatar, another member's from the group member grid. */
    @Test
    public void profileShowsTheMembersFieldsAndChatButtonForOthers() throws Exception {
        MainActivity main = start(ID1, "123456", "1", "扎西");
        tab(main, R.id.self);
        fragment(main, SelfFragment.class).getView().findViewById(R.id.sdv).performClick();
        PersonActivity self = open(PersonActivity.class, main);
        waitFor(() -> "扎西".equals(text(self, R.id.tv1)));
        assertEquals(View.INVISIBLE, self.findViewById(R.id.b).getVisibility());
        assertEquals("郭沙居委会主任", text(self, R.id.tv12));
        MemberActivity members = Robolectric.buildActivity(MemberActivity.class, new Intent().putExtra("id", 3)).setup().get();
        GridView grid = members.findViewById(R.id.gv);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 0);
        PersonActivity other = open(PersonActivity.class, members);
        waitFor(() -> "卓玛".equals(text(other, R.id.tv1)));
        assertEquals(View.VISIBLE, other.findViewById(R.id.b).getVisibility());
        assertEquals("女 1985-02-02 藏族 西藏拉萨 高中 郭沙居委会党支部 党员 2018-06-01 预备党员 流动党员 个体经营", text(other, R.id.tv2,
                R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9, R.id.tv10, R.id.tv11, R.id.tv12));
    }

    /** One-to-one chat: history, incoming, text, album, camera, voice and file from the profile's chat button; both sides keep them. */
    @Test
    public void singleChatSendsEveryKindAndShowsHistoryAndIncoming() throws Exception {
        signIn(ID1, "123456");
        sendAs("2", TIMConversationType.C2C, "1", text("你好"));
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("id", 2)).setup().get();
        person.findViewById(R.id.b).performClick();
        SingleChatActivity chat = open(SingleChatActivity.class, person);
        ListView list = chat.findViewById(R.id.lv);
        waitFor(() -> list.getCount() == 1);
        assertEquals("你好", rowText(list, 0, R.id.tv1));
        sendAs("2", TIMConversationType.C2C, "1", text("在吗"));
        waitFor(() -> list.getCount() == 2);
        assertEquals("在吗", rowText(list, 1, R.id.tv1));
        sendAs("3", TIMConversationType.C2C, "1", text("别人"));

        ((TextView) chat.findViewById(R.id.et)).setText("在的");
        chat.findViewById(R.id.b2).performClick();
        waitFor(() -> list.getCount() >= 3);
        assertEquals("在的", rowText(list, 2, R.id.tv1));

        File picked = image(chat.getFilesDir());
        chat.findViewById(R.id.iv3).performClick();
        Intent album = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> list.getCount() == 4);
        chat.findViewById(R.id.iv4).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picked.toPath(), new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> list.getCount() == 5);
        row(list, 4).findViewById(R.id.sdv2).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getStringExtra("url").startsWith("file:"));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4001, 0));
        chat.findViewById(R.id.iv1).performClick();
        View voice = chat.findViewById(R.id.b1);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> list.getCount() == 6);
        assertEquals("5\"", rowText(list, 5, R.id.b));

        File report = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), new byte[2048]);
        chat.findViewById(R.id.iv5).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        waitFor(() -> list.getCount() == 7);
        assertEquals("report.pdf 大小：2KB", rowText(list, 6, R.id.tv2) + " " + rowText(list, 6, R.id.tv3));
        row(list, 6).findViewById(R.id.ll).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat).getNextStartedActivity().getAction());

        signIn(ID2, "654321");
        SingleChatActivity peer = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("id", 1)).setup().get();
        ListView peerList = peer.findViewById(R.id.lv);
        waitFor(() -> peerList.getCount() == 7);
        assertEquals("在的", rowText(peerList, 2, R.id.tv1));
        assertEquals(View.VISIBLE, row(peerList, 3).findViewById(R.id.sdv2).getVisibility());
        assertEquals("report.pdf", rowText(peerList, 6, R.id.tv2));
    }

    /** One-to-one chat rules: a message before the profiles shows once; the camera's picture survives recreation; a closed chat takes no more. */
    @Test
    public void singleChatEarlyMessageRecreationAndClose() throws Exception {
        signIn(ID1, "123456");
        sendAs("2", TIMConversationType.C2C, "1", text("早"));
        ActivityController<SingleChatActivity> controller = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("id", 2)).setup();
        ListView first = controller.get().findViewById(R.id.lv);
        waitFor(() -> first.getCount() > 0);
        settle(100);
        assertEquals(1, first.getCount());
        assertEquals("早", rowText(first, 0, R.id.tv1));

        controller.get().findViewById(R.id.iv4).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(image(controller.get().getFilesDir()).toPath(), new File(controller.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath());
        controller.recreate();
        ListView list = controller.get().findViewById(R.id.lv);
        waitFor(() -> list.getCount() == 1);
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> list.getCount() == 2);

        controller.destroy();
        sendAs("2", TIMConversationType.C2C, "1", text("再见"));
        settle(100);
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Rule: sending while the chat service has nobody signed in shows its error and adds no row. */
    @Test
    public void sendWithoutChatSignInShowsError() {
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("id", 2)).setup().get();
        ((TextView) chat.findViewById(R.id.et)).setText("在吗");
        chat.findViewById(R.id.b2).performClick();
        waitForToast("未登录");
        assertEquals(0, ((ListView) chat.findViewById(R.id.lv)).getCount());
    }

    /** Conversation rows with their last message; open, open profile, long press and 删除. */
    @Test
    public void conversationListOpensAndDeletes() throws Exception {
        sendAs("2", TIMConversationType.C2C, "1", text("你好"));
        sendAs("3", TIMConversationType.C2C, "1", image("/p.jpeg"));
        MainActivity main = start(ID1, "123456", "1", "扎西");
        tab(main, R.id.interaction);
        InteractionFragment fragment = fragment(main, InteractionFragment.class);
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals("[图片消息]", rowText(rv, 0));
        assertEquals("你好", rowText(rv, 1));
        rv.getChildAt(1).findViewById(R.id.ll).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("id", 0));
        rv.getChildAt(0).findViewById(R.id.sdv).performClick();
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));

        rv.getChildAt(1).findViewById(R.id.ll).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitForToast("删除成功");
        waitFor(() -> rv.getChildCount() == 1);
        assertEquals("[图片消息]", rowText(rv, 0));
        assertEquals(1, TIMManagerExt.getInstance().getConversationList().size());
    }

    /** My branch's group and the secretaries' group: history, send to all, incoming, member list. */
    @Test
    public void groupChatReachesMembersAndListsThem() throws Exception {
        MainActivity main2 = start(ID2, "654321", "2", "卓玛");
        tab(main2, R.id.interaction);
        View view2 = fragment(main2, InteractionFragment.class).getView();
        assertEquals(View.GONE, view2.findViewById(R.id.ll2).getVisibility());
        view2.findViewById(R.id.ll1).performClick();
        GroupChatActivity group2 = open(GroupChatActivity.class, main2);
        ((TextView) group2.findViewById(R.id.et)).setText("大家好");
        group2.findViewById(R.id.b2).performClick();
        waitFor(() -> ((ListView) group2.findViewById(R.id.lv)).getCount() == 1);

        MainActivity main = start(ID1, "123456", "1", "扎西");
        tab(main, R.id.interaction);
        View view = fragment(main, InteractionFragment.class).getView();
        view.findViewById(R.id.ll2).performClick();
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));
        view.findViewById(R.id.ll1).performClick();
        assertEquals(3, shadowOf(main).peekNextStartedActivity().getIntExtra("id", 0));
        ActivityController<GroupChatActivity> controller = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        GroupChatActivity group = controller.get();
        ListView list = group.findViewById(R.id.lv);
        waitFor(() -> list.getCount() == 1);
        assertEquals("卓玛 大家好", rowText(list, 0, R.id.tv) + " " + rowText(list, 0, R.id.tv1));
        sendAs("2", TIMConversationType.Group, "3", text("开会"));
        sendAs("2", TIMConversationType.C2C, "1", text("私聊"));
        waitFor(() -> list.getCount() == 2);
        ((TextView) group.findViewById(R.id.et)).setText("收到");
        group.findViewById(R.id.b2).performClick();
        waitFor(() -> list.getCount() == 3);
        assertEquals("扎西 收到", rowText(list, 2, R.id.tv) + " " + rowText(list, 2, R.id.tv1));

        shadowOf(group).clickMenuItem(0);
        MemberActivity members = open(MemberActivity.class, group);
        GridView grid = members.findViewById(R.id.gv);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("扎西 卓玛", rowText(grid, 0, R.id.tv) + " " + rowText(grid, 1, R.id.tv));

        controller.destroy();
        signIn(ID2, "654321");
        GroupChatActivity peer = Robolectric.buildActivity(GroupChatActivity.class, new Intent().putExtra("id", 3)).setup().get();
        ListView peerList = peer.findViewById(R.id.lv);
        waitFor(() -> peerList.getCount() == 3);
        assertEquals("收到", rowText(peerList, 2, R.id.tv1));
    }

    /** The message service notifies each new message with sender and text, none with push off. */
    @Test
    public void newMessageNotifiesUnlessPushOff() throws Exception {
        MainActivity main = start(ID1, "123456", "1", "扎西");
        Robolectric.buildService(MessageService.class, shadowOf(main).getNextStartedService()).create();
        sendAs("2", TIMConversationType.C2C, "1", text("你好"));
        sendAs("2", TIMConversationType.C2C, "1", image("/p.jpeg"));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2);
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("2 你好", first.extras.getString(Notification.EXTRA_TITLE) + " " + first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[图片消息]", shadowOf(manager).getAllNotifications().get(1).extras.getString(Notification.EXTRA_TEXT));
        PushUtil.setPush(main, false);
        sendAs("2", TIMConversationType.C2C, "1", text("还在吗"));
        settle(200);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    /** The chat SDK's crash log: lines stay in the buffer until it is full, then spill to the log file; reading gives them back. */
    @Test
    public void crashLogSpillsPastBufferAndReadsBack() throws Exception {
        for (String name : new String[]{"l", "f", "g"}) {
            Field field = x.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("g") ? null : false);
        }
        Context context = RuntimeEnvironment.getApplication();
        x.a(context);
        x.a(200);
        x.a("I", "test", "第一行");
        File[] none = context.getFilesDir().listFiles((dir, name) -> name.startsWith("buglylog"));
        assertEquals(0, none == null ? 0 : none.length);
        x.a("E", "test", new RuntimeException("第二行"));
        waitFor(() -> context.getFilesDir().listFiles((dir, name) -> name.startsWith("buglylog")).length == 1);
        x.a("I", "test", "第三行");
        String log = new String(x.a(true), "UTF-8");
        assertTrue(log, log.contains("I test: 第一行") && log.contains("E test: 第二行") && log.contains("第三行"));
        StringBuilder line = new StringBuilder();
        while (line.length() < 39999) {
            line.append('x');
        }
        x.a("I", "test", line.append("END").toString());
        assertTrue(new String(x.a(true), "UTF-8").contains("test: " + line.substring(line.length() - 30720) + "\u0001"));
        x.a(5120);
    }

    private MainActivity start(String identity, String password, String id, String name) throws Exception {
        signIn(identity, password);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> name.equals(nick(id)));
        return activity;
    }

    private static String nick(String id) {
        List<String> out = new ArrayList<>();
        TIMFriendshipManager.getInstance().getUsersProfile(Collections.singletonList(id), new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMUserProfile> profiles) {
                out.add(profiles.get(0).getNickName());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out.get(0);
    }

    /** The user sends through the chat stand-in, then user 1 signs back in and gets it. */
    private static void sendAs(String from, TIMConversationType type, String to, TIMElem elem) {
        Quiet quiet = new Quiet();
        TIMManager.getInstance().login(from, "sign", quiet);
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        TIMManager.getInstance().getConversation(type, to).sendMessage(message, quiet);
        TIMManager.getInstance().login("1", "sign", quiet);
    }

    private static TIMTextElem text(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return elem;
    }

    private static TIMImageElem image(String path) {
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        return elem;
    }

    private static File image(File dir) throws Exception {
        File file = new File(dir, "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T fragment(MainActivity main, Class<T> type) {
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type);
    }

    private static <T extends Activity> T open(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? " " : "").append(((TextView) activity.findViewById(id)).getText());
        }
        return text.toString();
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(AdapterView<?> list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView rv, int position) {
        return ((TextView) rv.getChildAt(position).findViewById(R.id.tv2)).getText().toString();
    }

    private static class Quiet implements TIMCallBack, TIMValueCallBack<TIMMessage> {
        @Override
        public void onError(int code, String desc) {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccess(TIMMessage message) {
        }
    }
}
