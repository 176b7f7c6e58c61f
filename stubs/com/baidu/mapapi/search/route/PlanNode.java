// Stand-in for Baidu search SDK's PlanNode: a place given by city + name.
package com.baidu.mapapi.search.route;

public class PlanNode {
    final String city;
    final String name;

    private PlanNode(String city, String name) {
        this.city = city;
        this.name = name;
    }

    public static PlanNode withCityNameAndPlaceName(String city, String name) {
        return new PlanNode(city, name);
    }
}
