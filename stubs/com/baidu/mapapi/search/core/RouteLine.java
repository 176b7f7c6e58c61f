// Stand-in for Baidu search SDK's RouteLine: distance (m), duration (s) and the points passed in order.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteLine {
    protected int distance;
    protected int duration;
    protected List<LatLng> points;

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
