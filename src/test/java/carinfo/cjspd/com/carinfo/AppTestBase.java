/*
 * Shared setup and helpers for the Robolectric tests. Before each test it starts the local HTTP
 * server and points the login server preference at it. It also registers an in-memory
 * AndroidKeyStore provider, grants the location and camera permissions, and makes binding
 * CountService yield a real binder. After each test it stops the server and clears the static
 * singletons by reflection, so no session carries into the next test. The helpers idle the main
 * looper until a condition holds, pick out the intents an activity started, log in through
 * LoginActivity, look up orders in the server's store and sign an order through the camera flow.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.server.CountService;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import server.StandInServer;

/** Starts the stand-in server for each test and points loginServer at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Started before the URL is saved below, because server.url() is the address the app will
        // call.
        server = StandInServer.start();
        // Security.addProvider ignores a provider whose name is already installed. Removing first
        // lets each test install this provider in place of any earlier one with that name.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        PreferencesUtil.updateLoginServer(server.url());
        // Android hands a bound service its binder; Robolectric needs to be told which one.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CountService.class),
                Robolectric.setupService(CountService.class).onBind(null));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Nulls the static instance, currentUser and qualification fields of UserSession. Without
        // this, a login from one test would still count in the next.
        for (String name : new String[]{"instance", "currentUser", "qualification"}) {
            Field f = UserSession.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field location = SpdLocationManager.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        // The static resume flag would otherwise stay true from the previous test's MainActivity.
        MainActivity.isResumed = false;
    }

    /** Runs the main looper until the condition holds (the app's answers arrive on it). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 s of wall time. Robolectric runs posted work only when the looper is
        // idled, so each check comes after an idle. The 20 ms sleep gives background threads, such
        // as network calls, time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // fail throws an AssertionError, which waitForToast catches to add context.
        fail("timed out waiting for " + what);
    }

    public static void waitForToast(final String text) throws Exception {
        try {
            waitFor("toast " + text, new Callable<Boolean>() {
                public Boolean call() {
                    return text.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } catch (AssertionError e) {
            // Rethrows with the latest toast text, so a timeout shows what appeared instead of the
            // expected text.
            throw new AssertionError(e.getMessage() + "; the latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The intent with which the given activity started one of the type (by class or by action). */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        // Consumes the activity's queue of started intents until one matches, either by an action
        // equal to the simple class name or by the explicit component's class name. Intents
        // skipped on the way are gone for later calls.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (type.getSimpleName().equals(intent.getAction())
                    || intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        // fail throws, so the return below is never reached.
        fail(from + " started no " + type.getSimpleName());
        return null;
    }

    /** Creates the activity of the type that the given one started, with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Builds the target activity from the matched intent and runs it through create, start and
        // resume.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Logs in through the login screen as MainActivity starts it; waits until it closes. */
    public LoginActivity login(String name, String password) throws Exception {
        // Builds LoginActivity directly, with the loginType extra that MainActivity puts on its
        // login intent.
        Intent intent = new Intent().putExtra("loginType", "normal");
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        final LoginActivity login = c.get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the screen finishes or the session reports a login, whichever
                // comes first.
                return login.isFinishing() || UserSession.getInstance().isLoggedIn();
            }
        });
        return login;
    }

    JSONObject order(String dispatchNo) {
        // Linear search by dispatchNo. It returns null when no order matches, and the condition in
        // waitStatus then throws a NullPointerException.
        for (JSONObject d : server.store.orders)
            if (d.getString("dispatchNo").equals(dispatchNo)) return d;
        return null;
    }

    void waitStatus(final String dispatchNo, final String status) throws Exception {
        waitFor(dispatchNo + " " + status, new Callable<Boolean>() {
            public Boolean call() { return status.equals(order(dispatchNo).getString("dispatchStatus")); }
        });
    }

    /** Signs the order of the row through the camera: shutter, upload, result back to the list's activity. */
    JSONObject signWithPhoto(Activity host, ListView lv, String orderNo, String dispatchNo) throws Exception {
        // Clears earlier toasts. Otherwise a success toast left from a previous signing would
        // satisfy waitForToast at once.
        ShadowToast.reset();
        HomeListsTest.tap(lv, orderNo);
        Intent request = started(host, WaterCameraActivity.class);
        assertEquals("6", request.getStringExtra("attachmentType"));
        // The camera gets a copy of the request, so the original intent can still be used below to
        // match the result.
        final WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, new Intent(request)).setup().get();
        camera.findViewById(R.id.water_camera_shutter).performClick();
        waitFor("photo upload", new Callable<Boolean>() {
            public Boolean call() { return camera.isFinishing(); }
        });
        // Robolectric does not carry results between activities built separately, so the camera's
        // result code and intent are handed to the host by hand.
        shadowOf(host).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitForToast("签收成功");
        waitStatus(dispatchNo, "SIGN");
        JSONObject attachment = order(dispatchNo).getJSONArray("orderAttachments").getJSONObject(0);
        String url = attachment.getString("filePath");
        // Files are keyed by the URL path from /drv/ on, so the scheme, host and port are dropped
        // before the lookup.
        assertTrue(url, server.store.files.containsKey(url.substring(url.indexOf("/drv/"))));
        return attachment;
    }

    /** Makes the server answer each file upload with 200 and the given text (say a proxy's error page). */
    void answerUploads(String text) throws Exception {
        // Reaches the server's private HttpServer by reflection. The JDK server sends each request
        // to the context with the longest matching path prefix, so the context added here takes
        // requests on the upload path.
        Field http = StandInServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).createContext("/drv" + HttpUtil.Url_Api_Upload_File, ex -> {
            byte[] body = text.getBytes("UTF-8");
            // A 200 status with a fixed length, so the uploader sees success and reads the given
            // text as its answer.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** The AndroidKeyStore provider, which Robolectric lacks: AES keys kept in memory by alias. */
    public static class AndroidKeyStore extends Provider {
        /**
         * Static, so keys live beyond one provider instance and stay across tests in the same JVM
         * until they are removed.
         */
        static final Map<String, Key> keys = new HashMap<String, Key>();

        public AndroidKeyStore() {
            super("AndroidKeyStore", 1.0, "Android key store stand-in");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;
            protected void engineInit(SecureRandom random) {}
            protected void engineInit(int size, SecureRandom random) {}
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only this init form records an alias, and the spec must be a KeyGenParameterSpec
                // or the cast throws. After the other init forms, alias stays unset and the key is
                // stored under null.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            protected SecretKey engineGenerateKey() {
                // A new random 16-byte AES-128 key replaces any earlier key under the same alias.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                keys.put(alias, new SecretKeySpec(key, "AES"));
                return (SecretKey) keys.get(alias);
            }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * The password is ignored. Certificate queries answer null or false, because only
             * secret keys are held.
             */
            public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            /**
             * Raw encoded keys and certificate entries are not supported and throw.
             */
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            public void engineDeleteEntry(String alias) { keys.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            public int engineSize() { return keys.size(); }
            public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            /**
             * Load and store do nothing because the map lives only in memory, so
             * KeyStore.load(null) succeeds.
             */
            public void engineStore(OutputStream stream, char[] password) {}
            public void engineLoad(InputStream stream, char[] password) {}
        }
    }
}
