/*
 * Tests the dispatch detail screen (MultiTaskDetailActivity) and the task detail screen
 * (SingleTaskDetailActivity). They check what each screen shows from server.store.orders, reloads
 * by pulling down, delivering and signing (signing goes through the camera), phone and route
 * links, viewer permissions and error toasts. Screens are reached either by logging in and tapping
 * a row of AllTaskListActivity (openFromList) or by building SingleTaskDetailActivity from an
 * explicit intent (openTask). Both detail lists wrap their real adapter in a
 * HeaderViewListAdapter, so adapter unwraps it and row builds each row through it to find one by
 * its text. Tests change the stored orders directly and then pull the list so the screen reloads
 * them.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.AllTaskListActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackDetailActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackHistoryActivity;
import carinfo.cjspd.com.carinfo.activity.MultiTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.SingleTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;

/** 派车单详情与任务详情: 从订单列表的行打开, 经替身服务器读写 */
public class TaskDetailTest extends AppTestBase {

    /** 登录后打开全部订单, 点显示为 showNo 的行, 建出它打开的详情页 */
    private <T extends Activity> T openFromList(String user, String showNo, Class<T> type) throws Exception {
        // Every user logs in with the same password.
        login(user, "123456");
        final ListView list = (ListView) Robolectric.buildActivity(AllTaskListActivity.class).setup().get()
                .findViewById(R.id.activity_all_task_listview);
        // The order list has an adapter only once the orders have arrived, so the row is looked up
        // after that.
        waitFor("orders", new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter() != null; }
        });
        View row = row(list, R.id.task_item_no_text, showNo);
        row.findViewById(R.id.task_item_conent_ll).performClick();
        // The list's context is the AllTaskListActivity, and the detail screen is built from what
        // that activity started.
        return detail((Activity) list.getContext(), type);
    }

    private <T extends Activity> T detail(Activity from, Class<T> type) throws Exception {
        final T a = next(from, type);
        // A detail screen counts as loaded once its list has an adapter.
        waitFor("detail", new Callable<Boolean>() {
            public Boolean call() { return adapter(list(a)) != null; }
        });
        return a;
    }

    private static ListView list(Activity a) {
        // The two detail screens use different list ids, picked by the activity's class.
        return (ListView) a.findViewById(a instanceof MultiTaskDetailActivity
                ? R.id.activity_multi_task_detail_list : R.id.activity_single_task_detail_list);
    }

    private static Adapter adapter(ListView list) {
        // Returns null while no adapter is set; any adapter other than HeaderViewListAdapter would
        // throw ClassCastException.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** 列表中某个 TextView 显示 text 的那一行(经列表自己的适配器建出) */
    private static View row(ListView list, int id, String text) {
        Adapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, so it always shows the adapter's
            // current data.
            View v = adapter.getView(i, null, list);
            if (text.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        // Fails the test with the text when no row shows it.
        throw new AssertionError("no row " + text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JSONObject dispatch(String no) {
        // Linear search by dispatchNo; null when absent, so task would then throw.
        for (JSONObject d : server.store.orders) if (d.getString("dispatchNo").equals(no)) return d;
        return null;
    }

    private JSONObject task(String dispatchNo, int i) {
        // i is the task's position in the dispatch's orderTaskList, not its number.
        return dispatch(dispatchNo).getJSONArray("orderTaskList").getJSONObject(i);
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Sends one gesture with a shared timestamp at x 10: down at y 0, moves to 30 and then
        // 400, up at 400. This downward drag is what the tests use to make the list reload.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 10, e[1], 0));
    }

    @Test
    public void dispatchRowOpensHeaderAndTasksWithGoodsAndPullReloads() throws Exception {
        final MultiTaskDetailActivity a = openFromList("13800000001", "PS1701", MultiTaskDetailActivity.class);
        assertEquals("PS1701", text(a, R.id.cell_detail_header_taskNo));
        assertEquals("上海", text(a, R.id.cell_detail_header_direction));
        // The header shows the dispatch number, its direction and the stored updateDate.
        assertEquals(dispatch("PS1701").getString("updateDate"), text(a, R.id.cell_detail_header_time));
        final ListView list = list(a);
        assertEquals(2, adapter(list).getCount());
        View row = row(list, R.id.cell_detail_taskNo, "SO1701-1");
        assertEquals("待发车", text(row, R.id.cell_detail_task_status));
        assertEquals("杭州市西湖区文三路100号", text(row, R.id.cell_detail_address_text));
        View goods = row.findViewById(R.id.cell_detail_gods_ll);
        // The goods section of a task row starts collapsed and opens when the arrow is tapped.
        assertEquals(View.GONE, goods.getVisibility());
        row.findViewById(R.id.cell_detail_arrow_ll).performClick();
        assertEquals(View.VISIBLE, goods.getVisibility());
        View first = ((ListView) goods.findViewById(R.id.cell_detail_task_listview)).getAdapter().getView(0, null, list);
        assertEquals("液晶电视", text(first, R.id.cell_gods_name));
        assertEquals("10", text(first, R.id.cell_gods_number));

        // 服务器上第一个任务已发车, 下拉后列表跟着变
        task("PS1701", 0).put("taskStatus", "DELIVER");
        pull(list);
        waitFor("reload", new Callable<Boolean>() {
            // The row is rebuilt on every poll so that it shows the status after the reload.
            public Boolean call() { return "待签收".equals(text(row(list, R.id.cell_detail_taskNo, "SO1701-1"), R.id.cell_detail_task_status)); }
        });
    }

    @Test
    public void wholeDispatchDeliversAndTaskRowDeliversOnlyItsTask() throws Exception {
        final MultiTaskDetailActivity a = openFromList("13800000001", "PS1701", MultiTaskDetailActivity.class);
        Button header = (Button) a.findViewById(R.id.cell_detail_header_button);
        assertEquals("整单发车", header.getText().toString());
        // A task row's button delivers only that task: the first task stays DISPATCH while the
        // second becomes DELIVER.
        row(list(a), R.id.cell_detail_taskNo, "SO1701-2").findViewById(R.id.cell_detail_action_button).performClick();
        waitForToast("发车成功");
        assertEquals("DISPATCH", task("PS1701", 0).getString("taskStatus"));
        assertEquals("DELIVER", task("PS1701", 1).getString("taskStatus"));
        waitFor("reload", new Callable<Boolean>() {
            public Boolean call() { return "待签收".equals(text(row(list(a), R.id.cell_detail_taskNo, "SO1701-2"), R.id.cell_detail_task_status)); }
        });
        // Clears the earlier 发车成功 toast so the next wait sees only the header button's toast.
        ShadowToast.reset();
        header.performClick();
        waitForToast("发车成功");
        assertEquals("DELIVER", dispatch("PS1701").getString("dispatchStatus"));
        // The whole-dispatch delivery also moves the still-waiting first task to DELIVER.
        assertEquals("DELIVER", task("PS1701", 0).getString("taskStatus"));
        a.findViewById(R.id.title_right_button).performClick();
        Intent feedback = started(a, FeekbackActivity.class);
        // The title button opens the feedback form for the dispatch, with orderType DISPATCH.
        assertEquals("DISPATCH", feedback.getStringExtra("orderType"));
        assertEquals("PS1701", feedback.getStringExtra("dispatchNo"));
    }

    @Test
    public void aTaskRowDeliversItsOwnTaskAfterTheListReloads() throws Exception {
        final MultiTaskDetailActivity a = openFromList("13800000001", "PS1701", MultiTaskDetailActivity.class);
        // 服务器上第一个任务移出了调度单, 下拉后第二个任务排在第一行
        dispatch("PS1701").getJSONArray("orderTaskList").remove(0);
        // Once the first task is removed on the server, the second one reloads into row 0.
        pull(list(a));
        waitFor("reload", new Callable<Boolean>() {
            public Boolean call() { return adapter(list(a)).getCount() == 1; }
        });
        row(list(a), R.id.cell_detail_taskNo, "SO1701-2").findViewById(R.id.cell_detail_action_button).performClick();
        waitForToast("发车成功");
        // The button of the row shown as SO1701-2 delivers that task, now stored at index 0, and
        // not by its old position.
        assertEquals("DELIVER", task("PS1701", 0).getString("taskStatus"));
    }

    /** WaterCameraActivity 签收模式的返回: 一个附件的 JSON */
    private Intent photo(String dispatchNo, String taskNo) {
        // LinkedHashMap keeps the keys in insertion order in the JSON.
        Map<String, String> attachment = new LinkedHashMap<>();
        attachment.put("dispatchNo", dispatchNo);
        attachment.put("taskNo", taskNo);
        attachment.put("attachmentType", "6");
        // The file path points under the server's own URL.
        attachment.put("filePath", server.url() + "/userfiles/9_" + dispatchNo + ".jpg");
        attachment.put("fileName", dispatchNo + ".jpg");
        // The screen reads the attachment as a JSON string in the orderAttachment extra.
        return new Intent().putExtra("orderAttachment", JSON.toJSONString(attachment));
    }

    @Test
    public void taskRowAndWholeDispatchSignThroughTheCamera() throws Exception {
        final MultiTaskDetailActivity a = openFromList("13800000001", "PS1704", MultiTaskDetailActivity.class);
        // Tapping the row's button on a task awaiting signature starts the camera for a result
        // instead of sending anything.
        row(list(a), R.id.cell_detail_taskNo, "SO1704-1").findViewById(R.id.cell_detail_action_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WaterCameraActivity.class.getSimpleName(), camera.intent.getAction());
        // The row shows SO1704-1, yet the camera is given the task number RW1704-1.
        assertEquals("RW1704-1", camera.intent.getStringExtra("taskNo"));
        // Returns the photo as if the camera finished, which triggers the sign request.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, photo("PS1704", "RW1704-1"));
        waitForToast("签收成功");
        assertEquals("SIGN", task("PS1704", 0).getString("taskStatus"));
        // Only the task that was signed changes; the other stays DELIVER.
        assertEquals("DELIVER", task("PS1704", 1).getString("taskStatus"));

        ShadowToast.reset();
        Button header = (Button) a.findViewById(R.id.cell_detail_header_button);
        assertEquals("整单签收", header.getText().toString());
        header.performClick();
        camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WaterCameraActivity.class.getSimpleName(), camera.intent.getAction());
        // Whole-dispatch signing uses MultiTaskDetailActivity.requestCode and an empty taskNo.
        assertEquals(MultiTaskDetailActivity.requestCode, camera.requestCode);
        assertEquals("", camera.intent.getStringExtra("taskNo"));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, photo("PS1704", ""));
        waitForToast("签收成功");
        assertEquals("SIGN", dispatch("PS1704").getString("dispatchStatus"));
        // The dispatch now holds two attachments, and the second is the whole-dispatch photo.
        assertEquals(2, dispatch("PS1704").getJSONArray("orderAttachments").size());
        assertEquals("PS1704.jpg", dispatch("PS1704").getJSONArray("orderAttachments").getJSONObject(1).getString("fileName"));
        waitFor("no action", new Callable<Boolean>() {
            // After the reload nothing is left to act on, so the header button is hidden.
            public Boolean call() { return a.findViewById(R.id.cell_detail_header_button).getVisibility() == View.GONE; }
        });
    }

    @Test
    public void viewerSeesNoActionsAndTheTitleButtonOpensFeedbackHistory() throws Exception {
        MultiTaskDetailActivity a = openFromList("13800000004", "PS1704", MultiTaskDetailActivity.class);
        // This user gets no header button, no row actions and no feedback button.
        assertEquals(View.GONE, a.findViewById(R.id.cell_detail_header_button).getVisibility());
        View row = row(list(a), R.id.cell_detail_taskNo, "SO1704-1");
        assertEquals(View.GONE, row.findViewById(R.id.cell_task_action_ll).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.task_detail_feekback_button).getVisibility());
        // For this user the title button leads to the feedback history screen.
        a.findViewById(R.id.title_right_button).performClick();
        started(a, FeekbackHistoryActivity.class);
    }

    @Test
    public void taskOpensGoodsAddressesRouteAndFeedbacks() throws Exception {
        MultiTaskDetailActivity m = openFromList("13800000001", "PS1706", MultiTaskDetailActivity.class);
        // Tapping a row's body, rather than its button, opens the task detail.
        row(list(m), R.id.cell_detail_taskNo, "SO1706-1").findViewById(R.id.cell_detail_ll).performClick();
        SingleTaskDetailActivity a = detail(m, SingleTaskDetailActivity.class);
        assertEquals("SO1706-1", text(a, R.id.cell_detail_header_taskNo));
        ListView list = list(a);
        // The task detail's sections are, by position: 0 goods, 1 pickup address, 2 consignee, 3
        // route link, 4 feedbacks.
        Adapter sections = adapter(list);
        View goods = sections.getView(0, null, list);
        View first = ((ListView) goods.findViewById(R.id.cell_task_detail_task_listview)).getAdapter().getView(0, null, list);
        assertEquals("微波炉", text(first, R.id.cell_gods_name));
        assertEquals("12/12", text(first, R.id.cell_gods_number));
        View pickup = sections.getView(1, null, list), consignee = sections.getView(2, null, list);
        assertEquals("上海市松江区九亭镇", text(pickup, R.id.cell_address_content));
        assertEquals("合肥市蜀山区长江西路200号", text(consignee, R.id.cell_address_content));
        assertEquals("冯先生", text(consignee, R.id.cell_address_tell));

        sections.getView(3, null, list).performClick();
        Intent web = started(a, SpdWebViewActivity.class);
        String url = web.getStringExtra("url_key");
        // The route URL is built from loginServer, then the dispatch number, then the task number.
        assertEquals(PreferencesUtil.loginServer() + "/route/show/PS1706/RW1706-1", url);
        SpdWebViewActivity w = Robolectric.buildActivity(SpdWebViewActivity.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.webview_activity_webview)).getLastLoadedUrl());
        // Fetches the route page straight from the server; the \A delimiter reads the whole stream
        // as one token.
        String html = new Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The page lists this task's three stages and nothing of its sibling task RW1706-2.
        assertTrue(html, html.contains("RW1706-1") && html.contains("已派车") && html.contains("已发车") && html.contains("已签收"));
        assertFalse(html, html.contains("RW1706-2"));

        View feedbacks = sections.getView(4, null, list);
        assertEquals(View.VISIBLE, feedbacks.getVisibility());
        ListView fl = (ListView) feedbacks.findViewById(R.id.cell_feedback_listview);
        // Tapping a feedback row opens its detail with the feedback as JSON in orderFeedback.
        fl.performItemClick(fl.getAdapter().getView(0, null, fl), 0, 0);
        Intent detail = started(a, FeekbackDetailActivity.class);
        assertEquals("303", JSON.parseObject(detail.getStringExtra("orderFeedback")).getString("feedbackType"));
    }

    @Test
    public void callButtonsDialTheNumbers() throws Exception {
        MultiTaskDetailActivity m = openFromList("13800000001", "PS1701", MultiTaskDetailActivity.class);
        row(list(m), R.id.cell_detail_taskNo, "SO1701-2").findViewById(R.id.cell_detail_tel_button).performClick();
        Intent call = shadowOf(m).getNextStartedActivity();
        // Either the dial or the call action is accepted; only the number is fixed.
        assertTrue(call.getAction(), Intent.ACTION_DIAL.equals(call.getAction()) || Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:02160001701", call.getDataString());

        row(list(m), R.id.cell_detail_taskNo, "SO1701-2").findViewById(R.id.cell_detail_ll).performClick();
        SingleTaskDetailActivity a = detail(m, SingleTaskDetailActivity.class);
        ListView list = list(a);
        // In the task detail, sections 1 and 2 each have a phone area that dials its own number.
        adapter(list).getView(1, null, list).findViewById(R.id.cell_address_tel_ll).performClick();
        assertEquals("tel:02160001701", shadowOf(a).getNextStartedActivity().getDataString());
        adapter(list).getView(2, null, list).findViewById(R.id.cell_address_tel_ll).performClick();
        assertEquals("tel:13900000012", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedReloadShowsTheServersMessage() throws Exception {
        MultiTaskDetailActivity a = openFromList("13800000001", "PS1701", MultiTaskDetailActivity.class);
        JSONObject d = dispatch("PS1701");
        // Removing the dispatch makes the next reload fail with the server's message as a toast.
        server.store.orders.remove(d);
        pull(list(a));
        waitForToast("订单不存在");
        // 没有派车单可发: 按钮隐去, 下拉已结束
        final View header = a.findViewById(R.id.cell_detail_header_button);
        assertEquals(View.GONE, header.getVisibility());
        // Putting the dispatch back and pulling again restores the button.
        server.store.orders.add(d);
        pull(list(a));
        waitFor("button back", new Callable<Boolean>() {
            public Boolean call() { return header.getVisibility() == View.VISIBLE; }
        });
    }

    /** 任务详情, 以允许操作的 allowAction 打开 */
    private SingleTaskDetailActivity openTask(final String user, String dispatchNo, String taskNo) throws Exception {
        login(user, "123456");
        // The detail's first request needs the logged-in session, so the screen is built only once
        // the session carries this user.
        waitFor("login " + user, new Callable<Boolean>() {
            public Boolean call() { return user.equals(UserSession.getInstance().getLoginName()); }
        });
        // The action is the class's simple name, and the extras are the ones the screen reads;
        // allowAction "allow" lets its button act.
        Intent intent = new Intent(SingleTaskDetailActivity.class.getSimpleName()).putExtra("dispatchNo", dispatchNo)
                .putExtra("taskNo", taskNo).putExtra("orderType", "TASK").putExtra("orderStatus", "")
                .putExtra("allowAction", "allow").putExtra("orderNo", taskNo).putExtra("soundId", "0");
        final SingleTaskDetailActivity a = Robolectric.buildActivity(SingleTaskDetailActivity.class, intent).setup().get();
        waitFor("detail", new Callable<Boolean>() {
            public Boolean call() { return adapter(list(a)) != null; }
        });
        return a;
    }

    @Test
    public void taskButtonFollowsTheReloadedStatusAndHidesWhenAReloadFails() throws Exception {
        SingleTaskDetailActivity a = openTask("13800000001", "PS1701", "RW1701-1");
        final Button button = (Button) a.findViewById(R.id.cell_detail_header_button);
        assertEquals("整单发车", button.getText().toString());
        button.performClick();
        waitForToast("发车成功");
        assertEquals("DELIVER", task("PS1701", 0).getString("taskStatus"));
        // After a delivery the reload changes the same button to 整单签收.
        waitFor("sign label", new Callable<Boolean>() {
            public Boolean call() { return "整单签收".equals(button.getText().toString()); }
        });

        JSONObject d = dispatch("PS1701");
        server.store.orders.remove(d);
        pull(list(a));
        waitForToast("订单不存在");
        assertEquals(View.GONE, button.getVisibility());
        server.store.orders.add(d);
        String url = PreferencesUtil.loginServer();
        // An address where no server is expected to answer, so the reload fails with 网络出错; the
        // real address is restored afterwards for the next pull.
        PreferencesUtil.updateLoginServer("http://127.0.0.1:1/drv");
        pull(list(a));
        waitForToast("网络出错");
        PreferencesUtil.updateLoginServer(url);
        pull(list(a));
        waitFor("button back", new Callable<Boolean>() {
            public Boolean call() { return button.getVisibility() == View.VISIBLE; }
        });
    }

    @Test
    public void taskSignWaitsForThePhotoAndAViewerHasNoButton() throws Exception {
        SingleTaskDetailActivity a = openTask("13800000001", "PS1705", "RW1705-1");
        final Button button = (Button) a.findViewById(R.id.cell_detail_header_button);
        assertEquals("整单签收", button.getText().toString());
        button.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled camera result sends nothing; after the sleep and idle the task is still
        // ARRIVE.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ARRIVE", task("PS1705", 0).getString("taskStatus"));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, photo("PS1705", "RW1705-1"));
        waitForToast("签收成功");
        assertEquals(1, dispatch("PS1705").getJSONArray("orderAttachments").size());
        waitFor("no action", new Callable<Boolean>() {
            public Boolean call() { return button.getVisibility() == View.GONE; }
        });

        // A second user, opened in the same test, gets no header button on the task detail.
        a = openTask("13800000004", "PS1704", "RW1704-1");
        assertEquals(View.GONE, a.findViewById(R.id.cell_detail_header_button).getVisibility());
    }

    @Test
    public void unknownTaskNumberShowsNoDetail() throws Exception {
        login("13800000001", "123456");
        // An empty dispatchNo and an unknown task number, with allowAction "prohibit".
        Intent intent = new Intent(SingleTaskDetailActivity.class.getSimpleName()).putExtra("dispatchNo", "")
                .putExtra("taskNo", "RW9999-1").putExtra("orderType", "TASK").putExtra("orderStatus", "DISPATCH")
                .putExtra("allowAction", "prohibit").putExtra("orderNo", "RW9999-1").putExtra("soundId", "0");
        SingleTaskDetailActivity a = Robolectric.buildActivity(SingleTaskDetailActivity.class, intent).setup().get();
        // The server's not-found toast appears, the header stays empty and the list never gets an
        // adapter.
        waitForToast("订单不存在");
        assertEquals("", text(a, R.id.cell_detail_header_taskNo));
        assertNull(list(a).getAdapter());
    }
}
