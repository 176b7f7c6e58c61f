/*
 * Checks the 我的 tab list of MainActivity and the account screen it opens, including switching the
 * bound vehicle through VehicleDialog. The static helpers take an AppTestBase so other test
 * classes can reuse them. mineList logs in, opens the tab and waits for the list, and rows turns
 * each row into a "title|content" string read from views tagged title and content. The tests click
 * rows and the plate text, then compare the screen with server.store and PreferencesUtil.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import carinfo.cjspd.com.carinfo.dialog.VehicleDialog;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;

/** 我的 tab: the list, the account screen and the vehicle switch. */
public class MineAccountTest extends AppTestBase {

    /** Logs in, opens MainActivity's 我的 tab and waits for its list (built after the qualification query). */
    static ListView mineList(AppTestBase t, String user) throws Exception {
        // The user is logged in before MainActivity is built, so the activity starts on its tabs.
        t.login(user, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tv_click_mine);
        final MainActivity m = main;
        waitFor("mine list", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) m.findViewById(R.id.fragment_mine_list);
                // The list view exists as soon as the fragment does, but it gets its adapter only
                // once its data is ready, so both conditions are checked.
                return list != null && list.getAdapter() != null;
            }
        });
        return (ListView) main.findViewById(R.id.fragment_mine_list);
    }

    /** The visible texts of each row ("title|content"). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row view for each position.
            android.view.View v = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) v.findViewWithTag("title"), content = (TextView) v.findViewWithTag("content");
            // Rows with no title view are skipped. A row with no content view keeps only its title
            // and no bar, as 语音提示 does in the expected list.
            if (title != null) rows.add(title.getText() + (content == null ? "" : "|" + content.getText()));
        }
        return rows;
    }

    @Test
    public void listShowsItsRowsWithTheQualificationStatusAndItsSeparatorsOpenNothing() throws Exception {
        ListView list = mineList(this, "13800000001");
        // The cache title carries a size that varies between runs. The regex cuts the colon, the
        // spaces, the size and the bar, so "清空缓存:  1.5MB|" becomes "清空缓存".
        assertEquals("[账号信息|, 我的消息|, 资质管理|审核通过, 修改密码|, 语音提示, 设置锁屏手势|, 反馈记录|, 清空缓存, 版本: 1.0|]",
                rows(list).toString().replaceAll("清空缓存: +[0-9.]+[KM]?B\\|", "清空缓存"));
        Activity main = (Activity) list.getContext();
        // Clearing earlier starts means the null check below sees only starts caused by these two
        // clicks.
        shadowOf(main).clearNextStartedActivities();
        // Adapter positions count the separator rows that rows() leaves out, so positions 6 and 8
        // are separators here; clicking them must start no activity.
        list.performItemClick(null, 6, 6);
        list.performItemClick(null, 8, 8);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void accountShowsTheUserAndSwitchesTheVehicle() throws Exception {
        ListView list = mineList(this, "13800000001");
        // Position 0 is the account row, which opens MineInfoActivity.
        list.performItemClick(null, 0, 0);
        final MineInfoActivity info = next((Activity) list.getContext(), MineInfoActivity.class);
        String texts = "";
        // The account fields are found by tag inside the activity_mine_info layout and joined with
        // a trailing comma each.
        for (String tag : new String[]{"name", "loginName", "mobile", "email"})
            texts += ((TextView) info.findViewById(R.id.activity_mine_info).findViewWithTag(tag)).getText() + ",";
        assertEquals("张建国,13800000001,13800000001,zhangjg@example.com,", texts);
        // The ID card number is shown with its middle digits masked.
        assertEquals("3101**********1234", ((TextView) info.findViewById(R.id.mine_driver_id_card)).getText().toString());
        final TextView plate = (TextView) info.findViewById(R.id.vehicle_textView);
        assertEquals("当前车牌号码：沪A12345", plate.getText().toString());

        // Tapping the plate opens a VehicleDialog listing this driver's two vehicles.
        plate.performClick();
        VehicleDialog dialog = (VehicleDialog) ShadowDialog.getLatestDialog();
        ListView vehicles = (ListView) dialog.findViewById(R.id.dialog_vehicle_list);
        assertEquals(2, vehicles.getAdapter().getCount());
        assertEquals("沪B67890", vehicles.getAdapter().getItem(1));
        vehicles.performItemClick(null, 1, 1);
        // The wait ends only when both the server's bound vehicle and the plate text have changed,
        // because the server updates before the app's callback rewrites the text.
        waitFor("binding", new Callable<Boolean>() {
            public Boolean call() {
                return "V002".equals(server.store.users.get("13800000001").getString("boundVehicle"))
                        && plate.getText().toString().endsWith("沪B67890");
            }
        });
        assertEquals("当前车牌号码：沪B67890", plate.getText().toString());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aRefusedVehicleSwitchKeepsTheBoundVehicle() throws Exception {
        ListView list = mineList(this, "13800000001");
        list.performItemClick(null, 0, 0);
        MineInfoActivity info = next((Activity) list.getContext(), MineInfoActivity.class);
        // The second vehicle is removed on the server while the open dialog still offers it, so
        // the binding request for it is refused.
        server.store.users.get("13800000001").getJSONArray("vehicles").remove(1); // taken off the driver since the login
        TextView plate = (TextView) info.findViewById(R.id.vehicle_textView);
        plate.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_vehicle_list)).performItemClick(null, 1, 1);
        // The binding URL must appear in the server's recorded calls.
        waitFor("binding request", () -> server.store.calls.contains(HttpUtil.Url_Api_Binding_Vehicle));
        // The pause gives the reply time to arrive. Idling the main looper then runs whatever the
        // app posted, so the unchanged plate and stored number are checked after the refusal was
        // handled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前车牌号码：沪A12345", plate.getText().toString());
        assertEquals("沪A12345", PreferencesUtil.getVehicleNo(info));
    }
}
