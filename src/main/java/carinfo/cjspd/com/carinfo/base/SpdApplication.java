/*
 * Holds the process-wide instance set in onCreate, so getInstance and onLogout work only after the
 * Application has been created; from() reaches the same object through any Context. It also keeps
 * login and main-screen flags and a static main activity reference.
 */
package carinfo.cjspd.com.carinfo.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

/**
 * 应用对象：全局 Context、登录状态和主界面的引用。
 */
public class SpdApplication extends Application {

    private static SpdApplication instance;
    /** MainActivity 创建时设置 */
    public static Activity mainActivity;

    private boolean loginState;
    private boolean mainActivityCreated;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SpdApplication getInstance() {
        return instance;
    }

    public static SpdApplication from(Context context) {
        return (SpdApplication) context.getApplicationContext();
    }

    public void setLoginState(boolean loginState) {
        this.loginState = loginState;
    }

    public void setMainActivityCreated(boolean created) {
        this.mainActivityCreated = created;
    }

    /** 注销：清除登录状态 */
    public static void onLogout() {
        instance.setLoginState(false);
    }

    /** 拨打电话；未获得 CALL_PHONE 权限时打开拨号界面 */
    public static void callPhone(Activity activity, String number) {
        // Without the CALL_PHONE permission it uses ACTION_DIAL instead, which only opens the
        // dialer with the number filled in and needs no permission.
        boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        activity.startActivity(intent);
    }
}
