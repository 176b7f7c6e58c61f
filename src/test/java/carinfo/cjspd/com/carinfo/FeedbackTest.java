/*
 * Tests the feedback feature end to end against the local server. It covers opening the form from
 * a home list row, choosing a stage and a type, taking photos and submitting with uploads. It also
 * covers the history list from the Mine tab, the detail screen and the picture viewer. The
 * JpegCamera shadow makes every shutter produce a real 64×48 red JPEG, so the camera activity has
 * bytes to save and return. Most tests begin with main(), which plants a location fix and a
 * geocoded address, logs in and waits until the feedback types are stored. Activity results and
 * swipes are delivered by hand through Robolectric shadows.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.FeekbackActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackDetailActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackHistoryActivity;
import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.bean.MineListEntity;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;

/** Issue 7: the feedback form, its photos and submission, the history, the detail and the picture viewer. */
@Config(shadows = FeedbackTest.JpegCamera.class)
public class FeedbackTest extends AppTestBase {
    /**
     * The geocoded address planted in main(). The form and the submitted feedback must both show
     * it.
     */
    static final String ADDRESS = "无锡市滨湖区蠡湖大道2000号";

    /** The host's camera: hands the JPEG callback a real picture (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the JPEG callback, synchronously, and passes null for the camera.
            jpeg.onPictureTaken(jpeg(Color.RED), null);
        }
    }

    static byte[] jpeg(int color) {
        // A 64×48 bitmap filled with one color and compressed at quality 90. A later test checks
        // the 3072-pixel size of the returned picture.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The driver logs in at a place with an address, and the main screen opens. */
    private MainActivity main() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.49);
        fix.setLongitude(120.27);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation also notifies any registered location listeners with this fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, ADDRESS);
        shadowOf(LocationClient.geocoder(app)).setFromLocation(Collections.singletonList(a));
        login("13800000001", "123456");
        // After login the feedback types are fetched into preferences. The form is opened only
        // once they are stored.
        waitFor("feedback types", new Callable<Boolean>() {
            public Boolean call() { return PreferencesUtil.feekbackTypes().length() > 0; }
        });
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the feedback button of the home list's row of RW1705-1 (arrived, so the 途中 stage). */
    private FeekbackActivity openForm() throws Exception {
        MainActivity main = main();
        final ListView list = (ListView) main.findViewById(R.id.fragment_home_list);
        waitFor("home list", new Callable<Boolean>() {
            // The count includes header and footer views, since the adapter turns out to be a
            // HeaderViewListAdapter.
            public Boolean call() { return list.getAdapter() != null && list.getAdapter().getCount() > 3; }
        });
        // Rows are built from the wrapped adapter, so header views do not shift the indices.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            // Clicks the feedback button of each row numbered RW1705-1. next() then finds the
            // FeekbackActivity intent that the click started.
            if (text(row, R.id.task_item_no_text).equals("RW1705-1")) row.findViewById(R.id.task_item_feekback_button).performClick();
        }
        return next(main, FeekbackActivity.class);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The type button (row, column) of the form's type list. */
    static Button typeButton(FeekbackActivity form, int row, int column) {
        ListView types = (ListView) form.findViewById(R.id.feekback_types_listView);
        View cell = types.getAdapter().getView(row, null, types);
        // Each list row holds three type buttons; column 0, 1 or 2 picks one of them.
        return (Button) cell.findViewById(new int[]{R.id.feekback_cell_button1, R.id.feekback_cell_button2, R.id.feekback_cell_button3}[column]);
    }

    static int color(int res) {
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    /** Taps a photo slot and hands the form the camera's answer for a picture file. */
    static void photo(FeekbackActivity form, int slot, String tag) throws Exception {
        click(form, slot);
        Intent camera = started(form, WaterCameraActivity.class);
        // Writes a blue JPEG to the cache directory and hands it back under PIC_PATH with the
        // slot's tag, as a camera result would.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + tag + ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(jpeg(Color.BLUE));
        out.close();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("tag", tag).putExtra("PIC_PATH", f.getPath()));
    }

    static Bitmap bitmap(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void formFromAListRowShowsTheStageTypesTimeAndAddress() throws Exception {
        FeekbackActivity form = openForm();
        // Text colors show the selected stage: the primary color for the on-way button and gray
        // for the send button.
        assertEquals(color(R.color.colorPrimary), ((Button) form.findViewById(R.id.feekback_top_onway_button)).getCurrentTextColor());
        assertEquals(color(R.color.colorGray), ((Button) form.findViewById(R.id.feekback_top_send_button)).getCurrentTextColor());
        assertEquals("天气原因", typeButton(form, 0, 2).getText().toString());
        Button jam = typeButton(form, 0, 0), breakdown = (Button) ((View) jam.getParent()).findViewById(R.id.feekback_cell_button2);
        assertEquals("交通拥堵", jam.getText().toString());
        breakdown.performClick();
        // Tapping a type turns its text white and resets the previously selected button to
        // colorText1.
        waitFor("highlight", () -> breakdown.getCurrentTextColor() == color(R.color.colorWhite));
        assertEquals(color(R.color.colorText1), jam.getCurrentTextColor());
        // Switching the stage replaces the type list, so the first button now shows a different
        // type.
        click(form, R.id.feekback_top_arrive_button);
        assertEquals("收货人不在", typeButton(form, 0, 0).getText().toString());
        assertTrue(text(form.getWindow().getDecorView(), R.id.feekback_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(ADDRESS, text(form.getWindow().getDecorView(), R.id.feekback_address));
        EditText remark = (EditText) form.findViewById(R.id.feekback_remark_editor);
        // 98 characters plus the 4 appended makes 102, over the 100 limit. The append is refused
        // with a toast and the text stays at 98 characters.
        String ninety = new String(new char[98]).replace('\0', '字');
        remark.setText(ninety);
        remark.append("超出三字");
        assertEquals("不能超过100个字符", ShadowToast.getTextOfLatestToast());
        assertEquals(ninety, remark.getText().toString());
    }

    @Test
    public void eachPhotoSlotOpensTheCameraAndShowsItsPicture() throws Exception {
        FeekbackActivity form = openForm();
        click(form, R.id.feekback_reason_image1);
        // A photo slot refuses to open until a type is chosen.
        assertEquals("请先选择一个原因", ShadowToast.getTextOfLatestToast());
        typeButton(form, 0, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(form, R.id.feekback_reason_image4);
        Intent request = started(form, WaterCameraActivity.class);
        // The camera is told it serves feedback through isFeekback 1, and its result carries tag 4
        // for the slot that was tapped.
        assertEquals("1", request.getStringExtra("isFeekback"));
        WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, new Intent(request)).setup().get();
        click(camera, R.id.water_camera_shutter);
        assertTrue(camera.isFinishing());
        assertEquals("4", shadowOf(camera).getResultIntent().getStringExtra("tag"));
        shadowOf(form).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Bitmap taken = bitmap((ImageView) form.findViewById(R.id.feekback_reason_image4));
        // 64 × 48 = 3072 pixels, the size of the picture the shadow camera produced.
        assertEquals(64 * 48, taken.getWidth() * taken.getHeight());
        // Slot 1 keeps its own drawable and does not show the new picture.
        assertNotSame(taken, bitmap((ImageView) form.findViewById(R.id.feekback_reason_image1)));
    }

    private FeekbackActivity formWithType() throws Exception {
        FeekbackActivity form = openForm();
        typeButton(form, 0, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void submitUploadsThePhotosAndSendsTheFeedback() throws Exception {
        FeekbackActivity form = openForm();
        click(form, R.id.feekback_ok_button);
        // Submitting without a type is refused.
        assertEquals("请选择一个反馈类别", ShadowToast.getTextOfLatestToast());
        typeButton(form, 0, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        photo(form, R.id.feekback_reason_image4, "4");
        photo(form, R.id.feekback_reason_image5, "5");
        ((EditText) form.findViewById(R.id.feekback_remark_editor)).setText("左后轮爆胎");
        int before = server.store.feedbacks.size();
        click(form, R.id.feekback_ok_button);
        waitForToast("提交成功");
        assertTrue(form.isFinishing());
        assertEquals(before + 1, server.store.feedbacks.size());
        JSONObject f = server.store.feedbacks.get(before);
        assertEquals("RW1705-1", f.getString("orderNo"));
        // Type (0, 1), the second button of the first row, is sent as feedbackTitle.
        assertEquals("车辆故障", f.getString("feedbackTitle"));
        assertEquals("左后轮爆胎", f.getString("feedbackRemark"));
        assertEquals(ADDRESS, f.getString("address"));
        assertEquals("31.49", f.getString("latitude"));
        JSONArray atts = f.getJSONArray("orderAttachments");
        assertEquals(2, atts.size());
        for (int i = 0; i < 2; i++) {
            JSONObject a = atts.getJSONObject(i);
            // Attachments keep slot order, 4 then 5, and each file name ends with its slot number.
            assertTrue(a.getString("fileName"), a.getString("fileName").endsWith((i + 4) + ".jpg"));
            // filePath is a full URL. Stripping the scheme and host gives the store's key.
            assertNotNull(server.store.files.get(a.getString("filePath").replaceFirst("^http://[^/]+", "")));
        }
    }

    @Test
    public void submitShowsTheServersRefusalAndStaysOpen() throws Exception {
        FeekbackActivity form = formWithType();
        // Removing dispatch PS1705 makes the server refuse the feedback. The refusal text must
        // show, and the form must stay open.
        for (JSONObject d : server.store.orders)
            if (d.getString("dispatchNo").equals("PS1705")) {
                server.store.orders.remove(d);
                break;
            }
        click(form, R.id.feekback_ok_button);
        waitForToast("订单不存在");
        assertFalse(form.isFinishing());
    }

    @Test
    public void aFailedUploadLeavesThePhotoOutAndKeepsItsFile() throws Exception {
        FeekbackActivity form = formWithType();
        photo(form, R.id.feekback_reason_image1, "1");
        Field http = server.getClass().getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).createContext("/drv" + HttpUtil.Url_Api_Upload_File, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Every upload now gets status 500 with no body. The feedback is still submitted,
                // without that photo, and the photo file stays in the app's file directory.
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        int before = server.store.feedbacks.size();
        click(form, R.id.feekback_ok_button);
        waitForToast("提交成功");
        assertEquals(0, server.store.feedbacks.get(before).getJSONArray("orderAttachments").size());
        String[] kept = new File(SpdFileUtil.getAppSystemFilePath()).list();
        // A kept file name must end in digits, then the slot tag 1, then .jpg.
        assertTrue(Arrays.toString(kept), Arrays.toString(kept).matches(".*_\\d+1\\.jpg.*"));
    }

    @Test
    public void anUploadAnsweredWithAnErrorPageLeavesThePhotoOut() throws Exception {
        FeekbackActivity form = formWithType();
        photo(form, R.id.feekback_reason_image1, "1");
        // A 200 answer whose body is an HTML page must count as a failed upload too.
        answerUploads("<html>502 Bad Gateway</html>");
        int before = server.store.feedbacks.size();
        click(form, R.id.feekback_ok_button);
        waitForToast("提交成功");
        assertEquals(0, server.store.feedbacks.get(before).getJSONArray("orderAttachments").size());
    }

    /** The Mine tab's 反馈记录 row. */
    private FeekbackHistoryActivity history() throws Exception {
        final MainActivity main = main();
        click(main, R.id.tv_click_mine);
        waitFor("mine list", () -> main.findViewById(R.id.fragment_mine_list) != null
                && ((ListView) main.findViewById(R.id.fragment_mine_list)).getAdapter() != null);
        ListView mine = (ListView) main.findViewById(R.id.fragment_mine_list);
        for (int i = 0; i < mine.getAdapter().getCount(); i++)
            if (((MineListEntity) mine.getAdapter().getItem(i)).getTag() == 7) mine.performItemClick(null, i, i);
        final FeekbackHistoryActivity history = next(main, FeekbackHistoryActivity.class);
        waitFor("history", () -> history.findViewById(R.id.feekback_history_list_view) != null
                && ((ListView) history.findViewById(R.id.feekback_history_list_view)).getAdapter() != null);
        return history;
    }

    @Test
    public void historyFromTheMineTabListsTheUsersFeedbacks() throws Exception {
        FeekbackHistoryActivity history = history();
        ListView list = (ListView) history.findViewById(R.id.feekback_history_list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("单号：RW1706-1", text(row, R.id.feekback_history_no));
        assertEquals("类型：签收破损", text(row, R.id.feekback_history_type));
        list.performItemClick(row, 0, 0);
        Intent detail = started(history, FeekbackDetailActivity.class);
        assertEquals("F1", JSON.parseObject(detail.getStringExtra("orderFeedback")).getString("id"));
    }

    @Test
    public void aFailedHistoryPullSaysSoAndAPullAfterwardsReloads() throws Exception {
        FeekbackHistoryActivity history = history();
        final ListView list = (ListView) history.findViewById(R.id.feekback_history_list_view);
        // Connections to port 1 on localhost are refused, so this pull fails.
        PreferencesUtil.updateLoginServer("http://127.0.0.1:1/drv");
        HomeListsTest.pull(list);
        waitForToast("网络出错");
        PreferencesUtil.updateLoginServer(server.url());
        server.store.feedbacks.clear();
        HomeListsTest.pull(list);
        // With the store's feedbacks cleared, the adapter must report exactly one row.
        waitFor("empty history", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void detailWithoutItsAnswerOrItsFeedbackOpensAndATapOpensNothing() throws Exception {
        FeekbackHistoryActivity history = history();
        // With the server unreachable, the detail screen must open both from the started intent
        // and from an empty intent, and a tap on the first thumbnail must start nothing.
        PreferencesUtil.updateLoginServer("http://127.0.0.1:1/drv");
        ((ListView) history.findViewById(R.id.feekback_history_list_view)).performItemClick(null, 0, 0);
        for (Intent intent : new Intent[]{started(history, FeekbackDetailActivity.class), new Intent()}) {
            FeekbackDetailActivity detail = Robolectric.buildActivity(FeekbackDetailActivity.class, intent).setup().get();
            click(detail, R.id.feekback_detail_reason_image1);
            assertNull(shadowOf(detail).getNextStartedActivity());
        }
    }

    /** The seeded feedback with two photos on the server, opened from the history. */
    private FeekbackDetailActivity detail() throws Exception {
        JSONArray atts = server.store.feedbacks.get(0).getJSONArray("orderAttachments");
        for (int i = 1; i <= 2; i++) {
            // Each file is stored under its path key and listed with a URL to that same path, so
            // the detail screen can download it.
            server.store.files.put("/drv/userfiles/f" + i + ".jpg", jpeg(i == 1 ? Color.GREEN : Color.YELLOW));
            JSONObject a = new JSONObject();
            a.put("filePath", server.url() + "/userfiles/f" + i + ".jpg");
            a.put("fileName", "f" + i + ".jpg");
            atts.add(a);
        }
        FeekbackHistoryActivity history = history();
        ListView list = (ListView) history.findViewById(R.id.feekback_history_list_view);
        list.performItemClick(null, 0, 0);
        final FeekbackDetailActivity detail = next(history, FeekbackDetailActivity.class);
        // Both thumbnails get their bitmaps from downloads, so the wait ends only when both are
        // filled.
        waitFor("thumbnails", () -> bitmap((ImageView) detail.findViewById(R.id.feekback_detail_reason_image2)) != null
                && bitmap((ImageView) detail.findViewById(R.id.feekback_detail_reason_image1)) != null);
        return detail;
    }

    @Test
    public void detailShowsTheFieldsAndThumbnailsThatOpenTheViewer() throws Exception {
        FeekbackDetailActivity detail = detail();
        View root = detail.getWindow().getDecorView();
        assertEquals("单号：RW1706-1", text(root, R.id.activity_feekback_detail_order_no));
        assertEquals("反馈类型：签收破损", text(root, R.id.activity_feekback_detail_feekback_type));
        assertEquals("反馈账号：沪A12345/0001", text(root, R.id.activity_feekback_detail_user_name));
        assertEquals("反馈位置：合肥市蜀山区长江西路200号", text(root, R.id.activity_feekback_detail_address));
        assertEquals("两箱外包装破损", text(root, R.id.activity_feekback_detail_remark));
        // With only two photos, the third slot is hidden.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.feekback_detail_reason_image3).getVisibility());
        click(detail, R.id.feekback_detail_reason_image2);
        // Any thumbnail opens the viewer with the list of both picture URLs.
        assertEquals(2, started(detail, PictureActivity.class).getStringArrayListExtra("bitmaps").size());
    }

    @Test
    public void pictureViewerPagesAndSavesTheCurrentPicture() throws Exception {
        FeekbackDetailActivity detail = detail();
        click(detail, R.id.feekback_detail_reason_image1);
        final PictureActivity viewer = next(detail, PictureActivity.class);
        final TextView hint = (TextView) viewer.findViewById(R.id.activity_page_hint);
        assertEquals("1/2", hint.getText().toString());
        View pager = viewer.findViewById(R.id.activity_picture_pageview);
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag from x 700 to x 300 over 150 ms must page to the second picture.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 400, 0));
        assertEquals("2/2", hint.getText().toString());
        // Saving may fail while the picture is still loading, so save is clicked again on each
        // poll until the success toast appears.
        waitFor("pictures", () -> {
            click(viewer, R.id.title_right_button);
            return "保存成功".equals(ShadowToast.getTextOfLatestToast());
        });
        // Exactly one file must land in the public pictures directory.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void pictureViewerSavesTheSecondPictureWhenTheFirstCannotBeLoaded() throws Exception {
        FeekbackDetailActivity detail = detail();
        server.store.files.remove("/drv/userfiles/f1.jpg");
        // Removes both the server copy and the cached local copy, so the first picture cannot load
        // from either.
        new File(SpdFileUtil.getAppRootFilePath(), SpdFileUtil.apiFileNameForURL(server.url() + "/userfiles/f1.jpg") + ".jpg").delete();
        click(detail, R.id.feekback_detail_reason_image1);
        final PictureActivity viewer = next(detail, PictureActivity.class);
        View pager = viewer.findViewById(R.id.activity_picture_pageview);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 700, 0}, {MotionEvent.ACTION_MOVE, 500, 50}, {MotionEvent.ACTION_MOVE, 300, 100}, {MotionEvent.ACTION_UP, 300, 150}})
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + e[2], e[0], e[1], 400, 0));
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.activity_page_hint)).getText().toString());
        waitFor("second picture saved", () -> {
            click(viewer, R.id.title_right_button);
            return "保存成功".equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
