/*
 * Drives the self-service screens end to end under Robolectric. Each test signs user 1 in and
 * clicks a row of the self tab through fromSelf, then opens the activity the tab started with
 * open. It pumps the main looper until the Backend's replies show on screen, then checks both the
 * views and the form fields the Backend recorded through received. The inherited backend field is
 * the only server state and starts each test with no recorded calls, so received(name).get(0) is
 * that test's first request of that name. The sign and ballot helpers wrap open with the waits
 * those screens need.
 */
package xyz.welrara.tibet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.github.mikephil.charting.charts.BarChart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import stubs.backend.Backend;
import xyz.welrara.tibet.activity.BallotActivity;
import xyz.welrara.tibet.activity.ContentActivity;
import xyz.welrara.tibet.activity.FollowActivity;
import xyz.welrara.tibet.activity.LeaveActivity;
import xyz.welrara.tibet.activity.MainActivity;
import xyz.welrara.tibet.activity.MeetingActivity;
import xyz.welrara.tibet.activity.OptionActivity;
import xyz.welrara.tibet.activity.PayActivity;
import xyz.welrara.tibet.activity.PersonActivity;
import xyz.welrara.tibet.activity.PushActivity;
import xyz.welrara.tibet.activity.SignActivity;
import xyz.welrara.tibet.activity.StudyActivity;
import xyz.welrara.tibet.activity.VoteActivity;
import xyz.welrara.tibet.fragment.SelfFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SelfServicesTest extends TestSupport {

    /** Unpaid shows 未交; paying sends this month and the amount; reopened it shows 已交. */
    @Test
    public void payDuesForThisMonth() throws Exception {
        // The same intent is kept so the screen can be opened a second time later and read the
        // stored status afresh.
        Intent intent = fromSelf(R.id.ll2);
        PayActivity pay = open(PayActivity.class, intent);
        waitFor(() -> "未交".equals(text(pay, R.id.tv4)));
        // The year and month in yyyy年MM月 form; both the label and the years field of the request
        // must carry exactly this string.
        String month = new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(new Date());
        assertEquals(month, text(pay, R.id.tv1));
        ((TextView) pay.findViewById(R.id.et)).setText("50");
        pay.findViewById(R.id.b).performClick();
        waitForToast("交费成功");
        // received returns the recorded form fields in arrival order, so get(0) is the one pay_fee
        // this test sent.
        Map<String, String> sent = backend.received("pay_fee").get(0);
        assertEquals("1", sent.get("userId"));
        assertEquals(month, sent.get("years"));
        // The amount is compared as a number, so a request carrying "50" or "50.0" passes alike.
        assertEquals(50f, Float.parseFloat(sent.get("money")), 0);
        // A fresh PayActivity asks get_status again; pay_fee removed any earlier fee row for this
        // user and month and stored one with money 50, so the reply now reports pay true with that
        // amount.
        PayActivity again = open(PayActivity.class, intent);
        waitFor(() -> "已交".equals(text(again, R.id.tv4)));
        assertEquals(50f, Float.parseFloat(text(again, R.id.et)), 0);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.b).getVisibility());
    }

    /** Dues rules: an empty, zero or unreadable amount is refused and nothing is sent. */
    @Test
    public void payRefusesEmptyOrZeroAmount() throws Exception {
        PayActivity pay = open(PayActivity.class, fromSelf(R.id.ll2));
        waitFor(() -> "未交".equals(text(pay, R.id.tv4)));
        // Nothing has been typed yet, so this click meets the empty check first.
        pay.findViewById(R.id.b).performClick();
        assertEquals("交费金额不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) pay.findViewById(R.id.et)).setText("0");
        pay.findViewById(R.id.b).performClick();
        assertEquals("交费金额不能为0", ShadowToast.getTextOfLatestToast());
        ((TextView) pay.findViewById(R.id.et)).setText(".");
        // A lone "." is neither empty nor a number, so the screen is expected to answer with the
        // format message rather than the zero one.
        pay.findViewById(R.id.b).performClick();
        assertEquals("交费金额格式错误", ShadowToast.getTextOfLatestToast());
        // A request that must not happen gives nothing to wait for, so the looper simply runs for
        // 300 ms to let any stray request reach the Backend before the list is checked.
        settle(300);
        assertTrue(backend.received("pay_fee").isEmpty());
    }

    /** The study list; a row's download saves the backend file under its name and shows 已下载. */
    @Test
    public void studyFileDownloads() throws Exception {
        StudyActivity study = open(StudyActivity.class, fromSelf(R.id.ll3));
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Tibet");
        assertEquals("存储路径：" + dir.getPath(), text(study, R.id.tv));
        // The Backend pages by 10 rows, so a count of 10 means the first page (page 0) has been
        // bound.
        waitFor(() -> count(study) == 10);
        View row = row(study, 0);
        assertEquals("党章学习要点.txt", text(row, R.id.tv));
        assertEquals("两学一做学习资料.txt", text(row(study, 1), R.id.tv));
        assertEquals("下载", text(row, R.id.b));
        row.findViewById(R.id.b).performClick();
        waitForToast("下载成功！保存路径：" + dir.getPath());
        // The Backend serves this row's file from backend/files/s1.txt on the class path; reading
        // the same resource gives the exact bytes the saved file must hold.
        InputStream in = getClass().getClassLoader().getResourceAsStream("backend/files/s1.txt");
        byte[] expected = new byte[in.available()];
        assertEquals(expected.length, in.read(expected));
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "党章学习要点.txt").toPath()));
        // The row is fetched again after the download because the button text is rebound; the
        // second row, not downloaded, must still offer 下载.
        assertEquals("已下载", text(row(study, 0), R.id.b));
        assertEquals("下载", text(row(study, 1), R.id.b));
    }

    /** Study list rule: a page that failed to load is asked for again on the next scroll. */
    @Test
    public void studyPageThatFailedIsAskedAgain() throws Exception {
        StudyActivity study = open(StudyActivity.class, fromSelf(R.id.ll3));
        waitFor(() -> count(study) == 10);
        // With the server stopped the next page request fails; the toast count taken just before
        // lets the wait accept a new toast of any text.
        backend.stop();
        int toasts = ShadowToast.shownToastCount();
        drag(study.findViewById(R.id.rv));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // A new Backend comes up on a fresh port with no recorded calls, and the system property
        // is pointed at it so the app's next request reaches it.
        backend = Backend.start(0);
        System.setProperty("xz.server", backend.url());
        drag(study.findViewById(R.id.rv));
        waitFor(() -> count(study) == 11);
        // This is the first find_study the new Backend saw; page 1 shows the failed second page
        // was asked for again instead of being skipped, and its one row makes the count 10 + 1 =
        // 11.
        assertEquals("1", backend.received("find_study").get(0).get("page"));
    }

    /** The pushed notices; a row opens ContentActivity with its title, time and content. */
    @Test
    public void pushedNoticeOpens() throws Exception {
        PushActivity push = open(PushActivity.class, fromSelf(R.id.ll4));
        waitFor(() -> count(push) == 3);
        assertEquals("党费交纳提醒", text(row(push, 0), R.id.tv));
        row(push, 1).performClick();
        // open also asserts that the started intent targets ContentActivity, so a row that opened
        // another screen fails here.
        ContentActivity content = open(ContentActivity.class, shadowOf(push).getNextStartedActivity());
        assertEquals("主题党日活动通知", text(content, R.id.tv1));
        assertEquals("2024-06-10 08:00:00", text(content, R.id.tv2));
        assertEquals("本月主题党日活动定于月底举行。", text(content, R.id.tv3));
    }

    /** My branch's votes; an open ballot charts its options and takes one vote; reopened, no button. */
    @Test
    public void voteOnceWhileOpen() throws Exception {
        Intent intent = fromSelf(R.id.ll5);
        // The self tab passes 3 as the id extra, and the vote list sends that value as the
        // publisher field.
        assertEquals(3, intent.getIntExtra("id", 0));
        VoteActivity votes = open(VoteActivity.class, intent);
        waitFor(() -> count(votes) == 2);
        assertEquals("3", backend.received("find_vote").get(0).get("publisher"));
        assertEquals("郭沙居委会优秀党员评选", text(row(votes, 0), R.id.tv1));
        assertEquals("进行中", text(row(votes, 0), R.id.tv3));
        assertEquals("郭沙居委会支部工作测评", text(row(votes, 1), R.id.tv1));
        assertEquals("已结束", text(row(votes, 1), R.id.tv3));
        row(votes, 0).performClick();
        Intent ballotIntent = shadowOf(votes).getNextStartedActivity();
        // ballot opens the screen and waits on the chart's x axis before returning, so the labels
        // can be read right away.
        BallotActivity ballot = ballot(ballotIntent);
        BarChart chart = ballot.findViewById(R.id.bc);
        String[] options = {"扎西", "卓玛", "弃权"};
        // Formatting x index i must give option i's name, which shows the bars follow the option
        // order.
        for (int i = 0; i < options.length; i++) {
            assertEquals(options[i], chart.getXAxis().getValueFormatter().getFormattedValue(i, chart.getXAxis()));
        }
        assertEquals(View.VISIBLE, ballot.findViewById(R.id.b).getVisibility());
        ballot.findViewById(R.id.b).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is the second option; the Backend records its optionId as 2 in the
        // assertion below.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("投票成功");
        Map<String, String> sent = backend.received("add_number").get(0);
        assertEquals("1", sent.get("userId"));
        assertEquals("2", sent.get("optionId"));
        // A fresh BallotActivity asks for the vote again; add_number has added user 1 to the
        // chosen option's users, so the reloaded screen hides the vote button.
        assertEquals(View.INVISIBLE, ballot(ballotIntent).findViewById(R.id.b).getVisibility());
    }

    /** Vote rules: a closed vote hides the button; tapping an option's bar lists who chose it. */
    @Test
    public void closedVoteHidesButtonAndBarListsVoters() throws Exception {
        VoteActivity votes = open(VoteActivity.class, fromSelf(R.id.ll5));
        waitFor(() -> count(votes) == 2);
        row(votes, 1).performClick();
        BallotActivity ballot = ballot(shadowOf(votes).getNextStartedActivity());
        assertEquals(View.INVISIBLE, ballot.findViewById(R.id.b).getVisibility());
        BarChart chart = ballot.findViewById(R.id.bc);
        // The chart needs a size before a touch point can map onto a bar; only an ACTION_UP at
        // (100, 150) is sent, and the screen it opens must be the 满意 option's.
        chart.layout(0, 0, 400, 300);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 150, 0));
        OptionActivity option = open(OptionActivity.class, shadowOf(ballot).getNextStartedActivity());
        assertEquals("满意", option.getSupportActionBar().getTitle());
        GridView grid = option.findViewById(R.id.gv);
        // The grid holds one cell per user who chose that option, here two.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("扎西", text(grid.getAdapter().getView(0, null, grid), R.id.tv));
        assertEquals("卓玛", text(grid.getAdapter().getView(1, null, grid), R.id.tv));
    }

    /** My branch's meetings; an open one shows its place on the map and signs in on the spot. */
    @Test
    public void signInToMeetingOnTheSpot() throws Exception {
        // meetings opens the list from the self tab and waits until all three meeting rows are
        // bound.
        MeetingActivity meetings = meetings();
        assertEquals("3", backend.received("get_meeting").get(0).get("publisher"));
        assertEquals("郭沙居委会党支部主题党日", text(row(meetings, 0), R.id.tv1));
        assertEquals("正在进行", text(row(meetings, 0), R.id.tv3));
        row(meetings, 0).performClick();
        Intent signIntent = shadowOf(meetings).getNextStartedActivity();
        // The GPS fix is set before the sign-in screen opens, so a last known location at these
        // coordinates exists from the start; the same point is later checked as the map centre.
        locate(29.2372, 91.7665);
        SignActivity sign = sign(signIntent);
        // The Backend sets meeting times relative to the moment it started, so the test asks it
        // directly; substring(0, 16) keeps the yyyy-MM-dd HH:mm part of a yyyy-MM-dd HH:mm:ss
        // value.
        JSONObject meeting = call("get_meetingbyid", "id", "1").getJSONObject("meeting");
        assertEquals("会议名称：郭沙居委会党支部主题党日", text(sign, R.id.tv1));
        assertEquals("会议时间：" + meeting.getString("startTime").substring(0, 16) + "——"
                + meeting.getString("endTime").substring(0, 16), text(sign, R.id.tv2));
        assertEquals("会议地点：乃东区泽当镇郭沙居委会活动室", text(sign, R.id.tv3));
        // The map has no status until the screen has centred it, so the test waits before reading
        // the target.
        waitFor(() -> ((MapView) sign.findViewById(R.id.mv)).getMap().getMapStatus() != null);
        MapStatus status = ((MapView) sign.findViewById(R.id.mv)).getMap().getMapStatus();
        assertEquals(29.2372, status.target.latitude, 1e-6);
        assertEquals(91.7665, status.target.longitude, 1e-6);
        assertEquals(View.VISIBLE, sign.findViewById(R.id.b).getVisibility());
        // sign has already waited for the check_sign reply, so the button shown here reflects that
        // check.
        sign.findViewById(R.id.b).performClick();
        waitForToast("签到成功");
        assertEquals("1", backend.received("sign_add").get(0).get("userId"));
        assertEquals("1", backend.received("sign_add").get(0).get("meetingId"));
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.b).getVisibility());
        // A second SignActivity sends check_sign again; sign_add stored the user and meeting pair,
        // so the reply is true and the new screen hides its button too.
        assertEquals(View.INVISIBLE, sign(signIntent).findViewById(R.id.b).getVisibility());
    }

    /** Meeting sign-in rules: sign-in is closed for a meeting that is over or not yet near its start. */
    @Test
    public void signInClosedOutsideWindow() throws Exception {
        MeetingActivity meetings = meetings();
        assertEquals("已结束", text(row(meetings, 1), R.id.tv3));
        assertEquals("未开始", text(row(meetings, 2), R.id.tv3));
        // Rows 1 and 2 carry meeting ids other than 1, so sign does not wait for check_sign for
        // them, and the check below shows none was sent.
        for (int i = 1; i <= 2; i++) {
            row(meetings, i).performClick();
            SignActivity sign = sign(shadowOf(meetings).getNextStartedActivity());
            assertEquals(View.INVISIBLE, sign.findViewById(R.id.b).getVisibility());
        }
        assertTrue(backend.received("check_sign").isEmpty());
    }

    /** Meeting sign-in rules: no location fix gives 定位失败, a place ~1 km away 距离太远; nothing is sent. */
    @Test
    public void signInNeedsLocationWithin200Metres() throws Exception {
        MeetingActivity meetings = meetings();
        row(meetings, 0).performClick();
        SignActivity sign = sign(shadowOf(meetings).getNextStartedActivity());
        // The permission is granted but no last known location has been set in this test, so the
        // location read finds no fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sign.findViewById(R.id.b).performClick();
        waitForToast("定位失败");
        // 29.2462 is 0.009 degrees of latitude north of the meeting point at 29.2372; at about 111
        // km per degree that is roughly 1 km, well beyond 200 m.
        locate(29.2462, 91.7665);
        sign.findViewById(R.id.b).performClick();
        waitForToast("距离太远");
        settle(300);
        assertTrue(backend.received("sign_add").isEmpty());
        // Both refusals leave the button visible, so the member can try again.
        assertEquals(View.VISIBLE, sign.findViewById(R.id.b).getVisibility());
    }

    /** Leave: a date, days and reason are sent for the signed-in user; 提交成功. */
    @Test
    public void askForLeave() throws Exception {
        LeaveActivity leave = open(LeaveActivity.class, fromSelf(R.id.ll7));
        // pickDate returns the date as the screen formats it, and that string is also what the
        // request must carry.
        String date = pickDate(leave);
        assertEquals(date, text(leave, R.id.tv1));
        pickDays(leave, 3);
        assertEquals("3", text(leave, R.id.tv2));
        ((TextView) leave.findViewById(R.id.et)).setText("家中有事");
        leave.findViewById(R.id.b).performClick();
        waitForToast("提交成功");
        Map<String, String> sent = backend.received("app_leave").get(0);
        // The leave request names the user in the id field, not userId.
        assertEquals("1", sent.get("id"));
        assertEquals(date, sent.get("date"));
        assertEquals("3", sent.get("day"));
        assertEquals("家中有事", sent.get("reason"));
    }

    /** Leave rules: a missing date, days or reason is named and nothing is sent. */
    @Test
    public void leaveNeedsDateDaysAndReason() throws Exception {
        LeaveActivity leave = open(LeaveActivity.class, fromSelf(R.id.ll7));
        // Each click supplies one more field than the last, so the toasts come in the screen's
        // check order: date, then days, then reason.
        leave.findViewById(R.id.b).performClick();
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        pickDate(leave);
        leave.findViewById(R.id.b).performClick();
        assertEquals("请选择天数", ShadowToast.getTextOfLatestToast());
        pickDays(leave, 2);
        leave.findViewById(R.id.b).performClick();
        assertEquals("请填写请假理由", ShadowToast.getTextOfLatestToast());
        settle(300);
        assertTrue(backend.received("app_leave").isEmpty());
    }

    /** The grid of the users I follow; one opens their person page. */
    @Test
    public void followedMembersOpen() throws Exception {
        FollowActivity follow = open(FollowActivity.class, fromSelf(R.id.ll10));
        GridView grid = follow.findViewById(R.id.gv);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("1", backend.received("find_follow").get(0).get("id"));
        assertEquals("卓玛", text(grid.getAdapter().getView(0, null, grid), R.id.tv));
        assertEquals("次仁", text(grid.getAdapter().getView(1, null, grid), R.id.tv));
        // Position 1 is the second followed user; the started PersonActivity must carry that
        // user's id, 3.
        grid.performItemClick(null, 1, 0);
        Intent person = shadowOf(follow).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(3, person.getIntExtra("id", 0));
    }

    /** Signs user 1 in, opens the self tab of MainActivity, clicks the row and returns the started Intent. */
    private Intent fromSelf(int row) throws Exception {
        // The Backend's user_login matches both identity and password; this pair gives user id 1,
        // which the tests expect in their requests.
        signIn("540502198001010011", "123456");
        // setup runs the activity through create, start and resume, so its views and bottom
        // navigation exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bnv)).setSelectedItemId(R.id.self);
        // The tab switch is a fragment change that completes on the main looper, so it is run
        // briefly before the fragment's views are looked up.
        settle(50);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelfFragment) {
                fragment.getView().findViewById(row).performClick();
            }
        }
        // If no SelfFragment was attached, nothing was clicked and this returns null, which then
        // fails in open.
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the component first turns a row that started the wrong screen into a clear
        // class name mismatch.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private MeetingActivity meetings() throws Exception {
        MeetingActivity meetings = open(MeetingActivity.class, fromSelf(R.id.ll6));
        waitFor(() -> count(meetings) == 3);
        return meetings;
    }

    /** Opens the meeting's sign-in screen and waits for the meeting and, in its window, the sign check. */
    private SignActivity sign(Intent intent) {
        // The count before opening lets the wait below accept only the check_sign this screen
        // sends, not one from an earlier screen.
        int checks = backend.received("check_sign").size();
        SignActivity sign = open(SignActivity.class, intent);
        // tv1 starts out holding just the sign_name label; it grows longer once the meeting's name
        // has been appended from the reply.
        waitFor(() -> text(sign, R.id.tv1).length() > sign.getString(R.string.sign_name).length());
        // Meeting 1 is the one in its sign-in window, and only then does the screen send
        // check_sign; waitForReplies lets its reply be applied before the button is read.
        if (intent.getIntExtra("id", 0) == 1) {
            waitFor(() -> backend.received("check_sign").size() > checks);
            waitForReplies();
        }
        return sign;
    }

    private static BallotActivity ballot(Intent intent) {
        BallotActivity ballot = open(BallotActivity.class, intent);
        BarChart chart = ballot.findViewById(R.id.bc);
        waitFor(() -> chart.getXAxis().getValueFormatter() != null);
        return ballot;
    }

    private static void locate(double latitude, double longitude) {
        Application application = RuntimeEnvironment.getApplication();
        // The location read needs the fine-location permission, so it is granted along with the
        // fix.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // The app reads this as the GPS provider's last known location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Picks the day after tomorrow in the date dialog and returns it as the screen shows it. */
    private static String pickDate(LeaveActivity leave) {
        leave.findViewById(R.id.ll1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Two days ahead; Calendar.add carries into the next month and year, so the 30th of a
        // 30-day month becomes the 2nd of the next. DatePicker months are 0-based like
        // Calendar.MONTH, so the values pass straight through.
        day.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePicker) dialog.findViewById(R.id.dp)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.b2).performClick();
        // The same pattern the screen shows, with default-locale formatting as in the app.
        return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(day.getTime());
    }

    private static void pickDays(LeaveActivity leave, int days) {
        leave.findViewById(R.id.ll2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np)).setValue(days);
        // b2 confirms the dialog, after which the days row shows the chosen number.
        dialog.findViewById(R.id.b2).performClick();
    }

    private static int count(Activity activity) {
        // This is the adapter's item count, i.e. rows loaded so far, not rows on screen.
        return ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter().getItemCount();
    }

    /** The list row at that position, after laying the list out. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv);
        // A fixed 480 by 1600 layout binds the rows that fit; findViewHolderForAdapterPosition
        // gives null for a row outside it, so only those rows can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        // Both text overloads fail with a ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
