/*
 * Lists the current user's past feedback records in a pull-to-refresh list and opens a tapped
 * record in FeekbackDetailActivity. loadHistory posts the login name, decodes and checks the
 * response, and hands the parsed list to showOrders. The first showOrders call builds the adapter,
 * footer and listeners. Later calls, from pull-to-refresh, put the new data into the existing
 * adapter and end the refresh indicator. The orders field is shared with the click listener, so a
 * tap reads the most recently loaded list.
 */
package carinfo.cjspd.com.carinfo.activity;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.FeedbackHistoryAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.OrderFeedback;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 反馈历史信息
 */
public class FeekbackHistoryActivity extends TitleActivity {

    /**
     * Replaced by each showOrders call; the item click listener indexes into it.
     */
    List<OrderFeedback> orders;
    private RefreshListView listView;
    /**
     * Null until the first response arrives; that null state is what makes showOrders do its
     * one-time setup.
     */
    private FeedbackHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feekback_history);
        setTitle("反馈历史记录");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        listView = (RefreshListView) findViewById(R.id.feekback_history_list_view);


        loadHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void showOrders(List<OrderFeedback> feedbacks) {
        orders = feedbacks;
        if (adapter == null) {
            adapter = new FeedbackHistoryAdapter(this, orders);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View foot = inflater.inflate(R.layout.cell_footer, null);
            this.listView.addFooterView(foot);
            this.listView.setAdapter(adapter);
            // Enables pull-to-refresh; each pull reruns loadHistory, and its response comes back
            // through showOrders.
            this.listView.setRefreshable(true, new Date());
            this.listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView listView) {
                    loadHistory();
                }
            });
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Positions at or beyond orders.size(), such as the footer row, are
                        // ignored.
                        if (i < orders.size()) {
                            // The whole record is passed as JSON under "orderFeedback", the key
                            // FeekbackDetailActivity parses in onCreate.
                            String feedbackJson = JSON.toJSONString(orders.get(i));
                            Intent intent = new Intent(FeekbackDetailActivity.class.getSimpleName());
                            intent.putExtra("orderFeedback", feedbackJson);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {});
        } else {
            // Later loads reuse the same adapter. Only this branch and onError end the refresh
            // indicator; the first call comes from onCreate, not from a pull.
            adapter.setFeedbacks(orders);
            adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete(new Date());
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // A message with what == 1 reloads the list; other values are ignored.
            if (message.what == 1) {
                loadHistory();
            }
        }
    };

    /**
     * 加载历史反馈信息
     */
    public void loadHistory() {
        // Without a logged-in user nothing is sent and showOrders never runs, so the list gets no
        // adapter.
        if (SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) return;
        Map<String, Object> postValue = new HashMap<String, Object>();
        postValue.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());

        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Get_Order_Feedback_List, postValue, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call httpRequest, Exception e, int i) {
               e.printStackTrace();
               // Ending the refresh here keeps the pull header from staying in its loading state
               // after a network error.
               listView.onRefreshComplete(new Date());
               showMessage("网络出错");
            }

             public void handleResponse(String s, int i) {
                String result = s;
                // Same decoding and checks as the detail screen: decrypt if enabled, reject an
                // empty body, stop when checkSession fails, then require an exeFlag entry.
                if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    result = AESUtil.decrypt(s);
                }

                if (SpdUtil.isEmpty(result)) {
                    // 接口返回为空
                    Toast.makeText(FeekbackHistoryActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map dataMap = (Map) JSON.parse(result);
                UserSession session = UserSession.getInstance();
                if (!session.checkSession(FeekbackHistoryActivity.this, dataMap))
                    return;

                if (SpdUtil.isEmpty(dataMap)|| SpdUtil.isEmpty(dataMap.get("exeFlag"))) {
                    // 返回值有误
                    Toast.makeText(FeekbackHistoryActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                    return;
                }

                Boolean successFlag = SpdUtil.toBoolean(dataMap.get("exeFlag"));
                if (!SpdUtil.isEmpty(successFlag) && successFlag) {
                    // 返回成功
                    List<OrderFeedback> data = JSON.parseArray(JSON.toJSONString(dataMap.get("orderFeedbacks")), OrderFeedback.class);
                    FeekbackHistoryActivity.this.showOrders(data);
                } else {
                    // 返回不成功
                    List<OrderFeedback> data = new ArrayList<OrderFeedback>();
                    FeekbackHistoryActivity.this.showOrders(data);
                    String message = SpdUtil.toString(dataMap.get("message"));
                    if (message != null && message.length() > 0) {
                        showMessage(message);
                    }

                }
            }
        });
    }
}
