/*
 * Collects a driver's qualification data (plate number, invite code, name, ID number, vehicle
 * owner, registration date and four photos) and submits it in two stages. When launched with the
 * extra "from" equal to "mine", initViews wires the form and populateFields then fills it from the
 * session's SysQualification, downloading the stored photos. On submit, validateAndSubmit checks
 * the fields and copies them into that session object. uploadImages then saves and uploads each
 * photo on a worker thread, and resultHandler passes the resulting URL map back to the main
 * thread. There uploadQualification posts everything and, on success, returns RESULT_OK and
 * finishes. The four bitmap fields and keyboardUtil are the state shared across these steps.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.PictureActivity;
import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.SysQualification;
import carinfo.cjspd.com.carinfo.common.SelectPicPopupWindow;
import carinfo.cjspd.com.carinfo.common.picker.DatePicker;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.KeyboardUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;
import carinfo.cjspd.com.carinfo.utility.UploadUtil;
import carinfo.cjspd.com.carinfo.utility.Validator;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DriverCardActivity extends TitleActivity {
    public static int REQUEST_CODE = 2002;
    /**
     * Holds the "from" extra of the launching Intent; only the value "mine" makes onCreate prefill
     * the form from the session.
     */
    private String fromSource;
    private View visitCodeView;//邀请码相关
    //card pictures
    private ImageView idCardBackImage;
    /**
     * Four photo slots (driving licence, driver licence, ID front, ID back) are numbered 1 to 4 in
     * the same order throughout: in picker actions, result dispatch, upload file names and server
     * keys.
     */
    private ImageView idCardFrontImage;
    private ImageView driverLicenseImage;
    private ImageView drivingLicenseImage;
    private Button idCardBackDeleteButton;
    private Button idCardFrontDeleteButton;
    private Button driverLicenseDeleteButton;
    private Button drivingLicenseDeleteButton;
    /**
     * A non-null bitmap means the slot has a photo. validateAndSubmit requires all four, and
     * uploadImages reads them from its worker thread. They are set either by populateFields after
     * a download or by onActivityResult after a pick.
     */
    private Bitmap idCardBackBitmap;
    private Bitmap idCardFrontBitmap;
    private Bitmap driverLicenseBitmap;
    private Bitmap drivingLicenseBitmap;
    private TextView failReasonText;
    private EditText plateNumberEditText;
    private EditText inviteCodeEditText;
    private EditText nameEditText;
    private EditText idCardEditText;
    private EditText ownerEditText;
    private TextView registerDateText;
    /**
     * Non-null only while the custom plate keyboard is in use. It is created on a touch of the
     * plate field and set back to null whenever it is hidden, so the null checks below double as a
     * "custom keyboard shown" flag.
     */
    private KeyboardUtil keyboardUtil;//车牌键盘
    private View drivingLicenseTouchView;
    private View driverLicenseTouchView;
    private View idCardFrontTouchView;
    private View idCardBackTouchView;
    /**
     * Built with the no-argument constructor while the activity is being created, so it is bound
     * to the main looper. That lets the map posted by the uploadImages thread reach
     * uploadQualification on the UI thread, where the progress dialog and Toasts can be touched.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 is the only message uploadImages sends; obj is its map of server keys to
            // uploaded image URLs.
            if (msg.what == 0) {
                Map resultMap = (Map) msg.obj;
                uploadQualification(resultMap);
            }
        }
    };

    /**
     * Lays out the screen and collapses the failure-reason banner on tap. It then wires the form
     * and, only for the "mine" entry, prefills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_driver_card);

        this.setTitle("证件信息");
        this.setLeftButton(R.string.text_back_none, true);
        this.setRightButton(R.string.text_forward, false);
        failReasonText = (TextView) this.findViewById(R.id.fail_reason_text);
        failReasonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner collapses it by forcing its height to 0 rather than changing
                // visibility, the same way populateFields hides it when there is no failure.
                ViewGroup.LayoutParams params = failReasonText.getLayoutParams();
                params.height = 0;
                failReasonText.setLayoutParams(params);
                failReasonText.requestLayout();
            }
        });

        // The launching Intent must carry extras, because getString is called on the returned
        // Bundle directly.
        Bundle data = this.getIntent().getExtras();
        fromSource = data.getString("from");
        // initViews must run first in both branches: populateFields writes into the EditTexts,
        // ImageViews and delete buttons that initViews looks up.
        if (fromSource != null && fromSource.equals("mine")) {
            this.initViews();
            this.populateFields();
        } else {
            this.initViews();
        }
    }

    /**
     * The forward button shows the qualification's remarks as a long Toast. It does nothing when
     * there is no qualification or the remarks are null or empty.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        SysQualification sysQualification = UserSession.getInstance().getQualification();
        if (sysQualification != null && sysQualification.remarks != null && sysQualification.remarks.length() > 0) {
            Toast.makeText(this, sysQualification.remarks, Toast.LENGTH_LONG).show();
        }
    }

    //===========================填充资料===========================//
    private void populateFields() {
        // The session qualification is dereferenced without a null check, so this path assumes it
        // has already been loaded. Status "2" is the only case that keeps the banner, prefixed
        // with the failure label and the remarks.
        final SysQualification qualification = UserSession.getInstance().getQualification();
        if (qualification.status.equals("2")) {
            failReasonText.setText("失败原因：" + qualification.remarks);
        } else {
            failReasonText.setText("");
            ViewGroup.LayoutParams params = failReasonText.getLayoutParams();
            params.height = 0;
            failReasonText.setLayoutParams(params);
            failReasonText.requestLayout();
        }
        // Text fields are copied straight from the qualification; null values simply leave the
        // fields blank through setText.
        plateNumberEditText.setText(qualification.vehicleNo);
        nameEditText.setText(qualification.name);
        inviteCodeEditText.setText(qualification.inviteCode);
        idCardEditText.setText(qualification.idcard);
        ownerEditText.setText(qualification.owner);
        registerDateText.setText(qualification.xszRegDate);
        // Each of the four downloads reports back through its own Handler with a Uri in msg.obj;
        // the Uri is turned into a thumbnail by passing 640 to getThumbnail. On success the
        // handler shows the image, reveals the delete button, makes the image open the stored URL
        // in the viewer, and stores the bitmap. That last step lets validation pass without
        // re-picking the photo.
        SpdFileUtil.getCashImageFromUrl(qualification.picXsz, new Handler() {
            public void handleMessage(Message msg) {
                // In this class only these four download handlers make a delete button visible.
                // The touch views in initViews use that visibility to choose between viewing the
                // stored photo and picking a new one.
                super.handleMessage(msg);
                try {
                    Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 640);
                    drivingLicenseImage.setImageBitmap(bitmap);
                    drivingLicenseDeleteButton.setVisibility(View.VISIBLE);
                    drivingLicenseImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> bitmaps = new ArrayList<String>();
                            bitmaps.add(qualification.picXsz);
                            // The viewer is reached through an implicit Intent whose action string
                            // is PictureActivity's simple class name. It receives the image URL in
                            // a one-element "bitmaps" string list.
                            Intent intent = new Intent(PictureActivity.class.getSimpleName());
                            intent.putStringArrayListExtra("bitmaps", bitmaps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    // The bitmap is stored last, so if anything above throws, the empty catch
                    // leaves this slot's bitmap as it was and validation will still ask for it.
                    drivingLicenseBitmap = bitmap;
                } catch (Exception e) {
                }
            }
        });
        SpdFileUtil.getCashImageFromUrl(qualification.picJsz, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 640);
                    driverLicenseImage.setImageBitmap(bitmap);
                    driverLicenseDeleteButton.setVisibility(View.VISIBLE);
                    driverLicenseImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> bitmaps = new ArrayList<String>();
                            bitmaps.add(qualification.picJsz);
                            Intent intent = new Intent(PictureActivity.class.getSimpleName());
                            intent.putStringArrayListExtra("bitmaps", bitmaps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    driverLicenseBitmap = bitmap;
                } catch (Exception e) {
                }
            }
        });
        SpdFileUtil.getCashImageFromUrl(qualification.picSfzA, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 640);
                    idCardFrontImage.setImageBitmap(bitmap);
                    idCardFrontDeleteButton.setVisibility(View.VISIBLE);
                    idCardFrontImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> bitmaps = new ArrayList<String>();
                            bitmaps.add(qualification.picSfzA);
                            Intent intent = new Intent(PictureActivity.class.getSimpleName());
                            intent.putStringArrayListExtra("bitmaps", bitmaps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    idCardFrontBitmap = bitmap;
                } catch (Exception e) {
                }
            }
        });
        SpdFileUtil.getCashImageFromUrl(qualification.picSfzB, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Bitmap bitmap = SpdFileUtil.getThumbnail((Uri) msg.obj, 640);
                    idCardBackImage.setImageBitmap(bitmap);
                    idCardBackDeleteButton.setVisibility(View.VISIBLE);
                    idCardBackImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> bitmaps = new ArrayList<String>();
                            bitmaps.add(qualification.picSfzB);
                            Intent intent = new Intent(PictureActivity.class.getSimpleName());
                            intent.putStringArrayListExtra("bitmaps", bitmaps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    idCardBackBitmap = bitmap;
                } catch (Exception e) {
                }
            }
        });
    }

    //===========================初始化视图===========================//
    private void initViews() {
        // The qualification is captured once as final so the touch listeners below can read its
        // picture URLs at click time. Those URLs come from the session object, not from photos
        // picked during this visit.
        final SysQualification qualification = UserSession.getInstance().getQualification();
        failReasonText = (TextView) this.findViewById(R.id.fail_reason_text);
        //======================================================NextButton
        View nextButton = this.findViewById(R.id.cell_register_submit);
        // The submit button is nested in an included cell, so it is looked up inside that cell's
        // view rather than from the activity root.
        Button submitButton = (Button) nextButton.findViewById(R.id.cell_register_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
        //======================================================车牌号
        this.findViewById(R.id.cell_register_add_plate_ll);
        plateNumberEditText = (EditText) this.findViewById(R.id.cell_register_add_plate_car_number);
        // Coordinates the system keyboard with the custom plate keyboard. On gaining focus, the
        // system input is toggled only when the custom keyboard is not in use. On losing focus, a
        // showing custom keyboard is hidden and keyboardUtil reset so the next touch recreates it.
        plateNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (keyboardUtil == null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    if (keyboardUtil != null && keyboardUtil.isShow()) {
                        keyboardUtil.hideKeyboard();
                        keyboardUtil = null;
                    }
                }
            }
        });
        plateNumberEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch creates the custom keyboard bound to the plate field, suppresses
                // the system input method for that field, and shows it. Later touches do nothing
                // while keyboardUtil is non-null.
                if (keyboardUtil == null) {
                    KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
                    keyboardUtil = new KeyboardUtil(DriverCardActivity.this, plateNumberEditText, keyboardView);
                    keyboardUtil.hideSoftInputMethod();
                    keyboardUtil.showKeyboard();
                }
                // Returning false leaves the touch unconsumed, so the EditText still gets focus
                // and cursor placement from the same event.
                return false;
            }
        });
        //======================================================邀请码
        visitCodeView = this.findViewById(R.id.cell_register_visit_code);
        // Several included cells share the editor id cell_register_add_text_editor, so each field
        // is found inside its own cell view rather than from the activity root.
        inviteCodeEditText = (EditText) visitCodeView.findViewById(R.id.cell_register_add_text_editor);
        inviteCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same pattern repeats for every text field below: gaining focus dismisses the
                // custom plate keyboard, and losing focus toggles the system soft input.
                // toggleSoftInput flips the current state rather than forcing it shown or hidden.
                if (hasFocus) {
                    if (keyboardUtil != null && keyboardUtil.isShow()) {
                        keyboardUtil.hideKeyboard();
                        keyboardUtil = null;
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        //======================================================名称
        View nameView = this.findViewById(R.id.cell_register_name);
        nameEditText = (EditText) nameView.findViewById(R.id.cell_register_add_text_editor);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (keyboardUtil != null && keyboardUtil.isShow()) {
                        keyboardUtil.hideKeyboard();
                        keyboardUtil = null;
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        //======================================================身份证号码
        View idCodeView = this.findViewById(R.id.cell_register_id_code);
        idCardEditText = (EditText) idCodeView.findViewById(R.id.cell_register_add_text_editor);
        idCardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (keyboardUtil != null && keyboardUtil.isShow()) {
                        keyboardUtil.hideKeyboard();
                        keyboardUtil = null;
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        //======================================================车辆所有人
        View carOwnerView = this.findViewById(R.id.cell_register_car_owner);
        ownerEditText = (EditText) carOwnerView.findViewById(R.id.cell_register_add_text_editor);
        ownerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (keyboardUtil != null && keyboardUtil.isShow()) {
                        keyboardUtil.hideKeyboard();
                        keyboardUtil = null;
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        //======================================================车辆注册日期
        View registerDateView = this.findViewById(R.id.cell_register_car_card_time);
        registerDateText = (TextView) registerDateView.findViewById(R.id.cell_register_add_text_editor);
        // The whole date cell, not just its text view, opens the picker, which writes its result
        // into registerDateText.
        registerDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(registerDateText);
            }
        });
        //======================================================行车证驾驶员证身份证
        View idCardPictureView = this.findViewById(R.id.cell_register_id_code_picture);
        //======================================================行驶证
        drivingLicenseTouchView = idCardPictureView.findViewById(R.id.pic_touch_view1);
        drivingLicenseImage = (ImageView) idCardPictureView.findViewById(R.id.cell_register_image1);
        drivingLicenseDeleteButton = (Button) idCardPictureView.findViewById(R.id.cell_register_delete1);
        // The delete button and the touch view for the same slot both open the picture chooser
        // with that slot's action string. Every chooser call uses request code 1, so
        // onActivityResult tells the slots apart by the returned Intent's action, not by request
        // code.
        drivingLicenseDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                it.setAction("1");
                startActivityForResult(it, 1);
            }
        });
        drivingLicenseTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible delete button means a stored photo was loaded by populateFields;
                // tapping then opens the viewer on qualification.picXsz instead of the chooser.
                if (drivingLicenseDeleteButton.getVisibility() == View.VISIBLE) {
                    ArrayList<String> bitmaps = new ArrayList<String>();
                    bitmaps.add(qualification.picXsz);
                    Intent intent = new Intent(PictureActivity.class.getSimpleName());
                    intent.putStringArrayListExtra("bitmaps", bitmaps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                    it.setAction("1");
                    startActivityForResult(it, 1);
                }
            }
        });
        //======================================================驾驶证
        driverLicenseTouchView = idCardPictureView.findViewById(R.id.pic_touch_view2);
        driverLicenseImage = (ImageView) idCardPictureView.findViewById(R.id.cell_register_image2);
        driverLicenseDeleteButton = (Button) idCardPictureView.findViewById(R.id.cell_register_delete2);
        driverLicenseDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                it.setAction("2");
                startActivityForResult(it, 1);
            }
        });
        driverLicenseTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (driverLicenseDeleteButton.getVisibility() == View.VISIBLE) {
                    ArrayList<String> bitmaps = new ArrayList<String>();
                    bitmaps.add(qualification.picJsz);
                    Intent intent = new Intent(PictureActivity.class.getSimpleName());
                    intent.putStringArrayListExtra("bitmaps", bitmaps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                    it.setAction("2");
                    startActivityForResult(it, 1);
                }
            }
        });
        //======================================================身份证正面
        idCardFrontTouchView = idCardPictureView.findViewById(R.id.pic_touch_view3);
        idCardFrontImage = (ImageView) idCardPictureView.findViewById(R.id.cell_register_image3);
        idCardFrontDeleteButton = (Button) idCardPictureView.findViewById(R.id.cell_register_delete3);
        idCardFrontDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                it.setAction("3");
                startActivityForResult(it, 1);
            }
        });
        idCardFrontTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idCardFrontDeleteButton.getVisibility() == View.VISIBLE) {
                    ArrayList<String> bitmaps = new ArrayList<String>();
                    bitmaps.add(qualification.picSfzA);
                    Intent intent = new Intent(PictureActivity.class.getSimpleName());
                    intent.putStringArrayListExtra("bitmaps", bitmaps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                    it.setAction("3");
                    startActivityForResult(it, 1);
                }
            }
        });
        //======================================================身份证反面
        idCardBackTouchView = idCardPictureView.findViewById(R.id.pic_touch_view4);
        idCardBackImage = (ImageView) idCardPictureView.findViewById(R.id.cell_register_image4);
        idCardBackDeleteButton = (Button) idCardPictureView.findViewById(R.id.cell_register_delete4);
        idCardBackDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                it.setAction("4");
                startActivityForResult(it, 1);
            }
        });
        idCardBackTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idCardBackDeleteButton.getVisibility() == View.VISIBLE) {
                    ArrayList<String> bitmaps = new ArrayList<String>();
                    bitmaps.add(qualification.picSfzB);
                    Intent intent = new Intent(PictureActivity.class.getSimpleName());
                    intent.putStringArrayListExtra("bitmaps", bitmaps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent it = new Intent(DriverCardActivity.this, SelectPicPopupWindow.class);
                    it.setAction("4");
                    startActivityForResult(it, 1);
                }
            }
        });
    }

    //===========================日期选择器===========================//
    public void showDatePicker(final TextView editText) {
        // Opens a date wheel preselected to today, limited to 1949-10-01 through 2111-01-11. The
        // picked value is written into the given TextView as year-month-day joined by hyphens.
        DatePicker picker = new DatePicker(this);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to match the picker's months; for example,
        // March is read as 2 and passed as 3.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        picker.setTopPadding(2);
        picker.setRangeStart(1949, 10, 1);
        picker.setRangeEnd(2111, 1, 11);
        picker.setSelectedItem(year, month, day);
        // The picked strings are joined exactly as the picker supplies them; any zero-padding
        // comes from the picker. The result is the text that validateAndSubmit later sends as
        // xszRegDate.
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String y, String m, String d) {
                editText.setText(y + "-" + m + "-" + d);
            }
        });
        // While wheeling, the title shows the live date. Each callback takes the value of the
        // wheel that moved from its argument and reads the other two from the picker's current
        // selection.
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    /**
     * Handles results from SelectPicPopupWindow and ignores requestCode. A null data Intent, such
     * as a cancelled pick, changes nothing. Result codes 1 and 2 are handled the same way, and any
     * other code is ignored. The slot is chosen by the returned action "1" to "4", so the
     * chooser's result Intent has to carry the same action it was started with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (resultCode == 2) {
                try {
                    // A null thumbnail leaves the slot's previous bitmap and image in place, so an
                    // earlier photo is not lost.
                    Bitmap bitmap = SpdFileUtil.getThumbnail(uri, 640);
                    if (bitmap != null) {
                        // A result Intent with no action would throw here; the catch below only
                        // logs it, and no slot is updated.
                        if (data.getAction().equals("1")) {
                            drivingLicenseBitmap = bitmap;
                            drivingLicenseImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("2")) {
                            driverLicenseBitmap = bitmap;
                            driverLicenseImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("3")) {
                            idCardFrontBitmap = bitmap;
                            idCardFrontImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("4")) {
                            idCardBackBitmap = bitmap;
                            idCardBackImage.setImageBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 1) {
                try {
                    // Same dispatch as the resultCode 2 branch. Here a failed thumbnail or missing
                    // action is ignored silently rather than logged.
                    Bitmap bitmap = SpdFileUtil.getThumbnail(uri, 640);
                    if (bitmap != null) {
                        if (data.getAction().equals("1")) {
                            drivingLicenseBitmap = bitmap;
                            drivingLicenseImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("2")) {
                            driverLicenseBitmap = bitmap;
                            driverLicenseImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("3")) {
                            idCardFrontBitmap = bitmap;
                            idCardFrontImage.setImageBitmap(bitmap);
                        } else if (data.getAction().equals("4")) {
                            idCardBackBitmap = bitmap;
                            idCardBackImage.setImageBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    //===========================确认提交===========================//
    private void validateAndSubmit() {
        // Stops at the first failing check and shows its message. The checks run in this order:
        // plate present, plate format, name, ID number present, ID format, owner, registration
        // date, then the four photos in slot order. The invite code is optional and is never
        // checked.
        String plateNumber = plateNumberEditText.getText().toString();
        String inviteCode = inviteCodeEditText.getText().toString();
        String name = nameEditText.getText().toString();
        String idCard = idCardEditText.getText().toString();
        String owner = ownerEditText.getText().toString();
        String registerDate = registerDateText.getText().toString();
        if (plateNumber == null || plateNumber.length() < 1) {
            this.showMessage("请输入车牌号码");
            return;
        }
        if (!Validator.isCarId(plateNumber)) {
            this.showMessage("请输入正确的车牌号码");
            return;
        }
        if (name == null || name.length() < 1) {
            this.showMessage("请输入姓名");
            return;
        }
        if (idCard == null || idCard.length() < 1) {
            this.showMessage("请输入身份证号码");
            return;
        }
        if (!Validator.isIDCard(idCard)) {
            this.showMessage("请输入正确的身份证号码");
            return;
        }
        if (owner == null || owner.length() < 1) {
            this.showMessage("请输入车辆所有人");
            return;
        }

        if (registerDate == null || registerDate.length() < 1) {
            this.showMessage("请输入行驶证注册日期");
            return;
        }

        if (drivingLicenseBitmap == null) {
            this.showMessage("请上传行驶证");
            return;
        }
        if (driverLicenseBitmap == null) {
            this.showMessage("请上传驾驶证");
            return;
        }
        if (idCardFrontBitmap == null) {
            this.showMessage("请上传身份证正面");
            return;
        }
        if (idCardBackBitmap == null) {
            this.showMessage("请上传身份证反面");
            return;
        }
        // The mobile number is the login name, falling back to the session's tag when the login
        // name is null or empty.
        UserSession.getInstance().getQualification().mobile = UserSession.getInstance().getLoginName();
        if (UserSession.getInstance().getQualification().mobile == null || UserSession.getInstance().getQualification().mobile.length() < 1) {
            UserSession.getInstance().getQualification().mobile = UserSession.getInstance().tag;
        }
        // Values are written into the shared session qualification before any upload starts.
        // uploadQualification later reads them back through convertToMap, so they must be set
        // before uploadImages runs.
        UserSession.getInstance().getQualification().vehicleNo = plateNumber;
        UserSession.getInstance().getQualification().inviteCode = inviteCode;
        UserSession.getInstance().getQualification().name = name;
        UserSession.getInstance().getQualification().idcard = idCard;
        UserSession.getInstance().getQualification().idcard = idCard;
        UserSession.getInstance().getQualification().owner = owner;
        UserSession.getInstance().getQualification().xszRegDate = registerDate;

        // The progress dialog stays up through the worker thread's uploads. It is dismissed only
        // in the final request's onResponse or onError callbacks.
        this.showProgressDialog("正在上传资质", false);
        uploadImages();
    }

    /**
     * Sends the qualification to the server. The request body holds one key, "sysQualification",
     * whose value is the qualification map merged with the uploaded image URLs. Because putAll
     * runs last, a URL from images (for example picXsz) replaces any same-named entry produced by
     * convertToMap.
     */
    private void uploadQualification(Map<String, Object> images) {
        String url = HttpUtil.Url_Api_Qualification_Upload;
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> paramsMap = UserSession.getInstance().getQualification().convertToMap();
        paramsMap.putAll(images);
        params.put("sysQualification", paramsMap);
        HttpUtil.postAsyncWithBaseParams(this, url, params, new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call request, Exception e, int id) {
                // A transport failure only closes the dialog and reports a network error; the form
                // stays open so the user can submit again.
                DriverCardActivity.this.dismissProgressDialog();
                DriverCardActivity.this.showMessage("网络出错");
            }

            public void handleResponse(String response, int id) {
                // When the API uses AES, the raw body is decrypted before anything else, since
                // every later check works on the plain JSON text.
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }
                // The dialog is dismissed before parsing so it closes on every outcome, including
                // an empty or malformed reply.
                DriverCardActivity.this.dismissProgressDialog();
                if (!SpdUtil.isEmpty(response)) {
                    Map resultMap = (Map) JSON.parse(response);
                    // A reply without exeFlag counts as malformed. When exeFlag is present, any
                    // non-empty server message is shown whether the flag is true or false.
                    if (!SpdUtil.isEmpty(resultMap) && !SpdUtil.isEmpty(resultMap.get("exeFlag"))) {
                        Boolean exeFlag = SpdUtil.toBoolean(resultMap.get("exeFlag"));
                        String message = SpdUtil.toString(resultMap.get("message"));
                        if (message != null && message.length() > 0) {
                            DriverCardActivity.this.showMessage(message);
                        }
                        // Only a true exeFlag ends the screen. It refreshes the session
                        // qualification, returns RESULT_OK with register_result "1", and finishes.
                        // With a false flag the user stays on the form with the server's message.
                        if (exeFlag) {
                            UserSession.getInstance().queryQualification();
                            Intent intent = new Intent(DriverCardActivity.this, DriverCardActivity.class);
                            intent.putExtra("register_result", "1");
                            DriverCardActivity.this.setResult(RESULT_OK, intent);
                            DriverCardActivity.this.finish();
                        }
                    } else {
                        DriverCardActivity.this.showMessage("返回值有误");
                    }
                } else {
                    DriverCardActivity.this.showMessage("接口返回为空");
                }
            }
        });
    }

    /**
     * Converts the four bitmaps into server URLs off the main thread, because saving files and
     * uploading block. The try/catch only covers creating and starting the thread; exceptions
     * thrown inside run() are not caught by it.
     */
    private void uploadImages() {
        try {
            new Thread() {
                public void run() {
                    super.run();
                    // The map ends up with picXsz, picJsz, picSfzA and picSfzB for slots 1 to 4,
                    // but only for uploads the server confirmed. Unconfirmed slots are simply
                    // absent when the map is posted.
                    Map images = new HashMap<>();
                    if (!SpdUtil.isEmpty(drivingLicenseBitmap)) {
                        // The temporary file is named "android_", then the current time formatted
                        // with SpdUtil.YYYYMMDDHHMMSSS, then the login name and the slot digit,
                        // then ".jpg". For slot 1 with login name L, that gives
                        // "android_<time>L1.jpg".
                        String picName = "android_" + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + UserSession.getInstance().getLoginName() + "1.jpg";
                        File picFile = SpdFileUtil.saveRawImage2SystemDir(drivingLicenseBitmap, picName);
                        String result = UploadUtil.uploadFile(picFile, PreferencesUtil.loginServer() + HttpUtil.Url_Api_Upload_File);
                        // The reply is parsed only if it is a valid JSON object; anything else,
                        // including a failed upload, yields null and skips this slot.
                        Map infosMap = JSON.isValidObject(result) ? (Map) JSON.parse(result) : null;
                        if (!SpdUtil.isEmpty(infosMap) && !SpdUtil.isEmpty(infosMap.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(infosMap.get("exeFlag"));
                            // Only a confirmed upload records saveUrl and deletes the temporary
                            // file. On failure the file is left in place and the key is not added.
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag == true) {
                                images.put("picXsz", SpdUtil.toString(infosMap.get("saveUrl")));
                                SpdFileUtil.deleteFile(picFile);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(driverLicenseBitmap)) {
                        String picName = "android_" + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + UserSession.getInstance().getLoginName() + "2.jpg";
                        File picFile = SpdFileUtil.saveRawImage2SystemDir(driverLicenseBitmap, picName);
                        String result = UploadUtil.uploadFile(picFile, PreferencesUtil.loginServer() + HttpUtil.Url_Api_Upload_File);
                        Map infosMap = JSON.isValidObject(result) ? (Map) JSON.parse(result) : null;
                        if (!SpdUtil.isEmpty(infosMap) && !SpdUtil.isEmpty(infosMap.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(infosMap.get("exeFlag"));
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag == true) {
                                images.put("picJsz", SpdUtil.toString(infosMap.get("saveUrl")));
                                SpdFileUtil.deleteFile(picFile);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(idCardFrontBitmap)) {
                        String picName = "android_" + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + UserSession.getInstance().getLoginName() + "3.jpg";
                        File picFile = SpdFileUtil.saveRawImage2SystemDir(idCardFrontBitmap, picName);
                        String result = UploadUtil.uploadFile(picFile, PreferencesUtil.loginServer() + HttpUtil.Url_Api_Upload_File);
                        Map infosMap = JSON.isValidObject(result) ? (Map) JSON.parse(result) : null;
                        if (!SpdUtil.isEmpty(infosMap) && !SpdUtil.isEmpty(infosMap.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(infosMap.get("exeFlag"));
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag == true) {
                                images.put("picSfzA", SpdUtil.toString(infosMap.get("saveUrl")));
                                SpdFileUtil.deleteFile(picFile);
                            }
                        }
                    }
                    if (!SpdUtil.isEmpty(idCardBackBitmap)) {
                        String picName = "android_" + SpdUtil.dateToString(new Date(), SpdUtil.YYYYMMDDHHMMSSS) + UserSession.getInstance().getLoginName() + "4.jpg";
                        File picFile = SpdFileUtil.saveRawImage2SystemDir(idCardBackBitmap, picName);
                        String result = UploadUtil.uploadFile(picFile, PreferencesUtil.loginServer() + HttpUtil.Url_Api_Upload_File);
                        Map infosMap = JSON.isValidObject(result) ? (Map) JSON.parse(result) : null;
                        if (!SpdUtil.isEmpty(infosMap) && !SpdUtil.isEmpty(infosMap.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(infosMap.get("exeFlag"));
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag == true) {
                                images.put("picSfzB", SpdUtil.toString(infosMap.get("saveUrl")));
                                SpdFileUtil.deleteFile(picFile);
                            }
                        }
                    }
                    // The map is handed to resultHandler on the main looper as what 0, which
                    // triggers uploadQualification. Because the four uploads run one after
                    // another, this happens only after all of them have finished.
                    Message message = resultHandler.obtainMessage();
                    message.obj = images;
                    message.what = 0;
                    resultHandler.sendMessage(message);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
