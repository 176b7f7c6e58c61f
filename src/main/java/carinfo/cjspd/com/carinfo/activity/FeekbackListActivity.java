/*
 * Shows the current user's dispatch orders returned by the feedback query command in a
 * pull-to-refresh list, with a header row that gives the order count. loadList posts the login
 * name and the command, and on each response hands the parsed list to showOrders and then to
 * updateTitle. TaskListAdapter receives this activity's handler and can request a reload through
 * it. Results with request code 1001 are passed to the adapter's submitSign. The right title
 * button opens the feedback history screen.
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
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 货物反馈列表界面
 */
public class FeekbackListActivity extends TitleActivity {

    /**
     * Replaced on every response; updateTitle counts it.
     */
    List<ViewOrderInfo> orders;
    View header;
    /**
     * Created once, by the first showOrders call. updateTitle depends on it being set, which holds
     * because updateTitle is only called right after showOrders.
     */
    TextView headerTitle;
    private RefreshListView listView;
    private TaskListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_task_list);
        setTitle("已签收");
        setLeftButton(R.string.text_back_none, true);

        listView = (RefreshListView) findViewById(R.id.activity_all_task_listview);

        loadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 reloads the list. Code 1001 with RESULT_OK and data goes to the
        // adapter. Any other code, including 101 from the history screen, is ignored.
        if (requestCode == 100) {
            loadList();
        } else if (requestCode == 1001 && data != null && resultCode == RESULT_OK && adapter != null) {
            adapter.submitSign(data);
        }
    }

    private void updateTitle() {
        // Example: three orders give "共 3 单"; a null or empty list gives "没有数据".
        if (orders == null || orders.size() < 1) {
            headerTitle.setText("没有数据");
        } else {
            String count = orders.size() + "";
            String title = "共 " + count +" 单";
            headerTitle.setText(title);
        }
    }

    public void showOrders(List<ViewOrderInfo> orders) {
        this.orders = orders;
        if (adapter == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View foot = inflater.inflate(R.layout.cell_footer, null);
            // Footer and header are added before setAdapter, which older ListView versions
            // require.
            this.listView.addFooterView(foot);

            header = inflater.inflate(R.layout.cell_header, null);
            headerTitle = (TextView)header.findViewById(R.id.cell_header_title);
            this.listView.addHeaderView(header);
            // The adapter gets the list view and this activity's handler, which links its actions
            // back to loadList.
            adapter = new TaskListAdapter(this, this.listView, orders, handler);
            this.listView.setAdapter(adapter);
            this.listView.setRefreshable(true, new Date());
            this.listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView listView) {
                    loadList();
                }
            });

            this.listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {});
        } else {
            // Later loads reuse the same adapter, and onRefreshComplete ends a pull that is in
            // progress.
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete(new Date());
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // TaskListAdapter sends what == 1 after a successful action: reload the list.
            if(msg.what == 1) {
                loadList();
            }
        }
    };

    /**
     * 加载订单列表
     */
    public void loadList() {
        // Without a logged-in user nothing is sent, so the list never gets its adapter or header.
        if (SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) return;
        Map<String, Object> postValue = new HashMap<String, Object>();
        postValue.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
        // The operationCommand selects the feedback query on the shared dispatch-order endpoint.
        postValue.put("operationCommand", HttpUtil.CMD_INDEX_QUERY_FEEDBACK);

        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Query_Dispatch_Order, postValue, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call httpRequest, Exception e, int i) {
                e.printStackTrace();
                // Ending the refresh on error stops the pull header from staying in its loading
                // state.
                listView.onRefreshComplete(new Date());
                showMessage("网络出错");
            }

             public void handleResponse(String s, int i) {
                String result = s;
                // Decrypt if enabled, then reject an empty body, an invalid session or a missing
                // exeFlag, each ending the handler early.
                if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    result = AESUtil.decrypt(s);
                }

                if (SpdUtil.isEmpty(result)) {
                    // 接口返回为空
                    Toast.makeText(FeekbackListActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map dataMap = (Map) JSON.parse(result);
                UserSession session = UserSession.getInstance();
                if (!session.checkSession(FeekbackListActivity.this, dataMap))
                    return;

                if (SpdUtil.isEmpty(dataMap)|| SpdUtil.isEmpty(dataMap.get("exeFlag"))) {
                    // 返回值有误
                    Toast.makeText(FeekbackListActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                    return;
                }

                Boolean successFlag = SpdUtil.toBoolean(dataMap.get("exeFlag"));
                if (!SpdUtil.isEmpty(successFlag) && successFlag) {
                    // 返回成功
                    List<ViewOrderInfo> data = JSON.parseArray(JSON.toJSONString(dataMap.get("viewOrderInfos")), ViewOrderInfo.class);
                    FeekbackListActivity.this.showOrders(data);
                    updateTitle();
                } else {
                    // 返回不成功
                    List<ViewOrderInfo> data = new ArrayList<ViewOrderInfo>();
                    FeekbackListActivity.this.showOrders(data);
                    FeekbackListActivity.this.updateTitle();
                    String message = SpdUtil.toString(dataMap.get("message"));
                    if (message != null && message.length() > 0) {
                        showMessage(message);
                    }
                }
            }
        });
    }

    // 货物反馈历史记录
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // Opens the history screen by action name with request code 101; onActivityResult takes no
        // action for that code when it returns.
        Intent intent = new Intent(FeekbackHistoryActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", R.id.dispatchNo);
        intent.putExtra("taskNo", R.id.taskNo);
        intent.putExtra("attachmentType", "8");
        startActivityForResult(intent, 101);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
