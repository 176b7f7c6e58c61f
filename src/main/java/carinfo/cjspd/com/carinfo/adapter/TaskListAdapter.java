/*
 * Binds order rows to the cells of a ListView and wires each cell's buttons to order actions.
 * getView inflates a cell or reuses a recycled one, keeps its child views in a ViewHolder, and
 * fillHolder writes the order's texts, icons and visibilities. Each button is tagged with its
 * order, so the click handlers read the order back from the clicked view. The action button posts
 * a deliver or sign request at once. For sign it can first open the camera screen and park the
 * order in pendingOrder until the hosting activity passes the camera result to submitSign. A
 * successful request sends message what=1 to the handler the activity supplied.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import com.zhy.http.okhttp.callback.StringCallback;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.activity.FeekbackActivity;
import carinfo.cjspd.com.carinfo.activity.MultiTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.SingleTaskDetailActivity;
import carinfo.cjspd.com.carinfo.activity.WaterCameraActivity;
import carinfo.cjspd.com.carinfo.bean.ViewOrderInfo;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.dialog.RevertDialog;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Replaced by setOrders and read by getCount, getItem and getView, so it must be the same list
     * the ListView is currently showing.
     */
    public List<ViewOrderInfo> orders;
    private ListView listView;
    /**
     * The order whose sign action is waiting for a camera result. It is set only by the action
     * button's click handler, read by submitSign, and never cleared afterwards.
     */
    private ViewOrderInfo pendingOrder;
    /**
     * Also handed to every RevertDialog; submitOrderAction uses it to report success with what=1.
     */
    private Handler handler;

    public TaskListAdapter(Activity activity, ListView listView, List<ViewOrderInfo> orders, Handler handler) {
        this.activity = activity;
        this.listView = listView;
        this.orders = orders;
        this.handler = handler;
    }

    /**
     * Only swaps the reference; the ListView redraws with the new rows only after
     * notifyDataSetChanged is called.
     */
    public void setOrders(List<ViewOrderInfo> orders) {
        this.orders = orders;
    }


    /**
     * Runs on every bind, including recycled cells, so each visibility is set in both branches;
     * otherwise a row would keep the state left by the order shown before it.
     */
    public void fillHolder(ViewHolder holder, ViewOrderInfo showOrder) {
        if ((holder == null) || (showOrder == null))
            return;

        String orderNo = "" + showOrder.getShowNo();
        holder.orderNoText.setText(orderNo);

        String description = "";

        // Totals are shown while no task is used up, the remainder once some are. Example: gross
        // 5, remain 5, type "30" gives "共5单 12件"; gross 5, remain 3 gives "共5单 余留3单 ".
        if (showOrder.getGrossTasks().equals(showOrder.getRemainTasks())) {
            // Distribution type "30" leaves the cube volume out of the totals text.
            if (showOrder.getDistributionType().equals("30"))
                description = "共" + showOrder.getGrossTasks() + "单 " + showOrder.getGrossPackages() + "件";
            else
                description = "共" + showOrder.getGrossTasks() + "单 " + showOrder.getGrossPackages() + "件 体积" + showOrder.getGrossCube() + "m³";
        } else
            description = "共" + showOrder.getGrossTasks() + "单 余留" + showOrder.getRemainTasks() + "单 ";

        holder.descriptionText.setText(description);

        String direction = showOrder.getPolFreightAreaName() + " -> " + showOrder.getPodFreightAreaName();
        holder.directionText.setText(direction);

        String statusName = showOrder.getOrderStatusName();
        holder.statusText.setText(statusName);

        //显示异常
        String feedbackFlag = showOrder.feedbackFlag;
        // Both null and "0" mean no exception. INVISIBLE rather than GONE keeps the label's space,
        // so the row layout does not shift between orders.
        if (feedbackFlag != null && !feedbackFlag.equals("0")) {
            holder.exceptionText.setVisibility(View.VISIBLE);
        } else {
            holder.exceptionText.setVisibility(View.INVISIBLE);
        }

        int hintResId = showOrder.getHintStatusResourceId();
        holder.hintIcon.setBackgroundResource(hintResId);

        int styleResId = showOrder.getDistributionTypeIcon();
        holder.styleIcon.setBackgroundResource(styleResId);


        if (ViewOrderInfo.TASK_STATUS_FEEKBACK == showOrder.currentStatus()) {
            holder.revertLayout.setVisibility(View.GONE);
        } else {
            holder.revertLayout.setVisibility(View.VISIBLE);
        }

        // The listener reads the order from the view's tag at click time rather than from the
        // enclosing variable.
        holder.reserveButton.setTag(showOrder);
        holder.reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewOrderInfo showOrder = (ViewOrderInfo) view.getTag();
                RevertDialog revertDialog = new RevertDialog(activity, showOrder.getDispatchNo(), showOrder.getTaskNo(),showOrder.getRevertName() , handler);
                revertDialog.show();
            }
        });


        holder.revertLayout.setVisibility(View.GONE);
        // Users in the view role, and orders for which checkHiddenAction is true, get no action
        // button at all.
        if (showOrder.checkHiddenAction() || PreferencesUtil.isViewRole()) {
            holder.actionLayout.setVisibility(View.GONE);
        } else {
            holder.actionLayout.setVisibility(View.VISIBLE);
            String buttonName = showOrder.getDispatchButtonName();
            holder.actionButton.setText(buttonName);
            holder.actionButton.setTag(showOrder);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewOrderInfo showOrder = (ViewOrderInfo) view.getTag();
                    // Signing needs a photo unless SpdUtil.Without_Call_Camara is the string
                    // "true"; in that case the request goes out with null data and carries no
                    // attachment.
                    if (showOrder.currentStatus() == ViewOrderInfo.TASK_STATUS_SIGN) {

                        if(SpdUtil.Without_Call_Camara.equals("true")){
                            submitOrderAction(showOrder, null);
                        }else{
                            // The camera result returns to the activity, not to this adapter, so
                            // the order is stored first. The activity must then call submitSign
                            // with the returned intent.
                            pendingOrder = showOrder;
                            openWaterCamera(showOrder);
                        }
                    } else {
                        submitOrderAction(showOrder, null);
                    }
                }
            });
        }

        if (PreferencesUtil.isViewRole()) {
            holder.feekbackButton.setVisibility(View.GONE);
        } else {
            holder.feekbackButton.setVisibility(View.VISIBLE);
        }

        holder.feekbackButton.setTag(showOrder);
        holder.feekbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewOrderInfo showOrder = (ViewOrderInfo) view.getTag();
                // The intent's action string is the activity's simple class name, so it resolves
                // only through an intent filter declaring that action.
                Intent intent = new Intent(FeekbackActivity.class.getSimpleName());
                intent.putExtra("orderType", showOrder.getOrderType());
                intent.putExtra("dispatchNo", showOrder.getDispatchNo());
                intent.putExtra("taskNo", showOrder.getTaskNo());
                intent.putExtra("action", showOrder.getDispatchButtonName());
                // The numeric status travels as a string under the key "index".
                intent.putExtra("index", String.valueOf(showOrder.currentStatus()));
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        holder.taskContent.setTag(showOrder);
        holder.taskContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewOrderInfo showOrder = (ViewOrderInfo) view.getTag();
                // DISPATCH orders open the multi-task detail, with getOrderNo sent as
                // "dispatchNo". Other orders open the single-task detail, with getDispatchNo sent.
                // The result returns to the activity under each screen's request code.
                if (showOrder.getOrderType().equals("DISPATCH")) {
                    //多单跳转到详情页面
                    Intent intent = new Intent(MultiTaskDetailActivity.class.getSimpleName());
                    intent.putExtra("dispatchNo", showOrder.getOrderNo());
                    intent.putExtra("taskNo", showOrder.getTaskNo());
                    intent.putExtra("orderType", showOrder.getOrderType());
                    intent.putExtra("orderStatus", showOrder.getOrderStatus());
                    intent.putExtra("soundId", "" + showOrder.getHintSoundResourceId());
                    activity.startActivityForResult(intent, MultiTaskDetailActivity.requestCode);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    //单个任务跳转到详情页面
                    Intent intent = new Intent(SingleTaskDetailActivity.class.getSimpleName());

                    intent.putExtra("dispatchNo", showOrder.getDispatchNo());
                    intent.putExtra("taskNo", showOrder.getTaskNo());
                    intent.putExtra("orderType", showOrder.getOrderType());
                    intent.putExtra("orderStatus", showOrder.getOrderStatus());
                    // The single-task detail screen receives "prohibit" under "allowAction".
                    intent.putExtra("allowAction", "prohibit");

                    intent.putExtra("orderNo", showOrder.getOrderNo());
                    intent.putExtra("orderType", showOrder.getOrderType());
                    intent.putExtra("orderStatus", showOrder.getOrderStatus());
                    intent.putExtra("soundId", "" + showOrder.getHintSoundResourceId());
                    activity.startActivityForResult(intent, SingleTaskDetailActivity.REQUEST_CODE_SINGLE_TASK);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

    }


    @Override
    public int getCount() {
        if (SpdUtil.isEmpty(orders) || orders.size() <= 0)
            return 0;

        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        // No bounds check is done; the ListView asks only for positions below getCount.
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id follows the row, not the order, when the list
        // changes.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Passing the parent with attach false lets the cell take its layout params from the
            // ListView, which attaches the view itself.
            view = inflater.inflate(R.layout.cell_task, viewGroup, false);
            viewHolder = new ViewHolder(view);
            // The holder rides in the view's tag, so recycled cells skip the findViewById lookups.
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        // A recycled view with no ViewHolder tag, null included, is returned unbound.
        if (viewHolder instanceof ViewHolder) {
            ViewOrderInfo showOrder = orders.get(i);
            // Row index stored as text on the order, e.g. row 3 gives "3".
            showOrder.position = String.valueOf(i);

            fillHolder(viewHolder, showOrder);
        }

        return view;
    }

    private void openWaterCamera(ViewOrderInfo showOrder) {
        Intent intent = new Intent(WaterCameraActivity.class.getSimpleName());
        // Exactly one of the two extras carries the order number and the other stays empty.
        // Example: a DISPATCH order sends dispatchNo=orderNo and taskNo="".
        String dispatchNo = "";
        String taskNo = "";
        if(showOrder.getOrderType().equals("DISPATCH"))
            dispatchNo= showOrder.getOrderNo();
        else
            taskNo= showOrder.getOrderNo();

        intent.putExtra("dispatchNo", dispatchNo);
        intent.putExtra("taskNo", taskNo);
        //6: 签收附件
        intent.putExtra("attachmentType", "6");
        intent.putExtra("action", showOrder.getDispatchButtonName());
        // The activity's onActivityResult must recognise request code 1001 and hand the data to
        // submitSign.
        activity.startActivityForResult(intent, 1001);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Uses the order from the most recent sign click; if there never was one, pendingOrder is null
     * and submitOrderAction returns without sending anything.
     */
    public void submitSign(Intent data){
        submitOrderAction(pendingOrder, data);
    }

    /**
     * The endpoint and command come from the order's current status. Any status other than deliver
     * or sign sends no request.
     */
    private void submitOrderAction(ViewOrderInfo viewOrderInfo, Intent data){
        if(viewOrderInfo==null)
            return;

        String url ;
        String command;

        Map<String, Object> params = new HashMap<>();
        if(viewOrderInfo.currentStatus()==ViewOrderInfo.TASK_STATUS_DELIVER){
            url = HttpUtil.Url_Api_List_Item_Deliver_ViewInfo;
            command = HttpUtil.CMD_DO_DELIVER_ALL;
        }else  if(viewOrderInfo.currentStatus()==ViewOrderInfo.TASK_STATUS_SIGN){
            url = HttpUtil.Url_Api_List_Item_Sign_ViewInfo;
            command = HttpUtil.CMD_DO_SIGN_ALL;
            try {
                // When data is null (camera skipped), the NullPointerException lands in the catch
                // and signing proceeds without attachments. A non-empty attachment JSON is parsed
                // into one map and sent as a one-element list.
                String orderAttachment = data.getExtras().getString("orderAttachment");
                if(orderAttachment!=null && orderAttachment.length()>0){
                    List<Map> list = new ArrayList<>();
                    list.add((Map) JSON.parse(orderAttachment));
                    params.put("orderAttachments", list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else
            return;




        // Only the order's type and number identify it in the request; the status decides the
        // command.
        Map<String, Object> viewOrderinfoMap = new HashMap<>();
        viewOrderinfoMap.put("orderType", viewOrderInfo.getOrderType());
        viewOrderinfoMap.put("orderNo", viewOrderInfo.getOrderNo());



        params.put("viewOrderInfo", viewOrderinfoMap);
        params.put("operationCommand", command);

        // The callback runs later, and viewOrderInfo.currentStatus() is read again then to pick
        // the toast, so the status is evaluated at response time.
        HttpUtil.postAsyncWithBaseParams(activity, url, params, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(activity, "网络出错", Toast.LENGTH_SHORT).show();
            }

            public void handleResponse(String response, int id) {
                //对返回的数据进行解密
                if(HttpUtil.HttpUtil_Use_AES_Encrypt)
                    response = AESUtil.decrypt(response);

                LogUtil.info("TaskListViewAdapter", "****response**" + response);

                if (!SpdUtil.isEmpty(response)) {
                    Map<String, Object> result = (Map<String, Object>) JSON.parse(response);
                    // When checkSession rejects the result, this method shows nothing further and
                    // sends no message.
                    if (UserSession.getInstance().checkSession(activity, result)) {

                        // A parsed result lacking exeFlag counts as malformed; SpdUtil.toBoolean
                        // converts whatever value is present before the success check.
                        if (!SpdUtil.isEmpty(result) && !SpdUtil.isEmpty(result.get("exeFlag"))) {
                            Boolean success = SpdUtil.toBoolean(result.get("exeFlag"));
                            if (!SpdUtil.isEmpty(success) && success) {
                                if (viewOrderInfo.currentStatus() == ViewOrderInfo.TASK_STATUS_DELIVER) {
                                    Toast.makeText(activity, "发车成功", Toast.LENGTH_SHORT).show();
                                } else if (viewOrderInfo.currentStatus() == ViewOrderInfo.TASK_STATUS_SIGN) {
                                    Toast.makeText(activity, "签收成功", Toast.LENGTH_SHORT).show();
                                    // The sign sound plays only when the playHintSound preference
                                    // is "1".
                                    if (PreferencesUtil.playHintSound().equals("1"))
                                        SpdUtil.playMedia(activity, R.raw.qianshou);
                                }

                                //通知handler操作成功
                                Message msg = new Message();
                                // what=1 is the success signal the handler's owner acts on.
                                // Failures send no message, only a toast.
                                msg.what = 1;
                                handler.sendMessage(msg);

                            } else {
                                // On failure the server's message is shown only when non-empty, so
                                // an empty one gives no feedback at all.
                                String message = SpdUtil.toString(result.get("message"));
                                if (message != null && message.length() > 0) {
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else {
                            Toast.makeText(activity, "返回信息有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }else {
                    Toast.makeText(activity, "没有返回信息", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Holds the child views of one inflated cell. It is built once per inflation and reused
     * through the view's tag for as long as that cell is recycled.
     */
    private class ViewHolder{
        public RelativeLayout taskContent;
        public TextView orderNoText;
        public TextView descriptionText;
        public TextView directionText;

        public ImageView hintIcon;
        public ImageView styleIcon;

        public TextView statusText;
        public TextView exceptionText;

        public Button actionButton;
        public Button reserveButton;
        public Button feekbackButton;

        public RelativeLayout actionLayout;
        public RelativeLayout revertLayout;

        public ViewHolder(View view){
            taskContent = (RelativeLayout) view.findViewById(R.id.task_item_conent_ll);
            orderNoText = (TextView) view.findViewById(R.id.task_item_no_text);
            descriptionText = (TextView) view.findViewById(R.id.task_item_description_text);
            directionText = (TextView) view.findViewById(R.id.task_item_direction_text);
            hintIcon = (ImageView) view.findViewById(R.id.task_hint_flag_icon);
            styleIcon = (ImageView) view.findViewById(R.id.task_item_style_flag_icon);
            statusText = (TextView) view.findViewById(R.id.task_item_status_text);
            exceptionText = (TextView) view.findViewById(R.id.task_item_exception_text);

            actionButton = (Button) view.findViewById(R.id.task_item_action_button);
            reserveButton = (Button) view.findViewById(R.id.task_item_reserve_button);
            feekbackButton = (Button) view.findViewById(R.id.task_item_feekback_button);

            actionLayout = (RelativeLayout) view.findViewById(R.id.cell_task_action_ll);
            revertLayout = (RelativeLayout) view.findViewById(R.id.cell_task_revert_ll);
        }
    }
}
