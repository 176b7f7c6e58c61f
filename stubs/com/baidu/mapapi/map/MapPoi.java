// Stand-in for Baidu map SDK's MapPoi: a clicked point of interest on the base map (never produced here).
package com.baidu.mapapi.map;

public class MapPoi {
}
