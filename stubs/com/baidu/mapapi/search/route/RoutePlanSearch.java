// Stand-in for Baidu search SDK's RoutePlanSearch: driving routes between places of the POI data file
// (PoiSearch.places), straight legs, 60 km/h; answers on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        List<PlanNode> nodes = new ArrayList<>();
        nodes.add(option.from);
        nodes.addAll(option.passBy);
        nodes.add(option.to);
        final DrivingRouteResult result = new DrivingRouteResult();
        List<LatLng> points = new ArrayList<>();
        for (PlanNode node : nodes) {
            LatLng p = find(node);
            if (p == null) {
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                break;
            }
            points.add(p);
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            double metres = 0;
            for (int i = 1; i < points.size(); i++)
                metres += DistanceUtil.getDistance(points.get(i - 1), points.get(i));
            result.lines.add(new DrivingRouteLine((int) Math.round(metres), (int) Math.round(metres * 3.6 / 60), points));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    // 城市与名称去掉末尾的"市"后比较：城市相同、地点名称包含所给名称
    private static LatLng find(PlanNode node) {
        String city = trim(node.city), name = trim(node.name);
        for (PoiInfo p : PoiSearch.places(null))
            if (trim(p.city).equals(city) && p.name.contains(name))
                return p.location;
        return null;
    }

    private static String trim(String s) {
        s = s == null ? "" : s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    public void destroy() {
        listener = null;
    }
}
