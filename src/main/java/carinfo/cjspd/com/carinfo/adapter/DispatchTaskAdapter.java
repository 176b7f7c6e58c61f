/*
 * Shows each OrderTask of one OrderDispatch as a list row with status, description, address,
 * phone, exception, feedback and action buttons, plus an expandable inner list of the task's goods
 * drawn by the nested GoodsAdapter. bindTaskView derives a goods stage from the task status and
 * writes it into the shared OrderGoods objects. It also sizes the inner list to its full content
 * height. The action button posts a deliver or sign request through submitTask. Signing may first
 * open the camera, keeping the task and row in pendingTask and pendingPosition until onSignResult
 * resumes the submit. The caller's Handler receives what 0, with arg1 telling whether every goods
 * count is full, and what 1 after a successful submit.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.activity.FeekbackActivity;
import carinfo.cjspd.com.carinfo.activity.SingleTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.base.BaseActivity;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.OrderDispatch;
import carinfo.cjspd.com.carinfo.bean.OrderGoods;
import carinfo.cjspd.com.carinfo.bean.OrderTask;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.dialog.GoodsNumberDialog;
import carinfo.cjspd.com.carinfo.dialog.RevertDialog;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;
import com.alibaba.fastjson.JSON;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchTaskAdapter extends BaseAdapter {
    /**
     * Holds the same list object as dispatch.orderTaskList, not a copy, so rows read that list
     * directly; it is replaced together with dispatch in setDispatch.
     */
    public List<OrderTask>            taskList;


    private BaseActivity              activity;
    private ListView                  listView;
    private View                      rootView;
    private OrderDispatch             dispatch;
    /**
     * Caller-supplied Handler that receives this adapter's what 0 and what 1 messages and is also
     * passed on to RevertDialog.
     */
    private Handler handler;

    /**
     * data must be non-null because its orderTaskList is read here; getCount and getView later
     * read whatever list that field referred to at this moment.
     */
    public DispatchTaskAdapter(BaseActivity a, View rootView, ListView listview, OrderDispatch data,
                               Handler handler) {
        activity = a;
        listView = listview;
        dispatch = data;
        taskList = dispatch.orderTaskList;
        this.rootView = rootView;
        this.handler = handler;
    }

    /**
     * Replaces the dispatch and its taskList together, so submitTask builds its request from the
     * same list whose positions the rows show.
     */
    public void setDispatch(OrderDispatch data) {
        // Nothing is notified here, so rows keep showing the old tasks until the caller calls
        // notifyDataSetChanged.
        dispatch = data;
        taskList = data.orderTaskList;

    }

    @Override
    public int getCount() {
        // Returns 0 for a list that SpdUtil.isEmpty rejects or that has no items, so a dispatch
        // without tasks shows no rows.
        if (!SpdUtil.isEmpty(taskList) && taskList.size() > 0) {
            return taskList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View detailTaskView = convertView;
        // Inflating against parent with attachToRoot false gives the cell the parent's layout
        // params without adding it; the holder is created once per inflated view and stored as its
        // tag.
        if (detailTaskView == null) {
            detailTaskView = LayoutInflater.from(activity).inflate(
                    R.layout.cell_detail_task, parent, false);
            TaskViewHolder holder = new TaskViewHolder(detailTaskView);
            holder.position = position;
            detailTaskView.setTag(holder);
        }
        // A recycled convertView may have shown another position, so holder.position is refreshed
        // on every bind; click listeners read it at click time as the row index sent to the
        // server.
        if (detailTaskView != null && detailTaskView.getTag() instanceof TaskViewHolder) {
            TaskViewHolder holder = (TaskViewHolder) detailTaskView.getTag();
            holder.position = position;
            bindTaskView(holder, taskList.get(position));
        }
        return detailTaskView;
    }

    /**
     * Resumes a sign that went through the camera: the camera result intent supplies the
     * attachment. If no sign click stored a task first, pendingTask is null and submitTask sends
     * nothing.
     */
    public void onSignResult(Intent intent) {
        submitTask(pendingTask, pendingPosition, intent);
    }

    /**
     * One slot only: a second sign click before the camera result arrives overwrites the task and
     * row of the first.
     */
    private OrderTask pendingTask;
    private int pendingPosition;

    /**
     * Fills one task row, rebuilds its goods adapter and sets every click listener anew on each
     * bind, so listeners always capture the task currently shown in this holder.
     */
    public void bindTaskView(final TaskViewHolder holder, final OrderTask task) {
        if (holder != null && task != null) {
            int taskGoodsStatus;
            boolean allowEditGoods;
            // Maps the task status to a goods stage: deliver and sign make goods editable, and any
            // other status uses the feedback stage with no editing.
            if (task.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                taskGoodsStatus = OrderGoods.TASK_STATUS_DELIVER;
                holder.actionButton.setText("发车");

                holder.goodsTitleRight.setText("实发");
                holder.actionLayout.setVisibility(View.VISIBLE);

                holder.goodsBottomHint.setVisibility(View.VISIBLE);
                holder.goodsBottomHint.setText("修改数量时视部分发车");

                allowEditGoods = true;

            } else if (task.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                taskGoodsStatus = OrderGoods.TASK_STATUS_SIGN;
                holder.actionButton.setText("签收");

                holder.goodsTitleRight.setText("实签");
                holder.actionLayout.setVisibility(View.VISIBLE);

                holder.goodsBottomHint.setVisibility(View.VISIBLE);
                holder.goodsBottomHint.setText("修改数量时视部分签收");

                allowEditGoods = true;
            } else {
                taskGoodsStatus = OrderGoods.TASK_STATUS_FEEKBACK;
                holder.goodsTitleRight.setText("实发/实签");
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.GONE);
                holder.goodsBottomHint.setVisibility(View.GONE);

                allowEditGoods = false;
            }


            // Both start hidden on every bind; the action layout is shown again only by the
            // checkHiddenAction and view-role branch further down.
            holder.actionLayout.setVisibility(View.GONE);
            holder.goodsBottomHint.setVisibility(View.GONE);

            holder.taskNoView.setText(task.getShowNo());
            String taskStatusText = task.getTaskStatusName();
            holder.statusView.setText(taskStatusText);

//            任务信息
            if (task.distributionType.equals("30")) {
                // When distributionType is "30" only the package count shows, for example "12件";
                // otherwise the volume from getGrossCube is appended, giving "12件 体积3.5m³".
                holder.descriptionView.setText(task.grossPackages + "件");
            } else {
                holder.descriptionView
                        .setText(task.grossPackages + "件" + " 体积" + task.getGrossCube() + "m³");
            }

            holder.addressView.setText(task.podAdress);
            // Tapping the row body opens the single-task detail for result with "allowAction" set
            // to "prohibit"; both orderType and orderStatus carry taskStatus.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The intent's action is the activity's simple class name, so Android resolves
                    // it only through an intent filter declaring that action string.
                    Intent intent = new Intent(SingleTaskDetailActivity.class.getSimpleName());
                    intent.putExtra("dispatchNo", task.dispatchNo);
                    intent.putExtra("taskNo", task.taskNo);
                    intent.putExtra("orderType", task.taskStatus);
                    intent.putExtra("orderStatus", task.taskStatus);
                    intent.putExtra("allowAction", "prohibit");
                    activity.startActivityForResult(intent,
                            SingleTaskDetailActivity.REQUEST_CODE_SINGLE_TASK);
                    activity.overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }
            });

            // An empty trimmed pickup phone hides the call button and its divider with INVISIBLE,
            // which keeps their space in the row layout.
            if (task.getTrimPickupTel().length() == 0) {
                holder.telButton.setVisibility(View.INVISIBLE);
                holder.telDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.telButton.setVisibility(View.VISIBLE);
                holder.telDivider.setVisibility(View.VISIBLE);
            }

            holder.telButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Any exception from placing the call is only printed, so a failed call leaves
                    // the row unchanged without a message to the user.
                    try {
                        String phone = task.getTrimPickupTel();
                        SpdApplication.callPhone(activity,phone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (OrderTask.TASK_STATUS_FEEKBACK == task.currentTaskStatus()) {
                holder.revertTextLayout.setVisibility(View.GONE);
            } else {
                holder.revertTextLayout.setVisibility(View.VISIBLE);
            }
            // 异常申请
            holder.reserveButton.setTag(task);
            // The task is read back from the button's tag and passed, with the caller's handler,
            // to RevertDialog for the exception request.
            holder.reserveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OrderTask reserveTask = (OrderTask) v.getTag();
                    RevertDialog dialog = new RevertDialog(activity, reserveTask.dispatchNo,
                            reserveTask.taskNo, reserveTask.getRevertName(),handler);
                    dialog.show();
                }
            });
            holder.revertTextLayout.setVisibility(View.GONE);

            // 客户任务的执行按钮
            if (task.checkHiddenAction()) {
                // Tasks whose checkHiddenAction returns true never show an action button; the else
                // branch also hides it for view-role users.
                holder.actionLayout.setVisibility(View.GONE);
            } else if(!PreferencesUtil.isViewRole()) {
                holder.actionLayout.setVisibility(View.VISIBLE);
                String buttonName = task.getDispatchButtonName();
                // The label comes from the task itself, overriding the "发车" or "签收" text set above
                // for the deliver and sign stages.
                holder.actionButton.setText(buttonName);
                holder.actionButton.setTag(task);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The task comes from the button's tag, which this bind has just set, so
                        // it matches the row the holder currently shows.
                        OrderTask task = (OrderTask) v.getTag();
                        // 签收
                        if (task.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                            // Stored before the camera opens so onSignResult can submit the same
                            // task and row once the photo result comes back.
                            pendingTask = task;
                            pendingPosition = holder.position;
                            // When the Without_Call_Camara setting is "true", signing is submitted
                            // at once with a null intent, so the request carries no attachments.
                            if (SpdUtil.Without_Call_Camara.equals("true")) {
                                submitTask(task, holder.position, null);
                            }else {
                                startCamera(task);
                            }
                        } else {
                            // Deliver goes straight to the server; any other status reaches
                            // submitTask too, which returns without a request for statuses other
                            // than deliver and sign.
                            submitTask(task, holder.position, null);
                        }
                    }
                });
            }else {
                holder.actionLayout.setVisibility(View.GONE);
            }

            // View-role users get neither the feedback button nor the action button, so their rows
            // are read-only apart from the detail, phone and exception actions.
            if (PreferencesUtil.isViewRole()) {
                holder.feedbackButton.setVisibility(View.GONE);
            }else {
                holder.feedbackButton.setVisibility(View.VISIBLE);
            }
            holder.feedbackButton.setTag(task);
            holder.feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderTask task = (OrderTask) v.getTag();

                    // The feedback screen receives the task keys, the current button name as
                    // "action" and the numeric currentTaskStatus as a string under "index".
                    Intent nextIntent = new Intent(FeekbackActivity.class.getSimpleName());
                    nextIntent.putExtra("orderType",OrderTask.OrderTask_TASK);
                    nextIntent.putExtra("dispatchNo", task.dispatchNo);
                    nextIntent.putExtra("taskNo", task.taskNo);
                    nextIntent.putExtra("action", task.getDispatchButtonName());
                    nextIntent.putExtra("index",String.valueOf(task.currentTaskStatus()));
                    activity.startActivity(nextIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            holder.arrowLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Expands when the goods area is hidden in either way and collapses otherwise;
                    // both paths change the inner list's height as well as the area's visibility.
                    if (holder.goodsLayout.getVisibility() == View.INVISIBLE
                            || holder.goodsLayout.getVisibility() == View.GONE) {
                        holder.goodsLayout.setVisibility(View.VISIBLE);
                        holder.arrowButton.setBackgroundResource(R.drawable.arrow_up);
                        int totalHeight = 0;
                        for (int i = 0; i < holder.goodsAdapter.getCount(); i++) {
                            View listItem = holder.goodsAdapter.getView(i, null, holder.goodsListView);
                            // measure(0, 0) passes MeasureSpec.UNSPECIFIED for width and height,
                            // so each goods row reports its natural height with no parent limit.
                            listItem.measure(0, 0);
                            totalHeight += listItem.getMeasuredHeight() * 1;
                        }
                        // For 3 goods rows measuring 40 px each and a 2 px divider, the height
                        // becomes 120 + 2 × 2 = 124 px, enough to show every row without inner
                        // scrolling.
                        ViewGroup.LayoutParams params = holder.goodsListView.getLayoutParams();
                        // With no goods there is no divider, so the height is 0.
                        params.height = totalHeight + (holder.goodsListView.getDividerHeight() * Math.max(0, holder.goodsAdapter
                                .getCount() - 1));
                        holder.goodsListView.setLayoutParams(params);
                        holder.goodsListView.requestLayout();
                        holder.goodsLayout.requestLayout();
                        holder.container.requestLayout();
                        // The outer list is asked to lay out again as well, since the row holding
                        // this goods list has changed height.
                        listView.requestLayout();
                    } else {
                        // Collapsing sets the inner list to height 0 and makes the area INVISIBLE
                        // first, then turns it GONE 50 ms later.
                        holder.arrowButton.setBackgroundResource(R.drawable.arrow_down);
                        ViewGroup.LayoutParams params = holder.goodsListView.getLayoutParams();
                        params.height = 0;
                        holder.goodsListView.setLayoutParams(params);
                        holder.goodsLayout.requestLayout();
                        holder.goodsLayout.setVisibility(View.INVISIBLE);
                        // new Handler() binds to the looper of the thread running this click, the
                        // UI thread, so the delayed visibility change also runs there.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                holder.goodsLayout.setVisibility(View.GONE);
                            }
                        }, 50);
                    }
                }
            });

            // This writes into the shared OrderGoods objects. Each goods item's taskStatus and
            // editable flag are set from the task status on every bind; the this-time count starts
            // from the full count only when the goods enter the stage, so a count edited in the
            // dialog survives the row being bound again.
            for (int i = 0; i < task.orderGoodsList.size(); i++) {
                OrderGoods goods = task.orderGoodsList.get(i);
                boolean enteringStage = goods.taskStatus != taskGoodsStatus;
                if (taskGoodsStatus == OrderGoods.TASK_STATUS_DELIVER) {
                    goods.taskStatus = OrderGoods.TASK_STATUS_DELIVER;
                    if (enteringStage) goods.thisTimePackages = goods.actionPackages();
                } else if (taskGoodsStatus == OrderGoods.TASK_STATUS_SIGN) {
                    goods.taskStatus = OrderGoods.TASK_STATUS_SIGN;
                    if (enteringStage) goods.thisTimePackages = goods.actionPackages();
                } else {
                    goods.taskStatus = OrderGoods.TASK_STATUS_FEEKBACK;
                    // The feedback stage always reloads the count from signPackages, overwriting
                    // any earlier edit, since no editing is allowed in this stage.
                    goods.thisTimePackages = goods.signPackages;
                }
                goods.allowEdit = allowEditGoods;

            }
            // A fresh GoodsAdapter is built over the task's own goods list on every bind, so the
            // dialog's edits to those OrderGoods show up after notifyDataSetChanged.
            holder.goodsAdapter = new GoodsAdapter(activity, holder.goodsListView,
                    task.orderGoodsList);
            // Repeats the expand handler's sum at bind time so the inner list already has its full
            // content height, whether the goods area is shown or hidden.
            int totalHeight = 0;
            for (int i = 0; i < holder.goodsAdapter.getCount(); i++) {
                View listItem = holder.goodsAdapter.getView(i, null, holder.goodsListView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() * 1;
            }
            ViewGroup.LayoutParams params = holder.goodsListView.getLayoutParams();
            params.height = totalHeight + (holder.goodsListView.getDividerHeight() * Math.max(0, holder.goodsAdapter
                    .getCount() - 1));
            holder.goodsListView.setLayoutParams(params);
            holder.goodsListView.requestLayout();
            holder.goodsLayout.requestLayout();
            holder.container.requestLayout();

            holder.goodsListView.setAdapter(holder.goodsAdapter);

            holder.goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A goods count can be edited only when the stage allows it (deliver or sign)
                    // and the task's allowModifyGodsNumber also agrees; otherwise the tap does
                    // nothing.
                    OrderGoods orderGoods = task.orderGoodsList.get(position);
                    boolean allowModifyGodsNumber = task.allowModifyGodsNumber();
                    if (orderGoods.allowEdit && allowModifyGodsNumber) {
                        GoodsNumberDialog dialog = new GoodsNumberDialog(activity, orderGoods,
                                new Handler() {
                                    public void handleMessage(Message msg) {
                                        int selectedIndex = (Integer) msg.obj;
                                        // After an edit, every goods item of the task is checked
                                        // again: with counts 5 of 5 and 3 of 4 the loop stops at
                                        // the second item and sends arg1 0, and with every count
                                        // full it sends arg1 1.
                                        boolean isAllPackages = true;
                                        for (int i = 0; i < task.orderGoodsList.size(); i++) {
                                            OrderGoods goods = task.orderGoodsList.get(i);
                                            if (goods.thisTimePackages != goods.actionPackages()) {
                                                isAllPackages = false;
                                                break;
                                            }
                                        }
                                        Message notify = new Message();
                                        notify.what = 0;
                                        notify.arg1 = isAllPackages ? 1 : 0;
                                        handler.sendMessage(notify);
                                        // Rebinds the goods rows so an edited count turns red and
                                        // shows as "this time/full".
                                        holder.goodsAdapter.notifyDataSetChanged();
                                    }

                                });
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Builds one deliver or sign request for the task at row taskIndex and posts it
     * asynchronously; the response is handled on the callback, and nothing is sent for a null task
     * or any other status.
     */
    private void submitTask(final OrderTask task, int taskIndex, Intent intent) {
        if (task != null) {
            Map<String, Object> requestParams = new HashMap<>();
            String url = null;
            String operationCommand = null;
            if (task.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                url = HttpUtil.Url_Api_List_Item_Deliver_Dispatch;
                operationCommand = HttpUtil.CMD_DO_DELIVER;
            } else if (task.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                url = HttpUtil.Url_Api_List_Item_Sign_Dispatch;
                operationCommand = HttpUtil.CMD_DO_SIGN;
                // 不调用相机时没有附件
                String attachments = intent != null && intent.getExtras() != null
                        ? intent.getExtras().getString("orderAttachment") : null;
                // The "orderAttachment" extra must hold one JSON object; it is sent as a
                // single-item list under "orderAttachments", and a null or empty extra leaves the
                // key out.
                if (attachments != null && attachments.length() > 0) {
                    List<Map<String, Object>> orderAttachments = new ArrayList<>();
                    orderAttachments.add((Map<String, Object>) JSON.parse(attachments));
                    requestParams.put("orderAttachments", orderAttachments);
                }
            } else {
                return;
            }
            // The whole dispatch is serialized by convertToMap, with taskIndex telling it which
            // task row is being acted on.
            Map<String, Object> dispatchMap = dispatch.convertToMap(taskIndex);
            requestParams.put("orderDispatch", dispatchMap);
            requestParams.put("operationCommand", operationCommand);

            // postAsyncWithBaseParams sends the request with the activity's base parameters;
            // onError only shows "网络出错" and sends no Handler message.
            HttpUtil.postAsyncWithBaseParams(activity, url, requestParams,
                    new StringCallback() {
                        @Override
                        public void onResponse(String response,int requestCode) {
                            handleResponse(response, requestCode);
                        }

                        @Override
                        public void onError(Call request, Exception e, int requestCode) {
                            Toast.makeText(activity, "网络出错", Toast.LENGTH_SHORT).show();
                        }

                        public void handleResponse(String response, int requestCode) {
                            // When AES encryption of the API is switched on, the body is decrypted
                            // before it is logged or parsed.
                            if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                                response = AESUtil.decrypt(response);
                            }
                            LogUtil.info("MultiTaskDetailAdapter", "****response**" + response);
                            if (!SpdUtil.isEmpty(response)) {
                                Map<String, Object> responseMap = (Map<String, Object>) JSON
                                        .parse(response);
                                // checkSession decides from the parsed map whether processing
                                // continues; when it returns false no toast or message follows
                                // here.
                                if (UserSession.getInstance().checkSession(activity,responseMap)) {
                                    if (!SpdUtil.isEmpty(responseMap) && !SpdUtil.isEmpty(responseMap
                                            .get("exeFlag"))) {
                                        // exeFlag is converted with SpdUtil.toBoolean; a missing
                                        // exeFlag shows "返回信息有误", and a false one shows the
                                        // server's message if there is one.
                                        Boolean flag = SpdUtil.toBoolean(responseMap
                                                .get("exeFlag"));
                                        if (!SpdUtil.isEmpty(flag) && flag) {
                                            // The task status is read again at response time to
                                            // choose the success toast, so the toast matches the
                                            // status the task has now.
                                            if (task.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER) {
                                                Toast.makeText(activity, "发车成功", Toast.LENGTH_SHORT).show();
                                            } else if (task.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN) {
                                                Toast.makeText(activity, "签收成功", Toast.LENGTH_SHORT).show();
                                                // The sign sound plays only when the hint-sound
                                                // preference is exactly "1".
                                                if (PreferencesUtil.playHintSound().equals("1")){
                                                    SpdUtil.playMedia(activity,R.raw.qianshou);
                                                }
                                            }
                                            // what 1 is sent for every successful deliver or sign,
                                            // whatever toast was shown.
                                            Message notify = new Message();
                                            notify.what = 1;
                                            handler.sendMessage(notify);

                                        } else {
                                            // A failed operation shows the server's "message"
                                            // text, and stays silent when that text is null or
                                            // empty.
                                            String message = SpdUtil.toString(responseMap.get
                                                    ("message"));
                                            if (message != null && message.length() > 0) {
                                                Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(activity, "返回信息有误", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            } else {
                                // An empty response body skips parsing and only shows "没有返回信息".
                                Toast.makeText(activity, "没有返回信息", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Opens the watermark camera for the sign photo, passing the task keys and the current button
     * name as "action".
     */
    private void startCamera(OrderTask task) {
        Intent intent = new Intent(WaterCameraActivity.class.getSimpleName());
        intent.putExtra("dispatchNo", task.dispatchNo);
        intent.putExtra("taskNo", task.taskNo);
        //签收的标识
        intent.putExtra("attachmentType", "6");
        intent.putExtra("action", task.getDispatchButtonName());
        // The result comes back to the activity's onActivityResult under request code 1001, which
        // is where the intent for onSignResult originates.
        activity.startActivityForResult(intent, 1001);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Caches the row's views once per inflated cell, together with the inner goods adapter and the
     * position the cell shows now.
     */
    private class TaskViewHolder {
        /**
         * Set on creation and again on every getView, so it always holds the row this recycled
         * view currently represents.
         */
        public int position;
        LinearLayout            container;
        RelativeLayout          contentLayout;
        public TextView         taskNoView;
        public TextView         statusView;
        public TextView         descriptionView;
        public TextView         addressView;
        public TextView         exceptionView;
        public Button actionButton;
        public Button feedbackButton;
        public Button reserveButton;
        public Button telButton;
        public TextView         telDivider;
        public Button arrowButton;

        RelativeLayout          revertLayout;
        RelativeLayout          revertTextLayout;
        RelativeLayout          arrowLayout;
        RelativeLayout          actionLayout;
        RelativeLayout          feedbackLayout;
        LinearLayout            goodsLayout;
        ListView                goodsListView;
        GoodsAdapter            goodsAdapter;

        TextView goodsTitleRight;
        TextView goodsBottomHint;

        public TaskViewHolder(View view) {
            container = (LinearLayout) view.findViewById(R.id.cell_detail_task_container);
            contentLayout = (RelativeLayout) view.findViewById(R.id.cell_detail_ll);
            taskNoView = (TextView) view.findViewById(R.id.cell_detail_taskNo);
            statusView = (TextView) view.findViewById(R.id.cell_detail_task_status);
            descriptionView = (TextView) view.findViewById(R.id.cell_detail_description);
            addressView = (TextView) view.findViewById(R.id.cell_detail_address_text);
            exceptionView = (TextView) view.findViewById(R.id.cell_detail_exception_status);
            actionButton = (Button) view.findViewById(R.id.cell_detail_action_button);
            feedbackButton = (Button) view.findViewById(R.id.task_detail_feekback_button);
            reserveButton = (Button) view.findViewById(R.id.cell_detail_reserve_button);
            telButton = (Button) view.findViewById(R.id.cell_detail_tel_button);
            telDivider = (TextView) view.findViewById(R.id.cell_detail_task_tel_div);
            arrowButton = (Button) view.findViewById(R.id.cell_detail_arrow_button);
            revertLayout = (RelativeLayout) view.findViewById(R.id.cell_detail_revert_ll);
            revertTextLayout = (RelativeLayout) view.findViewById(R.id.cell_detail_revert_ll);
            arrowLayout = (RelativeLayout) view.findViewById(R.id.cell_detail_arrow_ll);
            actionLayout = (RelativeLayout) view.findViewById(R.id.cell_task_action_ll);
            feedbackLayout = (RelativeLayout) view.findViewById(R.id.cell_detail_feekback_ll);
            goodsLayout = (LinearLayout) view.findViewById(R.id.cell_detail_gods_ll);
            // New cells start with the goods area collapsed; bindTaskView sizes the inner list but
            // leaves this visibility alone.
            goodsLayout.setVisibility(View.GONE);
            goodsListView = (ListView) goodsLayout.findViewById(R.id.cell_detail_task_listview);
            // Keeps the inner list at least 50 px tall even when the computed content height is
            // smaller, for example 0 for a task without goods.
            goodsListView.setMinimumHeight(50);

            container.requestLayout();

            goodsTitleRight = (TextView) goodsLayout.findViewById(R.id.cell_detail_gods_title_right);
            goodsBottomHint = (TextView) goodsLayout.findViewById(R.id.cell_detail_gods_bottom_hint);
        }
    }

    /**
     * Draws one task's goods rows from the shared OrderGoods list, showing counts according to
     * each item's taskStatus and allowEdit as set by bindTaskView.
     */
    public class GoodsAdapter extends BaseAdapter {
        private Activity activity;
        private ListView    listView;
        public List<OrderGoods> goodsList;

        public GoodsAdapter(Activity a, ListView listview, List<OrderGoods> data) {
            activity = a;
            listView = listview;
            goodsList = data;
        }

        @Override
        public int getCount() {
            // Returns 0 for a goods list that SpdUtil.isEmpty rejects or that has no items, so a
            // task without goods draws no rows.
            if (!SpdUtil.isEmpty(goodsList) && goodsList.size() > 0) {
                return goodsList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View goodsConvertView = convertView;
            if (goodsConvertView == null) {
                goodsConvertView = LayoutInflater.from(activity).inflate(
                        R.layout.cell_gods, parent, false);
                GoodsViewHolder holder = new GoodsViewHolder(goodsConvertView);
                goodsConvertView.setTag(holder);
            }
            GoodsViewHolder holder = (GoodsViewHolder) goodsConvertView.getTag();
            if (holder instanceof GoodsViewHolder) {
                bindGoodsView(holder, goodsList.get(position));
            }
            return goodsConvertView;
        }

        /**
         * Shows the goods name and a count whose form depends on the stage: the this-time count
         * for deliver and sign, the delivered and signed counts for feedback.
         */
        public void bindGoodsView(GoodsViewHolder holder, OrderGoods goods) {
            if (holder != null && goods != null) {
                holder.nameView.setText(goods.commodityName);

                if (goods.taskStatus == OrderGoods.TASK_STATUS_DELIVER
                        || goods.taskStatus == OrderGoods.TASK_STATUS_SIGN) {
                    if (goods.allowEdit) {
                        // An edited count shows in red as "this time/full", for example "3/5";
                        // when it still equals actionPackages it shows in black alone, for example
                        // "5".
                        if (goods.thisTimePackages != goods.actionPackages()) {
                            holder.nameView.setTextColor(Color.RED);
                            holder.numberView.setTextColor(Color.RED);
                            holder.numberView.setText(goods.thisTimePackages
                                    + "/" + goods.actionPackages());
                        } else {
                            holder.nameView.setTextColor(Color.BLACK);
                            holder.numberView.setTextColor(Color.BLACK);
                            holder.numberView.setText("" + goods.thisTimePackages);
                        }
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.INVISIBLE);
                    }
                    holder.arrowView.setVisibility(View.INVISIBLE);
                } else {

                    // The feedback stage shows delivered over signed packages, for example "5/4",
                    // and leaves the text colour as it was.
                    holder.arrowView.setVisibility(View.INVISIBLE);
                    holder.numberView.setText(goods.deliverPackages + "/"
                            + goods.signPackages);
                }
            }
        }

        /**
         * Caches the name, count and arrow views of one goods cell.
         */
        private class GoodsViewHolder {
            public TextView  nameView;
            public TextView  numberView;
            public ImageView arrowView;

            public GoodsViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.cell_gods_name);
                numberView = (TextView) view
                        .findViewById(R.id.cell_gods_number);
                arrowView = (ImageView) view
                        .findViewById(R.id.cell_gods_number_arrow);
            }
        }
    }
}
