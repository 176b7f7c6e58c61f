// Stand-in for Baidu search SDK's PoiSearch: searches the places in pois.json (next to this class) and answers
// on the main thread, like the SDK.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private static JSONArray data;
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    /** The places of the data file whose kinds or name contain the keyword (all places for null). */
    public static synchronized List<PoiInfo> places(String keyword) {
        if (data == null) {
            try (InputStream in = PoiSearch.class.getResourceAsStream("pois.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                data = JSON.parseArray(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("pois.json", e);
            }
        }
        List<PoiInfo> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject o = data.getJSONObject(i);
            if (keyword != null && !o.getJSONArray("kinds").contains(keyword) && !o.getString("name").contains(keyword))
                continue;
            PoiInfo p = new PoiInfo();
            p.uid = "poi" + i;
            p.name = o.getString("name");
            p.address = o.getString("address");
            p.phoneNum = o.getString("phone");
            p.city = o.getString("city");
            p.location = new LatLng(o.getDoubleValue("latitude"), o.getDoubleValue("longitude"));
            list.add(p);
        }
        return list;
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo p : places(option.keyword))
            if (DistanceUtil.getDistance(option.location, p.location) <= option.radius)
                found.add(p);
        Collections.sort(found, new Comparator<PoiInfo>() {
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(DistanceUtil.getDistance(option.location, a.location),
                        DistanceUtil.getDistance(option.location, b.location));
            }
        });
        int from = Math.min(found.size(), option.pageNum * option.pageCapacity);
        final PoiResult result = new PoiResult();
        result.pois = new ArrayList<>(found.subList(from, Math.min(found.size(), from + option.pageCapacity)));
        if (result.pois.isEmpty())
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    public boolean searchPoiDetail(PoiDetailSearchOption option) {
        final PoiDetailResult result = new PoiDetailResult();
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        for (PoiInfo p : places(null))
            if (p.uid.equals(option.uid)) {
                result.name = p.name;
                result.error = SearchResult.ERRORNO.NO_ERROR;
            }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onGetPoiDetailResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
