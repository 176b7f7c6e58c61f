// Stand-in for Baidu map SDK's Polyline: the overlay made from PolylineOptions.
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
}
