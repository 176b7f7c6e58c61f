/*
 * Delivers JPush broadcasts to the app the way the push client would send them, then checks what
 * the app does with each. The push helper sends an intent addressed to the app package and idles
 * the main looper so the receiver's work completes. The message type is carried as the "t" field
 * of a JSON extras string, and its value selects the behaviour: a plain dialog, a dialog that
 * opens a web page, a new-order sound with a home reload, or a logout. Registration IDs are
 * checked against server.store, and a stopped MainActivity is used to check the notification path.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import carinfo.cjspd.com.carinfo.dialog.PushDialog;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;

/** JPush broadcasts as the push client sends them to the manifest's MyReceiver. */
public class PushTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setPackage makes the broadcast explicit for the app's own receivers. Extras are left out
     * entirely when null, so the receiver's no-extras path is really exercised.
     */
    private void push(String action, String title, String message, String extras) {
        Intent i = new Intent(action).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_TITLE, title).putExtra(JPushInterface.EXTRA_MESSAGE, message);
        if (extras != null) i.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity loggedInMain() throws Exception {
        // MainActivity is set up before the login, and the login screen it asks for is drained
        // from the started-activity queue. Later assertions on started activities then see only
        // what the push caused.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login("13800000001", "123456");
        while (shadowOf(main).getNextStartedActivity() != null) ; // the login screen it asked for
        return main;
    }

    /** The dialog the last push showed; checks it is new and shows the title and message. */
    private PushDialog dialog(PushDialog before, String title, String message) {
        PushDialog d = (PushDialog) ShadowDialog.getLatestDialog();
        // Pass the previous dialog, or null for the first one, so that a dialog left over from an
        // earlier push cannot satisfy the checks.
        assertNotSame(before, d);
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.dialog_confirm_title)).getText().toString());
        assertEquals(message, ((TextView) d.findViewById(R.id.dialog_confirm_message)).getText().toString());
        return d;
    }

    @Test
    public void registrationIdIsSavedAndRegisteredForTheLoggedInUser() throws Exception {
        loggedInMain();
        // This broadcast is not followed by an idle call. The token reaches server.store
        // asynchronously, so the test polls until the store's token list is non-empty.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "REG-1"));
        waitFor("token stored", () -> !server.store.tokens.isEmpty());
        JSONObject token = server.store.tokens.get(0);
        assertEquals("REG-1", token.getString("eqRegId"));
        assertEquals("13800000001", token.getString("appAccount"));
        assertEquals("android", token.getString("system"));
    }

    @Test
    public void messageInFrontShowsDialogAndALinkMessageOpensTheWebPage() throws Exception {
        MainActivity main = loggedInMain();
        // Type "1" shows the text only, and its OK button starts nothing.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "通知", "明天限行", "{\"t\":\"1\"}");
        dialog(null, "通知", "明天限行").findViewById(R.id.dialog_confirm_ok).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Type "4" with a "c" URL makes OK open SpdWebViewActivity, passing the URL as url_key and
        // the push title as title.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "公告", "点击查看", "{\"t\":\"4\",\"c\":\"http://127.0.0.1/notice\"}");
        dialog(null, "公告", "点击查看").findViewById(R.id.dialog_confirm_ok).performClick();
        Intent web = started(main, SpdWebViewActivity.class);
        assertEquals("http://127.0.0.1/notice", web.getStringExtra("url_key"));
        assertEquals("公告", web.getStringExtra("title"));
    }

    @Test
    public void newOrderMessagePlaysTheSoundWhenSwitchedOnAndReloadsHome() throws Exception {
        final MainActivity main = loggedInMain();
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Any data source gets default media info, so the player can prepare. Every created
        // player's shadow is collected so the test can count how many sounds were played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Changes one stored order's dispatch status so that the reloaded home screen shows the
        // wait-badge count that the test polls for.
        for (JSONObject d : server.store.orders)
            if ("PS1706".equals(d.getString("dispatchNo"))) d.put("dispatchStatus", "DISPATCH");

        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "新订单", "您有新的订单", "{\"t\":\"2\"}");
        PushDialog first = dialog(null, "新订单", "您有新的订单");
        first.findViewById(R.id.dialog_confirm_ok).performClick();
        final TextView waitBadge = (TextView) main.findViewById(R.id.home_badge_wait);
        waitFor("home reloaded", () -> "4".equals(waitBadge.getText().toString()));
        assertEquals(1, players.size());
        assertEquals(R.raw.youxindedingdan, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // With the hint-sound preference set to "0", a second new-order push still shows its
        // dialog but must not create another player.
        PreferencesUtil.updatPlayHintSound("0");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "新订单", "您有新的订单", "{\"t\":\"2\"}");
        dialog(first, "新订单", "您有新的订单").findViewById(R.id.dialog_confirm_ok).performClick();
        assertEquals(1, players.size());
    }

    @Test
    public void logoutMessageReturnsToLoginWithAutoLoginOff() throws Exception {
        MainActivity main = loggedInMain();
        PreferencesUtil.saveAutoLogin(main, true);
        // Type "3" ends the session, turns auto-login off and opens LoginActivity with loginType
        // "push".
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "下线", "账号在别处登录", "{\"t\":\"3\"}");
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertFalse(PreferencesUtil.getAutoLogin(main));
        assertEquals("push", started(main, LoginActivity.class).getStringExtra("loginType"));
    }

    @Test
    public void messageWithoutExtrasOrLinkStillShows() throws Exception {
        MainActivity main = loggedInMain();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "无附加", "只有内容", null);
        // With no extras at all, the dialog shows "捷运通" as its title instead of the pushed title.
        PushDialog plain = dialog(null, "捷运通", "只有内容");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "公告", "没有链接", "{\"t\":\"4\"}");
        // Type "4" without a "c" link behaves like a plain message: OK starts nothing.
        dialog(plain, "公告", "没有链接").findViewById(R.id.dialog_confirm_ok).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void messageInBackgroundPostsANotificationThatOpensMain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping the only MainActivity puts the app in the background, so the same
        // new-order push produces notification id 1 instead of a dialog.
        c.pause().stop();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "新订单", "您有新的订单", "{\"t\":\"2\"}");
        assertNull(ShadowDialog.getLatestDialog());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("新订单", shadowOf(n).getContentTitle().toString());
        assertEquals("您有新的订单", shadowOf(n).getContentText().toString());
        // Firing the notification's PendingIntent and idling must bring MainActivity up.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        started(c.get(), MainActivity.class);
    }
}
