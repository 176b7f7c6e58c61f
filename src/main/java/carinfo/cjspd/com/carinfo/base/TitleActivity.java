/*
 * Base screen with a title bar. setContentView builds a vertical LinearLayout: the inflated
 * title_bar first, then the given layout filling the rest. It also finds the left button, title
 * and right button and routes their clicks through onClick to the overridable onLeftButtonClick
 * and onRightButtonClick. Because the button fields are set only there, setLeftButton and
 * setRightButton must be called after setContentView. A single loading dialog is kept, and each
 * show replaces any earlier one.
 */
package carinfo.cjspd.com.carinfo.base;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.common.pickerview.LoadingDialog;

/**
 * 带标题栏的界面：setContentView 把界面内容放在标题栏（左按钮、标题、右按钮）下面。
 */
public class TitleActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "TitleActivity";
    protected String tag = getClass().getSimpleName();

    private Button leftButton;
    private TextView titleText;
    private Button rightButton;
    private LoadingDialog progressDialog;

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.title_bar, root, true);
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        // A height of 0 with weight 1 makes the content fill everything below the bar.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);

        leftButton = (Button) findViewById(R.id.title_left_button);
        titleText = (TextView) findViewById(R.id.title_text);
        rightButton = (Button) findViewById(R.id.title_right_button);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // A title set before setContentView has only been stored by the activity, so it is copied
        // into the bar here; later setTitle calls update the bar directly.
        titleText.setText(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setLeftButton(int stringRes, boolean show) {
        leftButton.setText(stringRes);
        // INVISIBLE hides the button but keeps its space in the bar.
        leftButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** res 为字符串或图片资源 */
    public void setRightButton(int res, boolean show) {
        String type = getResources().getResourceTypeName(res);
        // Drawable or mipmap resources are shown as an icon with the text cleared; any other
        // resource type is used as a string.
        if ("drawable".equals(type) || "mipmap".equals(type)) {
            rightButton.setText("");
            rightButton.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
        } else {
            rightButton.setText(res);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        rightButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** 左按钮：默认返回上一页 */
    protected void onLeftButtonClick(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void onRightButtonClick(View v) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_button) {
            onLeftButtonClick(v);
        } else if (v.getId() == R.id.title_right_button) {
            onRightButtonClick(v);
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** 显示加载框；cancelable 为 true 时返回键可关闭 */
    public void showProgressDialog(String message, final boolean cancelable) {
        // Only one dialog is kept: any dialog already showing is dismissed before the field is
        // replaced.
        dismissProgressDialog();
        progressDialog = new LoadingDialog(this) {
            @Override
            public void onCancelRequest() {
                if (cancelable) {
                    dismiss();
                }
            }
        };
        progressDialog.setLoadingText(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
