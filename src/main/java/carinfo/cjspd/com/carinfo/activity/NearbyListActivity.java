/*
 * Searches for places matching the keyword from the launching intent around the device's stored
 * location. The results appear both as a pull-to-refresh list and as numbered markers on a map,
 * and the right title button swaps between the two. onCreate wires the place and suggestion
 * searches to this activity, centres the map and starts searchNearby. Results arrive
 * asynchronously in onGetPoiResult, which rebuilds the list entries and the map overlay and keeps
 * the raw result in poiResult for later redraws and marker clicks. Tapping a list row sends its
 * entry through detailHandler to a detail search whose result opens a web page; tapping a marker
 * offers navigation to that place.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.SpdWebViewActivity;
import carinfo.cjspd.com.carinfo.adapter.NearbyListAdapter;
import carinfo.cjspd.com.carinfo.dialog.NavChooseDialog;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.NearbyListEntity;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NearbyListActivity extends TitleActivity implements OnGetPoiSearchResultListener, OnGetSuggestionResultListener {

    /**
     * Search keyword, also used as the screen title; read from the "title" extra in onCreate.
     */
    private String keyword;
    private RefreshListView listView;
    private NearbyListAdapter adapter;
    /**
     * Entries built from the latest successful search; each successful result replaces the whole
     * list.
     */
    List<NearbyListEntity> nearbyList;
    private PoiSearch poiSearch = null;
    private SuggestionSearch suggestionSearch = null;
    private List<String> suggest;
    private MapView mapView = null;
    private BaiduMap mBaiduMap = null;
    /**
     * Last result that was neither null nor not-found; kept so the map overlay can be rebuilt when
     * switching views and so marker clicks can find the tapped place.
     */
    private PoiResult poiResult = null;
    /**
     * False while the list is shown; each right-button click flips it.
     */
    private boolean showingMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_list);
        // getExtras() returns null when the intent carries no extras, so the activity must be
        // started with a "title" extra.
        keyword = getIntent().getExtras().getString("title");
        setTitle(keyword);
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.drawable.icon_nearby_ditu, true);
        this.listView = (RefreshListView) findViewById(R.id.activity_nearby_listview);
        this.mapView = (MapView) findViewById(R.id.activity_nearby_listview_map);
        mBaiduMap = this.mapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);// 开启定位图层
        mBaiduMap.setTrafficEnabled(true);
        // The map starts hidden behind the list; onRightButtonClick makes it visible.
        mapView.setVisibility(View.INVISIBLE);

        // Both searches report back to this activity through the listener interfaces it
        // implements; an exception here is only printed, and the fields stay null.
        try {
            // 初始化搜索模块，注册事件监听
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(this);
            suggestionSearch = SuggestionSearch.newInstance();
            suggestionSearch.setOnGetSuggestionResultListener(this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // 移动到当前位置
        moveToLocation(SpdLocationManager.shareManeger().latitude, SpdLocationManager.shareManeger().lontitude);

        // The first search runs immediately; its result arrives later in onGetPoiResult, which is
        // what creates the list adapter.
        searchNearby();
    }

    @Override
    protected void onDestroy() {
        // The search instances and the map view are released before the base class teardown, and
        // mapView is set to null afterwards.
        poiSearch.destroy();
        suggestionSearch.destroy();
        mBaiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    /**
     * Pans the map to the given point, zooms in by five levels from the current zoom, and sets the
     * my-location indicator there. The zoom is a relative step, so each further call zooms in
     * further.
     */
    private void moveToLocation(double latitude, double longitude){
        LatLng ll = new LatLng(latitude, longitude);
        MapStatusUpdate movePosition = MapStatusUpdateFactory.newLatLng(ll);
        this.mBaiduMap.animateMapStatus(movePosition);
        MapStatusUpdate zoomInto = MapStatusUpdateFactory.zoomBy(5);
        this.mBaiduMap.animateMapStatus(zoomInto);
        // 构造定位数据
        MyLocationData.Builder lb = new MyLocationData.Builder();
        lb.latitude(latitude);
        lb.longitude(longitude);
        // 设置定位数据
        MyLocationData md = lb.build();
        this.mBaiduMap.setMyLocationData(md);
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Each click toggles the view. Entering the map rebuilds the overlay from the stored
        // poiResult, so the markers match the last stored search.
        showingMap = !showingMap;
        if (showingMap){
            setRightButton(R.drawable.icon_nearby_liebiao, true);
            mapView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            // clear() also removes the location marker and circle added in onGetPoiResult, and
            // only the place markers are redrawn here.
            mBaiduMap.clear();
            PoiOverlay overlay = new PoiOverlay(mBaiduMap);
            // The overlay becomes the map's marker click handler, so its onMarkerClick decides
            // what a tap on any marker does.
            mBaiduMap.setOnMarkerClickListener(overlay);
            overlay.setPoiResult(poiResult);
            overlay.addToMap();
            overlay.zoomToSpan();
        } else {
            setRightButton(R.drawable.icon_nearby_ditu, true);
            mapView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    // 更新列表
    public void updateList(List<NearbyListEntity> list){
        // The first call builds the adapter, footer and refresh listener. Later calls only swap
        // the entries and end the pull-to-refresh state, stamped with the current time.
        nearbyList = list;
        if (null == adapter){
            adapter = new NearbyListAdapter(this, nearbyList, detailHandler);
            View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_footer, null);
            // The footer is added before setAdapter, the order that older ListView versions
            // require.
            listView.addFooterView(footer);
            listView.setAdapter(adapter);
            listView.setRefreshable(true, new Date());
            // Pulling to refresh reruns the nearby search; the list updates when that result
            // arrives in onGetPoiResult.
            listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView listView) {
                    searchNearby();
                }
            });
        } else{
            adapter.setEntries(list);
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete(new Date());
        }
    }

    /**
     * Reads the stored coordinates at call time, so a refresh uses the latest location. It asks
     * for the first page of up to 100 places within radius 10000, nearest first.
     */
    private void searchNearby(){
        double lat = SpdLocationManager.shareManeger().latitude;
        double lon = SpdLocationManager.shareManeger().lontitude;

        PoiNearbySearchOption opt = new PoiNearbySearchOption();
        opt.location(new LatLng(lat, lon));
        opt.keyword(keyword);
        opt.radius(10000);
        opt.pageNum(0);
        opt.pageCapacity(100);
        opt.sortType(PoiSortType.distance_from_near_to_far);
        poiSearch.searchNearby(opt);
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // A null or not-found result only shows a message; the previous list, map and poiResult
        // stay as they were.
        if (null == poiResult || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND){
            showMessage("未找到结果");
            return;
        }
        // Stored before the NO_ERROR check, so any other error code still replaces the result used
        // by the map toggle, while the list and map stay unchanged.
        this.poiResult = poiResult;
        if (poiResult.error == SearchResult.ERRORNO.NO_ERROR){
            nearbyList = new ArrayList<>();
            // Copies each place's uid, name, address, phone and coordinates into an entry, in
            // result order.
            for (int i=0; i<poiResult.getAllPoi().size(); i++){
                PoiInfo poiInfo = poiResult.getAllPoi().get(i);
                NearbyListEntity entity = new NearbyListEntity();
                entity.uid = poiInfo.uid;
                entity.name = poiInfo.name;
                entity.address = poiInfo.address;
                entity.phone = poiInfo.phoneNum;
                entity.latitude = poiInfo.location.latitude;
                entity.longitude = poiInfo.location.longitude;
                nearbyList.add(entity);
            }
            updateList(nearbyList);

            // 显示地图
            mBaiduMap.clear();
            PoiOverlay overlay = new PoiOverlay(mBaiduMap);
            mBaiduMap.setOnMarkerClickListener(overlay);
            overlay.setPoiResult(this.poiResult);
            overlay.addToMap();
            overlay.zoomToSpan();

            double lat = SpdLocationManager.shareManeger().latitude;
            double lon = SpdLocationManager.shareManeger().lontitude;
            addLocationMarker(new LatLng(lat, lon), 100000);
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        // Answers the detail search started by detailHandler. On success it opens the place's
        // detail URL in the web view, with the place name as title.
        if (poiDetailResult.error != SearchResult.ERRORNO.NO_ERROR){
            showMessage("抱歉，未找到结果");
        }
        else{
            String title = poiDetailResult.name;
            Intent i = new Intent(NearbyListActivity.this, SpdWebViewActivity.class);
            i.putExtra("url_key", poiDetailResult.detailUrl);
            i.putExtra("title", title);
            startActivity(i);
        }
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    @Override
    public void onGetSuggestionResult(SuggestionResult suggestionResult) {
        // Keeps only the non-null suggestion keys and replaces any earlier list.
        if (suggestionResult == null || suggestionResult.getAllSuggestions() == null) {
            return;
        }
        suggest = new ArrayList<>();
        for (SuggestionResult.SuggestionInfo info : suggestionResult.getAllSuggestions()) {
            if (info.key != null)
                suggest.add(info.key);
        }
    }

    /**
     * Passed to the adapter. A message whose obj is a list entry starts a detail search for that
     * entry's uid, answered in onGetPoiDetailResult; a null obj is ignored.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NearbyListEntity entity = (NearbyListEntity) msg.obj;
            if (entity != null)
                poiSearch.searchPoiDetail(new PoiDetailSearchOption().poiUid(entity.uid));
        }
    };


    /**
     * 用于显示地图覆盖物的自定义类
     */
    private class PoiOverlay extends OverlayManager {

        /**
         * Result whose places become markers; it must be set before addToMap.
         */
        private PoiResult poiResult = null;

        /**
         * 构造函数
         *
         * @param baiduMap 该类所用的 BaiduMap 对象
         */
        public PoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        /**
         * 设置POI数据
         *
         * @param result 设置POI数据
         */
        public void setPoiResult(PoiResult result) {
            this.poiResult = result;
        }

        @Override
        public List<OverlayOptions> getOverlayOptions() {
            // Stays null when there is no result or no place list; otherwise there is one marker
            // per place that has a location.
            List<OverlayOptions> markerList = null;
            if (poiResult != null && poiResult.getAllPoi() != null) {
                markerList = new ArrayList<>();
                for (int i = 0; i < poiResult.getAllPoi().size(); i++) {
                    if (poiResult.getAllPoi().get(i).location != null) {
                        String name = poiResult.getAllPoi().get(i).name;
                        Bundle b = new Bundle();
                        // The stored index is the place's position in getAllPoi, not the marker's
                        // position. Places skipped for lacking a location therefore do not shift
                        // the lookup in onMarkerClick.
                        b.putInt("index", i);
                        markerList.add(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(createNumberedIcon(i))).extraInfo(b).position(poiResult.getAllPoi().get(i).location));
                    }
                }
            }
            return markerList;
        }

        @Override
        public boolean onPolylineClick(Polyline polyline) {
            return false;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Markers without extra info, such as the location marker from addLocationMarker, are
            // not handled and the click is not consumed.
            if (marker.getExtraInfo() != null) {
                int index = marker.getExtraInfo().getInt("index");
                PoiInfo info = this.poiResult.getAllPoi().get(index);

                // Shows the navigation chooser only when one of two navigation app packages is
                // installed; otherwise a toast reports none. Either way the click counts as
                // consumed.
                if(SpdUtil.isAvilible(NearbyListActivity.this, "com.baidu.BaiduMap")||
                        SpdUtil.isAvilible(NearbyListActivity.this, "com.autonavi.minimap") ){
                    NavChooseDialog navChooseDialog = new NavChooseDialog(NearbyListActivity.this, info.location.latitude, info.location.longitude, info.name);
                    navChooseDialog.show();
                } else{
                    Toast.makeText(NearbyListActivity.this, "检测到你手机未安装导航软件", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Draws n in white on a copy of the marker drawable, offset from the bitmap centre. For n
         * = 3 the text is size 30 at (width/2 − 8, height/2 + 6); for n = 12 it is size 20 at
         * (width/2 − 11, height/2), so two digits fit.
         */
        private Bitmap createNumberedIcon(int n){
            Drawable dw = NearbyListActivity.this.getResources().getDrawable(R.drawable.icon_gcoding);
            Bitmap icon = ((BitmapDrawable) dw).getBitmap();
            // A Canvas needs a mutable bitmap, so it draws on an ARGB_8888 mutable copy rather
            // than on the resource's own bitmap.
            Bitmap bmp = icon.copy(Bitmap.Config.ARGB_8888,true);
            Canvas canvasTemp = new Canvas(bmp);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setAntiAlias(true);

            int xShift = 0;
            int yShift = 0;
            if (n < 10){
                p.setTextSize(30);
                xShift = 8;
                yShift = 6;
            }else{
                p.setTextSize(20);
                xShift = 11;
                yShift = 0;
            }
            canvasTemp.drawText(String.valueOf(n), (bmp.getWidth() / 2) - xShift, (bmp.getHeight() / 2) + yShift, p);
            return bmp;
        }
    }

    /**
     * 添加用户定位点
     */
    public void addLocationMarker(LatLng point, int accuracyRadius) {
        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
        MarkerOptions option = new MarkerOptions()
                .position(point)
                .icon(mCurrentMarker)
                ;
        mBaiduMap.addOverlay(option);

        CircleOptions circleOption = new CircleOptions().fillColor(0xCCCCCC00)  //设置圆形区域填充颜色
                .center(point)    //设置圆心
                .stroke(new Stroke(5, 0xFFFF00FF))  //设置圆形区域边框宽度，颜色
                .radius(accuracyRadius); // 设置圆形区域的半径

        mBaiduMap.addOverlay(circleOption);
    }
}
