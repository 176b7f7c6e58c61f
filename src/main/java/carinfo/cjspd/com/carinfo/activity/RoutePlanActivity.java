/*
 * Plans a driving route between a start, an optional waypoint and a destination, draws it on a
 * Baidu map, then estimates fuel cost from it. searchButtonProcess checks the text fields and
 * sends an asynchronous driving search. onGetDrivingRouteResult receives the answer, draws the
 * first route line, stores its length in distance and swaps the route form for the cost panel.
 * moneyButtonProcess multiplies that stored distance by the entered price and consumption, and
 * backButtonProcess returns to the form. The MapView and the search object follow the activity
 * lifecycle and are released in onDestroy.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 里程计算：驾车路线规划，并根据油价和油耗估算油费
 */
public class RoutePlanActivity extends TitleActivity implements
        BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener {

    private EditText beginCityEdit;
    private EditText beginAddressEdit;
    private EditText passCityEdit;
    private EditText passAddressEdit;
    private EditText endCityEdit;
    private EditText endAddressEdit;

    //第一个页面，规划路径的视图
    private View routePathView;
    //第二个视图，计算任务价格的视图
    private View routeMoneyView;

    //总里程
    private TextView totalMileageText;

    //油价
    private EditText oilPriceEdit;

    //总金额
    private TextView totalMoneyText;

    //油耗
    private EditText fuelEconomyEdit;

    /**
     * First line of the latest driving result; set to null before each new search and set again
     * from the result callback.
     */
    RouteLine routeLine = null;

    //图层管理类
    OverlayManager overlayManager = null;
    //是否显示起终点图标
    boolean markersVisible = false;
    MapView mapView = null; // 地图View
    BaiduMap baiduMap = null;
    // 搜索相关
    RoutePlanSearch routePlanSearch = null;
    private boolean enabled = true;

    //驾车题线路结果
    DrivingRouteResult drivingRouteResult = null;

    //路径规划距离
    float distance = 0;

    /**
     * 创建视图执行的方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routeplan);

        setTitle("里程计算");

        //返回按钮设置及相关事件
        setLeftButton(R.string.text_back_none, true);

        //处理界面 按钮设置
        setRightButton(R.string.task_error_activity_forward, false);

        //初始化试图
        initViews();

        //画地图
        double latitude = SpdLocationManager.shareManeger().latitude;
        double lontitude = SpdLocationManager.shareManeger().lontitude;
        // initViews must run first because it assigns baiduMap, which moveMapToLocation uses; the
        // coordinates are whatever the shared location manager last held.
        moveMapToLocation(latitude, lontitude);
    }

    private void initViews() {
        //出发城市
        beginCityEdit = (EditText) findViewById(R.id.begin_city_edit_text);
        // The start city is filled in with the city reported by the shared location manager; each
        // remove button below only empties its own field.
        beginCityEdit.setText(SpdLocationManager.shareManeger().getLocationCity());
        ((Button) findViewById(R.id.begin_city_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginCityEdit.setText("");
            }
        });

        //出发详细地址
        beginAddressEdit = (EditText) findViewById(R.id.begin_address_edit_text);
        ((Button) findViewById(R.id.begin_address_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginAddressEdit.setText("");
            }
        });

        //途经城市
        passCityEdit = (EditText) findViewById(R.id.pass_city_edit_text);
        ((Button) findViewById(R.id.pass_city_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCityEdit.setText("");
            }
        });

        //途经地址
        passAddressEdit = (EditText) findViewById(R.id.pass_address_edit_text);
        ((Button) findViewById(R.id.pass_address_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passAddressEdit.setText("");
            }
        });

        //目的地城市
        endCityEdit = (EditText) findViewById(R.id.end_city_edit_text);
        ((Button) findViewById(R.id.end_city_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCityEdit.setText("");
            }
        });

        //目的地详细地址
        endAddressEdit = (EditText) findViewById(R.id.end_address_edit_text);
        ((Button) findViewById(R.id.end_address_edit_text_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endAddressEdit.setText("");
            }
        });

        //费率计算相关
        oilPriceEdit = (EditText) findViewById(R.id.oil_price_edit_text);
        fuelEconomyEdit = (EditText) findViewById(R.id.youhao_edit_text);

        //总里程
        totalMileageText = (TextView) findViewById(R.id.total_licheng_text);

        //总金额
        totalMoneyText = (TextView) findViewById(R.id.total_money_text);

        //视图
        routePathView = findViewById(R.id.router_path_view);
        // Only one of the two panels is visible at a time: the route form at start, and the cost
        // panel after a successful search.
        routeMoneyView = findViewById(R.id.router_money_view);
        //规划线路视图可见
        routePathView.setVisibility(View.VISIBLE);
        //费用计算视图不可见
        routeMoneyView.setVisibility(View.INVISIBLE);

        //百度地图相关设置
        mapView = (MapView) findViewById(R.id.map);
        //获取到地图
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);

        //显示路况
        baiduMap.setTrafficEnabled(true);

        //设置点击地图的监听
        baiduMap.setOnMapClickListener(this);

        // 初始化路线规划搜索相关模块
        routePlanSearch = RoutePlanSearch.newInstance();
        //搜索结果监听者
        routePlanSearch.setOnGetRoutePlanResultListener(this);

        //设置显示我当前位置
        baiduMap.setMyLocationEnabled(true);
    }

    //移动地图到指定的坐标点
    private void moveMapToLocation(double latitude, double longitude) {
        //设置地图状态
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        // The map centres on the point first, then zooms by a relative 5 levels from the current
        // zoom; both changes are animated.
        baiduMap.animateMapStatus(mapStatusUpdate);

        mapStatusUpdate = MapStatusUpdateFactory.zoomBy(5);
        baiduMap.animateMapStatus(mapStatusUpdate);

        // 设置定位数据
        MyLocationData.Builder locationDataBuilder = new MyLocationData.Builder();
        // The same coordinate is fed to the my-location layer, so the location marker sits at the
        // new map centre.
        locationDataBuilder.latitude(latitude);
        locationDataBuilder.longitude(longitude);
        MyLocationData locationData = locationDataBuilder.build();
        //显示我当前位置
        baiduMap.setMyLocationData(locationData);


    }

    /**
     * 返回路线规划界面，从费用计算界面返回时
     * @param v
     */
    public void backButtonProcess(View v) {
        //规划线路视图可见
        routePathView.setVisibility(View.VISIBLE);
        //费用计算视图不可见
        routeMoneyView.setVisibility(View.INVISIBLE);
    }

    /**
     * 开始计算费用
     * @param v
     */
    public void moneyButtonProcess(View v) {
        float youjia = 0;
        float youhao = 0;
        try{
            // An empty or non-numeric field throws here and leaves its value at 0, which the
            // checks below report; if the price fails to parse, the consumption is not parsed at
            // all.
            youjia = Float.valueOf(oilPriceEdit.getText().toString()).floatValue();
            youhao = Float.valueOf(fuelEconomyEdit.getText().toString()).floatValue();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Values under 0.1, including the 0 left by a failed parse, count as missing.
        if (youjia < 0.1) {
            showMessage("请输入当前油价");
        } else if (youhao < 0.1) {
            showMessage("请输入车油耗");
        } else {
            //输入的是比例值 默认百公里获取的距离
            float money = (youhao / 100) * youjia * (distance / 1000);
            //格式化油费
            DecimalFormat df = new DecimalFormat(".00");
            // money is consumption per 100 km divided by 100, times price, times distance
            // converted from metres to km; e.g. 8 per 100 km, price 7.5 and 150000 m give 0.08 ×
            // 7.5 × 150 = 90, shown as 90.00. The pattern prints no leading zero, so 0.5 shows as
            // .50.
            String oilFee = df.format(money);
            totalMoneyText.setText("油费 " + oilFee + " 元");
        }
    }

    /**
     * 发起搜索
     *
     * @param v
     */
    public void searchButtonProcess(View v) {
        //出发城市名称
        String beginCity = beginCityEdit.getText().toString();
        //出发地址
        String beginAddress = beginAddressEdit.getText().toString();

        //途经城市
        String passCity = passCityEdit.getText().toString();
        //途经地址
        String passAddress = passAddressEdit.getText().toString();

        //结束城市
        String endCity = endCityEdit.getText().toString();
        //结束地址
        String endAddress = endAddressEdit.getText().toString();

        // Start and destination cities are required; a blank detail address is allowed and is
        // replaced by the city name below.
        if (beginCity == null || beginCity.length() < 1) {
            showMessage("请输入出发城市");
            return;
        }

        if (endCity == null || endCity.length() < 1) {
            showMessage("请输入目标城市");
            return;
        }

        // 重置路线数据，清除覆盖物信息
        routeLine = null;

        // The previous route overlay is removed before the request, so a failed search leaves an
        // empty map.
        baiduMap.clear();

        try {
            // 设置起终点信息，未填写详细地址时使用城市名

            String fromActNodeName = beginAddress;
            // e.g. a filled start city with a blank address gives a node whose place name is the
            // city itself.
            if (fromActNodeName == null || fromActNodeName.length() <= 0)
                fromActNodeName = beginCity;
            String toActNodeName = endAddress;
            if (toActNodeName == null || toActNodeName.length() <= 0)
                toActNodeName = endCity;
            PlanNode fromNode = PlanNode.withCityNameAndPlaceName(beginCity,
                    fromActNodeName);
            PlanNode toNode = PlanNode.withCityNameAndPlaceName(endCity,
                    toActNodeName);

            //规划题相关参数
            DrivingRoutePlanOption drivingOption = new DrivingRoutePlanOption();
            drivingOption.from(fromNode);
            drivingOption.to(toNode);

            //增加途经点
            if (passCity != null && passCity.length() > 0) {
                // The waypoint is added only when its city is filled; an address without a city is
                // ignored.
                String passActNodeName = passAddress;
                if (passActNodeName == null || passActNodeName.length() <= 0)
                    passActNodeName = passCity;
                List<PlanNode> nodes = new ArrayList<PlanNode>();
                PlanNode passNode = PlanNode.withCityNameAndPlaceName(passCity, passActNodeName);
                nodes.add(passNode);
                drivingOption.passBy(nodes);
            }

            //发起请求，线路规划
            routePlanSearch.drivingSearch(drivingOption);

            // The dialog opens after the request is sent and is closed in onGetDrivingRouteResult;
            // if building the request throws, the catch skips this line, so no dialog is opened.
            showProgressDialog("路线规划中", false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Only driving searches are started here, so the other route callbacks that the listener
     * interface requires are left empty.
     */
    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

    }

    /**
     * 搜索驾车路线结果
     * @param drivingRouteResult
     */
    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
        // The progress dialog is closed first, on every path including errors.
        dismissProgressDialog();

        //无结果或出错
        if (drivingRouteResult == null ||
                drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            // A null result or any error code ends here with a toast, and the form panel stays
            // visible.
            Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
        } else if (drivingRouteResult.error != SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR
                && drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
            // Only the first returned route line is used, both for drawing and for the distance.
            if (drivingRouteResult.getRouteLines().size() > 0 ) {
                this.drivingRouteResult = drivingRouteResult;
                routeLine = drivingRouteResult.getRouteLines().get(0);

                DrivingRouteOverlay overlay = new RouteMarkerOverlay(baiduMap);
                // The overlay also handles marker taps and is kept in overlayManager; zoomToSpan
                // fits the camera to the whole route.
                baiduMap.setOnMarkerClickListener(overlay);
                overlayManager = overlay;
                overlay.setData(drivingRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
                //得到距离和预计耗时
                distance = routeLine.getDistance();
                // distance is in metres, so dividing by 80000 gives hours; e.g. 160000 m gives 2.0
                // hours after one-decimal formatting.
                float takeTime = distance / 80000;
                DecimalFormat df = new DecimalFormat("0.0");
                String timeString = df.format(takeTime);
                String distanceText = "";
                // Under 1000 m the raw float is shown in metres (e.g. 850.0米); otherwise it is
                // divided into kilometres without rounding, so 12345 m shows as 12.345公里.
                if (distance < 1000) {
                    distanceText = distance + "米";
                } else {
                    distanceText = distance / 1000 + "公里";
                }

                totalMileageText.setText("总里程 " + distanceText + " 预计耗时" + timeString + "时");

                //视图修改
                //规划线路视图不可见
                routePathView.setVisibility(View.INVISIBLE);
                //费用计算视图可见
                routeMoneyView.setVisibility(View.VISIBLE);

            } else {
                // An error-free result with no route lines is only logged, and the form panel
                // stays visible.
                Log.d("route result", "结果数<0");
            }

        }
    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

    }

    @Override
    public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

    }

    /**
     * 地图点击处理
     * @param  latLng    地图坐标
     */
    @Override
    public void onMapClick(LatLng latLng) {
        //隐藏信息窗口
        baiduMap.hideInfoWindow();
    }

    /**
     * 点击poi的时候
     * @param mapPoi
     * @return
     */
    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    //驾车路线图层，按需显示自定义的起终点图标
    private class RouteMarkerOverlay extends DrivingRouteOverlay {

        public RouteMarkerOverlay(BaiduMap map) {
            super(map);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            // The custom icons are returned only while markersVisible is true; otherwise null is
            // returned and the base overlay decides what to draw.
            if (markersVisible) {
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
            }
            return null;
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            if (markersVisible) {
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
            }
            return null;
        }
    }

    @Override
    protected void onPause() {
        // The map view is paused and resumed together with the activity.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The search object was created in initViews, so it is null here only if initViews never
        // ran.
        if (routePlanSearch != null) {
            routePlanSearch.destroy();
        }

        mapView.onDestroy();
        //停止地图位置
        baiduMap.setMyLocationEnabled(false);
    }
}
