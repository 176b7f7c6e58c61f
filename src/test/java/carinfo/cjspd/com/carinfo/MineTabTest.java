/*
 * Exercises the rows of MainActivity's 我的 tab and the screens they open: password change, hint
 * sound switch, lock gesture, cache clearing, version update, logout and messages. openMineTab
 * logs in, builds MainActivity and fills controller, main and list, which the row helpers then
 * use. row matches an entry by the start of its title, because some titles end in a changing
 * value; tap and openRow click that entry and pick up the started activity. recordSounds runs
 * before each test and collects every MediaPlayer the app creates, so tests can count the sounds
 * played.
 */
package carinfo.cjspd.com.carinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import carinfo.cjspd.com.carinfo.common.deblockingdot.DeblockingDot;
import carinfo.cjspd.com.carinfo.common.update.UpdateChecker;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;

/** Issue 11: the 我的 tab of MainActivity and the screens it opens. */
public class MineTabTest extends AppTestBase {

    /**
     * Kept so tests can pause and resume the same MainActivity, which the lock gesture checks rely
     * on.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;
    /**
     * One entry per MediaPlayer created during the test, added by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void recordSounds() {
        // ShadowMediaPlayer needs media info for each data source; returning empty info for every
        // source lets any sound the app sets be accepted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Logs the seeded driver in, starts MainActivity and opens its 我的 tab. */
    private void openMineTab() throws Exception {
        login("13800000001", "123456");
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        click(main, R.id.tv_click_mine);
        // The assignment inside the lambda stores the list in the field as soon as it appears.
        waitFor("mine list", () -> (list = (ListView) main.findViewById(R.id.fragment_mine_list)) != null && list.getAdapter() != null);
    }

    /** The row view of the entry whose title starts with the text (as the adapter makes it), and its position. */
    private View row(String title, int[] position) {
        // The search runs over adapter positions, so the position found counts separator rows and
        // can be passed straight to performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewWithTag("title");
            if (t != null && t.getText().toString().startsWith(title)) {
                // The position leaves through the one-element array because the method already
                // returns the view.
                position[0] = i;
                return v;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void tap(String title) {
        int[] p = new int[1];
        View v = row(title, p);
        list.performItemClick(v, p[0], p[0]);
    }

    private String rowTitle(String title) {
        return ((TextView) row(title, new int[1]).findViewWithTag("title")).getText().toString();
    }

    private <T extends Activity> T openRow(String title, Class<T> type) {
        tap(title);
        return next(main, type);
    }

    /** Draws a gesture over the DeblockingDot's dots (1..9, row by row) with real touch events. */
    private static void gesture(Activity a, int... dots) throws Exception {
        DeblockingDot view = (DeblockingDot) a.findViewById(R.id.dd_point);
        // The view is drawn once onto a bitmap of its own size before its private dots grid is
        // read by reflection.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Field f = DeblockingDot.class.getDeclaredField("dots");
        f.setAccessible(true);
        DeblockingDot.Dot[][] grid = (DeblockingDot.Dot[][]) f.get(view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot numbers 1 to 9 map to grid[row][column]. For example, dot 6 gives (6-1)/3 = 1
            // and (6-1)%3 = 2: the second row, third column.
            DeblockingDot.Dot d = grid[(dots[i] - 1) / 3][(dots[i] - 1) % 3];
            // The first dot is a press and the rest are moves, with event times one millisecond
            // apart from the same down time.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, d.x, d.y, 0));
        }
        // The release comes one millisecond after the last move and ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String prompt(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_prompt)).getText().toString();
    }

    @Test
    public void modifyPasswordChecksTheInputsAndTheOldPassword() throws Exception {
        openMineTab();
        ModifyPasswordActivity m = openRow("修改密码", ModifyPasswordActivity.class);
        TextView oldError = (TextView) m.findViewById(R.id.modify_login_oldpassword_error);
        TextView newError = (TextView) m.findViewById(R.id.modify_login_password_error);
        // Confirming with every field empty shows the error under both password fields.
        click(m, R.id.modify_confirm_button);
        assertEquals(View.VISIBLE, oldError.getVisibility());
        assertEquals("请输入旧密码", oldError.getText().toString());
        assertEquals("请输入新密码", newError.getText().toString());

        ((EditText) m.findViewById(R.id.modify_login_oldpassword)).setText("111111");
        ((EditText) m.findViewById(R.id.modify_login_password)).setText("654321");
        ((EditText) m.findViewById(R.id.modify_login_password_again)).setText("654320");
        // With the old password filled in, its error hides, and the mismatched repeat shows the
        // new-password error.
        click(m, R.id.modify_confirm_button);
        assertEquals(View.GONE, oldError.getVisibility());
        assertEquals("两次密码输入不一致", newError.getText().toString());
        // removeAgainPassword empties the repeat field.
        click(m, R.id.removeAgainPassword);
        assertEquals("", ((EditText) m.findViewById(R.id.modify_login_password_again)).getText().toString());

        ((EditText) m.findViewById(R.id.modify_login_password_again)).setText("654321");
        click(m, R.id.modify_confirm_button);
        // The server refuses the wrong old password and keeps the stored password unchanged.
        waitForToast("原密码错误");
        assertEquals("123456", server.store.users.get("13800000001").getString("password"));

        click(m, R.id.removeOldPassword);
        ((EditText) m.findViewById(R.id.modify_login_oldpassword)).setText("123456");
        click(m, R.id.modify_confirm_button);
        waitForToast("修改成功");
        assertEquals("654321", server.store.users.get("13800000001").getString("password"));

        // Logging out and back in with the new password shows that the change reached the server.
        click(main, R.id.mine_logout);
        login("13800000001", "654321");
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void modifyPasswordSendsOneRequestOnlyOnConfirm() throws Exception {
        openMineTab();
        ModifyPasswordActivity m = openRow("修改密码", ModifyPasswordActivity.class);
        ((EditText) m.findViewById(R.id.modify_login_password)).setText("654321");
        ((EditText) m.findViewById(R.id.modify_login_password_again)).setText("654321");
        ((EditText) m.findViewById(R.id.modify_login_oldpassword)).setText("123456");
        click(m, R.id.modify_confirm_button);
        waitForToast("修改成功");
        // Counts the modify-password URL in the server's recorded calls. Exactly one means that
        // filling the fields sent nothing and the confirm sent one request.
        assertEquals(1, Collections.frequency(server.store.calls, HttpUtil.Url_Api_Modify_Password));
    }

    @Test
    public void hintSoundSwitchIsStoredAndSilencesTheApp() throws Exception {
        openMineTab();
        Switch s = (Switch) row("语音提示", new int[1]).findViewById(R.id.mine_list_item_switch);
        assertTrue(s.isChecked());
        s.performClick();
        // Turning the switch off stores "0". A freshly built row also shows it off, so the row is
        // drawn from the stored value.
        assertEquals("0", PreferencesUtil.playHintSound());
        assertFalse(((Switch) row("语音提示", new int[1]).findViewById(R.id.mine_list_item_switch)).isChecked());
        // Logging out with the hint off creates no MediaPlayer; the logout test expects one when
        // the hint is on.
        click(main, R.id.mine_logout);
        assertTrue(players.isEmpty());
        // Clicking the same switch view again stores "1".
        s.performClick();
        assertEquals("1", PreferencesUtil.playHintSound());
    }

    @Test
    public void gestureIsSetThenChangedAfterTheOldOne() throws Exception {
        openMineTab();
        DeblockingDotActivity d = openRow("设置锁屏手势", DeblockingDotActivity.class);
        assertEquals("设置手势密码", ((TextView) d.findViewById(R.id.deblockingdot_title)).getText().toString());
        // A three-dot gesture is not accepted: nothing is stored and the screen stays open.
        gesture(d, 1, 2, 3);
        assertNull(PreferencesUtil.getDeblockingDot(d));
        assertFalse(d.isFinishing());
        // A five-dot gesture is stored as its dot numbers, "12369", and the screen closes with no
        // second entry.
        gesture(d, 1, 2, 3, 6, 9);
        assertEquals("12369", PreferencesUtil.getDeblockingDot(d));
        assertTrue(d.isFinishing());

        d = openRow("设置锁屏手势", DeblockingDotActivity.class);
        // Once a gesture exists, the same row first asks for the old one. A wrong old gesture
        // gives an error, the right one asks for a new gesture, and the new gesture replaces the
        // old.
        assertEquals("请先输入旧密码", prompt(d));
        gesture(d, 1, 4, 7, 8, 9);
        assertEquals("输入的旧手势密码不对", prompt(d));
        gesture(d, 1, 2, 3, 6, 9);
        assertEquals("请输入新手势密码", prompt(d));
        gesture(d, 7, 5, 3, 6, 9);
        assertEquals("75369", PreferencesUtil.getDeblockingDot(d));
        assertTrue(d.isFinishing());
    }

    @Test
    public void returningAfterAMinuteAsksForTheGesture() throws Exception {
        openMineTab();
        gesture(openRow("设置锁屏手势", DeblockingDotActivity.class), 1, 2, 3, 6, 9);
        shadowOf(main).clearNextStartedActivities();
        // The first resume after setting a gesture saves a timestamp and opens the lock screen.
        // The second resume starts nothing, because the stamp is recent.
        controller.pause().resume();
        long stamp = PreferencesUtil.getDeblockingDotTimeStamp(main);
        assertTrue(stamp > 0);
        started(main, DeblockingDotActivity.class);
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Moving the stamp back 61 seconds, just over a minute, makes the next resume open the
        // lock screen in unlock mode.
        PreferencesUtil.saveDeblockingDotTimeStamp(main, stamp - 61000);
        controller.pause().resume();
        DeblockingDotActivity d = next(main, DeblockingDotActivity.class);
        assertEquals("手势解锁", ((TextView) d.findViewById(R.id.deblockingdot_title)).getText().toString());
        // A wrong gesture keeps the lock screen open with an error; the stored gesture closes it.
        gesture(d, 1, 4, 7, 8, 9);
        assertEquals("手势密码不对", prompt(d));
        assertFalse(d.isFinishing());
        gesture(d, 1, 2, 3, 6, 9);
        assertTrue(d.isFinishing());
    }

    @Test
    public void clearingTheCacheEmptiesTheAppFolder() throws Exception {
        login("13800000001", "123456");
        // Writes 3 * 512 * 1024 = 1,572,864 bytes into the app's root folder, which the row shows
        // as 1.5MB.
        FileOutputStream out = new FileOutputStream(new File(SpdFileUtil.getAppRootFilePath(), "cache.bin"));
        out.write(new byte[3 * 512 * 1024]);
        out.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is opened only after the ad entity is stored, so the size is read after that
        // startup step.
        waitFor("ad picture", () -> PreferencesUtil.getAdEntity(main) != null);
        click(main, R.id.tv_click_mine);
        waitFor("mine list", () -> (list = (ListView) main.findViewById(R.id.fragment_mine_list)) != null && list.getAdapter() != null);
        assertEquals("清空缓存:  1.5MB", rowTitle("清空缓存"));
        tap("清空缓存");
        // After the tap, the title reads 0B and the folder listing is empty.
        assertEquals("清空缓存:  0B", rowTitle("清空缓存"));
        assertEquals(0, new File(SpdFileUtil.getAppRootFilePath()).list().length);
    }

    @Test
    public void versionCheckOffersTheNewerVersionAndDownloadsIt() throws Exception {
        // The update flow runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMineTab();
        tap("版本");
        waitFor("version dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.version_tv_content) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the content field of the server's app version record.
        assertEquals(server.store.appVersion.getString("content"), ((TextView) dialog.findViewById(R.id.version_tv_content)).getText().toString());
        dialog.findViewById(R.id.version_btn_yes).performClick();
        // Accepting the update starts the download under a ProgressDialog with this message.
        assertEquals("正在下载更新", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Intent[] install = new Intent[1];
        // The intent is captured through a one-element array from the lambda. An ACTION_VIEW with
        // the package MIME type is the install request, and the file at its path holds the bytes
        // the server served.
        waitFor("install", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("stand-in apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "UTF-8"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Once the server's version equals the installed one (the row shows 版本: 1.0), the next
        // check reports that the app is up to date.
        server.store.appVersion.put("version", "1.0");
        tap("版本");
        waitForToast("当前已是最新版本");
    }

    @Test
    public void updateKeepsItsFileInTheAppAndEndsOnCancelOrFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMineTab();
        UpdateChecker checker = new UpdateChecker(main);
        checker.checkVersion(false);
        // Even after two checks on the same checker, the flow still reaches the dialog and the
        // install.
        checker.checkVersion(false); // the same checker asks again
        waitFor("version dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.version_tv_content) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.version_btn_yes).performClick();
        Intent[] install = new Intent[1];
        waitFor("install", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        // The downloaded apk is kept under the app's files directory with this name.
        assertEquals(new File(main.getFilesDir(), "管到车.apk").getPath(), install[0].getData().getPath());

        // The download address is the server host followed by the filepath in the version record.
        String apk = HttpUtil.getSerVerHost() + server.store.appVersion.getString("filepath");
        UpdateChecker cancelled = new UpdateChecker(main);
        cancelled.download(apk, false);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling during the download closes the progress dialog, and no install is started.
        cancelled.cancel();
        waitFor("download end", () -> !progress.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Asking for a file name the server does not serve makes the download fail with a toast
        // and a closed dialog.
        new UpdateChecker(main).download(apk.replace("carinfo.apk", "none.apk"), true);
        Dialog failing = ShadowDialog.getLatestDialog();
        waitForToast("下载失败,请重试!");
        assertFalse(failing.isShowing());
    }

    @Test
    public void logoutLogsOnTheServerAndReturnsToLogin() throws Exception {
        openMineTab();
        // Logout clears the session, turns auto login off, opens LoginActivity with loginType
        // logout and plays one sound. It also sends an app log with the logout action for this
        // user.
        click(main, R.id.mine_logout);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertFalse(PreferencesUtil.getAutoLogin(main));
        assertEquals("logout", started(main, LoginActivity.class).getStringExtra("loginType"));
        assertEquals(1, players.size());
        waitFor("logout log", () -> {
            // App logs arrive on server threads, so the store is locked while the list is scanned.
            synchronized (server.store) {
                for (com.alibaba.fastjson.JSONObject l : server.store.appLogs)
                    if ("APP注销".equals(l.getString("logAction")) && "13800000001".equals(l.getString("loginName"))) return true;
            }
            return false;
        });
    }

    @Test
    public void messagesRowListsTheUsersMessages() throws Exception {
        openMineTab();
        MessageListActivity m = openRow("我的消息", MessageListActivity.class);
        ListView messages = (ListView) m.findViewById(R.id.activity_message_list_view);
        waitFor("messages", () -> messages.getAdapter() != null);
        // The seeded user has three messages, the first titled 新任务通知.
        assertEquals(3, messages.getAdapter().getCount());
        View first = messages.getAdapter().getView(0, null, messages);
        assertEquals("新任务通知", ((TextView) first.findViewWithTag("title")).getText().toString());
        // No assertion follows this click; it only has to run without throwing.
        messages.performItemClick(first, 0, 0);
    }
}
