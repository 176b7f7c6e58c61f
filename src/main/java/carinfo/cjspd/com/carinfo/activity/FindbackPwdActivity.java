/*
 * Lets a user reset a forgotten password using a phone number, a verification code requested for
 * that number, and a new six-character password. The get-code button posts the login name. On
 * success it starts a one-second countdown, driven by handler and runnable, that blocks new
 * requests until countdown is back at 0. The submit button validates the fields, then posts the
 * name, new password and code. On success it stores the credentials, returns RESULT_OK with a
 * register_result extra and finishes. Each reply is AES-decrypted first when the HttpUtil flag is
 * on, then parsed as JSON, and its exeFlag decides success.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class FindbackPwdActivity extends TitleActivity {

    /**
     * Request code that callers can pass when starting this screen for a result; nothing in this
     * class compares against it.
     */
    public static int requestCode = 2008;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText codeEdit;

    private Button removePassword;
    private Button removeUserName;
    private Button registerButton;

    private Button getCodeButton;
    /**
     * Seconds left before another code may be requested, and 0 means requests are allowed. It can
     * briefly reach -1 when a pending tick fires after a reset, and updateCountdown treats that as
     * expired and sets it back to 0.
     */
    private int countdown = 0;

    /**
     * sendVerifyCode replaces both handler and runnable, so onDestroy must cancel through these
     * fields; a copy saved earlier would miss the current tick chain.
     */
    private Handler handler = new Handler();
    /**
     * One tick lowers countdown by one and redraws the button, and updateCountdown reposts it
     * every 1000 ms while countdown stays positive.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countdown -= 1;
            updateCountdown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findback_pwd);
        setTitle("找回密码");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        usernameEdit = (EditText) findViewById(R.id.resister_username);
        passwordEdit = (EditText) findViewById(R.id.resister_password);
        codeEdit = (EditText) findViewById(R.id.register_codeText);

        removeUserName = (Button) findViewById(R.id.removeUserName);
        removeUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameEdit.setText("");
                // Clearing the number also ends any running countdown, so a code can be requested
                // for the next number right away.
                resetCodeButton();
            }
        });

        removePassword = (Button) findViewById(R.id.removePassword);
        removePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.setText("");
            }
        });

        getCodeButton = (Button) findViewById(R.id.getCodeButton);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a countdown are ignored. The format check runs on the untrimmed
                // text, while sendVerifyCode trims it before sending.
                if (countdown == 0) {
                    if (SpdUtil.isMobileNo(usernameEdit.getText().toString())) {
                        sendVerifyCode();

                    } else {
                        showMessage("请输入正确的手机号码");
                    }
                }
            }
        });

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the chain does not keep reposting after the activity is
        // gone.
        handler.removeCallbacks(runnable);
    }

    /**
     * Returns the button to its idle label and gray color and sets countdown to 0, which
     * re-enables the get-code click.
     */
    private void resetCodeButton() {
        countdown = 0;
        getCodeButton.setTextColor(getResources().getColor(R.color.colorGray));
        getCodeButton.setText("获取验证码");
    }

    /**
     * Example: right after a successful request, countdown is 99, so the button shows 99 with the
     * retry suffix and a tick is posted. After 99 ticks countdown reaches 0, and resetCodeButton
     * runs instead of another post.
     */
    private void updateCountdown() {
        if (countdown > 0) {
            getCodeButton.setText(countdown + "秒重新获取");
            handler.postDelayed(runnable, 1000);
        } else {
            resetCodeButton();
        }
    }

    private void sendVerifyCode() {
        final String username = usernameEdit.getText().toString().trim();

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", username);
        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_FindBack_GetCode, parameters, new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            // Decryption happens before the emptiness check. The reply must then parse to a map
            // with a non-empty exeFlag, or a generic error message is shown.
            public void handleResponse(String response, int id) {
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }

                if (!SpdUtil.isEmpty(response)) {
                    Map<String, Object> resultMap = (Map<String, Object>) JSON.parse(response);
                    if (!SpdUtil.isEmpty(resultMap) && !SpdUtil.isEmpty(resultMap.get("exeFlag"))) {
                        Boolean exeFlag = SpdUtil.toBoolean(resultMap.get("exeFlag"));
                        SpdUtil.toString(resultMap.get("code"));

                        if (exeFlag) {
                            showMessage("已经发送验证码到您手机，注意查收！");
                            // A success restarts the timer from 99. Any pending tick is removed
                            // first, so two chains cannot run at once and lower countdown twice
                            // per second.
                            countdown = 99;
                            if (handler != null && runnable != null) {
                                handler.removeCallbacks(runnable);
                            }
                            handler = new Handler();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    countdown -= 1;
                                    updateCountdown();
                                }
                            };
                            updateCountdown();
                        } else {
                            // On failure the button goes back to idle so the user can retry at
                            // once; the server's message is shown only when it is non-empty.
                            resetCodeButton();
                            String message = SpdUtil.toString(resultMap.get("message"));
                            if (message != null && message.length() > 0) {
                                showMessage(message);
                            }
                        }
                    } else {
                        showMessage("返回值有误");
                    }
                } else {
                    showMessage("接口返回为空");
                }
            }

            @Override
            public void onError(Call request, Exception e, int id) {
                showMessage("网络出错");
            }
        });
    }

    private void register() {
        final String username = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        String codeString = codeEdit.getText().toString().trim();

        // Checks stop at the first failure, in this order: number present, number format, code
        // present, then a new password of exactly 6 characters after trimming.
        if (username == null || username.length() < 1) {
            showMessage("请输入手机号码");
            return;
        }
        if (!SpdUtil.isMobileNo(username)) {
            showMessage("请输入正确的手机号码");
            return;
        }
        if (codeString == null || codeString.length() < 1) {
            showMessage("请输入验证码");
            return;
        }
        if (password == null || password.length() != 6) {
            showMessage("请输入6位新密码");
            return;
        }
        if (SpdUtil.isEmpty(username) || SpdUtil.isEmpty(password)) {
            showMessage("");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", username);
        params.put("newPassword", password);
        params.put("code", codeString);

        // The dialog is not cancelable by the user, so both onResponse and onError dismiss it.
        showProgressDialog("正在注册", false);
        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_FindBack, params, new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            public void handleResponse(String response, int id) {
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }

                // Dismissed before any parsing, so every branch below, including empty or
                // malformed replies, leaves the dialog closed.
                dismissProgressDialog();

                if (!SpdUtil.isEmpty(response)) {
                    Map<String, Object> responseMap = (Map<String, Object>) JSON.parse(response);
                    if (!SpdUtil.isEmpty(responseMap) && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                        Boolean exeFlag = SpdUtil.toBoolean(responseMap.get("exeFlag"));
                        if (exeFlag) {
                            // The stored login name and password are replaced only after the
                            // server reports success.
                            PreferencesUtil.saveLoginName(FindbackPwdActivity.this, username);
                            PreferencesUtil.saveLoginPwd(FindbackPwdActivity.this, password);

                            String msg = SpdUtil.toString(responseMap.get("message"));
                            if (msg != null && msg.length() > 0) {
                                showMessage(msg);
                            } else {
                                showMessage("成功找回密码");
                            }

                            // The caller receives RESULT_OK with register_result set to 1, and
                            // this screen then closes.
                            Intent intent = new Intent();
                            intent.putExtra("register_result", "1");
                            setResult(RESULT_OK, intent);
                            finish();

                        } else {
                            // Unlike sendVerifyCode, a failure here shows fixed text and ignores
                            // any server message.
                            showMessage("注册失败");
                        }
                    } else {
                        showMessage("返回值有误");
                    }
                } else {
                    showMessage("接口返回为空");
                }
            }

            @Override
            public void onError(Call request, Exception e, int id) {
                dismissProgressDialog();
                showMessage("网络出错");
            }
        });
    }
}
