/*
 * Drives the 资质管理 flow: the vehicle form CarBaseInfoActivity, then the documents screen
 * DriverCardActivity, in both the 我的 mode and the first-login mode. The form helpers choose values
 * from CarTypeDialog pickers and type into cells. The documents helpers type the plate on its
 * key-by-key keyboard, set the date picker and supply each picture through SelectPicPopupWindow.
 * Each activity's result is handed back up the chain by hand, from documents to form to login. The
 * tests check what the screens show and what server.store holds after a submit, an upload failure
 * or a refused session.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import carinfo.cjspd.com.carinfo.activity.CarBaseInfoActivity;
import carinfo.cjspd.com.carinfo.activity.DriverCardActivity;
import carinfo.cjspd.com.carinfo.common.SelectPicPopupWindow;
import carinfo.cjspd.com.carinfo.dialog.CarTypeDialog;

/** 资质管理: the vehicle form (CarBaseInfoActivity) and the documents (DriverCardActivity). */
public class QualificationTest extends AppTestBase {

    /**
     * These arrays are parallel: a tap on SLOTS[i] fills the picture view IMAGES[i], and i+1 is
     * the slot number the chooser receives as its action.
     */
    private static final int[] SLOTS = {R.id.pic_touch_view1, R.id.pic_touch_view2, R.id.pic_touch_view3, R.id.pic_touch_view4};
    private static final int[] IMAGES = {R.id.cell_register_image1, R.id.cell_register_image2, R.id.cell_register_image3, R.id.cell_register_image4};

    /** 我的 tab → 资质管理 → the vehicle form, after the qualification query has filled it. */
    private CarBaseInfoActivity mineForm() throws Exception {
        ListView list = MineAccountTest.mineList(this, "13800000001");
        // Position 2 of the 我的 list is the 资质管理 entry.
        list.performItemClick(null, 2, 2);
        final CarBaseInfoActivity form = next((Activity) list.getContext(), CarBaseInfoActivity.class);
        waitFor("form filled", new Callable<Boolean>() {
            public Boolean call() {
                // The latest dialog is the one shown while the qualification query runs, and the
                // form counts as filled once it is gone. This relies on a dialog having been
                // shown; with none, the call fails.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return form;
    }

    /** 我的 tab → 资质管理 → 下一步 → the documents screen (mine mode). */
    private DriverCardActivity mineDocuments() throws Exception {
        CarBaseInfoActivity form = mineForm();
        form.findViewById(R.id.car_next_button).performClick();
        return next(form, DriverCardActivity.class);
    }

    /** A picture, not the layout's placeholder. */
    private static boolean shown(ImageView view) {
        // A picture is loaded when the drawable is a BitmapDrawable holding a bitmap that was not
        // made from R.drawable.picture, the placeholder.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.picture;
    }

    private static void waitForPictures(final Activity card) throws Exception {
        waitFor("pictures", new Callable<Boolean>() {
            public Boolean call() {
                for (int id : IMAGES)
                    if (!shown((ImageView) card.findViewById(id))) return false;
                return true;
            }
        });
    }

    private static TextView cell(Activity a, int cell, int field) {
        return (TextView) a.findViewById(cell).findViewById(field);
    }

    private static EditText edit(Activity a, int cell) {
        return (EditText) cell(a, cell, R.id.cell_register_add_text_editor);
    }

    /** Opens a picker cell and chooses the option at the index. */
    private static void pick(Activity form, int cell, int index) {
        form.findViewById(cell).performClick();
        CarTypeDialog dialog = (CarTypeDialog) ShadowDialog.getLatestDialog();
        // The picker's list accepts a click with a null view, and picking a row must close the
        // dialog.
        dialog.carTypeListView.performItemClick(null, index, index);
        assertFalse(dialog.isShowing());
    }

    /**
     * Indices 1, 0, 1 and 1 give 挂车, 敞车, 4.2米 and 2.2米, and the two editors set a weight of 12 and
     * a volume of 40.5.
     */
    private static void fillForm(Activity form) {
        pick(form, R.id.car_type_cell, 1);
        pick(form, R.id.car_cheban_type_cell, 0);
        pick(form, R.id.car_length_cell, 1);
        pick(form, R.id.car_width_cell, 1);
        cell(form, R.id.car_weight_cell, R.id.cell_car_base_info_2_editor).setText("12");
        cell(form, R.id.car_curbe_type_cell, R.id.cell_car_base_info_2_editor).setText("40.5");
    }

    private static String content(Activity form, int cell) {
        return cell(form, cell, R.id.cell_car_base_info_1_content).getText().toString();
    }

    private static void submit(Activity card) {
        card.findViewById(R.id.cell_register_submit).findViewById(R.id.cell_register_submit_button).performClick();
    }

    /** Types the text on the plate keyboard: touching the field shows it, each key goes through its listener. */
    private static void typePlate(Activity card, String plate) throws Exception {
        EditText field = (EditText) card.findViewById(R.id.cell_register_add_plate_car_number);
        // The touch is what makes the plate keyboard appear; focusing the field alone does not.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.requestFocus();
        KeyboardView view = (KeyboardView) card.findViewById(R.id.keyboard_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        // getOnKeyboardActionListener is protected on KeyboardView, so it is reached by
        // reflection. The keys are then sent to the screen's own listener.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) m.invoke(view);
        for (char c : plate.toCharArray()) {
            Keyboard.Key key = null;
            for (Keyboard.Key k : view.getKeyboard().getKeys())
                if (String.valueOf(c).equals(String.valueOf(k.label))) key = k;
            assertNotNull("no key " + c + " on the keyboard shown", key);
            listener.onKey(key.codes[0], key.codes);
        }
    }

    /** The system's media provider: Android hands it a camera's file:// output to scan for apps that target below 30. */
    public static class MediaProvider extends ContentProvider {
        static final Uri SCANNED = Uri.parse("content://media/external/file/1");
        static String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) return null;
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Taps the picture slot and chooses a fresh JPEG in SelectPicPopupWindow (camera or album); hands its result back. */
    private static void choosePicture(DriverCardActivity card, int slot, boolean camera) throws Exception {
        card.findViewById(SLOTS[slot]).performClick();
        Intent chooser = started(card, SelectPicPopupWindow.class);
        // The slot number travels as the chooser's action, 1-based.
        assertEquals(String.valueOf(slot + 1), chooser.getAction());
        // The popup is built from a copy, so the original chooser intent can still be matched when
        // its result is delivered to the card.
        SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, new Intent(chooser)).setup().get();
        // Registered before the camera button is tapped, so the scan call made while preparing the
        // output file reaches MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        popup.findViewById(camera ? R.id.btn_take_photo : R.id.btn_pick_photo).performClick();
        Intent source = shadowOf(popup).getNextStartedActivity();
        if (camera) assertEquals(MediaProvider.SCANNED, source.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera writes to the app's temp file, the one the system scanned
        File file = camera ? new File(MediaProvider.path)
                : new File(RuntimeEnvironment.getApplication().getCacheDir(), "album" + slot + ".jpg");
        // Writes a real 40×30 JPEG so the app can decode it. The camera result carries no data and
        // relies on the scanned file, while the album result carries the file URI.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", file);
        shadowOf(popup).receiveResult(source, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
        assertTrue(popup.isFinishing());
        // The popup's result is forwarded by hand to the card under the chooser intent, as the
        // system would do.
        shadowOf(card).receiveResult(chooser, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertTrue(shown((ImageView) card.findViewById(IMAGES[slot])));
    }

    @Test
    public void mineFormShowsTheStoredQualificationAndItsPickersSetTheValues() throws Exception {
        // Status "2" with remarks makes the form show the failure reason above the stored values.
        server.store.qualifications.get("13800000001").put("status", "2");
        server.store.qualifications.get("13800000001").put("remarks", "车板长度不符");
        CarBaseInfoActivity form = mineForm();
        assertEquals("失败原因：车板长度不符", ((TextView) form.findViewById(R.id.fail_reason_text)).getText().toString());
        assertEquals("厢式货车,高栏,9.6米,2.3米", content(form, R.id.car_type_cell) + "," + content(form, R.id.car_cheban_type_cell)
                + "," + content(form, R.id.car_length_cell) + "," + content(form, R.id.car_width_cell));
        // A stored weight is shown with one decimal, as "15.0".
        assertEquals("15.0", cell(form, R.id.car_weight_cell, R.id.cell_car_base_info_2_editor).getText().toString());

        fillForm(form);
        assertEquals("挂车,敞车,4.2米,2.2米", content(form, R.id.car_type_cell) + "," + content(form, R.id.car_cheban_type_cell)
                + "," + content(form, R.id.car_length_cell) + "," + content(form, R.id.car_width_cell));
        form.findViewById(R.id.car_next_button).performClick();
        Intent intent = started(form, DriverCardActivity.class);
        assertEquals("mine", intent.getStringExtra("from"));
        // Moving on stores the form into the session's qualification, including the volume typed
        // as 40.5.
        assertEquals(40.5f, UserSession.getInstance().getQualification().maxVolume, 0.001);
    }

    @Test
    public void formReportsAMissingField() throws Exception {
        // An empty board type stops the next step with a toast, and no activity is started.
        server.store.qualifications.get("13800000001").put("boardType", "");
        CarBaseInfoActivity form = mineForm();
        form.findViewById(R.id.car_next_button).performClick();
        waitForToast("请选择车板类型");
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void loginWithoutQualificationFillsBothFormsAndLogsIn() throws Exception {
        // This account has no qualification, so the login opens the vehicle form with from="login"
        // instead of finishing.
        final LoginActivity login = login("13800000003", "123456");
        waitFor("vehicle form", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Intent formIntent = started(login, CarBaseInfoActivity.class);
        assertEquals("login", formIntent.getStringExtra("from"));
        CarBaseInfoActivity form = Robolectric.buildActivity(CarBaseInfoActivity.class, formIntent).setup().get();
        fillForm(form);
        form.findViewById(R.id.car_next_button).performClick();
        Intent cardIntent = started(form, DriverCardActivity.class);
        final DriverCardActivity card = Robolectric.buildActivity(DriverCardActivity.class, cardIntent).setup().get();

        typePlate(card, "沪B54321");
        edit(card, R.id.cell_register_name).setText("王强");
        edit(card, R.id.cell_register_id_code).setText("320102198505052340");
        edit(card, R.id.cell_register_car_owner).setText("王强");
        card.findViewById(R.id.cell_register_car_card_time).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.date_picker_year)).setValue(2016);
        ((NumberPicker) picker.findViewById(R.id.date_picker_month)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.date_picker_day)).setValue(15);
        picker.findViewById(R.id.date_picker_ok).performClick();
        // The month and day are zero-padded, so month 3 and day 15 give "2016-03-15".
        assertEquals("2016-03-15", cell(card, R.id.cell_register_car_card_time, R.id.cell_register_add_text_editor).getText().toString());
        // Slot 0 is filled from the camera and slots 1 to 3 from the album, so both paths are
        // covered.
        for (int slot = 0; slot < 4; slot++) choosePicture(card, slot, slot == 0);

        submit(card);
        waitFor("documents sent", new Callable<Boolean>() {
            public Boolean call() {
                return card.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        JSONObject q = server.store.qualifications.get("13800000003");
        assertEquals("0|沪B54321|2016-03-15|挂车|12.0", q.getString("status") + "|" + q.getString("vehicleNo") + "|"
                + q.getString("xszRegDate") + "|" + q.getString("carType") + "|" + q.getString("maxWeight"));
        for (String k : new String[]{"picXsz", "picJsz", "picSfzA", "picSfzB"})
            assertTrue(k, server.store.files.containsKey(q.getString(k).replaceFirst("^http://[^/]+", "")));

        // Results are passed up by hand: the documents result finishes the form, and the form's
        // result finishes the login screen.
        shadowOf(form).callOnActivityResult(DriverCardActivity.REQUEST_CODE, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        assertTrue(form.isFinishing());
        shadowOf(login).callOnActivityResult(CarBaseInfoActivity.REQUEST_CODE, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mineDocumentsLoadTheStoredPicturesAndOpenThem() throws Exception {
        final DriverCardActivity card = mineDocuments();
        assertEquals("沪A12345", ((TextView) card.findViewById(R.id.cell_register_add_plate_car_number)).getText().toString());
        assertEquals("2015-06-01", cell(card, R.id.cell_register_car_card_time, R.id.cell_register_add_text_editor).getText().toString());
        waitForPictures(card);
        card.findViewById(R.id.pic_touch_view1).performClick();
        Intent intent = started(card, PictureActivity.class);
        // The viewer receives the stored picture URLs, and the first one is the 行驶证 picture.
        assertEquals(server.store.qualifications.get("13800000001").getString("picXsz"), intent.getStringArrayListExtra("bitmaps").get(0));
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        final ViewGroup pages = (ViewGroup) ((ViewGroup) picture.findViewById(R.id.activity_picture_pageview)).getChildAt(0);
        waitFor("picture", new Callable<Boolean>() {
            public Boolean call() {
                return shown((ImageView) pages.getChildAt(0));
            }
        });
    }

    @Test
    public void documentsCheckThePlateTheIdCardAndThePictures() throws Exception {
        // All stored pictures are cleared so that the picture check is reached only after the
        // plate and ID checks pass.
        for (String k : new String[]{"picXsz", "picJsz", "picSfzA", "picSfzB"}) server.store.qualifications.get("13800000001").put(k, "");
        DriverCardActivity card = mineDocuments();
        EditText plate = (EditText) card.findViewById(R.id.cell_register_add_plate_car_number);
        // A plate without a letter after 沪 fails the plate check before any other field is
        // checked.
        plate.setText("沪1234");
        submit(card);
        waitForToast("请输入正确的车牌号码");
        plate.setText("沪A12345");
        edit(card, R.id.cell_register_id_code).setText("310104198001021235");
        submit(card);
        waitForToast("请输入正确的身份证号码");
        edit(card, R.id.cell_register_id_code).setText("310104198001021234");
        submit(card);
        waitForToast("请上传行驶证");
    }

    @Test
    public void uploadsAnsweredWithAnErrorPageStillSendTheDocuments() throws Exception {
        final DriverCardActivity card = mineDocuments();
        waitForPictures(card);
        // Uploads are answered with an HTML error page, yet the submission still completes and the
        // stored status becomes "0".
        answerUploads("<html>502 Bad Gateway</html>");
        submit(card);
        waitFor("documents sent", new Callable<Boolean>() {
            public Boolean call() {
                return card.isFinishing();
            }
        });
        assertEquals("0", server.store.qualifications.get("13800000001").getString("status"));
    }

    @Test
    public void aRefusedUploadShowsTheServersMessage() throws Exception {
        final DriverCardActivity card = mineDocuments();
        waitForPictures(card);
        // Replacing the stored session makes the server refuse the upload. The screen stays open
        // with the server's message, and the status stays "1".
        server.store.sessions.put("13800000001", "logged in elsewhere");
        submit(card);
        waitForToast("登录已失效，请重新登录");
        assertFalse(card.isFinishing());
        assertEquals("1", server.store.qualifications.get("13800000001").getString("status"));
    }
}
