/*
 * Base for the Robolectric tests: startBackend and stopBackend bracket each test with a fresh
 * Backend, and its url is published through a system property. Replies arrive on worker threads
 * and are applied on the main looper, so tests pump it with waitFor, settle or waitForReplies
 * instead of sleeping. call posts to the Backend as the app does, letting tests read server data
 * directly; storeUser and signIn use it to put a logged-in user in shared preferences, and must
 * run before any screen that reads the user.
 */
package xyz.welrara.tibet;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.soloader.SoLoader;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.backend.Backend;
import xyz.welrara.tibet.util.HttpUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * The helper every test extends: a fresh backend replacement on a free loopback port with the
 * server setting pointed at it, the chat stand-in emptied, Fresco's SoLoader in test mode before
 * the application is created (test classes load it lazily), and a wait for asynchronous replies.
 */
public abstract class TestSupport {
    /**
     * Subclasses may replace this with a newly started Backend; stopBackend stops whichever one is
     * current.
     */
    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start(0);
        System.setProperty("xz.server", backend.url());
        TIMManager.reset();
        SoLoader.setInTestMode();
        // FileProvider caches its roots across tests, each of which has its own storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Wall-clock deadline; a condition already true returns after a single idle with no sleep.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // idle runs every task queued on the main looper, such as posted reply handlers,
                // before the condition is tested.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // A timeout or an assertion failing inside the condition passes through unwrapped, so
            // its message is kept.
            throw e;
        } catch (Exception e) {
            // Any other exception from the condition fails the test with that exception as the
            // cause.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, for replies that change nothing a test can wait on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs for at least millis, idling about every 20 ms; settle(50) gives roughly three
        // idles, and it returns at the deadline even if work remains.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until every request that HttpUtil has started is answered. */
    protected static void waitForReplies() {
        // The executor is read by reflection from HttpUtil's private static field named executor,
        // so renaming that field breaks this helper.
        final ThreadPoolExecutor executor = ReflectionHelpers.getStaticField(HttpUtil.class, "executor");
        for (int quiet = 0; quiet < 3; ) {
            settle(20);
            // Three quiet checks in a row are needed, so any running task restarts the count; e.g.
            // active, quiet, quiet, quiet returns after about 80 ms.
            quiet = executor.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** A slow drag to the end of the list from its top, then release: scrolled, then idle. */
    protected static void drag(RecyclerView list) {
        // A fixed 480 by 800 size gives the list children and a known touch area.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.scrollToPosition(0);
        // The second layout applies the scroll to position 0, so the drag starts from the top
        // rows.
        list.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 px above the bottom edge at y = 790.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 790, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves of 39 px, 100 ms apart, take the finger from 790 up to 790 - 20 * 39 =
            // 10, dragging the content 780 px.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, 790 - i * 39, 0));
        }
        // The release comes three seconds after the last move at y = 10, after which the list is
        // left idle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 100, 10, 0));
    }

    /** Waits for the toast with this text. */
    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Posts a call to the backend replacement as the app does and returns the reply. */
    protected JSONObject call(String name, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields are name and value pairs; ("id", "1") becomes id=1 and later pairs are joined
        // with &, values URL-encoded in UTF-8. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // The Backend takes the path after /xz/ as the call name and replies with a JSON object
        // holding error 0 and the call's fields, or only error 1 when the call fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/xz/" + name).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the reply.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The error field is not checked here; after a failed call the caller's getJSONObject
        // throws a JSONException.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Stores the user as LoginActivity.saveUser does and returns their id. */
    protected int storeUser(String identity, String password) throws Exception {
        // A wrong identity or password makes the Backend fail the call, so this line throws before
        // anything is stored.
        JSONObject user = call("user_login", "identity", identity, "password", password).getJSONObject("user");
        // Mode 0 is MODE_PRIVATE on the preferences file the app reads the user from.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("xyz.welrara.tibet", 0).edit();
        editor.putInt("id", user.getInt("id"));
        // getString throws JSONException if the user object lacks any of these keys, leaving the
        // editor uncommitted.
        for (String key : new String[]{"password", "name", "avatar", "identity", "branch", "post", "work"}) {
            editor.putString(key, user.getString(key));
        }
        // apply writes to disk in the background, but the in-memory values are visible at once to
        // the activities opened next.
        editor.apply();
        return user.getInt("id");
    }

    /** Stores the user and signs them in to the chat stand-in. */
    protected void signIn(String identity, String password) throws Exception {
        // The user id goes in as a string, with a fixed signature; an error callback fails the
        // test.
        TIMManager.getInstance().login(storeUser(identity, password) + "", "sign", new TIMCallBack() {
            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onSuccess() {
            }
        });
        // Lets login callbacks posted to the main looper run before the test continues.
        settle(50);
    }
}
