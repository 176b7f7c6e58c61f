/*
 * Registers a user with a mobile number, an SMS verification code and a six-character password.
 * The code button posts the number to the code endpoint. On success it starts a 99-second
 * countdown: a Handler reposts countdownTask every second until countdown reaches zero, and a code
 * can be requested only while countdown is zero. The register button acts only once the agreement
 * is accepted, through either the row or the checkbox, and both keep agreed and the button colour
 * in step. A successful registration stores the credentials, returns RESULT_OK with
 * register_result "1", and closes the screen.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.SpdWebViewActivity;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends TitleActivity {
    /**
     * Request code exposed for callers that start this screen for a result.
     */
    public static int requestCode = 2000;
    private Button registerButton;
    private Button clearUsernameButton;
    private Button clearPasswordButton;
    private Button getCodeButton;

    private CheckBox agreementCheckBox;
    private TextView agreementText;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText codeInput;

    /**
     * Seconds left before another code can be requested; zero means the code button is active.
     */
    private int countdown = 0;
    private Handler timerHandler = new Handler();
    /**
     * Each run counts down one second and lets updateCountdown decide whether to post itself
     * again.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            updateCountdown();
        }
    };

    /**
     * Whether the agreement is accepted; the register button does nothing while this is false.
     */
    private boolean agreed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("注册");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        registerButton = (Button) findViewById(R.id.register_button);
        agreementCheckBox = (CheckBox) findViewById(R.id.register_agreement_checkbox);
        agreementText = (TextView) findViewById(R.id.register_show_agreement);
        usernameInput = (EditText) findViewById(R.id.resister_username);
        passwordInput = (EditText) findViewById(R.id.resister_password);
        codeInput = (EditText) findViewById(R.id.register_codeText);
        clearUsernameButton = (Button) findViewById(R.id.removeUserName);

        // Starts grey because agreed starts false.
        registerButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        ((LinearLayout) findViewById(R.id.register_agreement_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles agreed, then setChecked fires the checkbox listener below, which sets
                // agreed to the same value, so both paths stay in step.
                agreed = !agreed;
                agreementCheckBox.setChecked(agreed);
                if (agreed)
                    registerButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                else
                    registerButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
            }
        });
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                agreed = b;
                // setChecked with the state the box already has does not notify again, so this
                // does not loop.
                agreementCheckBox.setChecked(agreed);
                if (agreed)
                    registerButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                else
                    registerButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转协议
                Intent intent = new Intent(SpdWebViewActivity.class.getSimpleName());
                intent.putExtra("url_key", "file:///android_asset/agreement.html");
                intent.putExtra("title", "示例平台车主用户服务协议");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        clearUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets countdown to zero. A pending tick then takes it to −1, and updateCountdown
                // resets it to zero without reposting, which ends the timer so a new code can be
                // requested at once.
                usernameInput.setText("");
                resetCodeButton();
            }
        });
        this.clearPasswordButton = (Button) findViewById(R.id.removePassword);
        this.clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setText("");
            }
        });
        this.getCodeButton = (Button) findViewById(R.id.getCodeButton);
        this.getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a countdown runs; the number's format is checked before any
                // request.
                if (countdown == 0) {
                    // 获取验证码
                    if (SpdUtil.isMobileNo(usernameInput.getText().toString()))
                        sendVerificationCode();
                    else
                        showMessage("请输入正确的手机号码");
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agreed) {
                    // 注册
                    doRegister();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result with an intent from the car base info screen is passed on. It gets
        // register_result "1", and this screen closes and forwards it to its own caller.
        if (requestCode == CarBaseInfoActivity.REQUEST_CODE) {
            if (intent != null && resultCode == RESULT_OK) {
                intent.putExtra("register_result", "1");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the countdown stops reposting once the screen is destroyed.
        timerHandler.removeCallbacks(countdownTask);
    }

    private void resetCodeButton() {
        countdown = 0;
        getCodeButton.setTextColor(getResources().getColor(R.color.colorWhite));
        getCodeButton.setText("获取验证码");
    }

    /**
     * While countdown is positive, shows the remaining seconds and schedules the next tick in 1000
     * ms; at zero or below, resets the button. Starting from 99, the text counts 99, 98 … 1, and
     * the button resets about 99 seconds later.
     */
    private void updateCountdown() {
        if (countdown > 0) {
            getCodeButton.setTextColor(getResources().getColor(R.color.colorWhite));
            getCodeButton.setText(countdown + "秒重新获取");
            timerHandler.postDelayed(countdownTask, 1000);
        } else {
            resetCodeButton();
        }
    }

    /**
     * Posts the trimmed number as loginName to the code endpoint; the reply arrives on the
     * callback.
     */
    private void sendVerificationCode() {
        String userName = usernameInput.getText().toString().trim();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("loginName", userName);
        HttpUtil.postAsyncWithBaseParams(RegisterActivity.this, HttpUtil.Url_Api_GetCode, requestParams, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call request, Exception e, int i) {
                showMessage("网络出错");
            }

            public void handleResponse(String response, int id) {

                // When the global flag is set, the body is AES-decrypted before parsing.
                if (HttpUtil.HttpUtil_Use_AES_Encrypt)
                    response = AESUtil.decrypt(response);

                if (SpdUtil.isEmpty(response)) {
                    Toast.makeText(RegisterActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The body is parsed as a JSON object into a map; an empty map or a missing or
                    // empty exeFlag counts as a malformed reply.
                    Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                    if (SpdUtil.isEmpty(result) || SpdUtil.isEmpty(result.get("exeFlag"))) {
                        // 数据解析失败
                        Toast.makeText(RegisterActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                    } else {
                        Boolean exeFlag = SpdUtil.toBoolean(result.get("exeFlag"));
                        SpdUtil.toString(result.get("code"));
                        if (exeFlag) {
                            showMessage("已经发送验证码到您手机，注意查收！");
                            // Success starts a 99-second countdown. Any pending tick is removed
                            // first, and a fresh handler and runnable replace the fields, so only
                            // one tick chain runs and onDestroy cancels the current one.
                            countdown = 99;
                            if (timerHandler != null && countdownTask != null)
                                timerHandler.removeCallbacks(countdownTask);
                            timerHandler = new Handler();
                            countdownTask = new Runnable() {
                                @Override
                                public void run() {
                                    countdown--;
                                    updateCountdown();
                                }
                            };
                            updateCountdown();
                        } else {
                            // Failure resets countdown to zero and shows the server's message when
                            // it has one.
                            resetCodeButton();
                            String message = SpdUtil.toString(result.get("message"));
                            if (message != null && message.length() > 0)
                                showMessage(message);

                        }
                    }
                }
            }

        });
    }


    /**
     * Validates in order: number present, code present, password exactly six characters after
     * trimming. The first failure shows a message and stops; for example "12345" and "1234567" are
     * both rejected.
     */
    private void doRegister(){
        String userName = usernameInput.getText().toString().trim();
        String passWord = passwordInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();

        if (null == userName || userName.length() <1){
            showMessage("请输入手机号码");
            return;
        }
        if (null == code || code.length() <1){
            showMessage("请输入验证码");
            return;
        }
        if (null == passWord || passWord.length() != 6){
            showMessage("请输入6位密码");
            return;
        }
        if (SpdUtil.isEmpty(userName) || SpdUtil.isEmpty(passWord)) {
            showMessage("");
        } else {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> user = new HashMap<>();
            user.put("loginName", userName);
            user.put("password", passWord);
            user.put("code", code);

            // The user fields are sent nested under the sysUser key.
            params.put("sysUser", user);

            // The progress dialog cannot be cancelled; it is dismissed on a network error, or
            // after any decryption once the reply arrives.
            showProgressDialog("正在注册", false);
            HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Register, params, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call request, Exception e, int i) {
                    dismissProgressDialog();
                    Toast.makeText(RegisterActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
                }

                public void handleResponse(String response, int id) {

                    if (HttpUtil.HttpUtil_Use_AES_Encrypt)
                        response = AESUtil.decrypt(response);

                    dismissProgressDialog();
                    if (SpdUtil.isEmpty(response)) {
                        showMessage("接口返回为空");
                    } else {
                        Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                        if (SpdUtil.isEmpty(result) || SpdUtil.isEmpty(result.get("exeFlag"))) {
                            // 数据解析失败
                            showMessage("返回值有误");
                        } else {
                            Boolean exeFlag = SpdUtil.toBoolean(result.get("exeFlag"));
                            if (exeFlag) {
                                showMessage("注册成功");

                                // The saved credentials are read again from the inputs when the
                                // reply arrives, not taken from the values that were sent.
                                String loginName = usernameInput.getText().toString().trim();
                                String loginPwd = passwordInput.getText().toString().trim();
                                PreferencesUtil.saveLoginName(RegisterActivity.this, loginName);
                                PreferencesUtil.saveLoginPwd(RegisterActivity.this, loginPwd);

                                // Uses the same register_result extra as the forwarding path in
                                // onActivityResult, so callers see one format.
                                Intent i = new Intent();
                                i.putExtra("register_result", "1");
                                setResult(RESULT_OK, i);
                                finish();
                            } else {
                                showMessage("注册失败");
                            }
                        }
                    }
                }

            });

        }
    }
}
