/*
 * Exercises the news screens end to end under Robolectric: category lists, a news page,
 * favourites, comments, sharing, search, branch pages and error toasts, each against the recording
 * backend from TestSupport. Navigation is followed, not faked: next pops the intent the previous
 * activity queued, checks its target class and builds that activity from it, so extras such as the
 * news id flow as in the app. openCategory and openNews chain these steps from the home grid.
 * asked filters recorded requests by one parameter, and row lays a RecyclerView out at a fixed
 * size so rows can be read.
 */
package xyz.welrara.tibet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import stubs.backend.Backend;
import xyz.welrara.tibet.activity.BranchActivity;
import xyz.welrara.tibet.activity.ClassifyActivity;
import xyz.welrara.tibet.activity.CollectionActivity;
import xyz.welrara.tibet.activity.CommentActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.activity.NewsActivity;
import xyz.welrara.tibet.activity.SearchActivity;
import xyz.welrara.tibet.fragment.IntroduceFragment;
import xyz.welrara.tibet.fragment.NewsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NewsTest extends TestSupport {

    /** Home grid -> category tabs -> rows; paging only while rows remain; pull to refresh. */
    @Test
    public void browseCategoryPagesAndRefreshes() throws Exception {
        // openCategory has already waited for the first ten rows of type 1.
        View tab = openCategory();
        RecyclerView list = tab.findViewById(R.id.rv);
        assertEquals("泽当镇党建工作动态第1期", text(row(list, 0), R.id.tv1));
        // Dragging at the end of the list asks for the next page; the count reaching 12 means page
        // 1 added two rows.
        drag(list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Exactly one page-1 request shows the drag did not fire twice.
        assertEquals(1, asked("find_main_news", "page", "1").size());
        // After that short page a further drag must request nothing; settle gives any stray
        // request time to appear before page 2 is checked absent.
        drag(list);
        settle(300);
        // The refresh listener is private in SwipeRefreshLayout, so it is fetched by reflection
        // and fired directly instead of simulating a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.srl))).onRefresh();
        // Refresh reloads from page 0 and drops the extra rows: 12 back to 10.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(0, asked("find_main_news", "page", "2").size());
        // Two page-0 requests for type 1: the first load and the refresh.
        assertEquals(2, asked("find_main_news", "type", "1").stream().filter(m -> "0".equals(m.get("page"))).count());
    }

    /** A row opens the news with its id; title and views show; the count goes up by one. */
    @Test
    public void readNewsCountsAView() throws Exception {
        NewsActivity news = openNews();
        // Title and the add_count call arrive asynchronously, so they are awaited together.
        waitFor(() -> "泽当镇党建工作动态第1期".equals(news.getSupportActionBar().getTitle()) && backend.received("add_count").size() == 1);
        assertEquals("1", backend.received("add_count").get(0).get("id"));
        // The shown count and the increment race, so either 25 or 26 is accepted; the backend's
        // own total, checked next, must be 26.
        assertTrue(((TextView) news.findViewById(R.id.tv)).getText().toString().matches("浏览量：2[56]"));
        assertEquals(26, call("get_newsbyid", "id", "1").getJSONObject("news").getInt("count"));
        // The body goes into the WebView as data with a base URL, so the last such load holds the
        // news HTML.
        assertTrue(shadowOf((WebView) news.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data.contains("<p>各党支部开展第1期集中学习。</p>"));
    }

    /** Rules: before the news item arrives, share opens no sheet and the favourite collects the opened item. */
    @Test
    public void shareAndFavouriteBeforeTheNewsArrives() throws Exception {
        signIn("540502198001010011", "123456");
        synchronized (backend) {// the backend answers nothing until the block ends
            NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("id", 1)).setup().get();
            // Share (iv3) and favourite (iv1) are clicked while no news request has been answered.
            news.findViewById(R.id.iv3).performClick();
            news.findViewById(R.id.iv1).performClick();
        }
        // Share created no dialog at all, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        waitForToast("添加收藏成功");
        // The favourite used the id from the intent, since no news had loaded.
        assertEquals("1", backend.received("add_collection").get(0).get("newsId"));
    }

    /** Collect, see it in my collection from the self tab, uncollect. */
    @Test
    public void collectListAndUncollect() throws Exception {
        signIn("540502198001010011", "123456");
        NewsActivity news = openNews();
        ImageView favourite = news.findViewById(R.id.iv1);
        // Waits for the collection check and the icon before clicking, so the click starts from a
        // known uncollected state.
        waitFor(() -> backend.received("check_collection").size() == 1 && favourite.getVisibility() == View.VISIBLE);
        favourite.performClick();
        waitForToast("添加收藏成功");
        // Drawables are compared by constant state because each getDrawable call returns a new
        // instance.
        assertEquals(news.getDrawable(R.drawable.vector_news_favorite_true).getConstantState(), favourite.getDrawable().getConstantState());
        // A new MainActivity is built while signed in, so the self tab opens without the sign-in
        // bounce.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(R.id.self);
        // The self fragment's views exist only after its transaction runs.
        waitFor(() -> main.findViewById(R.id.ll9) != null);
        main.findViewById(R.id.ll9).performClick();
        CollectionActivity collection = next(main, CollectionActivity.class);
        RecyclerView list = collection.findViewById(R.id.rv);
        // Two rows, with the item just collected at position 1.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("泽当镇党建工作动态第1期", text(row(list, 1), R.id.tv1));
        // The NewsActivity is still live, so a second click on its favourite uncollects.
        favourite.performClick();
        waitForToast("取消收藏成功");
        assertEquals(news.getDrawable(R.drawable.vector_news_favorite_false).getConstantState(), favourite.getDrawable().getConstantState());
        // The backend confirms the removal, not only the icon.
        assertFalse(call("check_collection", "userId", "1", "newsId", "1").getBoolean("collection"));
    }

    /** The comment icon lists the news' comments; an empty comment is refused; one is sent and shown. */
    @Test
    public void commentOnNews() throws Exception {
        signIn("540502198001010011", "123456");
        NewsActivity news = openNews();
        news.findViewById(R.id.iv2).performClick();
        CommentActivity comments = next(news, CommentActivity.class);
        RecyclerView list = comments.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // With an empty field the refusal toast shows at once and nothing is sent; only one
        // add_comment is recorded below.
        comments.findViewById(R.id.b).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.et)).setText("认真学习");
        comments.findViewById(R.id.b).performClick();
        // The new comment is appended as the third row after the two existing ones.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(1, backend.received("add_comment").size());
        assertEquals("1", backend.received("add_comment").get(0).get("newsId"));
        assertEquals("认真学习", text(row(list, 2), R.id.tv2));
        assertEquals("扎西", text(row(list, 2), R.id.tv1));
    }

    /** The share sheet's four targets; QQ and QZone get the title and link. */
    @Test
    public void shareToFourTargets() throws Exception {
        NewsActivity news = openNews();
        waitFor(() -> "泽当镇党建工作动态第1期".equals(news.getSupportActionBar().getTitle()));
        List<Bundle> shared = new ArrayList<>();
        // NewsActivity keeps its QQ callback in a private field; replacing it captures the share
        // bundles without a QQ client.
        Field field = NewsActivity.class.getDeclaredField("qqListener");
        field.setAccessible(true);
        field.set(news, new IUiListener() {
            public void onComplete(Object o) {
                shared.add((Bundle) o);
            }

            public void onError(UiError e) {
                // Any share error fails the test from inside the callback.
                throw new AssertionError(e.errorMessage);
            }

            public void onCancel() {
            }
        });
        // Each pass reopens the sheet with iv3 and taps one target; the sheet must close after
        // every tap.
        for (int id : new int[]{R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4}) {
            news.findViewById(R.id.iv3).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.findViewById(id).performClick();
            assertFalse(sheet.isShowing());
        }
        // Two targets go through the QQ listener; the other two are counted by sendReq log lines
        // under the SDK tag.
        waitFor(() -> shared.size() == 2);
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(l -> l.msg.startsWith("sendReq")).count());
        for (Bundle bundle : shared) {
            assertEquals("泽当阳光党建", bundle.getString(QQShare.SHARE_TO_QQ_TITLE));
            assertEquals("泽当镇党建工作动态第1期", bundle.getString(QQShare.SHARE_TO_QQ_SUMMARY));
            // Only the path is checked, since the host comes from the configured server.
            assertTrue(bundle.getString(QQShare.SHARE_TO_QQ_TARGET_URL).endsWith("/xz/news.html?id=1"));
        }
        // The shared link's path is replayed against the test backend to prove the page exists and
        // shows the title.
        URL page = new URL(backend.url() + new URL(shared.get(0).getString(QQShare.SHARE_TO_QQ_TARGET_URL)).getFile());
        // The \A delimiter makes next() return the whole stream at once.
        try (Scanner in = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(in.next().contains("<h1>泽当镇党建工作动态第1期</h1>"));
        }
    }

    /** The home menu's search; an empty keyword asks nothing; a keyword lists matches. */
    @Test
    public void searchNews() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 0 is the home menu's search entry.
        shadowOf(main).clickMenuItem(0);
        SearchActivity search = next(main, SearchActivity.class);
        // An empty keyword gives a toast and no request; only one search_news is recorded after
        // the real search.
        search.findViewById(R.id.b).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.et)).setText("郭沙");
        search.findViewById(R.id.b).performClick();
        RecyclerView list = search.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(1, backend.received("search_news").size());
        assertEquals("郭沙居委会开展环境整治志愿服务", text(row(list, 0), R.id.tv1));
    }

    /** The branch tab lists branches; a row opens its introduction and nine news tabs. */
    @Test
    public void branchTabOpensBranch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(R.id.branch);
        // The branch list exists only after its fragment transaction, so both its presence and its
        // seven rows are awaited.
        waitFor(() -> main.findViewById(R.id.rv) != null && ((RecyclerView) main.findViewById(R.id.rv)).getAdapter().getItemCount() == 7);
        RecyclerView branches = main.findViewById(R.id.rv);
        assertEquals("郭沙居委会党支部", text(row(branches, 1), R.id.tv));
        // Row 1 is the branch with id 2, passed through the intent into branch.id.
        row(branches, 1).findViewById(R.id.ll).performClick();
        BranchActivity branch = next(main, BranchActivity.class);
        assertEquals(2, branch.id);
        assertEquals("郭沙居委会党支部", branch.getSupportActionBar().getTitle());
        // Ten tabs: the introduction plus nine news tabs.
        assertEquals(10, ((TabLayout) branch.findViewById(R.id.tl)).getTabCount());
        // Each news tab asks for this publisher's news with type -1 and its own classify, so nine
        // requests with nine distinct classify values.
        waitFor(() -> asked("find_main_news", "publisher", "2").size() == 9);
        assertTrue(asked("find_main_news", "publisher", "2").stream().allMatch(m -> "-1".equals(m.get("type"))));
        assertEquals(9, asked("find_main_news", "publisher", "2").stream().map(m -> m.get("classify")).distinct().count());
        List<Fragment> fragments = branch.getSupportFragmentManager().getFragments();
        // Fragment 0 is the introduction, filled from get_root with the branch id.
        assertTrue(fragments.get(0) instanceof IntroduceFragment);
        WebView introduction = fragments.get(0).getView().findViewById(R.id.wv);
        waitFor(() -> shadowOf(introduction).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(introduction).getLastLoadDataWithBaseURL().data.contains("<p>现有党员四十二名。</p>"));
        assertEquals("2", backend.received("get_root").get(0).get("id"));
        // Fragment 1 is the first news tab; its list must get two rows.
        RecyclerView news = fragments.get(1).getView().findViewById(R.id.rv);
        waitFor(() -> news.getAdapter().getItemCount() == 2);
    }

    /** Rules: an error reply shows 获取失败; a refused connection shows the exception's message. */
    @Test
    public void errorReplyAndFailedConnectionReachTheScreen() throws Exception {
        // Id 999 draws an error reply from the backend, which must surface as the generic failure
        // toast.
        Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("id", 999)).setup();
        waitForToast("获取失败");
        // Starting on port 0 and stopping at once yields a URL with no listener, so connections to
        // it are refused.
        Backend dead = Backend.start(0);
        dead.stop();
        // Points the app's server property at the dead URL so its next request fails the same way.
        System.setProperty("xz.server", dead.url());
        String message = null;
        // A direct connection captures the exact exception message the app is expected to show.
        try {
            ((HttpURLConnection) new URL(dead.url() + "/xz/get_newsbyid").openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            message = e.getMessage();
        }
        Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("id", 1)).setup();
        waitForToast(message);
    }

    /**
     * Grid item 0 opens ClassifyActivity with four tabs; the type-1 tab is found by its argument
     * rather than by position, and the method returns once its first ten rows arrive.
     */
    private View openCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gv);
        grid.performItemClick(null, 0, 0);
        ClassifyActivity classify = next(main, ClassifyActivity.class);
        assertEquals(4, ((TabLayout) classify.findViewById(R.id.tl)).getTabCount());
        waitFor(() -> asked("find_main_news", "type", "1").size() == 1);
        Fragment tab = classify.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsFragment && f.getArguments().getInt("type") == 1).findFirst().get();
        RecyclerView list = tab.getView().findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        return tab.getView();
    }

    /**
     * Opens the first row's news; the list's context is the ClassifyActivity that queued the
     * intent.
     */
    private NewsActivity openNews() {
        RecyclerView list = openCategory().findViewById(R.id.rv);
        row(list, 0).findViewById(R.id.ll).performClick();
        return next((Activity) list.getContext(), NewsActivity.class);
    }

    /**
     * Pops the next started intent from the given activity, checks its target and builds that
     * activity with the same intent, so extras carry over.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Requests recorded under one name whose parameter key equals value; requests without that key
     * are dropped.
     */
    private List<Map<String, String>> asked(String name, String key, String value) {
        return backend.received(name).stream().filter(m -> value.equals(m.get(key))).collect(Collectors.toList());
    }

    /**
     * Measuring and laying out at a fixed 480 by 800 gives the detached list a size; scrolling
     * then laying out again binds the target row, otherwise an off-screen position has no view
     * holder.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text of a TextView inside a row by its id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
