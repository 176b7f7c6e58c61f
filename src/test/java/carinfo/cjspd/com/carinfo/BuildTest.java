/*
 * Smoke tests of single building blocks. They cover MainActivity sending the user to login at
 * start, AES decryption of a known cipher text, and the form encoding of HttpUtil's POST with base
 * parameters. They also cover the ID card and plate validator and the getters that read fields
 * from one LBS row of the database. The POST test runs its own HTTP server, which records the path
 * and body of the request and answers ok, in place of the server from AppTestBase.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Call;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdDatabaseHelper;
import carinfo.cjspd.com.carinfo.utility.Validator;

public class BuildTest extends AppTestBase {

    @Test
    public void mainActivityStartsFromTheManifestAndAsksForLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("normal", started(main, LoginActivity.class).getStringExtra("loginType"));
    }

    @Test
    public void aesDecryptReadsAKnownCipherText() throws Exception {
        // AES-128-ECB with PKCS#5 padding under the shared key, as openssl makes it
        assertEquals("{\"exeFlag\":true}", AESUtil.decrypt("JL8I28R1a5sYAK0/zMU0iWs5jXjF6AW9GaKqsDqvIe0="));
        // Input that is not valid cipher text yields null instead of an exception.
        assertNull(AESUtil.decrypt("not a cipher text"));
    }

    @Test
    public void postSendsBaseParamsAndNestedObjectsAsFormFields() throws Exception {
        final String[] body = new String[1];
        // Port 0 lets the OS pick a free port, which is read back through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Records the path and the whole body; the \A delimiter makes Scanner read the
                // body as a single token.
                body[0] = ex.getRequestURI().getPath() + "?" + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("ok".getBytes());
                ex.close();
            }
        });
        echo.start();
        PreferencesUtil.updateLoginServer("http://127.0.0.1:" + echo.getAddress().getPort() + "/drv");
        // Saves session S1, which the base parameters must carry as loginSession=S1.
        PreferencesUtil.saveLoginSession(null, "S1");
        Map<String, Object> params = new HashMap<String, Object>();
        // The nested map must arrive as a JSON string in a single form field.
        params.put("condition", Collections.singletonMap("keyword", "A1"));
        params.put("count", 3);
        final String[] answer = new String[1];
        HttpUtil.postAsyncWithBaseParams(null, HttpUtil.Url_Api_Search_Filter, params, new StringCallback() {
            public void onResponse(String response, int id) { answer[0] = response; }
            public void onError(Call call, Exception e, int id) { answer[0] = "error"; }
        });
        waitFor("answer", new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        });
        echo.stop(0);
        assertEquals("ok", answer[0]);
        // The body is URL-encoded form data, so it is decoded before the text is matched.
        String sent = URLDecoder.decode(body[0], "UTF-8");
        assertTrue(sent, sent.startsWith("/drv" + HttpUtil.Url_Api_Search_Filter + "?"));
        assertTrue(sent, sent.contains("loginSession=S1"));
        assertTrue(sent, sent.contains("loginName="));
        assertTrue(sent, sent.contains("condition={\"keyword\":\"A1\"}"));
        assertTrue(sent, sent.contains("count=3"));
        // The host getter must return the login server URL without its /drv path.
        assertEquals("http://127.0.0.1:" + echo.getAddress().getPort(), HttpUtil.getSerVerHost());
    }

    @Test
    public void validatorChecksIdCardsAndPlates() {
        assertTrue(Validator.isIDCard("11010519491231002X"));
        // Only the last character differs from the passing number, so the failure comes from the
        // check digit.
        assertFalse(Validator.isIDCard("110105194912310021"));
        assertTrue(Validator.isCarId("沪A12345"));
        // Fails because it has no leading province character and too few characters after the
        // letter.
        assertFalse(Validator.isCarId("A123"));
    }

    @Test
    public void lbsGettersReadTheFieldsOfOneRecord() {
        SpdDatabaseHelper db = SpdDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertLBS("上海市嘉定区", "1", "31.28", "121.17", "t1");
        db.insertLBS("杭州市西湖区", "2", "30.27", "120.15", "t2");
        // Id 1 must select the first insert, so the getters below read its address, type and
        // timestamp and not those of the second row.
        Cursor c = db.getLBSById("1");
        assertEquals("上海市嘉定区", db.getAddress(c));
        assertEquals("1", db.getType(c));
        assertEquals("t1", db.getTimestamp(c));
    }
}
