/*
 * Shows a modal, untitled progress dialog whose message can be changed after it is built; the back
 * key goes to onCancelRequest, which subclasses can override to do more than dismiss.
 */
package carinfo.cjspd.com.carinfo.common.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

/**
 * 加载中对话框：转圈加提示文字。返回键交给 onCancelRequest 处理。
 */
public class LoadingDialog extends Dialog {

    private TextView loadingText;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        loadingText = (TextView) findViewById(R.id.dialog_loading_text);
        // With cancel disabled, only the onBackPressed override below reacts to the back key.
        setCancelable(false);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }

    @Override
    public void onBackPressed() {
        onCancelRequest();
    }

    /** 用户按返回键请求取消；默认关闭对话框 */
    public void onCancelRequest() {
        dismiss();
    }
}
