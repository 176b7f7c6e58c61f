// Stand-in for Baidu's overlayutil OverlayManager: adds a subclass's overlay options to a BaiduMap and removes them.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
    protected BaiduMap baiduMap;
    private final List<Overlay> added = new ArrayList<>();

    public OverlayManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    public final void addToMap() {
        removeFromMap();
        List<OverlayOptions> options = getOverlayOptions();
        if (options != null)
            for (OverlayOptions o : options)
                added.add(baiduMap.addOverlay(o));
    }

    public final void removeFromMap() {
        for (Overlay o : added)
            o.remove();
        added.clear();
    }

    /** Centres the map on the middle of the added markers' and lines' points. */
    public void zoomToSpan() {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        int n = 0;
        for (Overlay o : added) {
            List<LatLng> points = new ArrayList<>();
            if (o.getOptions() instanceof MarkerOptions)
                points.add(((MarkerOptions) o.getOptions()).position);
            else if (o.getOptions() instanceof PolylineOptions)
                points.addAll(((PolylineOptions) o.getOptions()).points);
            for (LatLng p : points) {
                minLat = Math.min(minLat, p.latitude);
                maxLat = Math.max(maxLat, p.latitude);
                minLon = Math.min(minLon, p.longitude);
                maxLon = Math.max(maxLon, p.longitude);
                n++;
            }
        }
        if (n > 0)
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2)));
    }
}
