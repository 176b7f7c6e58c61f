package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;

/**
 * 回退（异常申请）确认框：确定后给所属界面的 Handler 发 what=0，obj 为要回退的 OrderDispatch。
 */
public class RevertDialog extends AlertDialog {

    Activity activity;
    String dispatchNo;
    String taskNo;
    String revertName;
    Handler handler;

    public RevertDialog(Activity activity, String dispatchNo, String taskNo, String revertName, Handler handler) {
        super(activity);
        this.activity = activity;
        this.dispatchNo = dispatchNo;
        this.taskNo = taskNo;
        this.revertName = revertName;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.90);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        String orderNo = dispatchNo != null && dispatchNo.length() > 0 ? dispatchNo : taskNo;
        ((TextView) findViewById(R.id.dialog_confirm_title)).setText(revertName);
        ((TextView) findViewById(R.id.dialog_confirm_message)).setText("确定对单号 " + orderNo + " 申请" + revertName + "吗？");
        findViewById(R.id.dialog_confirm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.dialog_confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                OrderDispatch dispatch = new OrderDispatch();
                dispatch.dispatchNo = dispatchNo;
                handler.sendMessage(handler.obtainMessage(0, dispatch));
            }
        });
        this.setCancelable(true);
    }
}
