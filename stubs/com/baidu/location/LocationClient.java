// Stand-in for Baidu location SDK's LocationClient: takes the last known fix from Android's LocationManager
// (GPS, then network) and its address from Geocoder, and hands it to the listeners on the main thread at start,
// on requestLocation and then every scan span (if it is at least 1000 ms).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private static Geocoder geocoder;

    private final Runnable scan = new Runnable() {
        public void run() {
            deliver();
            if (option.scanSpan >= 1000)
                handler.postDelayed(this, option.scanSpan);
        }
    };

    private final Runnable once = new Runnable() {
        public void run() {
            deliver();
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started)
            return;
        started = true;
        handler.post(scan);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
        handler.removeCallbacks(once);
    }

    public void requestLocation() {
        if (started)
            handler.post(once);
    }

    private void deliver() {
        BDLocation loc = locate();
        for (BDLocationListener l : new ArrayList<>(listeners))
            l.onReceiveLocation(loc);
    }

    /** The one Geocoder all clients use (so a test can give it addresses, e.g. through Robolectric's shadow). */
    public static synchronized Geocoder geocoder(Context context) {
        if (geocoder == null)
            geocoder = new Geocoder(context.getApplicationContext(), Locale.CHINA);
        return geocoder;
    }

    private BDLocation locate() {
        BDLocation loc = new BDLocation();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            if (option.openGps)
                fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            loc.locType = BDLocation.TypeGpsLocation;
            if (fix == null) {
                fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                loc.locType = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            // The real SDK reports a failed fix with an error code such as 62, 63 or 167 rather
            // than one TypeNone value.
            loc.locType = BDLocation.TypeNone;
            return loc;
        }
        // Coordinates are Android's as they stand; the real SDK converts them to the type set by
        // setCoorType, which this stub ignores.
        loc.latitude = fix.getLatitude();
        loc.longitude = fix.getLongitude();
        try {
            List<Address> list = geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                loc.addrStr = a.getAddressLine(0);
                loc.province = a.getAdminArea();
                loc.city = a.getLocality();
                loc.district = a.getSubLocality();
                loc.street = a.getThoroughfare();
                loc.streetNumber = a.getSubThoroughfare();
            }
        } catch (Exception e) {
            // 无地址时只给坐标
        }
        return loc;
    }
}
