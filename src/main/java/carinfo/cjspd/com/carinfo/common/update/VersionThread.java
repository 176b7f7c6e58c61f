/*
 * A thread whose run only sends an asynchronous version request with system set to android. Its
 * callback decrypts the body when AES is on, parses it as JSON, and stops if the session check
 * fails or exeFlag is not true. Otherwise it passes the decrypted response string to the handler
 * as message what 0. Request errors are only logged, so the handler then receives nothing.
 */
package carinfo.cjspd.com.carinfo.common.update;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class VersionThread extends Thread {
    private Handler handler;
    private Context context;

    public VersionThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void run() {
        Map<String, Object> params = new HashMap<>();
        params.put("system", "android");

        // run returns right after the request is queued; the callback then runs on whatever thread
        // the HTTP helper delivers it to.
        HttpUtil.postAsyncWithBaseParams(context, HttpUtil.Url_Api_Update_Version, params, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call httpRequest, Exception e, int id) {
                LogUtil.error("VersionThread", "onError");
            }

            public void handleResponse(String response, int id) {
                if(HttpUtil.HttpUtil_Use_AES_Encrypt){
                    response=AESUtil.decrypt(response);
                }
                LogUtil.info("getAppNewVersion",response);
                try {
                    Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                    if (!UserSession.getInstance().checkSession(context, result)) {
                        return;
                    }
                    Boolean exeFlag = SpdUtil.toBoolean(result.get("exeFlag"));
                    // A missing or false exeFlag drops the response silently.
                    if(SpdUtil.isEmpty(exeFlag)||!exeFlag){
                        return;
                    }
                    Message message = new Message();
                    message.what = 0;
                    // The whole response is sent, not the parsed map; UpdateChecker parses it
                    // again.
                    message.obj = response;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
