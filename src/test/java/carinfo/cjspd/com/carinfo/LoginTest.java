/*
 * Runs the app's login flow end to end in Robolectric against the server object from AppTestBase,
 * whose store holds users, sessions, recorded calls and app logs. Each test launches MainActivity
 * or LoginActivity, fills the login form, and then waits on the activity state, dialogs, toasts or
 * preferences. The helpers must run in order: start builds MainActivity from a launcher intent and
 * takes the LoginActivity it opens, logIn fills and submits that form, and mainScreenOrders reuses
 * the controller that start stored. Tests read and change server.store directly, and lock it
 * wherever server threads may write to it during the check.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import carinfo.cjspd.com.carinfo.activity.CarBaseInfoActivity;
import carinfo.cjspd.com.carinfo.activity.ChangeServerActivity;
import carinfo.cjspd.com.carinfo.dialog.MessageDialog;
import carinfo.cjspd.com.carinfo.dialog.VehicleDialog;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import server.StandInServer;

/** Issue 3: start the app against the stand-in server and log in. */
public class LoginTest extends AppTestBase {
    /**
     * Set by start so that later helpers can pause and resume the same MainActivity instance.
     */
    private ActivityController<MainActivity> main;

    /** Launches the app as the launcher does; returns the login screen MainActivity opens. */
    private LoginActivity start() {
        // setup drives the activity through create, start and resume, so MainActivity has already
        // asked for the login screen by the time next reads the started activity.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return next(main.get(), LoginActivity.class);
    }

    private LoginActivity logIn(String name, String password) {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The login request completes in the background, so callers must follow this with
        // waitUntilClosed, waitFor or waitForToast before they check anything.
        click(login, R.id.login_button);
        return login;
    }

    /**
     * The tests treat a finishing LoginActivity as a successful login; waitFor polls the condition
     * until it turns true.
     */
    private static void waitUntilClosed(final LoginActivity login) throws Exception {
        waitFor("the login screen to close", new Callable<Boolean>() {
            public Boolean call() { return login.isFinishing(); }
        });
    }

    /** Back on the main screen once the login closes: the home list loads the orders. */
    private ListView mainScreenOrders() throws Exception {
        // Pausing and resuming MainActivity after the login lets it react to the new session. The
        // list is then polled until its adapter holds at least one row.
        main.pause().resume();
        final ListView list = (ListView) main.get().findViewById(R.id.fragment_home_list);
        waitFor("orders", new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter() != null && !list.getAdapter().isEmpty(); }
        });
        return list;
    }

    private static View firstRow(ListView list) {
        // ListView wraps an adapter in a HeaderViewListAdapter when the list has headers or
        // footers. Taking the row from the wrapped adapter means position 0 is the first order
        // rather than a header view.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
    }

    @Test
    public void startOpensTheLoginScreenWithTheSavedNameAndVersion() {
        // The name is saved before start so the username field is already filled when the login
        // screen is created.
        PreferencesUtil.saveLoginName(null, "13800000001");
        LoginActivity login = start();
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("版本: 1.0", ((TextView) login.findViewById(R.id.login_version)).getText().toString());
    }

    @Test
    public void driverReachesTheMainScreenAndTheSessionIsUsed() throws Exception {
        LoginActivity login = logIn("13800000001", "123456");
        waitUntilClosed(login);
        assertEquals("1", UserSession.getInstance().getQualification().status);
        ListView orders = mainScreenOrders(); // Query_Dispatch_Hot answers only with the session
        // The token kept in preferences must equal the one the server holds for this user, so the
        // app stored the session the server issued.
        assertEquals(server.store.sessions.get("13800000001"), PreferencesUtil.getLoginSession(null));
        // Each of the four bottom tabs must be shown on the main screen.
        for (int id : new int[]{R.id.tv_click_task, R.id.tv_click_query, R.id.tv_click_nearby, R.id.tv_click_mine})
            assertTrue(main.get().findViewById(id).isShown());
        // A driver sees the action buttons on an order row; the viewer test expects them to be
        // gone.
        assertEquals(View.VISIBLE, firstRow(orders).findViewById(R.id.cell_task_action_ll).getVisibility());
        waitFor("app log and feedback types", new Callable<Boolean>() {
            public Boolean call() {
                // Server threads append app logs while this check iterates the list, so the store
                // is locked for the whole scan.
                synchronized (server.store) {
                    boolean logged = false;
                    // |= keeps scanning all the logs; any entry whose logAction equals the login
                    // action sets logged.
                    for (JSONObject log : server.store.appLogs) logged |= "APP本次登录".equals(log.getString("logAction"));
                    return logged && !PreferencesUtil.feekbackTypes().isEmpty();
                }
            }
        });
        assertFalse(UserSession.getInstance().getPodFeedbackTypes().isEmpty());
    }

    @Test
    public void driverWithoutBoundVehicleChoosesOne() throws Exception {
        // For this user the login does not close the screen; a VehicleDialog appears and must be
        // answered first.
        LoginActivity login = logIn("13800000002", "123456");
        waitFor("the vehicle dialog", new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() instanceof VehicleDialog; }
        });
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_vehicle_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("苏E22222", list.getAdapter().getItem(1));
        // Clicking row 1 binds that vehicle. The server then records V004, the app stores the
        // plate, and only after that does the login screen close.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitUntilClosed(login);
        assertEquals("V004", server.store.users.get("13800000002").getString("boundVehicle"));
        assertEquals("苏E22222", PreferencesUtil.getVehicleNo(null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void driverWithoutQualificationFillsInTheVehicle() throws Exception {
        final LoginActivity login = logIn("13800000003", "123456");
        waitFor("the vehicle form", new Callable<Boolean>() {
            // peek leaves the queued intent in place, so started can still read it below.
            public Boolean call() { return shadowOf(login).peekNextStartedActivity() != null; }
        });
        // The vehicle form is opened with from=login, and the login screen stays open underneath
        // it.
        assertEquals("login", started(login, CarBaseInfoActivity.class).getStringExtra("from"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void viewerSeesListsWithoutActionButtons() throws Exception {
        waitUntilClosed(logIn("13800000004", "123456"));
        // This user logs in with the view role, and every order row then hides both of its
        // buttons.
        assertTrue(PreferencesUtil.isViewRole());
        View row = firstRow(mainScreenOrders());
        assertEquals(View.GONE, row.findViewById(R.id.cell_task_action_ll).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.task_item_feekback_button).getVisibility());
    }

    @Test
    public void refusedLoginsKeepTheLoginScreen() throws Exception {
        // Three refusals happen on the same screen: a wrong password, an empty password, and a
        // user without rights. Each refusal shows its own toast, and none of them closes the
        // screen or logs the user in.
        LoginActivity login = logIn("13800000001", "wrong");
        waitForToast("用户名或密码错误");
        ((EditText) login.findViewById(R.id.login_password)).setText("");
        click(login, R.id.login_button);
        waitForToast("用户名密码不能为空");
        ((EditText) login.findViewById(R.id.login_username)).setText("13800000005");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        click(login, R.id.login_button);
        waitForToast("没有权限登录，请联系后台人员");
        assertFalse(login.isFinishing());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void keptLoginLogsInByItselfOnTheNextStart() throws Exception {
        // remember_password is checked before submitting, so the credentials are kept for an
        // automatic login.
        LoginActivity login = start();
        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(true);
        ((EditText) login.findViewById(R.id.login_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        click(login, R.id.login_button);
        waitUntilClosed(login);
        String first = PreferencesUtil.getLoginSession(null);
        // Clearing UserSession's static currentUser by reflection acts like a fresh process with
        // nobody logged in, while the preferences keep the saved login.
        Field user = UserSession.class.getDeclaredField("currentUser"); // a new process: nobody logged in
        user.setAccessible(true);
        user.set(null, null);
        // A LoginActivity opened with loginType normal logs in by itself from the saved
        // credentials and closes without any input.
        waitUntilClosed(Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("loginType", "normal")).setup().get());
        assertTrue(UserSession.getInstance().isLoggedIn());
        // The automatic login gets a new session, so the stored token differs from the first one
        // and again matches the server's.
        assertNotEquals(first, PreferencesUtil.getLoginSession(null));
        assertEquals(server.store.sessions.get("13800000001"), PreferencesUtil.getLoginSession(null));
    }

    @Test
    public void keptPasswordIsStoredEncryptedAndAppLogsKeepOneDeviceId() throws Exception {
        LoginActivity login = logIn("13800000001", "123456");
        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(true);
        waitUntilClosed(login);
        // The raw value from the "password" preferences file must be non-empty and must not
        // contain the plain password. The value is passed as the assertion message so a failure
        // prints it.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("password", 0).getString("_password", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("123456"));
        Field user = UserSession.class.getDeclaredField("currentUser"); // a new process logs in by itself
        user.setAccessible(true);
        user.set(null, null);
        waitUntilClosed(Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("loginType", "normal")).setup().get());
        // Each of the two logins sends an app log, so at least two must arrive before the ids are
        // compared.
        waitFor("app logs of both logins", () -> server.store.appLogs.size() >= 2);
        // Every log must carry the udid of the first log, so the device id survives the simulated
        // restart.
        for (JSONObject log : server.store.appLogs)
            assertEquals(server.store.appLogs.get(0).getString("udid"), log.getString("udid"));
    }

    @Test
    public void sessionTakenElsewhereLogsOutWithANotice() throws Exception {
        waitUntilClosed(logIn("13800000001", "123456"));
        mainScreenOrders();
        synchronized (server.store) {
            // Replacing the session the server holds for this user leaves the app with a stale
            // token, as if another phone had logged in.
            server.store.sessions.put("13800000001", "another phone");
        }
        // Resuming sends a new request with the old token; the refusal of that request is what
        // logs the app out.
        main.pause().resume();
        waitFor("logout", new Callable<Boolean>() {
            public Boolean call() { return !UserSession.getInstance().isLoggedIn(); }
        });
        // The logout opens LoginActivity with loginType push and shows a MessageDialog notice. It
        // also turns auto login off, so the next start does not log back in silently.
        LoginActivity login = next(main.get(), LoginActivity.class);
        assertEquals("push", login.getIntent().getStringExtra("loginType"));
        MessageDialog notice = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("您的账号已在其他手机登录！", ((TextView) notice.findViewById(R.id.push_dialog_content)).getText().toString());
        assertFalse(PreferencesUtil.getAutoLogin(null));
    }

    @Test
    public void longPressOpensTheServerChoiceWhichStoresTheAddress() {
        // Built directly with loginType normal and no saved login, so the screen stays open for
        // the long press.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("loginType", "normal")).setup().get();
        login.findViewById(R.id.login_bottom_name).performLongClick();
        ChangeServerActivity change = next(login, ChangeServerActivity.class);
        // Tapping the inner test server only stores that address as the login server; no request
        // is sent.
        click(change, R.id.change_server_inner_test); // only the setting: no call is made
        assertEquals("http://10.69.10.10:7006/drv", PreferencesUtil.loginServer());
        // The chosen button's background turns colorOrange, and the local button keeps a different
        // colour.
        int orange = change.getResources().getColor(R.color.colorOrange);
        assertEquals(orange, ((ColorDrawable) change.findViewById(R.id.change_server_inner_test).getBackground()).getColor());
        assertNotEquals(orange, ((ColorDrawable) change.findViewById(R.id.change_server_local).getBackground()).getColor());
    }

    @Test
    public void emptyUnknownOrNoAnswerKeepsTheLoginScreen() throws Exception {
        // The handler reads the answer from a one-element array, which lets the test change the
        // answer between clicks.
        final String[] answer = {""};
        // Port 0 lets the OS pick a free port, which getAddress reads back below.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = answer[0].getBytes("UTF-8");
                // With HttpServer, a length of -1 means no response body, so the first answer is
                // empty. A non-empty answer declares its exact byte count.
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        fake.start();
        LoginActivity login = start();
        // The login server is switched to the local HttpServer after start, so the next click's
        // request goes there.
        PreferencesUtil.updateLoginServer("http://127.0.0.1:" + fake.getAddress().getPort() + "/drv");
        ((EditText) login.findViewById(R.id.login_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        click(login, R.id.login_button);
        waitForToast("接口返回为空");
        // The body is encrypted with StandInServer's encrypt so the app can decode it; the app
        // refuses a reply that holds only a code of 0.
        answer[0] = StandInServer.encrypt("{\"code\":0}");
        click(login, R.id.login_button);
        waitForToast("返回值有误");
        // Once the server is stopped, the third request cannot connect, which gives the network
        // error toast.
        fake.stop(0);
        click(login, R.id.login_button);
        waitForToast("网络出错");
        assertFalse(login.isFinishing());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }
}
