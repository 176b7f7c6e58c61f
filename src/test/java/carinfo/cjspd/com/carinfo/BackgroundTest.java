/*
 * Tests the work that runs behind MainActivity: location track uploads by LocationService after
 * login, the bound CountService, the launch advertisement and the staged permission requests. The
 * location tests plant a GPS fix and a geocoded address, start MainActivity and log in. They then
 * take the LocationService start intent off the application's queue and run the service by hand,
 * since Robolectric starts no services itself. The timing checks poll the main looper with real
 * sleeps, so they depend on wall-clock time. The @After hook switches uploading off and destroys
 * the service, so its timer stops before the next test.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import carinfo.cjspd.com.carinfo.ad.AdvertiseUtil;
import carinfo.cjspd.com.carinfo.ad.StartLoadingActivity;
import carinfo.cjspd.com.carinfo.server.CountService;
import carinfo.cjspd.com.carinfo.server.LocationService;
import carinfo.cjspd.com.carinfo.server.UploadService;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;

/** Location upload, the count service and the launch ad, from MainActivity's start. */
public class BackgroundTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LocationService> service;

    @After
    public void stopLocation() throws Exception {
        if (service != null) {
            // service is set only in tests that went through loginAndRunLocationService. Uploading
            // is switched off before the service is destroyed.
            service.get().setUploading(false);
            service.destroy();
        }
    }

    /** Android's last GPS fix and its address, which the LocationClient stand-in reads. */
    private void locateAt(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, "上海市嘉定区曹安公路4800号");
        a.setAdminArea("上海市");
        a.setLocality("上海市");
        a.setSubLocality("嘉定区");
        a.setThoroughfare("曹安公路");
        a.setSubThoroughfare("4800号");
        // The geocoder answers with this one address for any coordinates, so the address fields of
        // a track follow from it and not from the fix.
        shadowOf(LocationClient.geocoder(app)).setFromLocation(Collections.singletonList(a));
    }

    /** Logs in with MainActivity running and runs the LocationService it starts, as Android would. */
    private void loginAndRunLocationService() throws Exception {
        locateAt(31.28, 121.17);
        Robolectric.buildActivity(MainActivity.class).setup();
        login("13800000001", "123456");
        Intent[] intent = new Intent[1];
        // Drains started services until the LocationService intent appears; any other intent taken
        // on the way is discarded. The result is held in a one-element array because a lambda can
        // only capture effectively final variables.
        waitFor("LocationService started", () -> { // after the bound CountService
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && LocationService.class.getName().equals(i.getComponent().getClassName())) intent[0] = i;
            return intent[0] != null;
        });
        // startCommand(0, 1) means no flags and start id 1.
        service = Robolectric.buildService(LocationService.class, intent[0]).create().startCommand(0, 1);
    }

    @Test
    public void afterLoginTheTrackIsUploadedWithThePlateEveryPositionFixedTime() throws Exception {
        // The interval the server reports. With the value 2, the check at the end expects
        // consecutive uploads at least 1500 ms apart.
        server.store.positionFixedTime = 2;
        loginAndRunLocationService();
        waitFor("first track", () -> server.store.tracks.size() >= 1);
        JSONObject track = server.store.tracks.get(0);
        assertEquals("沪A12345", track.getString("vehicleNo"));
        assertEquals("31.28", track.getString("latitude"));
        // The key is spelled lontitude, the name under which the track arrives in the store.
        assertEquals("121.17", track.getString("lontitude"));
        assertEquals("1", track.getString("lbsType"));
        assertEquals("上海市嘉定区曹安公路4800号", track.getString("address"));
        assertEquals("上海市:上海市:嘉定区:曹安公路4800号", track.getString("geo"));
        assertEquals("上海市", SpdLocationManager.shareManeger().getLocationCity());
        // each Need_Upload_Location answer restarts the timer; once they are in, uploads keep the interval
        long first = System.currentTimeMillis();
        // Lets 1.5 s pass so that uploads made while the answers were still coming in are part of
        // the baseline count.
        waitFor("answers in", () -> System.currentTimeMillis() - first > 1500);
        int settled = server.store.tracks.size();
        waitFor("next track", () -> server.store.tracks.size() > settled);
        long next = System.currentTimeMillis();
        waitFor("following track", () -> server.store.tracks.size() > settled + 1);
        // Measures from one new upload to the following one. The 1500 ms bound leaves some slack
        // below the reported interval.
        assertTrue(System.currentTimeMillis() - next >= 1500);
    }

    @Test
    public void nothingIsUploadedWhenTheServerSaysNo() throws Exception {
        // The user's needUploadLocation flag is false, so no track may be posted after login.
        server.store.users.get("13800000001").put("needUploadLocation", false);
        loginAndRunLocationService();
        // Runs the looper for a fixed 2.5 s instead of waiting for a condition, because the
        // expected outcome is that nothing happens.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.store.tracks.isEmpty());
    }

    private static void runFor(long millis) throws Exception {
        // Idles the main looper every 50 ms until the given wall-clock time has passed.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void destroyedServicesUploadAndLaunchNothingMore() throws Exception {
        server.store.positionFixedTime = 1;
        loginAndRunLocationService();
        waitFor("first track", () -> server.store.tracks.size() >= 1);
        runFor(1500);
        // Destroying the location service must stop its uploads. The extra 300 ms lets an upload
        // already in flight land before the count is taken.
        service.destroy();
        runFor(300);
        int uploaded = server.store.tracks.size();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the login screen and others before
        // An UploadService that is created and destroyed at once must neither post tracks nor
        // start an activity during the next 3 s.
        Robolectric.buildService(UploadService.class).create().destroy();
        runFor(3000);
        assertEquals(uploaded, server.store.tracks.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainBindsTheCountServiceAndGetsItUntilDestroyed() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Field f = MainActivity.class.getDeclaredField("countService");
        f.setAccessible(true);
        // Reads the private countService field. After setup and one idle, it must hold the
        // CountService whose binder AppTestBase registered.
        assertTrue(f.get(c.get()) instanceof CountService);
        c.pause().stop().destroy();
        // Destroying the activity must unbind its one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void launchAdIsDownloadedAndShownOnTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start downloads and saves the ad. The second MainActivity below finds it saved
        // and launches StartLoadingActivity.
        waitFor("ad saved", () -> AdvertiseUtil.adAleardy(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent adIntent = started(main, StartLoadingActivity.class);
        StartLoadingActivity ad = Robolectric.buildActivity(StartLoadingActivity.class, adIntent).setup().get();
        ImageView picture = (ImageView) ad.findViewById(R.id.iv_ad_img);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // the count ends and MainActivity goes on to the login check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ad.isFinishing());
        // Robolectric does not deliver the ad's result, so it is handed back by hand; only then
        // does MainActivity start the login screen.
        shadowOf(main).receiveResult(adIntent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        assertEquals("normal", started(main, LoginActivity.class).getStringExtra("loginType"));

        StartLoadingActivity skipped = Robolectric.buildActivity(StartLoadingActivity.class, adIntent).setup().get();
        // The skip button ends the ad early with RESULT_OK. Tapping the picture instead opens the
        // ad link with ACTION_VIEW.
        click(skipped, R.id.ll_ad_skip_btn);
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());

        StartLoadingActivity tapped = Robolectric.buildActivity(StartLoadingActivity.class, adIntent).setup().get();
        click(tapped, R.id.iv_ad_img);
        Intent link = shadowOf(tapped).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.url() + "/userfiles/ad.html", link.getDataString());
    }

    /** The system's permission requests the activity started since the last call. */
    private static List<Intent> asked(Activity a) {
        List<Intent> asked = new ArrayList<>();
        // Drains every started intent and keeps only the permission requests, so any other started
        // activity is discarded.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) asked.add(i);
        return asked;
    }

    private static String names(Intent request) {
        // Arrays.toString gives the bracketed, comma-separated form that the assertions compare
        // against.
        return Arrays.toString(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @Test
    public void deniedPermissionsAreAskedOneAfterTheOtherAndNotOnEachResume() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        List<Intent> asked = asked(main);
        // The first request asks only for the two location permissions. The camera is asked for
        // only after that answer comes back.
        assertEquals(1, asked.size());
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION, android.permission.ACCESS_FINE_LOCATION]", names(asked.get(0)));
        // A result with no data grants nothing, so the permissions stay denied and the activity
        // goes on to its next request.
        shadowOf(main).receiveResult(asked.get(0), Activity.RESULT_OK, null); // the user denies
        asked = asked(main);
        assertEquals(1, asked.size());
        assertEquals("[android.permission.CAMERA, android.permission.ACCESS_FINE_LOCATION]", names(asked.get(0)));
        shadowOf(main).receiveResult(asked.get(0), Activity.RESULT_OK, null);
        // A pause followed by a resume must not ask for anything again.
        c.pause().resume();
        assertEquals(0, asked(main).size());
    }
}
