/*
 * Exercises the home tab and the four order-list screens under Robolectric against the base
 * class's test server, whose order store each test edits before it acts. A test logs in, builds
 * MainActivity and waits for the home list's adapter. It then clicks through to a list activity,
 * taps a row's action button or drags a list, and checks badges, list headers, toasts, sounds and
 * the server's stored orders. Two pieces of state outlive a single call: StampCanvas.texts, which
 * is static, and the players list that recordSounds' listener fills and sounds() drains. restore()
 * resets the camera switch after every test.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import carinfo.cjspd.com.carinfo.activity.AllTaskListActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackListActivity;
import carinfo.cjspd.com.carinfo.activity.SignListActivity;
import carinfo.cjspd.com.carinfo.activity.WaitListActivity;
import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.bean.ViewOrderInfo;
import carinfo.cjspd.com.carinfo.fragment.HomeFragment;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

/** Issue 5: the Home tab, the order lists, deliver and sign (with a photo). */
@Config(shadows = {FeedbackTest.JpegCamera.class, HomeListsTest.StampCanvas.class})
public class HomeListsTest extends AppTestBase {

    /** Robolectric's legacy graphics draw no pixels; this canvas keeps the texts drawn. */
    @Implements(Canvas.class)
    public static class StampCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so it survives across tests and every canvas writes into it; the stamp test
         * clears it before signing so index 0 is the first text drawn for that photo.
         */
        static final List<String> texts = new ArrayList<String>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // The text is recorded before the legacy canvas handles the call, so the list keeps
            // the order in which the stamp lines were drawn.
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    // Appended to by the create listener set in recordSounds, in the order the players are made;
    // sounds() empties it.
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @After
    public void restore() {
        // The static switch is set to "true" by the no-camera test; putting it back keeps later
        // tests on the photo path.
        SpdUtil.Without_Call_Camara = "false";
    }

    // Fixed password for every user; setup() runs the full lifecycle, and the wait means the home
    // list has bound data before any assertion reads it.
    MainActivity home(String user) throws Exception {
        login(user, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(list(main, R.id.fragment_home_list));
        return main;
    }

    // Checks only that an adapter exists, which marks the first load as done; it says nothing
    // about how many rows arrived.
    static void loaded(final ListView lv) throws Exception {
        waitFor("list", new Callable<Boolean>() {
            public Boolean call() { return lv.getAdapter() != null; }
        });
    }

    <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        T a = next(from, type);
        // All four list screens use the same list id, so one wait serves every type passed here.
        loaded(list(a, R.id.activity_all_task_listview));
        return a;
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String header(ListView lv) {
        // Item 0 is the header cell; building it fresh with a null convertView reflects the
        // adapter's current data, for example "共 3 单" or the no-data text.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cell_header_title)).getText().toString();
    }

    static List<String> orderNos(ListView lv) {
        List<String> nos = new ArrayList<String>();
        ListAdapter a = lv.getAdapter();
        // Non-order items such as the header are skipped, so the result holds only order numbers,
        // in adapter order.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof ViewOrderInfo) nos.add(((ViewOrderInfo) a.getItem(i)).getOrderNo());
        return nos;
    }

    // Returns a freshly built view of the first matching row; views already on screen are not
    // reused.
    static View row(ListView lv, String orderNo) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof ViewOrderInfo && ((ViewOrderInfo) a.getItem(i)).getOrderNo().equals(orderNo))
                return a.getView(i, null, lv);
        // The message lists the order numbers that were present, so a failing lookup shows what
        // the list held.
        throw new AssertionError("no row " + orderNo + " in " + orderNos(lv));
    }

    static void tap(ListView lv, String orderNo) {
        // Clicks the row's action button, which in these tests starts delivering or signing
        // depending on the screen.
        row(lv, orderNo).findViewById(R.id.task_item_action_button).performClick();
    }

    /** Pulls the list down past its header height and lets go. */
    static void pull(ListView lv) {
        // Every event carries the same down and event time, so the drag is judged by distance
        // alone.
        long t = SystemClock.uptimeMillis();
        // Each pair is {action, y} with x fixed at 50; the finger goes down at 10, moves to 60 and
        // then to 600, a 590-pixel drag, and lifts at 600. The float action is cast back to int.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 50, e[1], 0));
    }

    /** Counts the sounds played from now on (SpdUtil.playMedia creates a player per sound). */
    void recordSounds() {
        // Every data source is given a duration of 100 and a preparation delay of 0, so a player
        // made for any raw resource can be prepared and started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(100, 0); }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            // Only players created after this call are recorded.
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) { players.add(shadow); }
        });
    }

    List<Integer> sounds() {
        List<Integer> ids = new ArrayList<Integer>();
        // Resource ids are collected in creation order, and clearing the list means the next call
        // reports only sounds made after this one.
        for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
        players.clear();
        return ids;
    }

    @Test
    public void homeShowsTheCountsAndOrdersAndPullReloads() throws Exception {
        final MainActivity main = home("13800000001");
        // Wait, sign and feedback badges in that order.
        assertEquals(Arrays.asList("3", "2", "2"), Arrays.asList(text(main, R.id.home_badge_wait),
                text(main, R.id.home_badge_sign), text(main, R.id.home_badge_feekback)));
        final ListView lv = list(main, R.id.fragment_home_list);
        // The home list for this user holds seven orders.
        assertEquals(7, orderNos(lv).size());
        // a new order (to deliver) that is neither urgent nor overdue carries the "new" flag
        assertEquals(R.drawable.flag_new, shadowOf(row(lv, "RW1703-1").findViewById(R.id.task_hint_flag_icon).getBackground()).getCreatedFromResId());
        // over 99 shows "99+", under 1 shows nothing
        for (int i = 0; i < 100; i++) server.store.orders.add(order("PS1701"));
        // Removing the SIGN-status orders empties the feedback stage while leaving the sign badge
        // at 2, so the wait badge goes to 3 + 100 = 103, shown as "99+", and the feedback badge is
        // left empty.
        for (Iterator<JSONObject> it = server.store.orders.iterator(); it.hasNext(); )
            if ("SIGN".equals(it.next().getString("dispatchStatus"))) it.remove();
        pull(lv);
        waitFor("99+", new Callable<Boolean>() {
            public Boolean call() { return "99+".equals(text(main, R.id.home_badge_wait)); }
        });
        assertEquals("", text(main, R.id.home_badge_feekback));
        assertEquals("2", text(main, R.id.home_badge_sign));
        // the spinner ended: a second pull reloads again
        order("PS1704").put("dispatchStatus", "SIGN");
        pull(lv);
        waitFor("sign count 1", new Callable<Boolean>() {
            public Boolean call() { return "1".equals(text(main, R.id.home_badge_sign)); }
        });
    }

    @Test
    public void anOrderWithoutAVolumeShowsZero() throws Exception {
        // With grossCube gone the volume is formatted with two decimals as 0.00 rather than
        // failing or showing blank.
        order("PS1701").remove("grossCube");
        MainActivity main = home("13800000001");
        View row = row(list(main, R.id.fragment_home_list), "PS1701");
        assertEquals("共2单 19件 体积0.00m³", ((TextView) row.findViewById(R.id.task_item_description_text)).getText().toString());
    }

    @Test
    public void aFailedPullSaysSoAndTheNextPullReloads() throws Exception {
        final MainActivity main = home("13800000001");
        ListView lv = list(main, R.id.fragment_home_list);
        PreferencesUtil.updateLoginServer(server.url() + "/none"); // the server answers 404
        pull(lv);
        waitForToast("网络出错");
        PreferencesUtil.updateLoginServer(server.url());
        order("PS1704").put("dispatchStatus", "SIGN");
        pull(lv);
        // The sign badge can only change if the list is reloaded after the failed pull.
        waitFor("sign count 1", () -> "1".equals(text(main, R.id.home_badge_sign)));
    }

    @Test
    public void aRecreatedMainShowsTheHomeTabOnce() throws Exception {
        login("13800000001", "123456");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() destroys the activity and builds it again from saved state, which is where a
        // restored HomeFragment could be shown alongside a newly added one.
        MainActivity main = c.recreate().get();
        int homes = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment && !f.isHidden()) homes++;
        assertEquals(1, homes);
    }

    @Test
    public void eachListShowsTheOrdersOfItsStage() throws Exception {
        MainActivity main = home("13800000001");
        // The view ids are spelled "frament" in the resources.
        main.findViewById(R.id.frament_home_wait).performClick();
        WaitListActivity wait = open(main, WaitListActivity.class);
        assertEquals("待发车", wait.getTitle());
        assertEquals("共 3 单", header(list(wait, R.id.activity_all_task_listview)));
        assertEquals(Arrays.asList("PS1701", "RW1702-1", "RW1703-1"), orderNos(list(wait, R.id.activity_all_task_listview)));

        main.findViewById(R.id.frament_home_sign).performClick();
        SignListActivity sign = open(main, SignListActivity.class);
        assertEquals("共 2 单", header(list(sign, R.id.activity_all_task_listview)));
        assertEquals(Arrays.asList("PS1704", "RW1705-1"), orderNos(list(sign, R.id.activity_all_task_listview)));

        main.findViewById(R.id.frament_home_feekback).performClick();
        FeekbackListActivity feedback = open(main, FeekbackListActivity.class);
        assertEquals("共 2 单", header(list(feedback, R.id.activity_all_task_listview)));
        assertEquals(Arrays.asList("PS1706", "RW1707-1"), orderNos(list(feedback, R.id.activity_all_task_listview)));

        ListView hot = list(main, R.id.fragment_home_list);
        // The header row of the home list holds the link to the all-orders screen.
        hot.getAdapter().getView(0, null, hot).findViewById(R.id.fragment_home_all_task_ll).performClick();
        AllTaskListActivity all = open(main, AllTaskListActivity.class);
        assertEquals(7, orderNos(list(all, R.id.activity_all_task_listview)).size());
    }

    @Test
    public void aNetworkErrorOnThePullSaysSoAndEndsThePull() throws Exception {
        MainActivity main = home("13800000001");
        ListView hot = list(main, R.id.fragment_home_list);
        hot.getAdapter().getView(0, null, hot).findViewById(R.id.fragment_home_all_task_ll).performClick();
        final ListView lv = list(open(main, AllTaskListActivity.class), R.id.activity_all_task_listview);
        String url = PreferencesUtil.loginServer();
        // Loopback port 1 is chosen so the connection itself fails instead of the server
        // answering.
        PreferencesUtil.updateLoginServer("http://127.0.0.1:1/drv");
        pull(lv);
        waitForToast("网络出错");
        // After the failure the list keeps the seven rows it already had.
        assertEquals(7, orderNos(lv).size());
        PreferencesUtil.updateLoginServer(url);
        // Dropping one order makes a successful reload visible as six rows.
        server.store.orders.remove(order("PS1707"));
        pull(lv);
        waitFor("reload", new Callable<Boolean>() {
            public Boolean call() { return orderNos(lv).size() == 6; }
        });
    }

    @Test
    public void aFailedFeedbackListPullSaysSoAndAPullAfterwardsReloads() throws Exception {
        MainActivity main = home("13800000001");
        main.findViewById(R.id.frament_home_feekback).performClick();
        final ListView lv = list(open(main, FeekbackListActivity.class), R.id.activity_all_task_listview);
        PreferencesUtil.updateLoginServer("http://127.0.0.1:1/drv");
        pull(lv);
        waitForToast("网络出错");
        PreferencesUtil.updateLoginServer(server.url());
        // With PS1706 gone the feedback header falls from "共 2 单" to "共 1 单" only after a real
        // reload.
        server.store.orders.remove(order("PS1706"));
        pull(lv);
        waitFor("reload", new Callable<Boolean>() {
            public Boolean call() { return "共 1 单".equals(header(lv)); }
        });
    }

    @Test
    public void deliverMovesTheOrderOnAndReloadsTheList() throws Exception {
        MainActivity main = home("13800000001");
        main.findViewById(R.id.frament_home_wait).performClick();
        WaitListActivity wait = open(main, WaitListActivity.class);
        final ListView lv = list(wait, R.id.activity_all_task_listview);
        tap(lv, "PS1701");
        waitForToast("发车成功");
        // The server store records the new status as soon as the deliver request is served.
        assertEquals("DELIVER", order("PS1701").getString("dispatchStatus"));
        waitFor("reload", new Callable<Boolean>() {
            // PS1701 has left the wait stage, so the header goes from 3 orders to 2.
            public Boolean call() { return "共 2 单".equals(header(lv)); }
        });
    }

    @Test
    public void signWithAStampedPhotoFromHomeSignListAndAllList() throws Exception {
        MainActivity main = home("13800000001");
        StampCanvas.texts.clear();
        // The returned attachment is the record the server stored for the uploaded photo.
        JSONObject attachment = signWithPhoto(main, list(main, R.id.fragment_home_list), "PS1704", "PS1704");
        assertEquals("PS1704", attachment.getString("dispatchNo"));
        assertEquals("6", attachment.getString("attachmentType"));
        assertTrue(StampCanvas.texts.toString(), StampCanvas.texts.contains("单号: PS1704"));
        // The first ten characters of the current date must appear on the first stamped line,
        // right after the time label.
        assertTrue(StampCanvas.texts.toString(), StampCanvas.texts.get(0).startsWith("时间: " + SpdUtil.getCurrentDate().substring(0, 10)));

        main.findViewById(R.id.frament_home_sign).performClick();
        SignListActivity sign = open(main, SignListActivity.class);
        assertEquals("RW1705-1", signWithPhoto(sign, list(sign, R.id.activity_all_task_listview), "RW1705-1", "PS1705").getString("taskNo"));

        // PS1702 and its first task are both set to DELIVER so that its row, RW1702-1, offers
        // signing on the all-orders screen.
        order("PS1702").put("dispatchStatus", "DELIVER");
        order("PS1702").getJSONArray("orderTaskList").getJSONObject(0).put("taskStatus", "DELIVER");
        ListView hot = list(main, R.id.fragment_home_list);
        hot.getAdapter().getView(0, null, hot).findViewById(R.id.fragment_home_all_task_ll).performClick();
        AllTaskListActivity all = open(main, AllTaskListActivity.class);
        signWithPhoto(all, list(all, R.id.activity_all_task_listview), "RW1702-1", "PS1702");
    }

    @Test
    public void signWithoutCameraAndTheHintSoundsFollowTheSwitch() throws Exception {
        // With the switch on, signing skips the camera; restore() turns it back off.
        SpdUtil.Without_Call_Camara = "true";
        MainActivity main = home("13800000001");
        recordSounds();
        // "0" turns hint sounds off, so neither opening the list nor signing should create a
        // player.
        PreferencesUtil.updatPlayHintSound("0");
        main.findViewById(R.id.frament_home_sign).performClick();
        SignListActivity sign = open(main, SignListActivity.class);
        tap(list(sign, R.id.activity_all_task_listview), "PS1704");
        waitForToast("签收成功");
        waitStatus("PS1704", "SIGN");
        // No camera activity was started for this sign.
        assertNull(shadowOf(sign).getNextStartedActivity());
        assertEquals(new ArrayList<Integer>(), sounds());

        PreferencesUtil.updatPlayHintSound("1");
        main.findViewById(R.id.frament_home_sign).performClick();
        sign = open(main, SignListActivity.class);
        // With sounds on, opening the sign list plays one hint.
        assertEquals(Arrays.asList(R.raw.daiqianshou), sounds());
        // Clearing toasts keeps the earlier "签收成功" from satisfying the next wait.
        ShadowToast.reset();
        tap(list(sign, R.id.activity_all_task_listview), "RW1705-1");
        waitForToast("签收成功");
        assertEquals(Arrays.asList(R.raw.qianshou), sounds());
    }

    @Test
    public void aViewerSeesTheListsWithoutActionButtons() throws Exception {
        // This user sees eight orders, and every row on both screens hides the action and feedback
        // buttons.
        MainActivity main = home("13800000004");
        ListView hot = list(main, R.id.fragment_home_list);
        assertEquals(8, orderNos(hot).size());
        main.findViewById(R.id.frament_home_wait).performClick();
        ListView wait = list(open(main, WaitListActivity.class), R.id.activity_all_task_listview);
        assertEquals("共 4 单", header(wait));
        for (ListView lv : new ListView[]{hot, wait})
            for (String no : orderNos(lv)) {
                View row = row(lv, no);
                assertEquals(View.GONE, row.findViewById(R.id.cell_task_action_ll).getVisibility());
                assertEquals(View.GONE, row.findViewById(R.id.task_item_feekback_button).getVisibility());
            }
    }

    @Test
    public void anExpiredSessionOnAListGoesToTheLoginScreen() throws Exception {
        MainActivity main = home("13800000001");
        // Replacing the stored session makes the next list request come back as expired.
        server.store.sessions.put("13800000001", "expired");
        main.findViewById(R.id.frament_home_sign).performClick();
        // next() rather than open(), because this list never gets an adapter.
        next(main, SignListActivity.class);
        waitFor("logout", new Callable<Boolean>() {
            public Boolean call() { return !UserSession.getInstance().isLoggedIn(); }
        });
        assertEquals("push", started(main, LoginActivity.class).getStringExtra("loginType"));
    }

    @Test
    public void anEmptyListShowsTheServersMessageAndNoData() throws Exception {
        // This user has no orders, so the toast carries the server's message and the header shows
        // the no-data text.
        MainActivity main = home("13800000003");
        main.findViewById(R.id.frament_home_sign).performClick();
        SignListActivity sign = open(main, SignListActivity.class);
        waitForToast("暂无订单");
        assertEquals("没有数据", header(list(sign, R.id.activity_all_task_listview)));
    }

    @Test
    public void aCancelledCameraSendsNothing() throws Exception {
        MainActivity main = home("13800000001");
        main.findViewById(R.id.frament_home_sign).performClick();
        SignListActivity sign = open(main, SignListActivity.class);
        tap(list(sign, R.id.activity_all_task_listview), "RW1705-1");
        Intent request = started(sign, WaterCameraActivity.class);
        // The camera is built from a copy of the request so its extras match what the sign list
        // sent.
        WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, new Intent(request)).setup().get();
        camera.findViewById(R.id.title_left_button).performClick();
        assertTrue(camera.isFinishing());
        // The camera's cancel result is handed back to the sign list as if the camera had
        // returned.
        shadowOf(sign).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Thread.sleep(300);
        // The pause and the idle let any work posted after the result reach the main thread before
        // the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals("ARRIVE", order("PS1705").getString("dispatchStatus"));
        // The order keeps its ARRIVE status and no file whose key contains the task number reaches
        // the server.
        assertFalse(server.store.files.keySet().toString().contains("RW1705"));
    }
}
