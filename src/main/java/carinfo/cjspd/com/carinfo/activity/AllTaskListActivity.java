/*
 * Shows every order for the logged-in user and keeps that list current. loadOrders posts a query
 * carrying the login name. The reply is decrypted when the AES flag is set, parsed as JSON and
 * checked against the session. It is then handed to showOrders as a list of ViewOrderInfo beans.
 * showOrders builds the adapter and pull-to-refresh wiring on the first reply and later only swaps
 * the data. A reload comes from onCreate, from a pull to refresh, from a result for request 100,
 * or from a message with what 1 sent through the handler that the adapter receives.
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
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.TaskListAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.ViewOrderInfo;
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
 * 全部订单列表
 */
public class AllTaskListActivity extends TitleActivity {

    private RefreshListView listView;
    private TaskListAdapter adapter;
    /**
     * Latest list passed to showOrders; it is replaced, not merged, on every load.
     */
    List<ViewOrderInfo> orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_task_list);
        setTitle("全部订单");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        this.listView = (RefreshListView) findViewById(R.id.activity_all_task_listview);
        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 reloads whatever the result code. Request 1001 is forwarded to the adapter
        // only with RESULT_OK and data. The adapter check covers a result arriving before the
        // first reply has built it.
        if (requestCode == 100) {
            //刷新
            loadOrders();
        } else if (requestCode == 1001 && data != null && resultCode == RESULT_OK && adapter != null) {
            adapter.submitSign(data);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread building the
     * activity. The adapter gets it so it can ask for a reload by sending what 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {  //刷新数据
                loadOrders();
            }
        }
    };

    public void showOrders(List<ViewOrderInfo> orders) {
        this.orders = orders;
        // A null adapter means this is the first reply. The footer is added before setAdapter,
        // which older Android versions require for footers to show.
        if (adapter == null) {
            adapter = new TaskListAdapter(this, listView, orders,handler);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_footer, null);
            listView.addFooterView(view);
            listView.setAdapter(adapter);

            listView.setRefreshable(true, new Date());
            listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView refreshListView) {
                    loadOrders();
                }
            });

            listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {
            });
        } else {
            // On later loads the adapter keeps its identity and only its list changes. Ending the
            // refresh here stops the pull-to-refresh indicator.
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete(new Date());
        }
    }

    public void loadOrders() {
        // Without a current user no request is sent, and the list keeps whatever it showed before.
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {
            Map<String, Object> fromParams = new HashMap<>();
            fromParams.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
            fromParams.put("operationCommand", HttpUtil.CMD_INDEX_QUERY_ALL);
            HttpUtil.postAsyncWithBaseParams(AllTaskListActivity.this, HttpUtil.Url_Api_Query_Dispatch_Order, fromParams, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    // Ends the refresh indicator on failure so a pull to refresh does not stay
                    // spinning.
                    listView.onRefreshComplete(new Date());
                    showMessage("网络出错");
                }

                public void handleResponse(String response, int id) {
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        response = AESUtil.decrypt(response);
                    }
                    if (!SpdUtil.isEmpty(response)) {
                        Map<String, Object> maps = (Map<String, Object>) JSON.parse(response);
                        // Nothing further happens unless checkSession accepts the parsed reply.
                        if (UserSession.getInstance().checkSession(AllTaskListActivity.this, maps)){
                            if (!SpdUtil.isEmpty(maps) && !SpdUtil.isEmpty(maps.get("exeFlag"))) {
                                Boolean exeFlag = SpdUtil.toBoolean(maps.get("exeFlag"));
                                if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                    // The viewOrderInfos value is serialized back to a JSON string
                                    // so fastjson can rebuild it as typed ViewOrderInfo objects.
                                    List<ViewOrderInfo> viewOrderInfos = JSON.parseArray(JSON.toJSONString(maps.get("viewOrderInfos")), ViewOrderInfo.class);
                                    showOrders(viewOrderInfos);
                                } else {
                                    // A false exeFlag clears the shown list with an empty one,
                                    // then shows the server's message only if it is non-empty.
                                    List<ViewOrderInfo> viewOrderInfos = new ArrayList<ViewOrderInfo>();
                                    showOrders(viewOrderInfos);
                                    String message = SpdUtil.toString(maps.get("message"));
                                    if (message != null && message.length() > 0) {
                                        showMessage(message);
                                    }
                                }
                            } else {
                                Toast.makeText(AllTaskListActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(AllTaskListActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
