/*
 * Keeps one process-wide store of the latest position from the Baidu LocationClient, which is
 * created and started once and then reports a fix every 10 seconds. Each usable fix updates the
 * public coordinates and the location type, and also the address fields when an address is
 * present. It then starts LocationService if a user is logged in. Until a fix with an address
 * arrives, readers fall back to addresses saved in PreferencesUtil, and getLocationMap packs the
 * current values for upload.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.server.LocationService;

/**
 * 当前位置（全局单例）：beginWithContext 后自行定位，供附近、路线、反馈、日志与轨迹上传读取。
 * 轨迹的定时上传由 LocationService 负责，用户登录后才启动它。
 */
public class SpdLocationManager {

    private static SpdLocationManager instance;

    public double latitude;
    public double lontitude;
    private String address;
    private String city;
    private String geo;
    private int lbsType;

    private Context context;
    private LocationClient locationClient;

    /**
     * Lazy and synchronized, so concurrent first calls share one instance.
     */
    public static synchronized SpdLocationManager shareManeger() {
        if (instance == null) {
            instance = new SpdLocationManager();
        }
        return instance;
    }

    /**
     * 开始定位；再次调用（如获得定位权限后）只重新请求一次定位
     */
    public void beginWithContext(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        if (locationClient == null) {
            locationClient = new LocationClient(this.context);
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // A fix with either coordinate exactly 0.0 counts as a failure and leaves the
                    // old values in place.
                    if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
                        return;
                    }
                    latitude = location.getLatitude();
                    lontitude = location.getLongitude();
                    // A fix without an address keeps the previous address, city and geo, so these
                    // can lag behind the coordinates.
                    if (location.getAddrStr() != null && location.getAddrStr().length() > 0) {
                        address = location.getAddrStr();
                        city = location.getCity();
                        // The parts are joined with colons, but the street and its number are
                        // joined with no separator.
                        geo = location.getProvince() + ":" + location.getCity() + ":" + location.getDistrict() + ":" + location.getStreet() + location.getStreetNumber();
                    }
                    lbsType = LocationService.toLbsType(location.getLocType());
                    // 登录后的下一次定位即启动轨迹服务
                    checkNeedUploadLocation();
                }
            });
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("BD09LL");
            option.setAddrType("all");
            // The scan span is in milliseconds, so a fix repeats every 10 seconds.
            option.setScanSpan(1000 * 10);
            option.setOpenGps(true);
            locationClient.setLocOption(option);
            locationClient.start();
        }
        // Runs on every call, including the first one right after start.
        locationClient.requestLocation();
        checkNeedUploadLocation();
    }

    /**
     * 用户已登录时启动轨迹服务（服务自己向服务器询问是否需要上传）
     */
    public void checkNeedUploadLocation() {
        if (context != null && UserSession.getInstance().isLoggedIn()) {
            // Starting a service that is already running creates no second instance; it only
            // delivers another onStartCommand.
            context.startService(new Intent(context, LocationService.class));
        }
    }

    /**
     * 当前地址；尚未定位时取上次保存的地址
     */
    public String getAddress() {
        return address != null ? address : PreferencesUtil.getAddress();
    }

    public String getLocationCity() {
        return city != null ? city : "";
    }

    /**
     * 当前位置的参数（每次新建，调用方可自行添加字段），键名与 LocationService 上报的一致
     */
    public Map<String, Object> getLocationMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("timeStamp", SpdUtil.getCurrentDate());
        // Values are stored as strings, and before any fix the coordinates are "0.0".
        map.put("latitude", String.valueOf(latitude));
        map.put("lontitude", String.valueOf(lontitude));
        map.put("lbsType", String.valueOf(lbsType));
        map.put("address", getAddress());
        map.put("geo", geo != null ? geo : PreferencesUtil.getGEO());
        return map;
    }
}
