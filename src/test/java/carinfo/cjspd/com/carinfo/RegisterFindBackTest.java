/*
 * Drives the register and find-back-password screens from the login screen and checks both what
 * they show and what ends up in server.store. The open helper builds the login screen, clicks one
 * of its links and builds the activity that link started for a result. getCode asks for a code and
 * reads it from server.store by phone. submitAndReturn feeds the finished screen's result back to
 * the login screen and waits for the session to log in. open stores the login screen and its
 * request in fields that submitAndReturn reads, so open runs first in every test.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.FindbackPwdActivity;
import carinfo.cjspd.com.carinfo.activity.RegisterActivity;

/** Issue 4: register and find back the password, from the login screen. */
public class RegisterFindBackTest extends AppTestBase {

    /**
     * Set by open; submitAndReturn delivers the register or find-back result to this screen.
     */
    private LoginActivity login;
    /**
     * The intent the login screen started; receiveResult is given this same intent so it matches
     * the pending request.
     */
    private Intent request;

    /** Opens the login screen and, through the given link, the screen it starts for a result. */
    private <T extends Activity> T open(int link, Class<T> type) {
        // A fresh login screen for each call, opened with loginType "normal".
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("loginType", "normal")).setup().get();
        click(login, link);
        request = started(login, type);
        // The recorded intent is copied through Intent's copy constructor before the started
        // screen is built from it.
        return Robolectric.buildActivity(type, new Intent(request)).setup().get();
    }

    /**
     * Both screens use the same field ids, so this one helper fills either of them.
     */
    private static void type(Activity a, String phone, String code, String password) {
        ((EditText) a.findViewById(R.id.resister_username)).setText(phone);
        ((EditText) a.findViewById(R.id.register_codeText)).setText(code);
        ((EditText) a.findViewById(R.id.resister_password)).setText(password);
    }

    /** Asks for a code and waits for the 99 s countdown; returns the code the server sent. */
    private String getCode(final Activity a, String phone) throws Exception {
        ((EditText) a.findViewById(R.id.resister_username)).setText(phone);
        click(a, R.id.getCodeButton);
        // The code is read only after the button shows the first countdown label, which means the
        // request was handled.
        waitFor("countdown", new Callable<Boolean>() {
            public Boolean call() {
                return "99秒重新获取".equals(((Button) a.findViewById(R.id.getCodeButton)).getText().toString());
            }
        });
        return server.store.code(phone);
    }

    /** Submits, waits for the screen to close with register_result "1", hands the result to the login screen. */
    private void submitAndReturn(final Activity a) throws Exception {
        click(a, R.id.register_button);
        waitFor("result", new Callable<Boolean>() {
            public Boolean call() {
                // isFinishing turns true once the screen calls finish after a successful submit.
                return a.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("1", result.getStringExtra("register_result"));
        // Hands the result to the login screen as Android would, and the login screen then logs
        // the new or recovered user in.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() {
                return UserSession.getInstance().isLoggedIn();
            }
        });
    }

    private static int colorOf(Activity a, int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void registerCreatesTheUserWhoIsThenLoggedIn() throws Exception {
        RegisterActivity reg = open(R.id.register_ll, RegisterActivity.class);
        click(reg, R.id.register_show_agreement);
        // The agreement link opens the web screen on the bundled asset page.
        WebView web = (WebView) next(reg, SpdWebViewActivity.class).findViewById(R.id.webview_activity_webview);
        assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());

        // The submit button stays gray until the agreement box is checked, then takes the primary
        // color.
        assertEquals(reg.getResources().getColor(R.color.colorGray), colorOf(reg, R.id.register_button));
        click(reg, R.id.register_agreement_checkbox);
        assertEquals(reg.getResources().getColor(R.color.colorPrimary), colorOf(reg, R.id.register_button));

        String code = getCode(reg, "13900000009");
        type(reg, "13900000009", code, "654321");
        submitAndReturn(reg);
        assertEquals("13900000009", UserSession.getInstance().getLoginName());
        assertEquals("654321", server.store.users.get("13900000009").getString("password"));
    }

    @Test
    public void registerRefusesAnEmptyPhoneAndAWrongCode() throws Exception {
        RegisterActivity reg = open(R.id.register_ll, RegisterActivity.class);
        click(reg, R.id.register_agreement_checkbox);
        // An empty phone is refused at once with a toast; no code is requested.
        type(reg, "", "123456", "654321");
        click(reg, R.id.register_button);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

        String code = getCode(reg, "13900000009");
        // Sends a code that surely differs from the real one: 000001 if the server sent 000000,
        // otherwise 000000.
        type(reg, "13900000009", code.equals("000000") ? "000001" : "000000", "654321");
        click(reg, R.id.register_button);
        waitForToast("注册失败");
        // A refused registration keeps the screen open, and no user is stored for the phone.
        assertFalse(reg.isFinishing());
        assertNull(server.store.users.get("13900000009"));
    }

    @Test
    public void findBackSetsTheNewPasswordWhichThenLogsIn() throws Exception {
        FindbackPwdActivity fb = open(R.id.forget_pwd_ll, FindbackPwdActivity.class);
        String code = getCode(fb, "13800000001");
        type(fb, "13800000001", code, "654321");
        submitAndReturn(fb);
        assertEquals("654321", server.store.users.get("13800000001").getString("password"));
        assertEquals("13800000001", UserSession.getInstance().getLoginName());
    }

    @Test
    public void findBackRefusesAMalformedPhoneAndAWrongCode() throws Exception {
        FindbackPwdActivity fb = open(R.id.forget_pwd_ll, FindbackPwdActivity.class);
        ((EditText) fb.findViewById(R.id.resister_username)).setText("12345");
        click(fb, R.id.getCodeButton);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        String code = getCode(fb, "13800000001");
        type(fb, "13800000001", code.equals("000000") ? "000001" : "000000", "654321");
        click(fb, R.id.register_button);
        waitForToast("注册失败");
        // The refused reset leaves the user's old password 123456 in place.
        assertEquals("123456", server.store.users.get("13800000001").getString("password"));
    }
}
