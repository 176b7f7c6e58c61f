/*
 * Shows one task of a dispatch and lets the user act on it. onCreate reads the identifiers from
 * the launching intent and calls loadOrderDetail, which posts a detail request and stores the
 * returned dispatch in dispatch and its first task in currentTask. refreshTaskView then fills the
 * header and the goods list through TaskGoodsAdapter. The header button sends a deliver or sign
 * command for the whole dispatch; a sign may first open the camera screen, whose result comes back
 * through onActivityResult. The click handlers, the handler and submitTaskAction all read dispatch
 * and currentTask, so they expect a successful load to have come first.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.adapter.TaskGoodsAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;
import carinfo.cjspd.com.carinfo.bean.OrderGoods;
import carinfo.cjspd.com.carinfo.bean.OrderTask;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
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

public class SingleTaskDetailActivity extends TitleActivity {

    public static int REQUEST_CODE_SINGLE_TASK = 1003;


    /**
     * Pull-to-refresh is switched on only when refreshTaskView sets the adapter on the first load;
     * every later pull calls loadOrderDetail again.
     */
    private RefreshListView listView;
    private View headerView;
    private View footerView;

    private TextView taskNoText;
    private TextView directionText;
    private TextView timeText;
    private Button actionButton;
    /**
     * Holds the first task of the last successfully loaded dispatch; it is null before any load
     * and after a response with a false exeFlag. The button click, the feedback button and the
     * handler read it without a null check.
     */
    private OrderTask currentTask;
    /**
     * Assigned from currentTask.orderGoodsList in refreshTaskView; the adapter is given the whole
     * task rather than this list.
     */
    private List<OrderGoods> goodsList;
    private TaskGoodsAdapter adapter;

    /**
     * Copied from the launching intent's extras in onCreate. dispatchNo, taskNo (sent as orderNo)
     * and orderStatus identify the task in the detail request.
     */
    private String dispatchNo;
    private String taskNo;
    private String orderType;
    private String orderStatus;
    /**
     * Compared with "prohibit" by refreshTaskView and the handler through equals on this field, so
     * the launching intent is expected to supply this extra.
     */
    private String allowAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_task_detail);
        // Views are looked up before the first load, because the response callback writes straight
        // into the header views.
        initViews();
        setTitle("任务单");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_feekback, true);
        // getExtras is dereferenced at once, so this screen must be started with these extras
        // present.
        Bundle bundle = getIntent().getExtras();
        dispatchNo = bundle.getString("dispatchNo");
        taskNo = bundle.getString("taskNo");
        orderType = bundle.getString("orderType");
        orderStatus = bundle.getString("orderStatus");
        allowAction = bundle.getString("allowAction");
        // The header and list stay empty until the asynchronous detail response arrives.
        loadOrderDetail();
    }

    /**
     * Inflates the header and footer and adds them to the list before refreshTaskView sets the
     * adapter on the first load.
     */
    private void initViews() {
        listView = ((RefreshListView) findViewById(R.id.activity_single_task_detail_list));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.cell_detail_task_deader, null);
        listView.addHeaderView(headerView);
        footerView = inflater.inflate(R.layout.cell_footer, null);
        listView.addFooterView(footerView);
        taskNoText = (TextView) headerView.findViewById(R.id.cell_detail_header_taskNo);
        directionText = (TextView) headerView.findViewById(R.id.cell_detail_header_direction);
        timeText = (TextView) headerView.findViewById(R.id.cell_detail_header_time);
        actionButton = (Button) headerView.findViewById(R.id.cell_detail_header_button);
        // A view role never acts on the task, so the button starts hidden; refreshTaskView and the
        // handler keep it hidden.
        if (PreferencesUtil.isViewRole()) {  //查看角色
            actionButton.setVisibility(View.GONE);
        }
        // In sign status the camera opens unless SpdUtil.Without_Call_Camara is "true". When it is
        // "true", submitTaskAction gets null, the attachment step fails inside its try, and the
        // sign is sent without orderAttachments. Deliver status submits directly, and any other
        // status returns from submitTaskAction without a request.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                    if (SpdUtil.Without_Call_Camara.equals("true")) {
                        submitTaskAction(null);
                    } else {
                        openWaterCamera(dispatch);
                    }
                } else {
                    submitTaskAction(null);
                }
            }
        });
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        try {
            if (PreferencesUtil.isViewRole()) {  //查看角色，跳转到历史列表页面
                Intent intent = new Intent(FeekbackHistoryActivity.class.getSimpleName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Intent intent = new Intent(FeekbackActivity.class.getSimpleName());
                intent.putExtra("orderType", OrderTask.OrderTask_TASK);
                intent.putExtra("dispatchNo", currentTask.dispatchNo);
                intent.putExtra("taskNo", currentTask.taskNo);
                intent.putExtra("action", currentTask.getDispatchButtonName());
                intent.putExtra("index", String.valueOf(currentTask.currentTaskStatus()));
                startActivityForResult(intent, FeekbackActivity.feekbackRequestCode);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1001 is the one openWaterCamera starts the camera with, so its photo goes
        // on to submit the sign action, and a cancelled camera sends nothing; any other result,
        // including the feedback screen's, reloads the detail so the header and goods reflect
        // server state.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                onCameraResult(data);
            }
        } else {
            loadOrderDetail();
        }
    }

    /**
     * Runs only when a current user exists; otherwise no request is sent. The order fields are
     * nested under "viewOrderInfo", and the order type is always sent as "TASK" whatever orderType
     * holds.
     */
    private void loadOrderDetail() {
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {

            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, Object> viewOrderInfo = new HashMap<String, Object>();
            viewOrderInfo.put("orderType", "TASK");
            viewOrderInfo.put("dispatchNo", dispatchNo);
            viewOrderInfo.put("orderNo", taskNo);
            viewOrderInfo.put("orderStatus", orderStatus);
            params.put("viewOrderInfo", viewOrderInfo);
            HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Get_Order_Detail, params,
                    new StringCallback() {
                        @Override
                        public void onError(Call request, Exception e, int id) {
                            e.printStackTrace();
                            listView.onRefreshComplete(new Date());
                            showMessage("网络出错");
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        public void handleResponse(String response, int id) {
                            // The body is decrypted first when the AES flag is set, since every
                            // check below parses the plain JSON.
                            if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                                response = AESUtil.decrypt(response);
                            }
                            if (!SpdUtil.isEmpty(response)) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                                // When checkSession returns false, nothing else happens here and
                                // the screen keeps its current state.
                                boolean sessionOk = UserSession.getInstance().checkSession(SingleTaskDetailActivity.this, result);
                                if (sessionOk) {
                                    if (!SpdUtil.isEmpty(result) && !SpdUtil.isEmpty(result.get("exeFlag"))) {
                                        Boolean exeFlag = SpdUtil.toBoolean(result.get("exeFlag"));
                                        // A missing or false exeFlag clears dispatch and
                                        // currentTask. refreshTaskView then leaves the old header
                                        // but hides the action button and ends the pull, and the
                                        // server message is shown if there is one.
                                        if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                            dispatch = JSON.parseObject(JSON.toJSONString(result.get("orderDispatch")), OrderDispatch.class);
                                            // If the dispatch has an empty task list, currentTask
                                            // keeps the previous load's task. refreshTaskView then
                                            // redraws that old task against the new dispatch.
                                            if (dispatch != null && dispatch.orderTaskList.size() > 0) {
                                                currentTask = dispatch.orderTaskList.get(0);
                                            }
                                            refreshTaskView();
                                        } else {
                                            dispatch = null;
                                            currentTask = null;
                                            refreshTaskView();
                                            String message = SpdUtil.toString(result.get("message"));
                                            if (message != null && message.length() > 0) {
                                                showMessage(message);
                                            }
                                        }
                                    } else {
                                        Toast.makeText(SingleTaskDetailActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(SingleTaskDetailActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }
    }

    /**
     * While currentTask is null it only hides the action button and ends the pull-to-refresh. The
     * adapter is built only on the first load; later loads end the pull-to-refresh and hand the
     * new task to the existing adapter.
     */
    public void refreshTaskView() {
        if (currentTask != null) {
            // Only deliver and sign statuses show the button, labelled as a whole-order departure
            // or a whole-order sign; the handler may later swap in the partial label.
            if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                actionButton.setText("整单发车");
                actionButton.setVisibility(View.VISIBLE);
            } else if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                actionButton.setText("整单签收");
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }

            // "prohibit" from the launching intent and the view role override the status, so the
            // button stays hidden even for deliver or sign tasks.
            if (allowAction.equals("prohibit") || PreferencesUtil.isViewRole()) {
                actionButton.setVisibility(View.GONE);
            }
            taskNoText.setText(currentTask.getShowNo());
            directionText.setText(currentTask.polName);
            timeText.setText(currentTask.updateDate);
            goodsList = currentTask.orderGoodsList;
            // The adapter gets the handler so it can report through message "what" whether the
            // whole order or only part is selected.
            if (adapter == null) {
                adapter = new TaskGoodsAdapter(this, listView, currentTask, handler);
                listView.setAdapter(adapter);
                // Passing the current date records the first load as the last refresh time shown
                // by the list.
                listView.setRefreshable(true, new Date());
                listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh(RefreshListView view) {
                        loadOrderDetail();
                    }
                });
                listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {
                });
            } else {
                listView.onRefreshComplete(new Date());
                // setTask hands over the new task, and notifyDataSetChanged redraws the goods rows
                // from it.
                adapter.setTask(currentTask);
                adapter.notifyDataSetChanged();
            }
        } else {
            actionButton.setVisibility(View.GONE);
            listView.onRefreshComplete(new Date());
        }
    }

    /**
     * Messages come from TaskGoodsAdapter and from submitTaskAction. what == 0 switches the button
     * to the partial label, any other value to the whole-order label. Statuses other than deliver
     * or sign, "prohibit" and the view role hide the button.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The label is chosen again from the current status on every message. A message
            // arriving after a reload therefore uses the new task's status, not the one it was
            // sent for.
            if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                if (msg.what == 0) {
                    actionButton.setText("部分发车");
                } else {
                    actionButton.setText("整单发车");
                }
                actionButton.setVisibility(View.VISIBLE);
            } else if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                if (msg.what == 0) {
                    actionButton.setText("部分签收");
                } else {
                    actionButton.setText("整单签收");
                }
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }
            if (allowAction.equals("prohibit") || PreferencesUtil.isViewRole()) {
                actionButton.setVisibility(View.GONE);
            }
        }

    };

    /**
     * The whole dispatch from the last successful load. Each action sends it back as
     * convertToMap(-1), and openWaterCamera takes its dispatchNo.
     */
    OrderDispatch dispatch;

    /**
     * Public entry point for a camera result; the camera intent becomes the data that
     * submitTaskAction reads the attachment from.
     */
    public void onCameraResult(Intent data) {
        submitTaskAction(data);
    }

    /**
     * Chooses the endpoint and command from currentTask's status. Only sign reads data, expecting
     * the camera intent with an "orderAttachment" JSON string. For example, one attachment object
     * becomes a one-element "orderAttachments" list. A missing or bad attachment is printed and
     * skipped, and the sign goes ahead without it.
     */
    private void submitTaskAction(Intent data) {
        Map<String, Object> params = new HashMap<>();
        String url;
        String operationCommand;
        if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
            url = HttpUtil.Url_Api_List_Item_Deliver_Dispatch;
            operationCommand = HttpUtil.CMD_DO_DELIVER;
        } else if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
            url = HttpUtil.Url_Api_List_Item_Sign_Dispatch;
            operationCommand = HttpUtil.CMD_DO_SIGN;
            try {
                Bundle bundle = data.getExtras();
                String orderAttachment = bundle.getString("orderAttachment");
                if (orderAttachment != null && orderAttachment.length() > 0) {
                    List<Map<String, Object>> orderAttachments = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> attachment = (Map<String, Object>) JSON.parse(orderAttachment);
                    orderAttachments.add(attachment);
                    params.put("orderAttachments", orderAttachments);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            return;
        }
        // The request always carries the whole dispatch plus the command, so deliver and sign
        // apply to the dispatch, not to a single row.
        params.put("orderDispatch", dispatch.convertToMap(-1));
        params.put("operationCommand", operationCommand);
        HttpUtil.postAsyncWithBaseParams(this, url, params, new StringCallback() {
            @Override
            public void onError(Call request, Exception e, int id) {
                // Only a toast is shown; no reload follows, so the button and list keep their
                // state.
                Toast.makeText(SingleTaskDetailActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            public void handleResponse(String response, int id) {
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }
                // Logs the decrypted body, so encrypted and plain modes produce the same log
                // content.
                LogUtil.info(TitleActivity.TAG, "****response**" + response);
                if (!SpdUtil.isEmpty(response)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                    boolean sessionOk = UserSession.getInstance().checkSession(SingleTaskDetailActivity.this, result);
                    if (sessionOk) {
                        if (!SpdUtil.isEmpty(result) && !SpdUtil.isEmpty(result.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(result.get("exeFlag"));
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                // currentTask has not been reloaded yet, so the toast matches the
                                // status the action was sent for.
                                if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                                    Toast.makeText(SingleTaskDetailActivity.this, "发车成功", Toast.LENGTH_SHORT).show();
                                } else if (currentTask.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN)
                                {
                                    Toast.makeText(SingleTaskDetailActivity.this, "签收成功", Toast.LENGTH_SHORT).show();
                                    // The sign sound plays only when the hint-sound preference is
                                    // exactly "1".
                                    if (PreferencesUtil.playHintSound().equals("1")) {
                                        SpdUtil.playMedia(SingleTaskDetailActivity.this, R.raw.qianshou);
                                    }
                                }
                                // what = 1 makes the handler show the whole-order label again
                                // ("整单发车" or "整单签收") after a successful action; the reload
                                // then sets the button for the task's new status.
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                                loadOrderDetail();
                            } else {
                                // A refused action shows the server's message, if any, and does
                                // not reload the detail.
                                String message = SpdUtil.toString(result.get("message"));
                                if (message != null && message.length() > 0) {
                                    showMessage(message);
                                }
                            }
                        } else {
                            Toast.makeText(SingleTaskDetailActivity.this, "返回信息有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(SingleTaskDetailActivity.this, "没有返回信息", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Starts the camera screen with request code 1001, the code onActivityResult routes to
     * onCameraResult. The dispatch and task numbers and the button name go along as extras, and
     * attachmentType is passed as "6".
     */
    private void openWaterCamera(OrderDispatch dispatch) {
        Intent intent = new Intent(WaterCameraActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", dispatch.dispatchNo);
        intent.putExtra("taskNo", currentTask.taskNo);
        intent.putExtra("attachmentType", "6");
        intent.putExtra("action", currentTask.getDispatchButtonName());
        startActivityForResult(intent, 1001);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
