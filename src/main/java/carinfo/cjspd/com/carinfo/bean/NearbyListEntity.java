/*
 * Holds one nearby place with its coordinates and measures how far it is from the device position
 * kept by SpdLocationManager.
 */
package carinfo.cjspd.com.carinfo.bean;

import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public class NearbyListEntity {
    public String uid = "";
    public String name = "";
    public String address = "";
    public String phone = "";
    public double latitude = 0;
    public double longitude = 0;

    /**
     * Reads the shared manager's current latitude and lontitude on each call and passes both
     * points to Baidu's DistanceUtil, so the result changes whenever that position is updated.
     */
    public double getDistanceMile()
    {
        double latitude1 = SpdLocationManager.shareManeger().latitude;
        double longitude1 = SpdLocationManager.shareManeger().lontitude;

        return DistanceUtil.getDistance(new LatLng(latitude,longitude),
                new LatLng(latitude1,longitude1));
    }

}
