// Stand-in for Baidu map SDK's BaiduMap: keeps what it is given (overlays, location data, status) in public fields
// so tests can read them back; performMarkerClick/performMapClick fire the listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public final List<Overlay> overlays = new ArrayList<>();
    public MyLocationData myLocationData;
    public boolean myLocationEnabled;
    public boolean trafficEnabled;
    public LatLng target;
    public float zoom = 12;
    public OnMarkerClickListener markerClickListener;
    public OnMapClickListener mapClickListener;

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options instanceof MarkerOptions ? new Marker()
                : options instanceof PolylineOptions ? new Polyline() : new Overlay();
        overlay.map = this;
        overlay.options = options;
        overlays.add(overlay);
        return overlay;
    }

    /** Added overlays of the given options type, e.g. getOverlayOptions(MarkerOptions.class). */
    public <T extends OverlayOptions> List<T> getOverlayOptions(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : overlays)
            if (type.isInstance(o.options))
                list.add(type.cast(o.options));
        return list;
    }

    public List<Marker> getMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Overlay o : overlays)
            if (o instanceof Marker)
                list.add((Marker) o);
        return list;
    }

    public void clear() {
        overlays.clear();
    }

    /**
     * Applies at once with no animation, and adds zoomBy to zoom without keeping it inside the
     * map's zoom range.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update.target != null)
            target = update.target;
        zoom += update.zoomBy;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Empty: this stub never shows an info window.
     */
    public void hideInfoWindow() {
    }

    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null)
            mapClickListener.onMapClick(latLng);
    }
}
