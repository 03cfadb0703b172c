package xyz.welrara.tibet;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;

import com.tencent.android.tpush.XGPushManager;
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

import xyz.welrara.tibet.activity.LoginActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.fragment.HomeFragment;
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
        signIn("540502198001010011", "123456");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl) instanceof HomeFragment);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
        waitFor(() -> "1".equals(XGPushManager.getAccount()) && backend.received("get_tim_sign").size() == 1);
        assertEquals("1", backend.received("get_tim_sign").get(0).get("id"));
    }
}
