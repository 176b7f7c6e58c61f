/*
 * A dialog with three NumberPickers for year, month and day, limited to the inclusive range from
 * rangeStart to rangeEnd. Every change to the year or month, and every range or selection setter,
 * calls updateRanges. That method narrows the month bounds in the boundary years, and the day
 * bounds in the boundary months or to the month's real length. The wheel listener gets each
 * value's index relative to that wheel's current minimum plus the value as a string, and OK
 * dismisses the dialog before reporting year, month and day.
 */
package carinfo.cjspd.com.carinfo.common.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import carinfo.cjspd.com.carinfo.R;

/**
 * 年月日选择对话框：三个 NumberPicker，在起止日期范围内选择。月、日以两位数字给出（如 "03"）。
 */
public class DatePicker extends Dialog {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    private NumberPicker yearPicker, monthPicker, dayPicker;
    private TextView titleText;
    /**
     * Bounds are {year, month, day} with the month counted from 1, not from 0 as Calendar does.
     */
    private int[] rangeStart = {1970, 1, 1};
    private int[] rangeEnd = {2100, 12, 31};
    private OnYearMonthDayPickListener pickListener;
    private OnWheelListener wheelListener;

    public DatePicker(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        titleText = (TextView) findViewById(R.id.date_picker_title);
        yearPicker = (NumberPicker) findViewById(R.id.date_picker_year);
        monthPicker = (NumberPicker) findViewById(R.id.date_picker_month);
        dayPicker = (NumberPicker) findViewById(R.id.date_picker_day);
        // Only the year wheel stops at its ends instead of wrapping around.
        yearPicker.setWrapSelectorWheel(false);
        updateRanges();

        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRanges();
                if (wheelListener != null) {
                    // The index is the offset from the wheel's current minimum: with years
                    // starting at 1970, choosing 1975 reports 5.
                    wheelListener.onYearWheeled(newVal - picker.getMinValue(), getSelectedYear());
                }
            }
        });
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRanges();
                if (wheelListener != null) {
                    wheelListener.onMonthWheeled(newVal - picker.getMinValue(), getSelectedMonth());
                }
            }
        });
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (wheelListener != null) {
                    wheelListener.onDayWheeled(newVal - picker.getMinValue(), getSelectedDay());
                }
            }
        });
        findViewById(R.id.date_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.date_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; the listener then gets the values still held by
                // the wheels.
                dismiss();
                if (pickListener != null) {
                    pickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
                }
            }
        });
    }

    /** 选择区域上方的留白（dp） */
    public void setTopPadding(int dp) {
        View wheels = findViewById(R.id.date_picker_wheels);
        // dp is converted with the display density: 10 dp at density 3 gives 30 px.
        wheels.setPadding(0, (int) (dp * getContext().getResources().getDisplayMetrics().density), 0, 0);
    }

    public void setRangeStart(int year, int month, int day) {
        rangeStart = new int[]{year, month, day};
        updateRanges();
    }

    public void setRangeEnd(int year, int month, int day) {
        rangeEnd = new int[]{year, month, day};
        updateRanges();
    }

    public void setSelectedItem(int year, int month, int day) {
        // Each updateRanges between the setters fixes the next wheel's bounds for the value just
        // set, so the month and day are placed within the limits of the chosen year and month.
        yearPicker.setValue(year);
        updateRanges();
        monthPicker.setValue(month);
        updateRanges();
        dayPicker.setValue(day);
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.pickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        this.wheelListener = listener;
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public String getSelectedYear() {
        return String.valueOf(yearPicker.getValue());
    }

    public String getSelectedMonth() {
        // Zero-padded to two digits: 3 becomes "03".
        return String.format(Locale.CHINA, "%02d", monthPicker.getValue());
    }

    public String getSelectedDay() {
        return String.format(Locale.CHINA, "%02d", dayPicker.getValue());
    }

    /** 按起止日期和当前年、月限定各列的取值范围（超出范围的值被 NumberPicker 收回范围内） */
    private void updateRanges() {
        yearPicker.setMinValue(rangeStart[0]);
        yearPicker.setMaxValue(rangeEnd[0]);
        int year = yearPicker.getValue();
        // Example: with start {2020, 5, 10} and end {2021, 3, 31}, year 2020 allows months 5..12,
        // 2021 allows 1..3, and years in between allow 1..12.
        monthPicker.setMinValue(year == rangeStart[0] ? rangeStart[1] : 1);
        monthPicker.setMaxValue(year == rangeEnd[0] ? rangeEnd[1] : 12);
        int month = monthPicker.getValue();
        Calendar c = Calendar.getInstance();
        // Cleared, then set to day 1 of the chosen month (Calendar months count from 0), so that
        // getActualMaximum reflects only that month's length.
        c.clear();
        c.set(year, month - 1, 1);
        boolean startMonth = year == rangeStart[0] && month == rangeStart[1];
        boolean endMonth = year == rangeEnd[0] && month == rangeEnd[1];
        dayPicker.setMinValue(startMonth ? rangeStart[2] : 1);
        // Days run from 1 to the month's length (29 for February 2020), raised to day 10 in the
        // start month of the example and capped at the end day in the end month.
        dayPicker.setMaxValue(endMonth ? rangeEnd[2] : c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
