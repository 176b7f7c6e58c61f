/*
 * Shows one dispatch order: a header with the order number, route field and update time, above a
 * list driven by DispatchTaskAdapter. It also lets the user run the deliver or sign operation for
 * the whole order. loadDetail posts the order type, number and status taken from the launching
 * intent, stores the returned orderDispatch in dispatch and calls refreshView. Pull-to-refresh,
 * handler message 1 and most activity results call loadDetail again. For signing, the action
 * button either submits directly or first opens the camera screen and submits with its attachment
 * once that result returns. dispatch is null until the first load and after a failed one.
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
import carinfo.cjspd.com.carinfo.adapter.DispatchTaskAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;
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

/**
 * 派车单详情
 */

public class MultiTaskDetailActivity extends TitleActivity {

    /**
     * Request code used when opening the camera screen. onActivityResult sends a RESULT_OK under
     * this code to submitOperation instead of reloading.
     */
    public static int requestCode = 1002;

    private String orderType;
    private String orderStatus;

    private String dispatchNo;
    private String taskNo;

    /**
     * Raw sound id from the launching intent; it is parsed to an int and played only when hint
     * sounds are enabled.
     */
    private String soundId;

    /**
     * Latest order from the server. The button click, the feedback menu and submitOperation all
     * read its current status.
     */
    private OrderDispatch dispatch;
    private View rootView;
    private RefreshListView listView;
    private View headerView;
    private View footerView;

    private DispatchTaskAdapter adapter;
    private TextView taskNoText;
    private TextView directionText;
    private TextView timeText;
    private Button actionButton;

    /**
     * Passed to the adapter in refreshView. Message 0 relabels the action button: arg1 0 picks the
     * partial-order labels and arg1 1 the whole-order labels, for the deliver or sign status, and
     * any other status hides it. The view role hides the button in every case. Message 1 reloads
     * the detail; submitOperation sends it after a successful submit.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (msg.arg1 == 0) {
                    if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_DELIVER) {
                        actionButton.setText("部分发车");
                        actionButton.setVisibility(View.VISIBLE);
                    } else if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_SIGN) {
                        actionButton.setText("部分签收");
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                } else if (msg.arg1 == 1) {
                    if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_DELIVER) {
                        actionButton.setText("整单发车");
                        actionButton.setVisibility(View.VISIBLE);
                    } else if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_SIGN) {
                        actionButton.setText("整单签收");
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }
                if (PreferencesUtil.isViewRole()) {
                    actionButton.setVisibility(View.GONE);
                }

            } else if (msg.what == 1) {
                loadDetail();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_task_detail);
        initViews();

        setTitle("派车单");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_feekback, true);

        Bundle bundle = getIntent().getExtras();
        dispatchNo = bundle.getString("dispatchNo");
        taskNo = bundle.getString("taskNo");
        orderType = bundle.getString("orderType");
        orderStatus = bundle.getString("orderStatus");
        soundId = bundle.getString("soundId");

        // Playback needs three things: the hint-sound setting equal to 1, a non-empty id, and a
        // parsed value above 0. An id of 0, for example, plays nothing.
        if (PreferencesUtil.playHintSound().equals("1")) {
            if (soundId.length() > 0) {
                int sound_id = Integer.valueOf(soundId);
                if (sound_id > 0)
                    SpdUtil.playMedia(this, sound_id);
            }
        }

        loadDetail();
    }

    private void initViews() {
        rootView = findViewById(R.id.activity_multi_task_detail);
        listView = (RefreshListView) findViewById(R.id.activity_multi_task_detail_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header carries the order fields and the action button and scrolls with the list. It
        // is added here, before refreshView calls setAdapter.
        headerView = inflater.inflate(R.layout.cell_detail_task_deader, null);
        listView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.cell_footer, null);
        listView.addFooterView(footerView);

        taskNoText = (TextView) headerView.findViewById(R.id.cell_detail_header_taskNo);
        directionText = (TextView) headerView.findViewById(R.id.cell_detail_header_direction);
        timeText = (TextView) headerView.findViewById(R.id.cell_detail_header_time);
        actionButton = (Button) headerView.findViewById(R.id.cell_detail_header_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deliver status submits at once. Sign status also submits at once when the
                // no-camera flag is the string true. Otherwise it opens the camera, and the photo
                // comes back as an attachment through onActivityResult. Other statuses do nothing.
                if (dispatch.currentDispatchStatus() == OrderTask.TASK_STATUS_DELIVER) {
                    /* 点击发车 */
                    submitOperation(null);
                } else if (dispatch.currentDispatchStatus() == OrderTask.TASK_STATUS_SIGN) {
                    if ((SpdUtil.Without_Call_Camara.equals("true"))) {

                        /* 无摄像头的项目 */
                        submitOperation(null);
                    } else {
                        /* 点击签收 */
                        openWaterCamera(dispatch);
                    }
                }
            }
        });

    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

        // View-role users go to the feedback history. Others open the feedback form, which gets
        // the dispatch number, an empty task number, the button name and the status index only
        // when a dispatch is loaded.
        if (PreferencesUtil.isViewRole()) {
            Intent intent = new Intent(FeekbackHistoryActivity.class.getSimpleName());
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(FeekbackActivity.class.getSimpleName());
            intent.putExtra("orderType", OrderTask.OrderTask_DISPATCH);
            if (dispatch != null) {
                if (dispatch != null && dispatch.dispatchNo != null) {
                    intent.putExtra("dispatchNo", dispatch.dispatchNo);
                }
                intent.putExtra("taskNo", "");
                if (dispatch.getDispatchButtonName() != null) {
                    intent.putExtra("action", dispatch.getDispatchButtonName());
                }
                intent.putExtra("index", String.valueOf(dispatch.currentDispatchStatus()));
            }

            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: RESULT_OK under 1001 goes to the adapter first. Because 1001 is not this
        // class's request code, the detail also reloads. Under 1002, only RESULT_OK submits, and
        // nothing reloads here. Any other code reloads whatever the resultCode.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (adapter != null) {
                adapter.onSignResult(data);
            }
        }

        if (requestCode == MultiTaskDetailActivity.requestCode) {
            if (resultCode == RESULT_OK) {
                onAttachmentResult(data);
            }
        } else {
            this.loadDetail();
        }
    }

    private void loadDetail() {
        // Nothing is requested when there is no current user.
        if (!SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser())) {
            Map<String, Object> parameters = new HashMap<>();

            // The order is identified from the intent extras rather than from dispatch, so a
            // reload still works after a failed load has cleared dispatch.
            Map<String, String> viewOrderInfo = new HashMap<>();
            viewOrderInfo.put("orderType", orderType);
            viewOrderInfo.put("orderNo", dispatchNo);
            viewOrderInfo.put("orderStatus", orderStatus);
            parameters.put("viewOrderInfo", viewOrderInfo);

            HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Get_Order_Detail, parameters, new StringCallback() {

                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                public void handleResponse(String response, int id) {
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        response = AESUtil.decrypt(response);
                    }

                    if (!SpdUtil.isEmpty(response)) {
                        Map<String, Object> responseMap = (Map<String, Object>) JSON.parse(response);

                        // checkSession sees the parsed reply first; when it returns false the
                        // callback stops without touching the view.
                        if (!UserSession.getInstance().checkSession(MultiTaskDetailActivity.this, responseMap)) {
                            return;
                        }

                        if (!SpdUtil.isEmpty(responseMap) && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                            Boolean exeFlag = SpdUtil.toBoolean(responseMap.get("exeFlag"));
                            if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                                // Round-trips the nested value through a JSON string so fastjson
                                // can bind it to OrderDispatch.
                                dispatch = JSON.parseObject(JSON.toJSONString(responseMap.get("orderDispatch")), OrderDispatch.class);
                                refreshView();
                            } else {
                                // A failed load clears dispatch; refreshView then hides the
                                // action button and ends the pull, while the old header and list
                                // stay on screen.
                                dispatch = null;
                                refreshView();
                                String msg = SpdUtil.toString(responseMap.get("message"));
                                if (msg != null && msg.length() > 0) {
                                    Toast.makeText(MultiTaskDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(MultiTaskDetailActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MultiTaskDetailActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Call request, Exception e, int id) {
                    // refreshView is not reached on a network error, so the pull-to-refresh is
                    // ended here instead.
                    e.printStackTrace();
                    listView.onRefreshComplete(new Date());
                    showMessage("网络出错");
                }
            });
        }
    }

    /**
     * Without a dispatch it only hides the action button and ends the pull-to-refresh. The adapter
     * is created only on the first successful load. Later loads hand the new dispatch to the same
     * adapter and end the pull-to-refresh.
     */
    public void refreshView() {
        if (dispatch == null) {
            actionButton.setVisibility(View.GONE);
            listView.onRefreshComplete(new Date());
            return;
        }

        if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_DELIVER) {
            actionButton.setText("整单发车");
            actionButton.setVisibility(View.VISIBLE);
        } else if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_SIGN) {
            actionButton.setText("整单签收");
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        if (PreferencesUtil.isViewRole()) {
            actionButton.setVisibility(View.GONE);
        }

        // The header shows polName as the direction and updateDate as the time, as given by the
        // server.
        taskNoText.setText(dispatch.dispatchNo);
        String direction = dispatch.polName;
        directionText.setText(direction);
        timeText.setText(dispatch.updateDate);

        if (adapter == null) {
            adapter = new DispatchTaskAdapter(this, rootView, listView, dispatch, messageHandler);
            listView.setAdapter(adapter);
            // Pull-to-refresh is switched on only once the adapter exists, so it cannot start
            // before a first successful load.
            listView.setRefreshable(true, new Date());
            listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(RefreshListView refreshListView) {
                    loadDetail();
                }
            });
            listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {
            });
        } else {
            listView.onRefreshComplete(new Date());
            // The adapter got the old object in its constructor, so the new one is handed over
            // before notifyDataSetChanged redraws.
            adapter.setDispatch(dispatch);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with the camera screen's result, whose extras may carry the attachment JSON.
     */
    public void onAttachmentResult(Intent data) {
        submitOperation(data);
    }

    // 整单发车 / 整单签收
    private void submitOperation(final Intent intent) {

        Map<String, Object> parameters = new HashMap<>();
        String url = "";
        String operation = "";

        // The endpoint and command follow the current status. Any status other than deliver or
        // sign returns before a request is sent.
        if (dispatch.currentDispatchStatus() == OrderTask.TASK_STATUS_DELIVER) {
            /* 整单发车*/
            url = HttpUtil.Url_Api_List_Item_Deliver_Dispatch;
            operation = HttpUtil.CMD_DO_DELIVER;

        } else if (dispatch.currentDispatchStatus() == OrderTask.TASK_STATUS_SIGN) {
            /* 整单签收*/
            url = HttpUtil.Url_Api_List_Item_Sign_Dispatch;
            operation = HttpUtil.CMD_DO_SIGN;

            // Only the sign path reads the intent. A non-empty orderAttachment string is parsed as
            // one JSON object and sent as a one-element orderAttachments list. Any failure while
            // reading or parsing is caught, and the sign request is sent without attachments.
            if (intent != null) {
                try {
                    Bundle bundle = intent.getExtras();
                    final String orderAttachmentJsonString = bundle.getString("orderAttachment");

                    if (orderAttachmentJsonString != null && orderAttachmentJsonString.length() > 0) {

                        List<Map<String, String>> orderAttachments = new ArrayList<>();

                        Map<String, String> attachment = (Map<String, String>) JSON.parse(orderAttachmentJsonString);
                        orderAttachments.add(attachment);

                        parameters.put("orderAttachments", orderAttachments);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            return;
        }

        // The whole dispatch is sent as a map, together with the command chosen above.
        parameters.put("orderDispatch", dispatch.convertToMap(-1));
        parameters.put("operationCommand", operation);

        HttpUtil.postAsyncWithBaseParams(this, url, parameters, new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            public void handleResponse(String response, int id) {
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }

                LogUtil.info(TitleActivity.TAG, "****response**" + response);

                if (!SpdUtil.isEmpty(response)) {
                    Map<String, Object> responseMap = (Map<String, Object>) JSON.parse(response);

                    if (!UserSession.getInstance().checkSession(MultiTaskDetailActivity.this, responseMap)) {

                        return;
                    }

                    if (!SpdUtil.isEmpty(responseMap) && !SpdUtil.isEmpty(responseMap.get("exeFlag"))) {
                        Boolean exeFlag = SpdUtil.toBoolean(responseMap.get("exeFlag"));
                        if (!SpdUtil.isEmpty(exeFlag) && exeFlag) {
                            // dispatch has not been reloaded yet, so its status still matches the
                            // operation that was sent and selects the right success message.
                            if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_DELIVER) {
                                Toast.makeText(MultiTaskDetailActivity.this, "发车成功", Toast.LENGTH_SHORT).show();
                            } else if (dispatch.currentDispatchStatus() == OrderDispatch.TASK_STATUS_SIGN) {
                                Toast.makeText(MultiTaskDetailActivity.this, "签收成功", Toast.LENGTH_SHORT).show();
                                if (PreferencesUtil.playHintSound().equals("1")) {
                                    SpdUtil.playMedia(MultiTaskDetailActivity.this, R.raw.qianshou);
                                }
                            }

                            // The reload is queued through messageHandler rather than called
                            // directly, so it runs as a separate message after this callback
                            // returns.
                            Message message = new Message();
                            message.what = 1;
                            messageHandler.sendMessage(message);
                        } else {
                            String msg = SpdUtil.toString(responseMap.get("message"));
                            if (msg != null && msg.length() > 0) {
                                showMessage(msg);
                            }
                        }
                    } else {
                        Toast.makeText(MultiTaskDetailActivity.this, "返回信息有误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MultiTaskDetailActivity.this, "没有返回信息", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Call request, Exception e, int id) {
                Toast.makeText(MultiTaskDetailActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the camera screen for a result, passing the dispatch number, an empty task number,
     * attachment type 6 and the button name. Its result returns under this class's request code
     * and is then submitted.
     */
    private void openWaterCamera(OrderDispatch dispatch) {
        Intent intent = new Intent(WaterCameraActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", dispatch.dispatchNo);
        intent.putExtra("taskNo", "");
        intent.putExtra("attachmentType", "6");

        intent.putExtra("action", dispatch.getDispatchButtonName());
        this.startActivityForResult(intent, MultiTaskDetailActivity.requestCode);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
