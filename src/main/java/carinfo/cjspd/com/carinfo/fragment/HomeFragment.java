/*
 * Shows the driver's home screen: three badge counters that link to the wait, sign and feedback
 * lists, and a pull-to-refresh task list. loadHotData posts the current user's login name and
 * decodes the reply. It stores the three counts in fields that refreshBadges draws, then passes
 * the parsed orders to showOrders, which builds the list on its first call and only swaps data on
 * later calls. The handler given to TaskListAdapter lets rows ask for a task revert or a reload.
 * Activity results carrying requestCode also reload, and code 1001 hands a sign result to the
 * adapter.
 */
package carinfo.cjspd.com.carinfo.fragment;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.adapter.TaskListAdapter;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.activity.AllTaskListActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackListActivity;
import carinfo.cjspd.com.carinfo.activity.SignListActivity;
import carinfo.cjspd.com.carinfo.activity.WaitListActivity;
import carinfo.cjspd.com.carinfo.base.BaseFragment;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;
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

public class HomeFragment extends BaseFragment {

    private View rootView;
    private RefreshListView listView;
    private TaskListAdapter adapter;
    /**
     * Last list passed to showOrders; package-private, so other classes in this package can read
     * it.
     */
    List<ViewOrderInfo> orders;
    private TextView waitBadge;
    private TextView signBadge;
    private TextView feedbackBadge;
    private Button topLeftButton;
    private Button topRightButton;
    /**
     * Raw JSON text of the server counts, null until the first successful reply; refreshBadges
     * shows no badge for null, empty or values below 1.
     */
    private String waitCount;
    private String signCount;
    private String feedbackCount;
    /**
     * Static request code; both activity-result methods reload the home data when a result carries
     * it.
     */
    public static int requestCode = 999;


    // what == 0: revert the dispatched task, what == 1: reload the home data
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                OrderDispatch dispatch = (OrderDispatch) message.obj;
                revertTask(dispatch);
            } else if (message.what == 1) {
                loadHotData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        refreshBadges();
        return rootView;
    }

    private void initViews() {
        waitBadge = (TextView) rootView.findViewById(R.id.home_badge_wait);
        signBadge = (TextView) rootView.findViewById(R.id.home_badge_sign);
        feedbackBadge = (TextView) rootView.findViewById(R.id.home_badge_feekback);

        topLeftButton = (Button) rootView.findViewById(R.id.home_top_left_button);
        topRightButton = (Button) rootView.findViewById(R.id.home_top_right_button);

        LinearLayout walayout = (LinearLayout) rootView.findViewById(R.id.frament_home_wait);
        walayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Implicit intent whose action is the simple class name, e.g. "WaitListActivity";
                // it opens only if some activity declares a matching intent filter.
                Intent intent = new Intent(WaitListActivity.class.getSimpleName());
                startActivity(intent);
                // Called right after startActivity so the new screen slides in from the right.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
        LinearLayout slayout = (LinearLayout) rootView.findViewById(R.id.frament_home_sign);
        slayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignListActivity.class.getSimpleName());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
        LinearLayout flayout = (LinearLayout) rootView.findViewById(R.id.frament_home_feekback);
        flayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeekbackListActivity.class.getSimpleName());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
        // Only the reference is taken here; the adapter, header and footer are attached later by
        // the first showOrders call.
        listView = (RefreshListView) rootView.findViewById(R.id
                .fragment_home_list);
    }

    /**
     * Same routing as onActivityResult, except a 1001 result without an Intent is ignored. For
     * code 1001 the adapter must already exist, so showOrders must have run at least once.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            loadHotData();
        } else {
            if (data != null) {
                switch (requestCode) {
                    case 1001: {
                        if (resultCode == Activity.RESULT_OK) {
                            adapter.submitSign(data);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike handleActivityResult, a 1001 result reaches the adapter even when data is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            loadHotData();
        } else {
            switch (requestCode) {
                case 1001: {
                    if (resultCode == Activity.RESULT_OK) {
                        adapter.submitSign(data);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Each badge shows the count when it parses to 1 or more and is hidden otherwise. At
     * onCreateView all three counts are still null, so all three badges start hidden.
     */
    private void refreshBadges() {

        // Text that is not a number makes Integer.valueOf throw. When called from loadHotData that
        // exception is caught there, and any badges after the failing one keep their previous
        // look.
        if(waitCount!=null&&!waitCount.isEmpty()&&waitCount.length()>=1&&Integer.valueOf(waitCount)>=1){

            waitBadge.setBackgroundResource(R.drawable.badge_number);
            int i = Integer.valueOf(waitCount);
            // Shows the original text, not the parsed int: "7" stays "7", while "150" becomes
            // "99+".
            waitBadge.setText(i>99?"99+":waitCount);
        }else {
            // A transparent background plus empty text hides the badge entirely.
            waitBadge.setBackgroundResource(R.color.transparency);
            waitBadge.setText("");
        }

        if(signCount!=null&&!signCount.isEmpty()&&signCount.length()>=1&&Integer.valueOf(signCount)>=1){
            signBadge.setBackgroundResource(R.drawable.badge_number);
            int i = Integer.valueOf(signCount);
            signBadge.setText(i>99?"99+":signCount);
        }else {
            signBadge.setBackgroundResource(R.color.transparency);
            signBadge.setText("");
        }

        if(feedbackCount!=null&&!feedbackCount.isEmpty()&&feedbackCount.length()>=1&&Integer.valueOf(feedbackCount)>=1){
            feedbackBadge.setBackgroundResource(R.drawable.badge_number);
            int i = Integer.valueOf(feedbackCount);
            feedbackBadge.setText(i>99?"99+":feedbackCount);
        }else {
            feedbackBadge.setBackgroundResource(R.color.transparency);
            feedbackBadge.setText("");
        }

    }

    /**
     * The first call builds the header, footer, adapter and refresh listener. Later calls only
     * replace the data and end the pull-to-refresh state.
     */
    public void showOrders(List<ViewOrderInfo> orders) {
        this.orders = orders;
        if (adapter == null) {
            try {
                // Header and footer are inflated without a parent and added before setAdapter; a
                // failure here is printed, and the adapter is still created.
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View header = inflater.inflate(R.layout.fragment_home_header,
                        null);
                listView.addHeaderView(header);

                View footer = inflater.inflate(R.layout.cell_footer,
                        null);
                listView.addFooterView(footer);

                LinearLayout all_task = (LinearLayout) header.findViewById(R.id.fragment_home_all_task_ll);
                all_task.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AllTaskListActivity.class.getSimpleName());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The handler passed here is how rows send what 0 (revert) or what 1 (reload) messages
            // back to this fragment.
            adapter = new TaskListAdapter(getActivity(), listView, orders,
                    handler);
            listView.setAdapter(adapter);
            // Turns pull-to-refresh on and stamps the current time as the last refresh.
            listView.setRefreshable(true,
                    new Date());
            listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView listView) {
                   // A pull-down repeats the same request as the initial load, and the reply comes
                   // back through showOrders' else branch.
                   loadHotData();
                }
            });
            listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {
            });
        } else {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
            // Only this branch ends the pull-to-refresh state; the first call sets it with
            // setRefreshable instead.
            listView.onRefreshComplete(new Date());
        }
    }


    public void loadHotData() {

        // With no current user nothing is sent, so an active pull-to-refresh is not ended by this
        // call.
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {
            SpdUtil.loadTextViewData(rootView, UserSession.getInstance().getCurrentUser());
            Map<String, Object> params = new HashMap<String, Object>();
            // The server identifies the user by login name and picks the query by
            // operationCommand.
            params.put("loginName", UserSession.getInstance().getCurrentUser().getLoginName());
            params.put("operationCommand", HttpUtil.CMD_INDEX_QUERY_NEW_HOT);
            HttpUtil.postAsyncWithBaseParams(getContext(), HttpUtil.Url_Api_Query_Dispatch_Hot,
                    params, new StringCallback() {
                        @Override
                        public void onError(Call request, Exception e, int id) {
                            // Ends the refresh spinner on network failure; without this the list
                            // would stay in its refreshing state.
                            listView.onRefreshComplete(new Date());
                            Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        public void handleResponse(String response, int id) {
                            // The reply is decrypted only when HttpUtil's encryption switch is on;
                            // otherwise it is parsed as plain JSON.
                            String parseData = HttpUtil.HttpUtil_Use_AES_Encrypt ? AESUtil
                                    .decrypt(response) : response;
                            if (!SpdUtil.isEmpty(parseData)) {
                                Map map = (Map) JSON.parse(parseData);
                                // When checkSession returns false nothing else is done here, so
                                // badges and orders keep their previous state.
                                if (UserSession.getInstance().checkSession(context, map)) {
                                    try {
                                        // Values are re-serialized to text, e.g. numeric 12
                                        // becomes "12", which refreshBadges parses back.
                                        waitCount=JSON.toJSONString(map.get("deliverSum"));
                                        signCount=JSON.toJSONString(map.get("signSum"));
                                        feedbackCount=JSON.toJSONString(map.get("feedbackSum"));
                                        refreshBadges();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // A reply with no exeFlag shows an error toast and leaves
                                    // badges already updated above but the list untouched.
                                    if (!SpdUtil.isEmpty(map) &&
                                            !SpdUtil.isEmpty(map.get("exeFlag"))) {
                                        Boolean exeFlag = SpdUtil.toBoolean(map.get("exeFlag"));
                                        if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                            // viewOrderInfos is turned back into JSON text and
                                            // parsed again so fastjson yields typed ViewOrderInfo
                                            // objects.
                                            String ordersJson = JSON.toJSONString(map.get
                                                    ("viewOrderInfos"));
                                            List<ViewOrderInfo> orderList = JSON.parseArray(ordersJson,
                                                    ViewOrderInfo.class);
                                            showOrders(orderList);
                                        } else {
                                            // A false exeFlag clears the list through showOrders,
                                            // then shows the server's message if there is one.
                                            ArrayList<ViewOrderInfo> emptyOrders = new ArrayList<ViewOrderInfo>();
                                            showOrders(emptyOrders);
                                            String message = SpdUtil.toString(map.get("message"));
                                            if (message != null && context != null && message.length() > 0)
                                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "返回值有误", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, "接口返回为空", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }


    /**
     * Posts a revert request for the current driver; the dispatch comes from a what 0 message sent
     * through the handler.
     */
    public void revertTask(OrderDispatch dispatch) {
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {
            SpdUtil.loadTextViewData(rootView, UserSession.getInstance().getCurrentUser());
            Map<String, Object> params = new HashMap<String, Object>();
            // The login name is sent as driverTel.
            params.put("driverTel", UserSession.getInstance().getCurrentUser().getLoginName());
            HttpUtil.postAsyncWithBaseParams(getContext(), HttpUtil.Url_Api_Task_Revert_Post,
                    params, new StringCallback() {
                        @Override
                        public void onError(Call request, Exception e, int id) {
                            // Failures are only printed; the user sees no toast and the list is
                            // not changed.
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        public void handleResponse(String response, int id) {
                            String parseData = HttpUtil.HttpUtil_Use_AES_Encrypt ? AESUtil
                                    .decrypt(response) : response;
                            if (!SpdUtil.isEmpty(response)) {
                                Map map = (Map) JSON.parse(parseData);
                                if (UserSession.getInstance().checkSession(context, map)) {
                                    // A well-formed reply causes no UI change; this method does
                                    // not reload the list afterwards.
                                    if (SpdUtil.isEmpty(map) || SpdUtil.isEmpty(map.get("exeFlag"))) {
                                        Toast.makeText(context, "返回值有误", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, "接口返回为空", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
