// Stand-in for Baidu search SDK's PlanNode: a place given by city + name or by location.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
    final String city;
    final String name;
    final LatLng location;

    private PlanNode(String city, String name, LatLng location) {
        this.city = city;
        this.name = name;
        this.location = location;
    }

    public static PlanNode withCityNameAndPlaceName(String city, String name) {
        return new PlanNode(city, name, null);
    }

    public static PlanNode withLocation(LatLng location) {
        return new PlanNode(null, null, location);
    }
}
