/*
 * Shows the user's orders for one query command, by default the awaiting-signature queue, as a
 * pull-to-refresh list. onCreate calls loadSignOrders, which posts the login name and queryCommand
 * to the dispatch-order endpoint. The response callback decrypts and parses the JSON, checks the
 * session, then passes the orders to setOrders and updateCountText. setOrders builds the header,
 * footer and adapter on its first call and only swaps data after that. A reload comes from pulling
 * the list, from message 1 sent to refreshHandler (which the adapter holds), or from returning
 * from any request other than 1001.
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
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.TaskListAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.ViewOrderInfo;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待签收任务列表
 */
public class SignListActivity extends TitleActivity {

    /**
     * The current list data, replaced whole on each successful response, or by an empty list when
     * the server reports failure.
     */
    List<ViewOrderInfo> orders;
    private RefreshListView listView;
    private TaskListAdapter orderAdapter;
    View  headerView;
    TextView headerTitle;
    // 列表的查询命令；待发车列表(WaitListActivity)换成它自己的
    protected String queryCommand = HttpUtil.CMD_INDEX_QUERY_SIGN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_task_list);

        //设置标题
        setTitle("待签收");

        // The hint sound plays only for the sign query command, not for a subclass's own command,
        // and only when the preference reads "1".
        if (queryCommand.equals(HttpUtil.CMD_INDEX_QUERY_SIGN) && PreferencesUtil.playHintSound().equals("1")) {
            SpdUtil.playMedia(this, R.raw.daiqianshou);
        }

        //返回按钮设置及相关事件
        setLeftButton(R.string.text_back_none, true);

        //处理界面 按钮设置
        setRightButton(R.string.text_forward, false);


        listView = (RefreshListView)findViewById(R.id.activity_all_task_listview);

        //向服务器载入数据
        loadSignOrders();
    }

    //返回结果处理
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // For request 1001 the returned data goes to the adapter's submitSign, but only when the
        // result is OK and the adapter exists. Any other request code reloads the list, whatever
        // the result code.
        if (requestCode == 1001) {
            if (data != null && resultCode == RESULT_OK && orderAdapter != null) {
                orderAdapter.submitSign(data);
            }
        } else {
            //重新载入列表
            loadSignOrders();
        }
    }

    //更新当前的数量
    private void updateCountText() {
        String countText = "";
        if (orders == null || orders.size() < 1) {
            countText = "没有数据";
        } else {
            countText = "共 " + orders.size() + " 单";
        }

        // headerTitle is created in setOrders, which the response handler calls just before this,
        // so it exists by the time this runs; e.g. three orders show 共 3 单.
        headerTitle.setText(countText);
    }

    /**
     * 填写列表项数据
     */
    public void setOrders(List<ViewOrderInfo> infos) {
        orders = infos;
        // The list is built once: footer and header are added before setAdapter, then the refresh
        // and load-more listeners are set. Later calls only replace the adapter's data and end the
        // pull-to-refresh state.
        if (orderAdapter == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footer = inflater.inflate(R.layout.cell_footer, null);
            listView.addFooterView(footer);

            headerView = inflater.inflate(R.layout.cell_header, null);
            headerTitle = (TextView)headerView.findViewById(R.id.cell_header_title);
            listView.addHeaderView(headerView);

            // The adapter receives refreshHandler so that it can ask for a reload by sending
            // message 1.
            orderAdapter = new TaskListAdapter(this, listView, orders, refreshHandler);
            listView.setAdapter(orderAdapter);

            //是否启用上方刷新
            listView.setRefreshable(true, new Date());

            listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView view) {
                    loadSignOrders();
                }
            });

            listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {});

        } else {
            orderAdapter.setOrders(orders);
            orderAdapter.notifyDataSetChanged();
            listView.onRefreshComplete(new Date());
        }
    }

    /**
     * 载入待签收列表
     */
    public void loadSignOrders() {
        // Nothing is requested when no user is logged in, and the list stays as it is.
        if (SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser()) == false) {
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
            requestParams.put("operationCommand", queryCommand);
            HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Query_Dispatch_Order, requestParams, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int request) {
                    // A network error ends a pending pull-to-refresh and says so; the list stays.
                    e.printStackTrace();
                    listView.onRefreshComplete(new Date());
                    showMessage("网络出错");
                }

                //处理返回的数据
                public void handleResponse(String data, int request) {
                    // Decryption runs before the empty check, so the check applies to the
                    // decrypted text.
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        data = AESUtil.decrypt(data);
                    }

                    if (SpdUtil.isEmpty(data) == false) {
                        // Any non-empty text is parsed into a map, and checkSession decides
                        // whether handling continues.
                        Map<String, Object> resultMap = (Map<String, Object>) JSON.parse(data);
                        //判断session是否过期
                        if (UserSession.getInstance().checkSession(SignListActivity.this, resultMap)) {
                            //处理返回
                            if (SpdUtil.isEmpty(resultMap) == false && SpdUtil.isEmpty(resultMap.get("exeFlag")) == false) {
                                Boolean exeFlag = SpdUtil.toBoolean(resultMap.get("exeFlag"));
                                if (SpdUtil.isEmpty(exeFlag) == false && exeFlag == true) {
                                    // viewOrderInfos is serialised back to JSON text and parsed
                                    // again to get a typed list of ViewOrderInfo.
                                    List<ViewOrderInfo> list = JSON.parseArray(JSON.toJSONString(resultMap.get("viewOrderInfos")), ViewOrderInfo.class);
                                    //重新设置列表信息
                                    setOrders(list);
                                    //设置标题
                                    updateCountText();
                                } else {
                                    //如果用户当前没用任务的情况下
                                    List<ViewOrderInfo> list = new ArrayList<ViewOrderInfo>();
                                    //重新设置列表信息
                                    setOrders(list);
                                    //设置标题
                                    updateCountText();
                                    //为空或者失败的情况下: 提示服务器返回的信息
                                    String message = SpdUtil.toString(resultMap.get("message"));
                                    // A failure still clears the list and the count before showing
                                    // the server's message, if the server sent one.
                                    if (message != null && message.length() > 0) {
                                        Toast.makeText(SignListActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                // Reached when the map is empty or has no exeFlag; the list is
                                // left unchanged.
                                Toast.makeText(SignListActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(SignListActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * 收到刷新消息时重新载入列表
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 triggers a reload; other codes are ignored.
            if (msg.what == 1) {
                loadSignOrders();
            }
        }
    };
}
