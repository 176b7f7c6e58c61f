// Stand-in for Baidu map SDK's MapStatusUpdate: a new centre and/or a relative zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    public LatLng target;
    public float zoomBy;
}
