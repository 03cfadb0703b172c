/*
 * Drives MainActivity under Robolectric against the recording backend from TestSupport, checking
 * its start-up work and its bottom-bar behaviour. The first test stores a user before building the
 * activity, so start-up runs signed in. The second builds it signed out and signs in only
 * part-way, which is why the interaction and self tabs first bounce to LoginActivity and later
 * open. The shown helper drains the main looper before inspecting fragments, because tab switches
 * commit fragment transactions asynchronously.
 */
package xyz.welrara.tibet;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.imsdk.ChatService;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import xyz.welrara.tibet.activity.LoginActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.fragment.BranchFragment;
import xyz.welrara.tibet.fragment.HomeFragment;
import xyz.welrara.tibet.fragment.InteractionFragment;
import xyz.welrara.tibet.fragment.SelfFragment;
import xyz.welrara.tibet.service.MessageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest extends TestSupport {

    @Test
    public void startOpensHomeStartsServiceAndSignsInToChatAndPush() throws Exception {
        // Stored before the activity is built so the start-up path runs as a signed-in user.
        storeUser("540502198001010011", "123456");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl) instanceof HomeFragment);
        // getNextStartedService pops the first queued start, so the message service must be the
        // first service the activity starts.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
        // Push and chat sign-in finish asynchronously, hence the polling; both must end up with
        // account "1", and the chat user is read from a private static field by reflection.
        waitFor(() -> "1".equals(XGPushManager.getAccount()) && "1".equals(ReflectionHelpers.getStaticField(ChatService.class, "user")));
        // The chat signature request must carry that same user id.
        assertEquals("1", backend.received("get_tim_sign").get(0).get("id"));
    }

    /** Tabs switch; signed out, interaction and self open sign-in and stay put; back twice exits. */
    @Test
    public void tabsNeedSignInForInteractionAndSelfAndBackTwiceExits() throws Exception {
        // No user is stored here, so the guarded tabs start out signed out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.bnv);
        bar.setSelectedItemId(R.id.branch);
        assertTrue(shown(activity) instanceof BranchFragment);
        // Each guarded tab must start LoginActivity, leave the bar's selection on branch and keep
        // BranchFragment on screen.
        for (int tab : new int[]{R.id.interaction, R.id.self}) {
            bar.setSelectedItemId(tab);
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(R.id.branch, bar.getSelectedItemId());
            assertTrue(shown(activity) instanceof BranchFragment);
        }
        bar.setSelectedItemId(R.id.home);
        assertTrue(shown(activity) instanceof HomeFragment);
        // Signing in after the activity exists shows the guard checks sign-in state at each
        // selection rather than once at start-up.
        signIn("540502198001010011", "123456");
        bar.setSelectedItemId(R.id.interaction);
        assertTrue(shown(activity) instanceof InteractionFragment);
        bar.setSelectedItemId(R.id.self);
        assertTrue(shown(activity) instanceof SelfFragment);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling lets the snackbar attach its view so its text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The second press comes straight after the first, inside whatever window the activity
        // allows, so it finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** The one fragment on screen after pending transactions run. */
    private static Fragment shown(MainActivity activity) {
        // Runs pending fragment transactions so getFragments reflects the tab just chosen.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment visible = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Fails if two fragments are visible at once, so a tab switch must hide the
                // previous one; returns null when none is visible.
                assertTrue(visible == null);
                visible = fragment;
            }
        }
        return visible;
    }
}
