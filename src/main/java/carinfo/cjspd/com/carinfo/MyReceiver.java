/*
 * Receives push-service broadcasts and acts on them according to their action. A new registration
 * id is saved as the token and rebroadcast with type "1". A custom message goes to
 * handleCustomMessage, which rebroadcasts it with type "0" while MainActivity is resumed and
 * otherwise posts a system notification. Tapping a notification opens MainActivity with the push
 * extras. Every incoming intent's extras are first written to the debug log through printBundle,
 * and the remaining actions are only logged.
 */
package carinfo.cjspd.com.carinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import cn.jpush.android.api.JPushInterface;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive so the registration branch can save the token with it.
     */
    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Bundle bundle = intent.getExtras();
        LogUtil.debug("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The same id is stored as the token and rebroadcast; listeners on the custom action
            // tell it apart from message rebroadcasts by type "1".
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtil.debug("JPush", "[MyReceiver] 接收Registration Id : " + regId);
            PreferencesUtil.saveToken(this.context, regId);

            Intent registrationIntent = new Intent("carinfo.cjspd.com.carinfo.MESSAGE_RECEIVED_ACTION");
            registrationIntent.putExtra("type", "1");
            registrationIntent.putExtra("registerId", regId);
            context.sendBroadcast(registrationIntent);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            handleCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 用户点击打开了通知");

            bundle.getString(JPushInterface.EXTRA_TITLE);
            bundle.getString(JPushInterface.EXTRA_MESSAGE);
            bundle.getString(JPushInterface.EXTRA_EXTRA);

            //打开自定义的Activity
            Intent i = new Intent(context, MainActivity.class);
            i.putExtras(bundle);
            // A receiver's context is not an activity, so NEW_TASK is needed to start one;
            // CLEAR_TOP clears any activities above an existing MainActivity in that task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            LogUtil.warn("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtil.debug("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each key is read with the type used for it: the notification id as int, the connection
        // flag as boolean, the extras as a JSON string, and everything else as a string.
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // Empty extras add nothing to the output. Invalid JSON is logged, and the loop
                // moves on to the next key.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    LogUtil.info("JPush", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        // Each JSON field becomes its own line; for example, extras
                        // {"a":"1","b":"2"} yield two lines under the same extras key.
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogUtil.error("JPush", "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    //send msg to MainActivity
    private void handleCustomMessage(Context context, Bundle bundle) {
        // The static flag picks the path: a resumed MainActivity gets an in-app broadcast, and
        // otherwise a notification is shown.
        if (MainActivity.isResumed) {
            String title = bundle.getString(JPushInterface.EXTRA_TITLE);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

            //主程序进入前台

            Intent intent = new Intent("carinfo.cjspd.com.carinfo.MESSAGE_RECEIVED_ACTION");
            intent.putExtra("type", "0");
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            // Extras are attached only when non-empty, so receivers must handle a missing extras
            // value.
            if (!SpdUtil.isEmpty(extras) && extras.length() > 0)
                intent.putExtra("extras", extras);



            context.sendBroadcast(intent);
        } else {
            String title = bundle.getString(JPushInterface.EXTRA_TITLE);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            bundle.getString(JPushInterface.EXTRA_EXTRA);

            //主程序进入后台
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.jpush_notification_icon)
                    .setContentTitle(title);
            // Only the default sound is requested; vibration and lights stay unset.
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);

            Intent intent = new Intent(context, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds MainActivity's declared parent activities, if any, beneath it, so back
            // navigation from the opened screen follows that chain.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages and
            // refreshes its contents each time.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            // The fixed id 1 means each new background message replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(1, mBuilder.build());
        }
    }

}
