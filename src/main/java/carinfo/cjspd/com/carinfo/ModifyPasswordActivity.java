/*
 * Lets a signed-in user change their password. Three edit fields feed validateInputs, which shows
 * or hides two inline error labels and decides whether the confirm button may send a request. The
 * same check also runs while the old password is typed, where a watcher caps that field's length.
 * On confirm, the mobile number and both passwords are posted; the reply is decrypted if needed,
 * passed through the session check and then reported as a toast or a message. The clear buttons
 * are routed through this activity's own onClick.
 */
package carinfo.cjspd.com.carinfo;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.zhy.http.okhttp.OkHttpUtils;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends TitleActivity {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText againPasswordEdit;
    private TextView oldPasswordError;
    private TextView newPasswordError;
    private Button removeOldButton;
    private Button removeNewButton;
    private Button removeAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setTitle("修改密码");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        oldPasswordEdit = (EditText) findViewById(R.id.modify_login_oldpassword);
        newPasswordEdit = (EditText) findViewById(R.id.modify_login_password);
        againPasswordEdit = (EditText) findViewById(R.id.modify_login_password_again);
        oldPasswordError = (TextView) findViewById(R.id.modify_login_oldpassword_error);
        newPasswordError = (TextView) findViewById(R.id.modify_login_password_error);
        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setVisibility(View.GONE);

        removeOldButton = (Button) findViewById(R.id.removeOldPassword);
        removeNewButton = (Button) findViewById(R.id.removeNewPassword);
        removeAgainButton = (Button) findViewById(R.id.removeAgainPassword);

        // The activity itself is the listener, so these clicks reach the onClick override further
        // down.
        removeOldButton.setOnClickListener(this);
        removeNewButton.setOnClickListener(this);
        removeAgainButton.setOnClickListener(this);

        Button confirmButton = (Button) findViewById(R.id.modify_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are read before validation; this is the only change request.
                String oldPassword = oldPasswordEdit.getText().toString().trim();
                String password = newPasswordEdit.getText().toString().trim();
                if (!validateInputs()) {
                    return;
                }
                // The current user's mobile number, not the stored login name, is sent as
                // loginName.
                String userName = UserSession.getInstance().getCurrentUser().getMobile();
                Map<String, Object> params = new HashMap<>();
                params.put("loginName", userName);
                params.put("oldPassword", oldPassword);
                params.put("newPassword", password);
                HttpUtil.postAsyncWithBaseParams(ModifyPasswordActivity.this, HttpUtil.Url_Api_Modify_Password, params, new StringCallback() {
                    @Override
                    public void onResponse(String response, int i) {
                        handleResponse(response, i);
                    }

                    @Override
                    public void onError(Call httpRequest, Exception e, int i) {
                        Toast.makeText(ModifyPasswordActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
                    }

                    public void handleResponse(String response, int i) {
                        // With the global encryption flag on, the body arrives encrypted and is
                        // decrypted before logging and parsing.
                        if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                            response = AESUtil.decrypt(response);
                        }
                        LogUtil.info("ModifyPasswordActivity", "****response**" + response);
                        // An empty reply ends in a toast saying nothing was returned. The session
                        // check runs before exeFlag is read, and a false result from it stops all
                        // further handling here.
                        if (!SpdUtil.isEmpty(response)) {
                            Map<String, Object> ret = (Map<String, Object>) JSON.parse(response);
                            if (!UserSession.getInstance().checkSession(ModifyPasswordActivity.this, ret)) {
                                return;
                            }
                            if (!SpdUtil.isEmpty(ret) && !SpdUtil.isEmpty(ret.get("exeFlag"))) {
                                Boolean exeFlag = SpdUtil.toBoolean(ret.get("exeFlag"));
                                // A false exeFlag shows the server's message only when it sent a
                                // non-empty one; otherwise the user gets no feedback.
                                if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                    Toast.makeText(ModifyPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    String message = SpdUtil.toString(ret.get("message"));
                                    if (message != null && message.length() > 0) {
                                        showMessage(message);
                                    }
                                }
                            } else {
                                // Reached when the reply parses but has no usable exeFlag.
                                Toast.makeText(ModifyPasswordActivity.this, "返回信息有误", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ModifyPasswordActivity.this, "没有返回信息", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Only the old-password field gets a length watcher; the new and repeat fields have none
        // here.
        setupLengthLimit();
    }

    private void setupLengthLimit() {
        TextWatcher oldPasswordTextWatcher = new TextWatcher() {
            // onTextChanged stores the text here so that afterTextChanged, which the framework
            // calls after it for the same edit, can read its length.
            private CharSequence temp;
            private int editStart;//光标开始位置
            private int editEnd;//光标结束位置
            //最大字数限制
            private final int charMaxNum = 10;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 获取光标的位置
                editStart = oldPasswordEdit.getSelectionStart();
                editEnd = oldPasswordEdit.getSelectionEnd();
                // Every non-empty edit of the old password reruns full validation, which only
                // shows or hides the inline errors.
                if (temp.length() > 0) {
                    validateInputs();
                }
                // Past 10 characters a toast is shown and the character just before the cursor is
                // removed; for example, typing an 11th character deletes that one character. The
                // setText call fires this watcher again with the shortened text.
                if (temp.length() > charMaxNum) {
                    Toast.makeText(ModifyPasswordActivity.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
                    // 去掉最后输入的一位字符
                    s.delete(editStart - 1, editEnd);
                    //还原光标的位置
                    oldPasswordEdit.setText(s);
                    oldPasswordEdit.setSelection(editStart);
                }
            }

        };
        oldPasswordEdit.addTextChangedListener(oldPasswordTextWatcher);
    }

    /**
     * Shows inline errors and returns false on an empty old password, an empty new password or a
     * mismatched repeat; on success it hides both errors.
     */
    private boolean validateInputs() {
        boolean result = true;
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String password = newPasswordEdit.getText().toString().trim();
        String passwordAgain = againPasswordEdit.getText().toString().trim();
        // result ends true only when all three checks pass. For example, an empty old password
        // with matching new ones gives false, and only the old-password error is shown.
        if (oldPassword.length() == 0) {
            oldPasswordError.setText("请输入旧密码");
            oldPasswordError.setVisibility(View.VISIBLE);
            result = false;
        } else {
            oldPasswordError.setVisibility(View.GONE);
            result = true;
        }
        if (password.length() == 0) {
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordError.setText("请输入新密码");
            result = false;
        } else if (!password.equals(passwordAgain)) {
            newPasswordError.setText("两次密码输入不一致");
            newPasswordError.setVisibility(View.VISIBLE);
            result = false;
        }
        // Both errors are hidden together only on full success, so a new-password error shown
        // earlier stays visible while the old field alone is wrong.
        if (result) {
            oldPasswordError.setVisibility(View.GONE);
            newPasswordError.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Sends username, oldpassword and password as form fields to the login server's address, and
     * hands the reply to ModifyPasswordResponseCallback.
     */
    private void requestPasswordChange(String oldPassword, String password) {
        String userName = UserSession.getInstance().getLoginName();

        String url_update_password = PreferencesUtil.loginServer() + HttpUtil.Url_Api_Modify_Password;
        OkHttpUtils.post().url(url_update_password)
                .addParams("username", userName)
                .addParams("oldpassword", oldPassword)
                .addParams("password", password)
                .build()
                .execute(new ModifyPasswordResponseCallback());
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; this override then clears the field whose clear
        // button was tapped and ignores any other id.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.removeOldPassword) {            // 清空旧密码
            oldPasswordEdit.setText("");

        } else if (id == R.id.removeNewPassword) {            // 清空新密码
            newPasswordEdit.setText("");

        } else if (id == R.id.removeAgainPassword) {            // 清空新密码
            againPasswordEdit.setText("");
        }
    }

    /**
     * Handles a form-posted change request: it decrypts and logs the reply and runs the session
     * check, but takes no action on the result.
     */
    public class ModifyPasswordResponseCallback extends StringCallback {
        @Override
        public void onResponse(String response, int i) {
            handleResponse(response, i);
        }

        @Override
        public void onError(Call httpRequest, Exception e, int i) {
            // Failures are only logged; the user sees nothing.
            e.printStackTrace();
            LogUtil.error("ModifyPasswordActivity", "onResponse：onError");
        }

        public void handleResponse(String response, int i) {
            String responseStr = response;

            if(HttpUtil.HttpUtil_Use_AES_Encrypt){
                responseStr = AESUtil.decrypt(response);
            }
            LogUtil.error("ModifyPasswordActivity", "onResponse：complete" + responseStr);

            // The emptiness test is on the raw body, so the decrypted text is parsed whenever the
            // encrypted body was non-empty.
            if (SpdUtil.isEmpty(response))
                return;

            Map<String, Object> map = (Map<String, Object>) JSON.parse(responseStr);

            if (!UserSession.getInstance().checkSession(ModifyPasswordActivity.this, map)) {
                return;
            }
        }
    }

}
