/*
 * Builds a confirm/cancel dialog from a title, a message and an extras string that is kept until
 * OK is pressed. Layout and window size are set in onCreate, so setConfirmListener can be called
 * any time before the user taps OK. OK dismisses first and then hands extras to the listener,
 * while Cancel only dismisses.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

/**
 * 推送消息对话框：标题、内容，确定时把推送的 extras 交给监听者。
 */
public class PushDialog extends AlertDialog {

    public interface OnConfirmListener {
        void onConfirm(String extras);
    }

    Activity activity;
    String title;
    String message;
    String extras;
    private OnConfirmListener listener;

    public PushDialog(Activity activity, String title, String message, String extras) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.extras = extras;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Width is 90% of the activity's default display width, e.g. 1080 px gives 972 px; a
        // dimAmount of 0.6 darkens what lies behind the dialog.
        lp.width = (int) (display.getWidth() * 0.90);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        ((TextView) findViewById(R.id.dialog_confirm_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_confirm_message)).setText(message);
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
                // Without a listener, OK behaves just like Cancel.
                if (listener != null) {
                    listener.onConfirm(extras);
                }
            }
        });
        // The back key then closes the dialog without calling the listener.
        this.setCancelable(true);
    }
}
