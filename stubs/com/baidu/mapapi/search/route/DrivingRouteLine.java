// Stand-in for Baidu search SDK's DrivingRouteLine.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.List;

public class DrivingRouteLine extends RouteLine {
    DrivingRouteLine(int distance, int duration, List<LatLng> points) {
        this.distance = distance;
        this.duration = duration;
        this.points = points;
    }
}
