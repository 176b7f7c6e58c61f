/*
 * Edits a driver's vehicle details held in the qualification object taken from UserSession. Car
 * type, board type, length and width are picked in CarTypeDialog from fixed option lists. Maximum
 * weight and volume are typed, and every change is written straight into that object. With the
 * "from" extra "mine", the screen first shows the cached values, then queries the session again
 * and redraws when its listener fires. Next validates the fields in a fixed order, then opens the
 * driver-card screen. An OK result from that screen is tagged and passed up, closing this one too.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.CarTypeEntity;
import carinfo.cjspd.com.carinfo.bean.SysQualification;
import carinfo.cjspd.com.carinfo.dialog.CarTypeDialog;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;

import java.util.ArrayList;

public class CarBaseInfoActivity extends TitleActivity {

    /**
     * Request code offered to other screens for starting this one. It is public and not final, and
     * nothing in this class reads it.
     */
    public static int REQUEST_CODE = 2001;

    private TextView carTypeText;
    private TextView boardTypeText;
    private TextView lengthText;
    private TextView widthText;
    /**
     * Declared as TextView but assigned the EditText from the second cell layout; only text get
     * and set calls are used on it.
     */
    private TextView maxWeightEdit;
    private TextView maxVolumeEdit;
    private TextView failReasonText;
    /**
     * All edits are written into this object, and validateInput reads the same fields.
     */
    private SysQualification qualification;
    /**
     * Read from the "from" extra; the starting intent must carry extras, since getExtras() is
     * dereferenced directly.
     */
    private String fromPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_base_info);
        setTitle("车辆基本信息");
        setLeftButton(R.string.text_back_none, true);
        qualification = UserSession.getInstance().getQualification();
        failReasonText = (TextView) findViewById(R.id.fail_reason_text);
        failReasonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the failure reason collapses it to zero height. Only a later refresh
                // with status "2" restores its height.
                ViewGroup.LayoutParams params = failReasonText.getLayoutParams();
                params.height = 0;
                failReasonText.setLayoutParams(params);
                failReasonText.requestLayout();
                view.requestLayout();
            }
        });
        fromPage = getIntent().getExtras().getString("from");
        if (fromPage != null && fromPage.equals("mine")) {
            showProgressDialog("正在加载", false);
            // bindViews must run before refreshViews, because refreshViews writes to the TextViews
            // that bindViews looks up.
            bindViews();
            refreshViews();
            // The listener is registered after the query is started. When it fires, the progress
            // dialog is closed and the screen is redrawn.
            UserSession.getInstance().queryQualification();
            UserSession.getInstance().setQualificationListener(new UserSession.QualificationListener() {
                @Override
                public void onQualificationLoaded(SysQualification qualification) {
                    dismissProgressDialog();
                    // Re-reads the session's qualification rather than using the callback
                    // argument, so this field follows whatever the session now holds.
                    CarBaseInfoActivity.this.qualification = UserSession.getInstance().getQualification();
                    refreshViews();
                }
            });
        } else {
            // From any other entry, the cells are bound but not filled from the qualification.
            bindViews();
        }
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Shows the remarks in a long toast only when they are present and non-empty.
        if (qualification != null && qualification.remarks != null && qualification.remarks.length() > 0) {
            Toast.makeText(this, qualification.remarks, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshViews() {
        if (qualification != null) {
            // Status "2" shows the failure reason at its full height, and any other status hides
            // the row by setting height 0. A null status throws here.
            if (qualification.status.equals("2")) {
                failReasonText.setText("失败原因：" + qualification.remarks);
                failReasonText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                failReasonText.requestLayout();
            } else {
                failReasonText.setText("");
                ViewGroup.LayoutParams params = failReasonText.getLayoutParams();
                params.height = 0;
                failReasonText.setLayoutParams(params);
                failReasonText.requestLayout();
            }
            if (qualification != null) {
                // Car and board types are shown without a unit, since their options have an empty
                // unit. Lengths and widths get "米" appended, e.g. "4.2" shows as "4.2米".
                carTypeText.setText(qualification.carType);
                boardTypeText.setText(qualification.boardType);
                lengthText.setText(qualification.length + "米");
                widthText.setText(qualification.width + "米");
                // Floats are turned into text by concatenation, e.g. 10f shows as "10.0". This
                // setText fires the field's TextWatcher, which parses it back into the same value.
                maxWeightEdit.setText(qualification.maxWeight + "");
                maxVolumeEdit.setText(qualification.maxVolume + "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the driver-card screen that carry data are handled. On RESULT_OK the
        // same intent gets register_result "1" and becomes this screen's result before it closes.
        // Other result codes leave this screen open.
        if (requestCode == DriverCardActivity.REQUEST_CODE && data != null) {
            if (resultCode == RESULT_OK) {
                data.putExtra("register_result", "1");
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private void bindViews() {
        //下一步按钮
        Button saveButton = (Button) findViewById(R.id.car_next_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    // The intent is built with the simple class name as its action, so
                    // DriverCardActivity must be reachable through a matching intent filter. The
                    // "from" value is passed on unchanged.
                    Intent intent = new Intent(DriverCardActivity.class.getSimpleName());
                    intent.putExtra("from", fromPage);
                    startActivityForResult(intent, DriverCardActivity.REQUEST_CODE);
                }
            }
        });

        //车类型
        RelativeLayout carTypeCell = (RelativeLayout) findViewById(R.id.car_type_cell);
        TextView titleText1 = (TextView) carTypeCell.findViewById(R.id.cell_car_base_info_1_title);
        titleText1.setText("车辆类型");
        carTypeText = (TextView) carTypeCell.findViewById(R.id.cell_car_base_info_1_content);
        final Activity activity = this;
        carTypeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog with a fresh option list is built on every tap.
                final CarTypeDialog dialog = new CarTypeDialog(activity, "车辆类型", carTypeOptions());
                dialog.setOnCarTypeSelectListener(new CarTypeDialog.OnCarTypeSelectListener() {
                    @Override
                    public void onCarTypeSelected(CarTypeEntity entity) {
                        // Stores only the value, without the unit; for car types the unit is empty
                        // anyway. The pick is then saved through PreferencesUtil.
                        qualification.carType = entity.value;
                        carTypeText.setText(entity.value + entity.unit);
                        dialog.dismiss();
                        PreferencesUtil.updatCarTypeEntity(entity);
                    }
                });
                dialog.show();
            }
        });

        //车箱板类型
        RelativeLayout boardTypeCell = (RelativeLayout) findViewById(R.id.car_cheban_type_cell);
        TextView titleText2 = (TextView) boardTypeCell.findViewById(R.id.cell_car_base_info_1_title);
        titleText2.setText("车板类型");
        boardTypeText = (TextView) boardTypeCell.findViewById(R.id.cell_car_base_info_1_content);
        boardTypeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CarTypeDialog dialog = new CarTypeDialog(activity, "车板类型", boardTypeOptions());
                dialog.setOnCarTypeSelectListener(new CarTypeDialog.OnCarTypeSelectListener() {
                    @Override
                    public void onCarTypeSelected(CarTypeEntity entity) {
                        // Same flow as the car type cell, writing boardType and saving through
                        // updatCheBanEntity.
                        qualification.boardType = entity.value;
                        boardTypeText.setText(entity.value + entity.unit);
                        dialog.dismiss();
                        PreferencesUtil.updatCheBanEntity(entity);
                    }
                });
                dialog.show();
            }
        });

        //车板长度
        RelativeLayout boardLenCell = (RelativeLayout) findViewById(R.id.car_length_cell);
        TextView titleText3 = (TextView) boardLenCell.findViewById(R.id.cell_car_base_info_1_title);
        titleText3.setText("车板长度");
        lengthText = (TextView) boardLenCell.findViewById(R.id.cell_car_base_info_1_content);
        boardLenCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CarTypeDialog dialog = new CarTypeDialog(activity, "车板长度", lengthOptions());
                dialog.setOnCarTypeSelectListener(new CarTypeDialog.OnCarTypeSelectListener() {
                    @Override
                    public void onCarTypeSelected(CarTypeEntity entity) {
                        // Length keeps the bare number text, e.g. "6.8", while the cell shows
                        // "6.8米".
                        qualification.length = entity.value;
                        lengthText.setText(entity.value + entity.unit);
                        dialog.dismiss();
                        PreferencesUtil.updatLengthEntity(entity);
                    }
                });
                dialog.show();
            }
        });

        //车板宽度
        RelativeLayout boardWidthCell = (RelativeLayout) findViewById(R.id.car_width_cell);
        TextView titleText4 = (TextView) boardWidthCell.findViewById(R.id.cell_car_base_info_1_title);
        titleText4.setText("车板宽度");
        widthText = (TextView) boardWidthCell.findViewById(R.id.cell_car_base_info_1_content);
        boardWidthCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CarTypeDialog dialog = new CarTypeDialog(activity, "车板宽度", widthOptions());
                dialog.setOnCarTypeSelectListener(new CarTypeDialog.OnCarTypeSelectListener() {
                    @Override
                    public void onCarTypeSelected(CarTypeEntity entity) {
                        // Width is stored the same way as length, as the bare number text.
                        qualification.width = entity.value;
                        widthText.setText(entity.value + entity.unit);
                        dialog.dismiss();
                        PreferencesUtil.updatWidthEntity(entity);
                    }
                });
                dialog.show();
            }
        });

        //车辆重量载重
        RelativeLayout carWeightCell = (RelativeLayout) findViewById(R.id.car_weight_cell);
        TextView unitText1 = (TextView) carWeightCell.findViewById(R.id.cell_car_base_info_2_unit);
        unitText1.setText("吨");
        TextView titleText5 = (TextView) carWeightCell.findViewById(R.id.cell_car_base_info_2_title);
        titleText5.setText("最大承载吨位");
        maxWeightEdit = (EditText) carWeightCell.findViewById(R.id.cell_car_base_info_2_editor);
        maxWeightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or partly typed text such as "" or "." does not parse and counts as 0, so
                // validateInput asks for the value again.
                try {
                    String content = maxWeightEdit.getText().toString();
                    // Runs on each keystroke. Typing "1", "1.", "1.5" stores 1, then 1, then 1.5.
                    qualification.maxWeight = Float.parseFloat(content);
                } catch (Exception e) {
                    qualification.maxWeight = 0;
                    e.printStackTrace();
                }
            }
        });

        //车辆承载体积
        RelativeLayout carVolumeCell = (RelativeLayout) findViewById(R.id.car_curbe_type_cell);
        TextView unitText2 = (TextView) carVolumeCell.findViewById(R.id.cell_car_base_info_2_unit);
        unitText2.setText("方");
        TextView titleText6 = (TextView) carVolumeCell.findViewById(R.id.cell_car_base_info_2_title);
        titleText6.setText("最大承载体积");
        maxVolumeEdit = (EditText) carVolumeCell.findViewById(R.id.cell_car_base_info_2_editor);
        maxVolumeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the weight field: text that does not parse counts as 0.
                try {
                    String content = maxVolumeEdit.getText().toString();
                    // Runs on each keystroke, the same way as the weight field.
                    qualification.maxVolume = Float.parseFloat(content);
                } catch (Exception e) {
                    qualification.maxVolume = 0;
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The order of additions is the order the dialog lists them; each call returns new objects.
     */
    private ArrayList<CarTypeEntity> carTypeOptions() {
        ArrayList<CarTypeEntity> list = new ArrayList<>();

        CarTypeEntity temp = null;
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "单桥";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "挂车";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "前四后八";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "前四后四";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "面包车";
        list.add(temp);

        return list;
    }

    /**
     * Board type options, each with an empty unit so the cell shows only the value.
     */
    private ArrayList<CarTypeEntity> boardTypeOptions() {
        ArrayList<CarTypeEntity> list = new ArrayList<>();

        CarTypeEntity temp = null;
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "敞车";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "高栏";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "";
        temp.value = "厢车";
        list.add(temp);

        return list;
    }

    /**
     * Length options in metres, added in ascending order.
     */
    private ArrayList<CarTypeEntity> lengthOptions() {
        ArrayList<CarTypeEntity> list = new ArrayList<>();

        CarTypeEntity temp = null;
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "3.5";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "4.2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "5.2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "6.2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "6.8";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "7.2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "8.6";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "9.6";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "13";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "17";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "17.5";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "21.5";
        list.add(temp);

        return list;
    }

    /**
     * Width options are listed in insertion order, which is not ascending: "2" and "3" come after
     * "2.4", and "1.9" after "3".
     */
    private ArrayList<CarTypeEntity> widthOptions() {
        ArrayList<CarTypeEntity> list = new ArrayList<>();

        CarTypeEntity temp = null;
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "1.8";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.3";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.4";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "3";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "1.9";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.1";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.5";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.6";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.7";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.8";
        list.add(temp);
        temp = new CarTypeEntity();
        temp.unit = "米";
        temp.value = "2.9";
        list.add(temp);

        return list;
    }

    /**
     * Checks stop at the first failing field, in order: car type, board type, length, width,
     * weight, volume. Only one message shows at a time. String fields fail when null or empty.
     */
    private boolean validateInput() {
        boolean result = false;
        if (qualification.carType == null || qualification.carType.length() < 1) {
            showMessage("请选择车辆类型");
        } else if (qualification.boardType == null || qualification.boardType.length() < 1) {
            showMessage("请选择车板类型");
        } else if (qualification.length == null || qualification.length.length() < 1) {
            showMessage("请选择车板长度");
        } else if (qualification.width == null || qualification.width.length() < 1) {
            showMessage("请选择车板宽度");
        } else if (qualification.maxWeight == 0) {
            showMessage("请输入最大承载吨位");
        } else if (qualification.maxVolume == 0) {
            showMessage("请输入承载体积");
        } else {
            result = true;
        }
        return result;
    }
}
