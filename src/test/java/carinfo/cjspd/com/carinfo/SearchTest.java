/*
 * Tests the search tab of the main screen: the search button and the keyboard search action, the
 * three drop-down filters, actions on result rows, and a session that has expired. openSearch logs
 * in, builds MainActivity, switches to the tab, and keeps the edit box and result list in fields
 * that every helper here reads, so each test calls it first. Results are judged by the title of
 * the list's first row, which is a header, and by the order numbers that orderNos (from
 * HomeListsTest) reads from the other rows. The camera is shadowed by FeedbackTest.JpegCamera for
 * the signing test.
 */
package carinfo.cjspd.com.carinfo;

import static carinfo.cjspd.com.carinfo.HomeListsTest.orderNos;
import static carinfo.cjspd.com.carinfo.HomeListsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.MultiTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.SingleTaskDetailActivity;

/** Issue 8: the 查询 tab. */
@Config(shadows = FeedbackTest.JpegCamera.class)
public class SearchTest extends AppTestBase {
    MainActivity main;
    EditText edit;
    ListView results;

    void openSearch() throws Exception {
        login("13800000001", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tv_click_query);
        // Runs the queued main-thread work so the search tab's views exist before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        edit = (EditText) main.findViewById(R.id.search_bar_edit);
        results = (ListView) main.findViewById(R.id.fragment_search_listview);
    }

    String header() {
        // Builds row 0, the header row, through the adapter and reads its title text.
        return ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.cell_header_title)).getText().toString();
    }

    void waitHeader(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            // The adapter is checked first because header() would throw on a list that has no
            // adapter yet.
            public Boolean call() { return results.getAdapter() != null && text.equals(header()); }
        });
    }

    /** Opens the tab's drop-down; returns its list. */
    ListView dropDown(int tab) {
        click(main, tab);
        // The drop-down appears as the latest PopupWindow the application showed; its list is
        // found inside the popup's content view.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_pop);
    }

    static List<String> choices(ListView popup) {
        List<String> texts = new ArrayList<String>();
        ListAdapter a = popup.getAdapter();
        // Each item is turned into a string with String.valueOf, so the list compares with plain
        // texts.
        for (int i = 0; i < a.getCount(); i++) texts.add(String.valueOf(a.getItem(i)));
        return texts;
    }

    void choose(int tab, String choice) {
        ListView popup = dropDown(tab);
        // The choice has to be one of the listed texts; indexOf gives -1 for any other text.
        int i = choices(popup).indexOf(choice);
        popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, i);
    }

    String tabText(int checkBox) {
        return ((CheckBox) main.findViewById(checkBox)).getText().toString();
    }

    @Test
    public void typingShowsTheButtonAndTheButtonOrKeyboardSearches() throws Exception {
        openSearch();
        View button = main.findViewById(R.id.fragment_search_button);
        // The search button stays invisible while the box is empty and appears as soon as text is
        // typed.
        assertEquals(View.INVISIBLE, button.getVisibility());
        edit.setText("PS170");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The prefix PS170 matches seven orders; the header row stays visible above them.
        waitHeader("共搜索到 7 单");
        assertEquals(View.VISIBLE, results.getAdapter().getView(0, null, results).getVisibility());
        assertEquals("PS1701", orderNos(results).get(0));

        edit.setText("WL88004");
        // The keyboard's search action searches just as the button does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitHeader("共搜索到 1 单");
        // WL88004 is not an order number, yet it finds PS1704, so the search looks at more than
        // the order number.
        assertEquals(Arrays.asList("PS1704"), orderNos(results));

        edit.setText("XYZ");
        button.performClick();
        // With no match the header shows 没有数据, stays visible, and no order rows follow it.
        waitHeader("没有数据");
        assertEquals(View.VISIBLE, results.getAdapter().getView(0, null, results).getVisibility());
        assertEquals(0, orderNos(results).size());
    }

    @Test
    public void eachDropDownSetsItsTabAndSearchesAgain() throws Exception {
        openSearch();
        edit.setText("PS17");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitHeader("共搜索到 7 单");

        // Opening a drop-down lists its choices; choose opens it again to click one.
        assertEquals(Arrays.asList("全部类型", "待发车", "待签收", "已签收"), choices(dropDown(R.id.ll_place_tab)));
        choose(R.id.ll_place_tab, "待签收");
        assertEquals("待签收", tabText(R.id.cb_place));
        waitHeader("共搜索到 2 单");
        // The status filter cuts the seven results down to two and the search runs again.
        assertEquals(Arrays.asList("PS1704", "RW1705-1"), orderNos(results));

        assertEquals(Arrays.asList("一天内", "三天内", "7天内", "15天内", "1个月内", "3个月内"), choices(dropDown(R.id.ll_type)));
        choose(R.id.ll_type, "一天内");
        assertEquals("一天内", tabText(R.id.cb_type));
        // The time-range filter applies on top of the status filter, leaving one result.
        waitHeader("共搜索到 1 单");

        choose(R.id.ll_place_tab, "全部类型");
        waitHeader("共搜索到 3 单");
        // Going back to all statuses keeps the time range that was chosen, giving three results.
        assertEquals(Arrays.asList("PS1701", "RW1702-1", "PS1704"), orderNos(results));

        assertEquals(Arrays.asList("智能排序", "发站排序", "到站排序", "时间升序", "时间降序"), choices(dropDown(R.id.ll_time)));
        choose(R.id.ll_time, "时间升序");
        assertEquals("时间升序", tabText(R.id.cb_time));
        // Ascending time sorting puts the same three orders in reverse order.
        waitFor("oldest first", new Callable<Boolean>() {
            public Boolean call() { return orderNos(results).equals(Arrays.asList("PS1704", "RW1702-1", "PS1701")); }
        });
    }

    @Test
    public void aBlankSearchSaysSoAndSendsNothing() throws Exception {
        openSearch();
        edit.setText("   ");
        // Text made only of spaces counts as blank, so the button stays hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_search_button).getVisibility());
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索单号", ShadowToast.getTextOfLatestToast());
        // a filter chosen without a keyword is kept for later, not searched
        choose(R.id.ll_place_tab, "待发车");
        assertEquals("待发车", tabText(R.id.cb_place));
        // The sleep and the idle give any search posted by the filter a chance to run; the list
        // still has no adapter, so none ran.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(results.getAdapter());
    }

    @Test
    public void rowsOpenTheirDetailsAndDeliver() throws Exception {
        openSearch();
        edit.setText("PS170");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitHeader("共搜索到 7 单");
        row(results, "PS1701").findViewById(R.id.task_item_conent_ll).performClick();
        // A dispatch row opens the multi-task detail with dispatchNo set.
        assertEquals("PS1701", started(main, MultiTaskDetailActivity.class).getStringExtra("dispatchNo"));
        row(results, "RW1702-1").findViewById(R.id.task_item_conent_ll).performClick();
        // A task row opens the single-task detail with taskNo set.
        assertEquals("RW1702-1", started(main, SingleTaskDetailActivity.class).getStringExtra("taskNo"));

        row(results, "PS1701").findViewById(R.id.task_item_action_button).performClick();
        waitForToast("发车成功");
        // The server's first stored order is expected to be PS1701, which the delivery changes to
        // DELIVER.
        assertEquals("DELIVER", server.store.orders.get(0).getString("dispatchStatus"));
    }

    @Test
    public void signFromAResultThroughTheCameraAndTheRowsReload() throws Exception {
        openSearch();
        edit.setText("PS170");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitHeader("共搜索到 7 单");
        // signWithPhoto, from the test base, signs PS1704 through the camera and returns the JSON
        // the server received.
        assertEquals("PS1704", signWithPhoto(main, results, "PS1704", "PS1704").getString("dispatchNo"));
        waitFor("reload", new Callable<Boolean>() {
            // After signing, the list reloads and the signed row's action area is gone.
            public Boolean call() { return row(results, "PS1704").findViewById(R.id.cell_task_action_ll).getVisibility() == View.GONE; }
        });
    }

    @Test
    public void anExpiredSessionGoesToTheLoginScreen() throws Exception {
        openSearch();
        // Changing the stored session makes the server reject the next request made with the old
        // one.
        server.store.sessions.put("13800000001", "expired");
        edit.setText("PS1701");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("logout", new Callable<Boolean>() {
            public Boolean call() { return !UserSession.getInstance().isLoggedIn(); }
        });
        // On rejection the session is logged out and the login screen opens with loginType "push";
        // the results list is left without an adapter.
        assertEquals("push", started(main, LoginActivity.class).getStringExtra("loginType"));
        assertNull(results.getAdapter());
    }
}
