/*
 * Builds the nearby-services page: a header showing current weather, a line with the current
 * address from the location manager singleton, and a grid of icons that open other screens.
 * Weather is fetched by an HTTP GET for the current city on a background thread. The raw response
 * body is passed in a Message to a Handler, which parses the nested JSON and writes it into the
 * title. Address and weather are refreshed in both onCreateView and onResume, so the first display
 * triggers two requests. Most icons open the nearby list with a category title; the others open
 * route planning, a violation web page or the phone dialer.
 */
package carinfo.cjspd.com.carinfo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.activity.NearbyListActivity;
import carinfo.cjspd.com.carinfo.activity.RoutePlanActivity;
import carinfo.cjspd.com.carinfo.activity.ViolationActivity;
import carinfo.cjspd.com.carinfo.base.BaseFragment;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 附近Fragment
 */
public class NearbyFragment extends BaseFragment {

    /**
     * Inflated layout, kept so onResume and the click listeners can look up child views; it is
     * null until onCreateView has run, so onResume depends on that order.
     */
    private View rootView;
    // 地址
    private TextView addressText;
    // 标题
    private TextView titleText;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * built the fragment; this is what lets the background request hand its result back for UI
     * updates.
     */
    private Handler weatherHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Expects the path result.realtime, holding date and weather.info/temperature. A
            // missing level or an unexpected type throws NullPointerException or
            // ClassCastException, which is swallowed, so the title keeps its previous text.
            try {
                // 取出原始字符串中的JSON内容
                String json = (String) msg.obj;
                Map<String, Object> jsonMap = (Map<String, Object>) JSON.parse(json);
                Map<String, Object> result = (Map<String, Object>) jsonMap.get("result");
                Map<String, Object> realTime = (Map<String, Object>) result.get("realtime");

                String timeStr = (String) realTime.get("date");
                Map<String, Object> wind = (Map<String, Object>) realTime.get("wind");
                String windDirection = (String) wind.get("direct");
                String windPowerStr = (String) wind.get("power");

                Map<String, Object> weather = (Map<String, Object>) realTime.get("weather");
                // For example, info "晴" and temperature "25" give "晴 25°C"; a missing field would
                // be concatenated as "null".
                String tempStr = (String) weather.get("info") + " " + (String) weather.get("temperature") + "°C";

                // The title reads as the date, a space, then the condition and temperature, e.g.
                // "<date> 晴 25°C".
                titleText.setText(timeStr + " " + tempStr);
            } catch (Exception e) {
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here because the fragment machinery adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_nearby, container, false);

        // 头部天气信息
        titleText = (TextView) rootView.findViewById(R.id.nearby_title_text);

        // 地址
        addressText = (TextView) rootView.findViewById(R.id.nearby_address);
        String addressTextStr = SpdLocationManager.shareManeger().getAddress();
        // A null or empty address is shown as "未知" so the label is never blank.
        if (addressTextStr == null || addressTextStr.length() < 1) {
            addressTextStr = "未知";
        }
        addressText.setText("当前位置: " + addressTextStr);

        // 调用服务获取天气信息
        loadWeather();

        // 按钮绑定点击事件
        bindClickListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        // Repeats the address and weather steps so that returning from another screen shows the
        // latest location. On first display this runs right after onCreateView, so both steps
        // execute twice.
        super.onResume();

        // 地址
        addressText = (TextView) rootView.findViewById(R.id.nearby_address);
        String addressTextStr = SpdLocationManager.shareManeger().getAddress();
        if (addressTextStr == null || addressTextStr.length() < 1) {
            addressTextStr = "未知";
        }
        addressText.setText("当前位置: " + addressTextStr);

        // 调用服务获取天气信息
        loadWeather();
    }

    /**
     * 调用服务获取天气信息
     */
    private void loadWeather() {
        // Each call starts a new thread, and nothing limits how many requests run at once.
        new Thread(new Runnable() {
            public void run() {
                // A null city makes URLEncoder.encode throw, which the final catch handles. In
                // that case, and for any non-200 status, no message is sent and the title stays
                // unchanged.
                try {
                    // 天气API
                    String url = "http://api.avatardata.cn/Weather/Query?key=YOUR_AVATARDATA_KEY&cityname="
                            + URLEncoder.encode(SpdLocationManager.shareManeger().getLocationCity(), "UTF-8");

                    // 请求（经由Bugtags的HTTP统计）
                    HttpGet request = new HttpGet(url);
                    DefaultHttpClient client = new DefaultHttpClient();
                    // A blocking network call, which is why it runs off the main thread; Android
                    // rejects network I/O on the main thread.
                    HttpResponse httpResponse = client.execute(request);

                    // 得到应答的字符串，这也是一个JSON格式保存的数据
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Message msg = new Message();
                        // The handler does not check what; it treats every message as a weather
                        // response.
                        msg.what = 1;
                        msg.obj = result;
                        // 发送消息，让handler在主线程中更新UI
                        weatherHandler.sendMessage(msg);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 按钮绑定点击事件
     */
    private void bindClickListeners() {

        //路线规划
        rootView.findViewById(R.id.nearby_icon_lichengjisuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An implicit intent whose action is the simple class name, e.g.
                // "RoutePlanActivity", so the target is found by intent-filter action rather than
                // by explicit class. The cast below requires context to be an Activity, or it
                // throws ClassCastException.
                Intent intent = new Intent(RoutePlanActivity.class.getSimpleName());
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        //违章查询
        rootView.findViewById(R.id.nearby_icon_weizhangchaxun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ViolationActivity.class.getSimpleName());
                // Passes the page address under "url_key" and the heading under "title" for the
                // violation screen to read.
                intent.putExtra("url_key", "http://m.cheshouye.com/api/weizhang/");
                intent.putExtra("title", "违章查询");
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // 停车场
        rootView.findViewById(R.id.nearby_icon_tingcehchang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("停车场");
            }
        });

        // 加油站
        rootView.findViewById(R.id.nearby_icon_jiayouzhan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("加油站");
            }
        });

        //物流园
        rootView.findViewById(R.id.nearby_icon_wuliuyuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("物流园");
            }
        });

        //汽车维修
        rootView.findViewById(R.id.nearby_icon_qicheweixiu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("汽车维修");
            }
        });

        //服务区
        rootView.findViewById(R.id.nearby_icon_fuwuqu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("服务区");
            }
        });

        //高速救援
        rootView.findViewById(R.id.nearby_icon_gaosujiuyuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user must press
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "12122"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        //餐馆
        rootView.findViewById(R.id.nearby_icon_canguan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("餐馆");
            }
        });

        //汽车维修
        rootView.findViewById(R.id.nearby_icon_qicheweixiu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("汽车维修");
            }
        });

        //住宿
        rootView.findViewById(R.id.nearby_icon_zhusu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("住宿");
            }
        });

        //超市
        rootView.findViewById(R.id.nearby_icon_chaoshi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("超市");
            }
        });

        //银行
        rootView.findViewById(R.id.nearby_icon_yinhang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("银行");
            }
        });

        //医院
        rootView.findViewById(R.id.nearby_icon_yiyuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("医院");
            }
        });

        //公厕
        rootView.findViewById(R.id.nearby_icon_gongce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearbyList("公厕");
            }
        });
    }

    /**
     * 跳转到周边信息列表
     */
    private void openNearbyList(String nearbyType) {
        // Same action-name scheme as the other screens. The category string passed in, e.g. "停车场",
        // becomes the list's "title" extra. Unlike the listeners above, this uses the fragment's
        // own startActivity and getActivity, which returns null if the fragment is detached.
        Intent intent = new Intent(NearbyListActivity.class.getSimpleName());
        intent.putExtra("title", nearbyType);
        startActivity(intent);

        // Must come right after startActivity so the slide animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
