/*
 * Background service that, once created, runs a thread which sleeps one second, increments count
 * and logs it, and repeats until onDestroy sets stopped; a client that binds receives a
 * CountBinder whose getService returns this service instance, so it can read count directly.
 */
package carinfo.cjspd.com.carinfo.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * 每秒计数并打印日志的后台服务
 */
public class CountService extends Service
{
    /**
     * Written only by the counting thread; it starts at 0 and reaches 1 after the first one-second
     * sleep.
     */
    int count = 0;
    /**
     * Set from onDestroy on the main thread and read by the counting thread, hence volatile.
     */
    volatile boolean stopped;
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder, and every one of them points at the same service.
        return new CountBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped){
                    // An interrupt only cuts the sleep short; the loop still increments the count
                    // and then re-checks stopped.
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException e)
                    {}
                    count++;
                    Log.v("CountService","Count is" + count);
                }
            }
        }).start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The loop sees this only after its current sleep ends, so one more count may be logged
        // after destroy.
        this.stopped = true;
    }

    /**
     * 一个Binder类
     */
    public  class CountBinder extends Binder
    {
        /**
         * 提供一个供外部访问该bindService获得后台服务CountService()方法
         */
        public CountService getService()
        {
            return CountService.this;
        }
    }
}
