/*
 * Service that, one second after creation and then every five seconds, starts the launcher
 * activity of the package carinfo.cjspd.com.carinfo in a new task. launchApp resolves the package
 * through the PackageManager, takes the first launcher activity it finds and sends it an explicit
 * MAIN intent. The timer runs until onDestroy cancels it.
 */
package carinfo.cjspd.com.carinfo.server;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class UploadService extends Service {

    private TimerTask task;
    private Timer timer;
    private KeyguardManager keyguardManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void launchApp(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // An unknown package only prints a stack trace and leaves packageInfo null, and then
            // nothing is launched.
            packageInfo = getPackageManager().getPackageInfo(packageName,
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
        } else {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageInfo.packageName);
            List<ResolveInfo> resolveinfoList = getPackageManager()
                    .queryIntentActivities(resolveIntent, 0);

            // Uses the first match, in the order the PackageManager returns.
            ResolveInfo resolveinfo = resolveinfoList.iterator().next();
            if (resolveinfo != null) {
                String activityPackageName = resolveinfo.activityInfo.packageName;
                String className = resolveinfo.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // 由任务栈顶部开始启动一个activity不设置就不能启动
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 设置ComponentName参数1:packagename参数2:MainActivity路径
                ComponentName cn = new ComponentName(activityPackageName,
                        className);
                // An explicit component makes the intent reach exactly the resolved activity.
                intent.setComponent(cn);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate()
    {
        System.out.println("onCreate invoke");
        keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);

        timer = new Timer();
        Random random = new Random();

	   task = new TimerTask() {
            @Override
            public void run() {
                launchApp("carinfo.cjspd.com.carinfo");
                // The lock-screen state is checked on every tick but does not change what happens.
                if(keyguardManager.inKeyguardRestrictedInputMode())
                {
                }
            }
        };

        // Runs 1 second after creation and then every 5 seconds, until onDestroy cancels the timer.
        timer.schedule(task , 1000 , 5*1000);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        System.out.println("onStartCommand invoke");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        System.out.println("onDestroy invoke");
        // Stops further launches; a tick that is already running still finishes.
        timer.cancel();
        super.onDestroy();
    }
}
