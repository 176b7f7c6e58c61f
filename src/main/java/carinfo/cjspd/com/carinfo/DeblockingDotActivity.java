/*
 * Shows a dot-pattern view that either unlocks by matching the saved gesture or sets or changes
 * that gesture. onCreate picks the mode from the "setting" intent extra. The view then calls
 * onTouchStateChanged and onPatternComplete. Each completion re-reads the saved pattern through
 * PreferencesUtil and compares, saves or finishes. In change mode, setupStep moves from 0 (old
 * pattern or first pattern) to 1 (new pattern).
 */
package carinfo.cjspd.com.carinfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.common.deblockingdot.DeblockingDot;
import carinfo.cjspd.com.carinfo.common.deblockingdot.OnPointChangeListener;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

public class DeblockingDotActivity extends Activity implements OnPointChangeListener {
    private DeblockingDot dotView;
    /**
     * True when the activity starts without a "setting" extra; input is then only compared and
     * never saved.
     */
    private boolean unlockMode;
    private int setupStep;
    private TextView titleView;
    private TextView promptView;
    private String firstInput;
    /**
     * Holds the last flag passed to onTouchStateChanged, and lasts only until the next completion.
     */
    private boolean passwordError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deblocking_dot);
        promptView = (TextView) findViewById(R.id.tv_prompt);
        titleView = (TextView) findViewById(R.id.deblockingdot_title);
        dotView = (DeblockingDot) findViewById(R.id.dd_point);
        dotView.setOnPointChangeListener(this);
        Button cancelButton = (Button) findViewById(R.id.deblockingdot_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String modifyPwdFlag = getIntent().getStringExtra("setting");
        // A missing or zero-length extra selects unlock mode; for example, launching without
        // "setting" shows the unlock title and collapses the cancel button.
        if (SpdUtil.isEmpty(modifyPwdFlag) || modifyPwdFlag.length() <= 0) {
            unlockMode = true;
            titleView.setText("手势解锁");
            promptView.setText("");
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.deblockingdot_top_layout);
            // A height of 0 hides the cancel button, and requestLayout makes the new height take
            // effect.
            cancelButton.getLayoutParams().height = 0;
            cancelButton.requestLayout();
        } else {
            this.unlockMode = false;
            String deblockingDot = PreferencesUtil.getDeblockingDot(this);
            // Both branches set step 0 and differ only in the text shown; onPatternComplete checks
            // the stored pattern again to choose its path.
            if (SpdUtil.isEmpty(deblockingDot) || deblockingDot.length() < 1) {
                this.setupStep = 0;
                this.titleView.setText("设置手势密码");
                this.promptView.setText("请输入密码");
            } else {
                this.setupStep = 0;
                this.titleView.setText("修改手势密码");
                this.promptView.setText("请先输入旧密码");
            }
            this.firstInput = "";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPatternComplete(String pattern) {
        // Read on every completion, so a pattern saved earlier in this activity is seen at once.
        String deblockingDot = PreferencesUtil.getDeblockingDot(this);
        if (!TextUtils.isEmpty(pattern)) {
            if (this.unlockMode) {
                if (deblockingDot.equals(pattern)) {
                    finish();
                } else {
                    this.promptView.setText("手势密码不对");
                }
            } else if (this.setupStep == 0) {
                // With a stored pattern, the old one must match before a new one is accepted; with
                // none, the first pattern drawn is saved without confirmation.
                if (deblockingDot != null && deblockingDot.length() >= 1) {
                    if (deblockingDot.equals(pattern)) {
                        //输入旧密码成功
                        this.firstInput = pattern;
                        this.promptView.setText("请输入新手势密码");
                        // Clears the drawn dots so the new pattern starts from an empty grid.
                        this.dotView.reset();
                        this.dotView.requestLayout();
                        this.setupStep = 1;
                    } else {
                        this.promptView.setText("输入的旧手势密码不对");
                    }
                } else {
                    //第一次设置密码
                    PreferencesUtil.saveDeblockingDot(this, pattern);
                    Toast.makeText(this, "设置新手势密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (this.setupStep == 1) {
                PreferencesUtil.saveDeblockingDot(this, pattern);
                Toast.makeText(this, "设置新手势密码成功", Toast.LENGTH_SHORT).show();
                finish();
                setupStep = 2;
            }
        } else {
            // An empty pattern shows the wrong-pattern text only if the view last reported a wrong
            // touch state.
            if (passwordError) {
                this.promptView.setText("输入的旧手势密码不对");
            } else {
                this.promptView.setText("");
            }
        }
        // Reset so a wrong flag affects only the completion that follows it.
        passwordError = false;
    }

    @Override
    public void onTouchStateChanged(boolean wrong) {
        passwordError = wrong;
    }

}
