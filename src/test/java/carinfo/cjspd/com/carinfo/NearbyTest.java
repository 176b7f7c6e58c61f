/*
 * Exercises the 附近 tab of MainActivity under Robolectric and follows each feature into the screen
 * it opens: the address line, the place list with its map and navigation, route planning with the
 * fuel fee, the violation page and the rescue call. Each test seeds a location with locateAt, then
 * calls openNearby, which logs in, builds MainActivity and stores it in mainController and main
 * for the helpers and assertions that follow. Calling locateAt before openNearby makes the first
 * fix known at start. The address test calls them in the other order to see the unknown case
 * first. Because many results arrive later, the tests idle the main looper or poll with waitFor
 * before asserting.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.NearbyListActivity;
import carinfo.cjspd.com.carinfo.activity.RoutePlanActivity;
import carinfo.cjspd.com.carinfo.activity.ViolationActivity;
import carinfo.cjspd.com.carinfo.dialog.NavChooseDialog;

/** The 附近 tab: address, places around with map and navigation, route and fee, violations, rescue. */
public class NearbyTest extends AppTestBase {
    /**
     * Kept beside main so a test can drive the lifecycle, for example the pause and resume that
     * makes the tab read the address again.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** Gives Android a last fix and the Geocoder its address, which the LocationClient stand-in reads. */
    private static void locateAt(double lat, double lng, String city, String line) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, line);
        a.setLocality(city);
        shadowOf(LocationClient.geocoder(app)).setFromLocation(Collections.singletonList(a));
    }

    /**
     * Runs only the tasks already due on the main looper and never advances the clock. Waits for
     * timed work use idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, starts the main screen (its first fix arrives) and opens the 附近 tab. */
    private void openNearby() throws Exception {
        login("13800000001", "123456");
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Lets the work posted during setup run before the tab is clicked.
        idle();
        click(main, R.id.tv_click_nearby);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The place list as the list view shows it: "name|distance" per row. */
    private static String rows(NearbyListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.activity_nearby_listview);
        StringBuilder sb = new StringBuilder();
        // Rows are counted without footer views so a list footer is not read as a place. Header
        // views are not subtracted, so the loop expects the list to have none.
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position,
            // which also works for rows that are not on screen.
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) row.findViewById(R.id.cell_nearby_list_name)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.cell_nearby_list_distance)).getText()).append(';');
        }
        return sb.toString();
    }

    /** Opens the place list of a kind from the tab and waits for the places. */
    private NearbyListActivity openList(int button) throws Exception {
        click(main, button);
        final NearbyListActivity list = next(main, NearbyListActivity.class);
        // The list gets its adapter only once the search has answered, so a non-null adapter means
        // the places are loaded.
        waitFor("places", () -> ((ListView) list.findViewById(R.id.activity_nearby_listview)).getAdapter() != null);
        return list;
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager, so any installed-package check
     * for that name succeeds.
     */
    private static void installApp(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Searches the view tree depth-first and returns the first TextView, Buttons included, whose
     * text matches exactly. It returns null when nothing matches, so press then fails with a
     * NullPointerException.
     */
    private static View button(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void press(Activity a, String text) {
        button(a.getWindow().getDecorView(), text).performClick();
    }

    private static void pullDown(View v) {
        // All four events share one timestamp. The finger goes down at y=10, moves to 60 and then
        // to 400, and lifts at 400: a 390-pixel downward drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void addressLineShowsTheCurrentFixOrUnknown() throws Exception {
        openNearby();
        // No fix has been seeded yet, so the tab shows the unknown text.
        assertEquals("当前位置: 未知", text(main, R.id.nearby_address));

        locateAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道120号");
        // Advances the looper clock ten seconds so that timed location work picks up the newly
        // seeded fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mainController.pause().resume(); // the tab reads the address when it resumes
        assertEquals("当前位置: 上海市黄浦区人民大道120号", text(main, R.id.nearby_address));
    }

    @Test
    public void placeListShowsNearestFirstRefreshesAndMapsEachPlace() throws Exception {
        locateAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道120号");
        openNearby();
        NearbyListActivity list = openList(R.id.nearby_icon_tingcehchang);
        assertEquals("停车场", text(list, R.id.title_text));
        // Rows are ordered nearest first. Distances under a kilometre show in metres ("101 米"),
        // and larger ones show in whole kilometres ("5 公里").
        assertEquals("人民广场地下停车场|距离 101 米;南京东路公共停车场|距离 970 米;徐家汇停车楼|距离 5 公里;", rows(list));

        click(list, R.id.title_right_button);
        BaiduMap map = ((MapView) list.findViewById(R.id.activity_nearby_listview_map)).getMap();
        assertEquals(3, map.getMarkers().size());
        Marker nearest = map.getMarkers().get(0);
        // The marker's extras hold the row position, so marker 0 belongs to the nearest place.
        assertEquals(0, nearest.getExtraInfo().getInt("index"));
        assertEquals(31.231, nearest.getPosition().latitude, 1e-9);
        // Only one navigation app is installed, so the chooser offered on the marker click lists
        // exactly one entry.
        installApp("com.autonavi.minimap");
        assertTrue(map.performMarkerClick(nearest));
        NavChooseDialog dlg = (NavChooseDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dlg.listView.getCount());
        assertEquals("高德导航", dlg.listView.getAdapter().getItem(0));

        // 回到列表，换了位置后下拉刷新：在新位置重新搜索
        dlg.dismiss();
        click(list, R.id.title_right_button);
        locateAt(39.9087, 116.3975, "北京市", "北京市东城区东长安街");
        // Moving the seeded fix and advancing the clock is not enough on its own. The rows change
        // only after the pull-down refresh searches again at the Beijing position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        pullDown(list.findViewById(R.id.activity_nearby_listview));
        idle();
        assertEquals("王府井停车场|距离 1 公里;", rows(list));
    }

    @Test
    public void noPlaceAroundSaysNotFound() throws Exception {
        // No hospital is found around this Suzhou fix, so a toast is shown instead of rows.
        locateAt(31.3106, 120.6245, "苏州市", "苏州市姑苏区观前街");
        openNearby();
        click(main, R.id.nearby_icon_yiyuan);
        next(main, NearbyListActivity.class);
        waitForToast("未找到结果");
    }

    @Test
    public void navButtonOffersTheInstalledAppsAndStartsTheChosenOne() throws Exception {
        locateAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道120号");
        openNearby();
        NearbyListActivity list = openList(R.id.nearby_icon_jiayouzhan);
        ListView lv = (ListView) list.findViewById(R.id.activity_nearby_listview);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cell_near_list_nav_button).performClick();
        // No navigation app is installed yet, so the nav button only toasts and shows no chooser.
        assertEquals("检测到你手机未安装导航软件", ShadowToast.getTextOfLatestToast());

        installApp("com.baidu.BaiduMap");
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cell_near_list_nav_button).performClick();
        NavChooseDialog dlg = (NavChooseDialog) ShadowDialog.getLatestDialog();
        assertEquals("百度导航", dlg.listView.getAdapter().getItem(0));
        // Choosing row 0 must both close the dialog and start the chosen app with a direction URI.
        dlg.listView.performItemClick(dlg.listView.getAdapter().getView(0, null, dlg.listView), 0, 0);
        assertFalse(dlg.isShowing());
        Intent nav = shadowOf(list).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", nav.getPackage());
        // The place name is percent-encoded with Uri.encode, while the coordinates, coord_type and
        // mode stay literal.
        assertEquals("baidumap://map/direction?destination=latlng:31.238,121.476|name:" + Uri.encode("西藏中路加油站")
                + "&coord_type=bd09ll&mode=driving", nav.getDataString());
    }

    @Test
    public void routeViaACityShowsMileageTimeAndFuelCost() throws Exception {
        locateAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道120号");
        openNearby();
        click(main, R.id.nearby_icon_lichengjisuan);
        RoutePlanActivity route = next(main, RoutePlanActivity.class);
        assertEquals("上海市", text(route, R.id.begin_city_edit_text));
        ((EditText) route.findViewById(R.id.pass_city_edit_text)).setText("苏州市");
        ((EditText) route.findViewById(R.id.end_city_edit_text)).setText("北京市");
        press(route, "搜索路线");
        idle();

        // The expected mileage is the sum of two straight-line legs, start to via city and via
        // city to end, rounded to whole metres and held in a float.
        float metres = Math.round(DistanceUtil.getDistance(new LatLng(31.2304, 121.4737), new LatLng(31.3106, 120.6245))
                + DistanceUtil.getDistance(new LatLng(31.3106, 120.6245), new LatLng(39.9087, 116.3975)));
        // The hours use 80 km/h, that is metres / 80000. For example, 160000 m gives "总里程 160.0公里
        // 预计耗时2.0时", because float division yields 160.0.
        assertEquals("总里程 " + metres / 1000 + "公里 预计耗时" + new DecimalFormat("0.0").format(metres / 80000) + "时",
                text(route, R.id.total_licheng_text));
        assertEquals(View.VISIBLE, route.findViewById(R.id.router_money_view).getVisibility());
        BaiduMap map = ((MapView) route.findViewById(R.id.map)).getMap();
        // A successful search draws one route overlay on the map.
        assertEquals(1, map.overlays.size());

        ((EditText) route.findViewById(R.id.oil_price_edit_text)).setText("7.5");
        ((EditText) route.findViewById(R.id.youhao_edit_text)).setText("30");
        press(route, "计算油费");
        // The fee is 0.3 × price × km, where 30 in the consumption field becomes 0.3 per km. For
        // example, 100 km at 7.5 gives 225.00. The ".00" pattern drops a leading zero, so 0.5
        // would read ".50".
        assertEquals("油费 " + new DecimalFormat(".00").format(0.3f * 7.5f * (metres / 1000)) + " 元",
                text(route, R.id.total_money_text));
    }

    @Test
    public void routeWithoutStartCityOrWithAnUnknownPlaceSaysSo() throws Exception {
        locateAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道120号");
        openNearby();
        click(main, R.id.nearby_icon_lichengjisuan);
        RoutePlanActivity route = next(main, RoutePlanActivity.class);
        ((EditText) route.findViewById(R.id.begin_address_edit_text)).setText("人民广场");
        ((EditText) route.findViewById(R.id.end_city_edit_text)).setText("北京市");
        // The remove button clears only the start city, and the start address text stays as typed.
        click(route, R.id.begin_city_edit_text_remove);
        assertEquals("", text(route, R.id.begin_city_edit_text));
        assertEquals("人民广场", text(route, R.id.begin_address_edit_text));
        press(route, "搜索路线");
        // The missing start city is reported at once, without a search, so the toast is read
        // straight away.
        assertEquals("请输入出发城市", ShadowToast.getTextOfLatestToast());

        ((EditText) route.findViewById(R.id.begin_city_edit_text)).setText("上海市");
        ((EditText) route.findViewById(R.id.end_address_edit_text)).setText("不存在的地方");
        press(route, "搜索路线");
        // A search is made here, so the test waits for its toast. The fee panel stays hidden after
        // the failure.
        waitForToast("抱歉，未找到结果");
        assertEquals(View.INVISIBLE, route.findViewById(R.id.router_money_view).getVisibility());
    }

    @Test
    public void violationsOpenTheirPageAndRescueDials12122() throws Exception {
        openNearby();
        click(main, R.id.nearby_icon_weizhangchaxun);
        ViolationActivity violation = next(main, ViolationActivity.class);
        assertEquals("违章查询", text(violation, R.id.title_text));
        assertEquals("http://m.cheshouye.com/api/weizhang/",
                shadowOf((WebView) violation.findViewById(R.id.webview_activity_webview)).getLastLoadedUrl());

        // The rescue icon starts a dial intent, not a call, so no call permission is involved.
        click(main, R.id.nearby_icon_gaosujiuyuan);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12122", dial.getDataString());
    }
}
