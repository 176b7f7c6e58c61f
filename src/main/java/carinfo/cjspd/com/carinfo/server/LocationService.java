/*
 * Keeps a Baidu location client reporting every 10 seconds and uploads the vehicle track on a
 * timer, depending on a server flag. Each fix reaches LocationReceiver, which updates the shared
 * address, lbsType and coordinate fields, saves address and geo to preferences, queues a validity
 * check on a single-thread executor and calls requestUploadFlag again. requestUploadFlag posts
 * these fields and, based on the reply's exeFlag, calls setUploading to start or stop a one-second
 * Timer. The Timer posts to a Handler, which calls uploadTrack. onStart takes a partial wake lock;
 * onDestroy stops everything and starts the service again.
 */
package carinfo.cjspd.com.carinfo.server;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 百度定位服务
 */
public class LocationService extends Service {

	LocationClient locationClient;
	private String address;
	private String city;
	/**
	 * lbsType, latitude and longitude are overwritten on each fix; an lbsType of 0 blocks track
	 * uploads.
	 */
	public int lbsType;
	public double latitude;
	public double longitude;
	/**
	 * Copied from the session timeout each time uploading starts, and measured in one-second timer
	 * ticks.
	 */
	private long uploadInterval;
	private Timer timer;
	private boolean running;
	/**
	 * setUploading does not reset this, so a restarted timer continues the old count and uploads
	 * at once only if the count is 0.
	 */
	private long tickCount;
	private String geo;
	private PowerManager.WakeLock wakeLock;
	private Object lock = new Object();
	private LocationReceiver locationListener = new LocationReceiver();
	/**
	 * Starts at 1 and is incremented under lock by LocationTask for each fix whose latitude or
	 * longitude is 0.0.
	 */
	private volatile int invalidCount = 1;
	/**
	 * Single thread, so LocationTasks run one at a time in the order they arrive.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private SpdApplication app;
	private Context context;

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is meant to be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		// The context is kept for the HTTP calls and session checks made from the callbacks.
		this.app = (SpdApplication) this.getApplication();
		this.context = this;
		super.onCreate();
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("BD09LL");
		option.setAddrType("all");
		// A fix every 10 seconds (1000 * 10 ms); each fix also triggers a new upload-flag request
		// through onReceiveLocation.
		option.setScanSpan(1000 * 10);
		option.disableCache(true);
		option.setProdName("app.ui.activity");
		option.setOpenGps(true);
		option.setPriority(1);
		locationClient.setLocOption(option);
		locationClient.start();
		// Asks for a fix now instead of waiting for the first 10-second span.
		locationClient.requestLocation();

		// This runs before any fix arrives, so the request carries coordinates of 0.0, lbsType 0
		// and an empty address and geo.
		requestUploadFlag();
	}

	@Override
	@Deprecated
	public void onStart(Intent intent,int startId)
	{
		super.onStart(intent,startId);
		
		// Called on every start command, but the lock is created and acquired only once, because
		// acquireWakeLock skips when wakeLock is already set.
		acquireWakeLock();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(locationClient != null)
		{
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
		setUploading(false);
		// Tasks already queued still run; after this, the executor rejects new submissions.
		executor.shutdown();
		
    	//启动自己
    	Intent remoteIntent = new Intent(this, LocationService.class);
    	// Starts a new instance of this service while this one is being torn down.
    	startService(remoteIntent);

    	releaseWakeLock();
	}

	/**
	 * Maps Baidu location types to the server code: GPS gives 1, network gives 2, offline gives 3,
	 * and any other type gives 0.
	 */
	public static int toLbsType(int type)
	{
		int lbsType = 0;
		switch(type)
		{
		case BDLocation.TypeGpsLocation:
			lbsType = 1;
			break;
		case BDLocation.TypeNetWorkLocation:
			lbsType = 2;
			break;
		case BDLocation.TypeOffLineLocation:
			lbsType = 3;
			break;
		default:
			lbsType = 0;
		}
		return lbsType;
	}

	//向服务器查询是否需要上传轨迹，并据此启动或停止定时上传
	public void requestUploadFlag()
	{
		String driverTel = UserSession.getInstance().getLoginName();
		//若驾驶员未登录，则不做上传处理
		if(!SpdUtil.isEmpty(driverTel) && driverTel.length() > 0)
		{
			// The current cached fix goes with the driver phone; while logged in, this request
			// repeats on every fix, about every 10 seconds.
			Map<String,Object> params = buildLocationParams();
			params.put("driverTel",driverTel);
			HttpUtil.postAsyncWithBaseParams(context,HttpUtil.Url_Api_Need_Upload_Location,params,new StringCallback(){
				// A failed request leaves the timer as it was.
				@Override
				public void onError(Call request,Exception e,int flag){

				}
				@Override
				public void onResponse(String response,int flag){
					handleResponse(response,flag);
				}

				public void handleResponse(String response,int flag)
				{
					// When the HTTP layer uses encryption, the reply is AES-decrypted before
					// parsing.
					if(HttpUtil.HttpUtil_Use_AES_Encrypt)
						response = AESUtil.decrypt(response);
					if(!SpdUtil.isEmpty(response)){
						Map<String,Object> data = (Map<String,Object>)JSON.parse(response);
						// Only a reply that passes the session check can change the upload state.
						if(UserSession.getInstance().checkSession(context,data))
						{
							if(!SpdUtil.isEmpty(data))
							{
								// A missing exeFlag leaves the state unchanged; a flag that is
								// present but not true stops uploading.
								if(!SpdUtil.isEmpty(data.get("exeFlag"))){
									Boolean bFlag = SpdUtil.toBoolean(data.get("exeFlag"));
									if(!SpdUtil.isEmpty(bFlag) && bFlag==true){
										//若允许上传，则重启定时器上传线程
										setUploading(true);
									}else
										setUploading(false);
								}
							}
						}
					}
				}
			});
		}
		else
			setUploading(false);
	}

	/**
	 * Starting always replaces any existing timer, so repeated true replies restart it instead of
	 * adding timers; false cancels the timer and clears it. running records the last state
	 * requested.
	 */
	public void setUploading(boolean uploading)
	{
		if(uploading)
		{
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}

			// Example: with a timeout of 30, the first tick uploads and sets tickCount to 1. The
			// next upload comes when tickCount reaches 31, then tickCount goes back to 1, so
			// uploads repeat every 31 seconds.
			uploadInterval = UserSession.getInstance().getTimeout();
			timer = new Timer();
			// Runs on the Timer thread and only posts to handler, so the upload starts on the
			// handler's thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {

					//如果第一次上传，直接去上传
					if (tickCount == 0){
						handler.sendEmptyMessage(0);
						tickCount += 1;
					}else {
						if (tickCount > uploadInterval)
						{
							handler.sendEmptyMessage(0);
							//重置ticker
							tickCount = 0;
						}
						//递增
						tickCount += 1;
					}
				}
			},0,1000L);

		}else{
			if(!uploading && timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}

		running = uploading ;
	}

	/**
	 * Created with the service instance on the main thread, so it uses the main looper. It checks
	 * lbsType again so no upload is sent without a known fix type.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(lbsType != 0)
				uploadTrack();
		}
	};

	private void uploadTrack()
	{
		if (lbsType != 0){
			Map<String,Object> req = new HashMap();
			// The uploaded point comes from the map that SpdLocationManager returns, not from this
			// service's coordinate fields; vehicleNo from preferences is added to that map.
			Map<String,Object> tracker = SpdLocationManager.shareManeger().getLocationMap();
			tracker.put("vehicleNo", PreferencesUtil.getVehicleNo(SpdApplication.getInstance()));
			req.put("orderTrack",tracker);
			HttpUtil.postAsyncWithBaseParams(context,HttpUtil.Url_Api_Upload_Location,req,new StringCallback(){
				@Override
				public void onError(Call request,Exception e,int flag){

				}
				@Override
				public void onResponse(String response,int flag){
					handleResponse(response,flag);
				}

				public void handleResponse(String response,int flag)
				{
					if(HttpUtil.HttpUtil_Use_AES_Encrypt)
						response = AESUtil.decrypt(response);
					LogUtil.info("成功上传位置信息", response);
					if(!SpdUtil.isEmpty(response)){
						Map<String,Object> data = (Map<String,Object>)JSON.parse(response);
						// Only the session check is applied to the reply; a success needs no
						// further action.
						if(UserSession.getInstance().checkSession(context,data))
						{

						}
					}
				}
			});
		}
	}

	public class LocationReceiver implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Counting invalid fixes is handed to the executor, so it runs off the callback
			// thread.
			executor.submit(new LocationTask(location));

			address = location.getAddrStr();
			city = location.getCity();
			lbsType = toLbsType(location.getLocType());
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Example shape: province:city:district:street, with the street number added right
			// after the street and no separator.
			geo = location.getProvince()+":"+location.getCity()+":"+location.getDistrict()+":"+location.getStreet()+location.getStreetNumber();

			// Preferences keep the last non-empty address, so a fix with no address does not
			// overwrite it.
			if(address != null && address.length() > 0)
			{
				PreferencesUtil.updatAddress(address);
				PreferencesUtil.updatGEO(geo);
			}

			//启动定时轨迹跟踪上传，逻辑放在返回位置后
			try
			{
				// Any exception here is caught, so it does not leave the listener callback.
				requestUploadFlag();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Counts one invalid fix when the location is null or either coordinate is exactly 0.0; call
	 * always returns null.
	 */
	private class LocationTask implements Callable
	{
		private BDLocation location;

		public LocationTask(BDLocation location)
		{
			this.location = location;
		}

		private boolean isValid(BDLocation location)
		{
			if(location != null
					&& location.getLatitude() != 0.0
					&& location.getLongitude() != 0.0)
			{
				return true;
			}
			return	false;
		}

		public String countInvalid()
		{
			// lock serializes the increments, because ++ on a volatile field is not atomic.
			synchronized (lock) {
				if(!isValid(location))
					invalidCount ++;
			}
			return	null;
		}

		@Override
		public Object call() throws Exception
		{
			return countInvalid();
		}
	}

	/**
	 * Sends all values as strings; a null address or geo becomes an empty string. The key names
	 * are exactly what the server receives.
	 */
	public Map<String,Object> buildLocationParams()
	{
        Map<String, Object> params = new HashMap<>();
        params.put("timeStamp",SpdUtil.getCurrentDate());
        params.put("latitude",String.valueOf(latitude));
        params.put("lontitude",String.valueOf(longitude));
        params.put("lbsType",String.valueOf(lbsType));
        params.put("address",address!=null?address:"");
		params.put("geo",geo!=null?geo:"");
        return params;
	}

	private void acquireWakeLock()
	{
		if(null == wakeLock)
		{
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is tagged with
			// this class's canonical name.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,this.getClass().getCanonicalName());
			if(null != wakeLock)
			{
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock()
	{
		if(null != wakeLock)
		{
			// If the lock is not held, wakeLock stays set, so acquireWakeLock will not create a
			// new one.
			if(wakeLock.isHeld()){
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
