/*
 * Shows a title and message in a dialog about nine-tenths of the screen wide. Its single OK button
 * closes it without any callback. A null or empty title falls back to a fixed default, and null or
 * empty content shows as blank.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

public class MessageDialog extends AlertDialog {
    TextView titleText;
    TextView contentText;
    Activity activity;
    Button okButton;
    String title;
    String content;

    public MessageDialog(Activity activity, String title, String content) {
        super(activity);
        this.activity=activity;
        this.title=title;
        this.content=content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_logout_layout);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.90);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        titleText=(TextView)findViewById(R.id.push_dialog_title);
        contentText=(TextView)findViewById(R.id.push_dialog_content);
        // Null and empty are treated the same, so a caller passing "" still gets the default
        // title.
        String prettyTitle=(title!=null&&title.length()>0?title:"通知");
        String prettyContent=(content!=null&&content.length()>0?content:"");
        titleText.setText(prettyTitle);
        contentText.setText(prettyContent);
        okButton=(Button)findViewById(R.id.push_dialog_ok);
        // Only dismisses the dialog; callers that need to react must watch the dialog's dismissal
        // instead.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.this.dismiss();
            }
        });
        this.setCancelable(true);
    }
}
