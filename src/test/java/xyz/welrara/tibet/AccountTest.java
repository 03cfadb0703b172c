/*
 * Drives the account screens end to end under Robolectric: sign-in and its format checks, password
 * change, the settings switches and push notifications. Each test opens MainActivity on a tab and
 * follows each started Intent into a freshly built activity with next. It fills forms through
 * submit, then checks toasts, stored preferences, the requests the backend recorded and the chat
 * profile.
 */
package xyz.welrara.tibet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import xyz.welrara.tibet.activity.AboutActivity;
import xyz.welrara.tibet.activity.ClassifyActivity;
import xyz.welrara.tibet.activity.ForgetActivity;
import xyz.welrara.tibet.activity.LoginActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.activity.PasswordActivity;
import xyz.welrara.tibet.activity.SettingActivity;
import xyz.welrara.tibet.util.LanguageUtil;
import xyz.welrara.tibet.util.PushUtil;
import xyz.welrara.tibet.util.UserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountTest extends TestSupport {
    /**
     * An 18-character ID number that signs in as user 1; the 17-character variant below is
     * refused.
     */
    private static final String ID1 = "540502198001010011";

    /** Signed out, the self tab opens sign-in; it signs in to the backend and chat, stores the user and closes. */
    @Test
    public void signInFromSelfTab() throws Exception {
        // While signed out, selecting the self tab starts LoginActivity, which next picks up as
        // the started activity.
        LoginActivity login = next(main(R.id.self), LoginActivity.class);
        submit(login, ID1, "123456");
        waitForToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals(1, UserUtil.getId(login));
        assertEquals(ID1, backend.received("user_login").get(0).get("identity"));
        // The id 1 returned by sign-in is sent back as "1" when requesting the chat signature.
        assertEquals("1", backend.received("get_tim_sign").get(0).get("id"));
        final TIMUserProfile[] profile = new TIMUserProfile[1];
        // The profile lookup is asynchronous: the array hands the callback's result to the test,
        // and waitFor polls until it arrives.
        TIMFriendshipManager.getInstance().getUsersProfile(Collections.singletonList("1"), new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMUserProfile> list) {
                profile[0] = list.get(0);
            }
        });
        waitFor(() -> profile[0] != null);
        assertEquals("扎西", profile[0].getNickName());
    }

    /** Sign-in rules: a short ID number or password is refused unsent, a wrong password fails, the link explains the reset. */
    @Test
    public void signInChecksFormatRefusesWrongPasswordAndExplainsForgottenPassword() throws Exception {
        LoginActivity login = next(main(R.id.interaction), LoginActivity.class);
        // A 17-character ID and then a 5-character password are each refused before sending, so
        // only the third submit reaches the backend, hence one recorded user_login.
        submit(login, "54050219800101001", "123456");
        assertEquals("身份证号格式错误", ShadowToast.getTextOfLatestToast());
        submit(login, ID1, "12345");
        assertEquals("密码格式错误", ShadowToast.getTextOfLatestToast());
        submit(login, ID1, "654321");
        waitForToast("登录失败");
        assertEquals(1, backend.received("user_login").size());
        assertFalse(login.isFinishing());
        assertEquals(0, UserUtil.getId(login));
        login.findViewById(R.id.tv).performClick();
        TextView text = next(login, ForgetActivity.class).findViewById(R.id.tv);
        assertTrue(text.getText().toString().contains("管理员重置密码"));
    }

    /** Settings from the self tab: push switch, Tibetan news, change password (the new one signs in), about. */
    @Test
    public void settingsSwitchPushAndLanguageChangePasswordAndShowVersion() throws Exception {
        // Signs in first so the self tab shows the settings row instead of opening sign-in.
        signIn(ID1, "123456");
        MainActivity main = main(R.id.self);
        SettingActivity setting = setting(main);
        SwitchCompat push = setting.findViewById(R.id.sc);
        // Each click toggles and stores the flag at once, so PushUtil sees the new value
        // immediately.
        push.performClick();
        assertFalse(PushUtil.isPush(setting));
        push.performClick();
        assertTrue(PushUtil.isPush(setting));
        // Choosing rb2 stores "bo", and news requests then send language "1", so every
        // find_main_news call is checked for it.
        setting.findViewById(R.id.rb2).performClick();
        assertEquals("bo", LanguageUtil.getLanguage(setting));
        ((GridView) main.findViewById(R.id.gv)).performItemClick(null, 0, 0);
        next(main, ClassifyActivity.class);
        waitFor(() -> !backend.received("find_main_news").isEmpty());
        for (Map<String, String> call : backend.received("find_main_news")) {
            assertEquals("1", call.get("language"));
        }
        setting.findViewById(R.id.ll1).performClick();
        PasswordActivity password = next(setting, PasswordActivity.class);
        submit(password, "123456", "abcdef");
        waitForToast("修改成功");
        assertTrue(password.isFinishing());
        // Calling the backend directly proves the new password now signs in, with error 0.
        assertEquals(0, call("user_login", "identity", ID1, "password", "abcdef").getInt("error"));
        setting.findViewById(R.id.ll2).performClick();
        TextView version = next(setting, AboutActivity.class).findViewById(R.id.tv);
        assertEquals("V1.0", version.getText().toString());
    }

    /** Password change rules: a short old or new password is refused unsent; a wrong old password fails. */
    @Test
    public void passwordChecksFormatAndRefusesWrongOldPassword() throws Exception {
        signIn(ID1, "123456");
        SettingActivity setting = setting(main(R.id.self));
        setting.findViewById(R.id.ll1).performClick();
        PasswordActivity password = next(setting, PasswordActivity.class);
        // A 5-character old or new password is refused locally; only the valid-length but wrong
        // 111111 reaches modify_password.
        submit(password, "12345", "abcdef");
        assertEquals("旧密码格式错误", ShadowToast.getTextOfLatestToast());
        submit(password, "123456", "abcde");
        assertEquals("新密码格式错误", ShadowToast.getTextOfLatestToast());
        submit(password, "111111", "abcdef");
        waitForToast("修改失败");
        assertEquals(1, backend.received("modify_password").size());
        assertFalse(password.isFinishing());
    }

    /** A pushed notification shows its title and text; after push is switched off in settings, none. */
    @Test
    public void pushedNotificationShownUnlessSwitchedOff() throws Exception {
        signIn(ID1, "123456");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Push is on by default, so this broadcast yields exactly one notification.
        push(context, "党费通知", "请按时缴纳本月党费");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("党费通知", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("请按时缴纳本月党费", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Clearing this first notification means the emptiness check below only sees what the
        // second broadcast produced.
        manager.cancelAll();
        setting(main(R.id.self)).findViewById(R.id.sc).performClick();
        push(context, "会议通知", "明天上午开会");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * Broadcasts the push action with kind, title and content extras, then idles the main looper
     * so the receiver runs before the assertions.
     */
    private void push(Context context, String title, String content) {
        context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("kind", "showed").putExtra("title", title).putExtra("content", content));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after selecting the tab lets its click handling and any activity start be recorded
     * before returning.
     */
    private static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static SettingActivity setting(MainActivity main) {
        main.findViewById(R.id.ll11).performClick();
        return next(main, SettingActivity.class);
    }

    /**
     * Checks the class of the activity just started, then builds it from that same Intent so its
     * extras reach it. getNextStartedActivity consumes the Intent, so each start is checked once.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The sign-in and password screens share the et1, et2 and b ids, so this one helper fills
     * either form.
     */
    private static void submit(Activity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.et1)).setText(first);
        ((EditText) activity.findViewById(R.id.et2)).setText(second);
        activity.findViewById(R.id.b).performClick();
    }
}
