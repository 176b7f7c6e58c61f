/*
 * Builds the five-row detail list for one OrderTask, in this order: goods, pickup address,
 * consignee address, route log and feedback. Each row view is inflated once, cached in a field and
 * rebound on every getView, and convertView is ignored. The goods, route and feedback rows each
 * hold a nested ListView. Its height is set to the sum of its measured cells so it shows in full
 * inside the outer list. Goods binding changes the OrderGoods objects shared with the task, and
 * after the count dialog closes the outer handler is told whether every count matches.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.SpdWebViewActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackDetailActivity;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.OrderFeedback;
import carinfo.cjspd.com.carinfo.bean.OrderGoods;
import carinfo.cjspd.com.carinfo.bean.OrderLog;
import carinfo.cjspd.com.carinfo.bean.OrderTask;
import carinfo.cjspd.com.carinfo.dialog.GoodsNumberDialog;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 任务商品适配器
 */
public class TaskGoodsAdapter extends BaseAdapter
{
    /**
     * Row views are cached here and built lazily by getView; until a position has been requested,
     * its field stays null.
     */
    private Activity activity;
    private ListView listView;
    
    public View goodsView;    
    public View pickupView;
    public View consigneeView;
    public View feedbackView;
    public View routeView;
    ListView       routeListView;
    LogAdapter     routeAdapter;
    
    OrderTask task;
    ListView       feedbackListView;
    FeedbackAdapter feedbackAdapter;
    private Handler    handler;
    
    
    
    /**
     * The task must be non-null before the first getView, since every row reads from it. The
     * handler receives what=1 or what=0 after a goods count is edited.
     */
    public TaskGoodsAdapter(Activity activity, ListView listView, OrderTask task, Handler handler)
    {
        this.activity = activity;
        this.listView = listView;
        this.task = task;
        this.handler = handler;
    }
    
    /**
     * Swaps the task without notifying; the rows show it the next time the outer list calls
     * getView.
     */
    public void setTask(OrderTask task)
    {
        this.task = task;
    }   
    
    
    public void bindGoodsHolder(final DetailViewHolder holder, final OrderTask task)
    {
        if ( holder == null || task == null ) return ;

        // Stays 0 unless the task is in deliver or sign, in which case it takes the matching goods
        // status; canEdit is true only in those two stages.
        int showstatus = 0;
        boolean canEdit = false;
        if ( task.currentTaskStatus() == OrderTask.TASK_STATUS_DELIVER ) {
            showstatus = OrderGoods.TASK_STATUS_DELIVER;
            canEdit = true;

            holder.rightTitle.setText("实发");
            holder.bottomHint.setVisibility(View.VISIBLE);
            holder.bottomHint.setText("修改数量时视部分发车");
        } else if ( task.currentTaskStatus() == OrderTask.TASK_STATUS_SIGN ) {
            showstatus = OrderGoods.TASK_STATUS_SIGN;
            canEdit = true;

            holder.rightTitle.setText("实签");
            holder.bottomHint.setVisibility(View.VISIBLE);
            holder.bottomHint.setText("修改数量时视部分签收");
        } else {
            holder.rightTitle.setText("实发/实签");
            holder.bottomHint.setVisibility(View.GONE);
        }

        holder.bottomHint.setVisibility(View.GONE);

        // This changes the OrderGoods objects shared with the task, so GoodsAdapter and the number
        // dialog see the status, starting count and edit flag set here. The starting count is set
        // only when the goods enter deliver or sign, so a count edited in the dialog survives a
        // rebind. Outside deliver and sign, thisTimePackages is left as it was.
        for ( int i=0; i<task.orderGoodsList.size(); ++i )
        {
            OrderGoods og = task.orderGoodsList.get(i);
            boolean enteringStage = og.taskStatus != showstatus;
            if ( showstatus == OrderGoods.TASK_STATUS_DELIVER ) {
                og.taskStatus = OrderGoods.TASK_STATUS_DELIVER;
                if ( enteringStage ) og.thisTimePackages = og.deliverPackagesA;
            } else if ( showstatus == OrderGoods.TASK_STATUS_SIGN ) {
                og.taskStatus = OrderGoods.TASK_STATUS_SIGN;
                if ( enteringStage ) og.thisTimePackages = og.signPackagesA;
            } else {
                og.taskStatus = OrderGoods.TASK_STATUS_FEEKBACK;
            }

            og.allowEdit = canEdit;
        }

        // A new GoodsAdapter is made on every bind over the same list, so it always reflects the
        // statuses just written above.
        holder.goodsAdapter = new GoodsAdapter(this.activity, holder.goodsList, task.orderGoodsList);

        // 逐行测量高度，让列表完整展开
        int totalHeight = 0;
        // Each cell is inflated fresh and measured with an unspecified size, so it reports its
        // natural height. For example, 3 cells of 60px with a 2px divider give 180 + 2×2 = 184px,
        // and an empty list gives 0.
        for (int i=0; i<holder.goodsAdapter.getCount(); ++i ) {
            View cellView = holder.goodsAdapter.getView(i, null, holder.goodsList);
            cellView.measure(0, 0);
            totalHeight += cellView.getMeasuredHeight()*1;
        }



        ViewGroup.LayoutParams holderParams = holder.goodsList.getLayoutParams();
        holderParams.height = totalHeight + holder.goodsList.getDividerHeight() * Math.max(0, holder.goodsAdapter.getCount() - 1);
        holder.goodsList.setLayoutParams(holderParams);

        holder.goodsList.requestLayout();
        holder.container.requestLayout();
        // The height is fixed before the adapter is set, so the nested list never needs to scroll
        // inside the outer one.
        holder.goodsList.setAdapter(holder.goodsAdapter);

        holder.goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes task.orderGoodsList directly, which is the same list the
                // GoodsAdapter shows.
                OrderGoods og = task.orderGoodsList.get(position);

                // Editing needs both the per-goods flag set during binding and the task-level
                // permission.
                boolean allowEditTask = task.allowModifyGodsNumber();
                if ( og.allowEdit && allowEditTask ) {
                    GoodsNumberDialog dialog = new GoodsNumberDialog(activity, og, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            int completeCount = (Integer)msg.obj;

                            // Ends as 1 only if every goods item's thisTimePackages equals
                            // actionPackages, and also when the list is empty. For example, goods
                            // at 5/5 and 3/4 stop the loop with 0.
                            int msgWhat = 1;
                            for (int i=0; i<task.orderGoodsList.size(); ++i) {
                                OrderGoods tmpOg = task.orderGoodsList.get(i);
                                if ( tmpOg.thisTimePackages != tmpOg.actionPackages() ) {
                                    msgWhat = 0;
                                    break;
                                }
                                msgWhat = 1;
                            }

                            // 通知所有商品数量是否一致
                            Message retMsg = new Message();
                            retMsg.what = msgWhat;
                            // Sent to the handler given in the constructor, which must therefore
                            // be non-null once a count can be edited.
                            handler.sendMessage(retMsg);

                            // 刷新自己
                            holder.goodsAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }
       
    
     /**
      * Always five rows, whatever the task holds; the feedback row is hidden rather than removed
      * when there is no feedback.
      */
     public int getCount()
    {   
         return 5;
    }
     
    public Object getItem(int position)
    {  
        // Returns the cached row view, which is null if getView has not built that row yet.
        if(position == 0){
            return this.goodsView;
        }else if(position == 1){
            return this.pickupView;
        }else if(position == 2){
            return this.consigneeView;
        }else if(position == 3) {
            return this.feedbackView;
        } else {
            return this.routeView;
        }
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(position == 0)
        {
            // The goods row is inflated once with its holder as tag; each later call only rebinds
            // it to the current task.
            if(this.goodsView == null)
            {
                this.goodsView = LayoutInflater.from(this.activity).inflate(R.layout.cell_detail_task_goods, parent, false);
                DetailViewHolder detailViewHolder = new DetailViewHolder(this.goodsView);
                this.goodsView.setTag(detailViewHolder);
            }

            if ( this.goodsView != null ) {
                Object tagObj = this.goodsView.getTag();
                if ( tagObj instanceof DetailViewHolder ) {
                    bindGoodsHolder((DetailViewHolder)tagObj, task);
                }
            }

            return this.goodsView;
        }
        else if(position == 1)
        {
            if(this.pickupView == null){
                this.pickupView = LayoutInflater.from(this.activity).inflate(R.layout.cell_address, parent, false);
            }
            // The lookups and listener are redone on every call, so the row always shows the
            // current task's values.
            TextView pickTitle = (TextView)this.pickupView.findViewById(R.id.cell_address_title);
            TextView pickContent = (TextView)this.pickupView.findViewById(R.id.cell_address_content);
            TextView pickupTel = (TextView)this.pickupView.findViewById(R.id.cell_address_tell);
            pickTitle.setText("发货地址");
            pickContent.setText(task.polAdress);
            pickupTel.setText(task.pickupName);
            
            View telLayout = this.pickupView.findViewById(R.id.cell_address_tel_ll);
            
            // INVISIBLE rather than GONE keeps the phone area's space, so the layout does not
            // shift when there is no number.
            if(task.getTrimPickupTel().length() > 0){
                telLayout.setVisibility(View.VISIBLE);
              
            }else{
                telLayout.setVisibility(View.INVISIBLE);
            }
            telLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// The number is read at tap time, so a task swapped in later is dialled
						// correctly. Any exception from the call attempt is printed and swallowed.
						String phone = task.getTrimPickupTel();
						SpdApplication.callPhone(activity, phone);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			});
            
            return this.pickupView;
        }  
        else if(position == 2)
        {
        	 if(this.consigneeView == null){
                 this.consigneeView = LayoutInflater.from(this.activity).inflate(R.layout.cell_address, parent, false);
             }
        	TextView pickTitle = (TextView)this.consigneeView.findViewById(R.id.cell_address_title);
            TextView pickContent = (TextView)this.consigneeView.findViewById(R.id.cell_address_content);
            TextView pickupTel = (TextView)this.consigneeView.findViewById(R.id.cell_address_tell);
            pickTitle.setText("收货地址");
            pickContent.setText(task.podAdress);
            pickupTel.setText(task.consigneeName);
            
            View telLayout = this.consigneeView.findViewById(R.id.cell_address_tel_ll);
            
            // Mirrors the pickup row, but uses the consignee's address, name and trimmed phone.
            if(task.getTrimConsigneeTel().length() > 0){
                telLayout.setVisibility(View.VISIBLE);
              
            }else{
            	telLayout.setVisibility(View.INVISIBLE);
            }
            telLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						String phone = task.getTrimConsigneeTel();
						SpdApplication.callPhone(activity, phone);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			});
        	
        	
            return this.consigneeView;
        }  else if(position == 3)
        {
        	// The route row and its click listener are created only once; the log adapter and
        	// height below are redone on every call.
        	if(this.routeView == null)
            {
        		this.routeView = LayoutInflater.from(this.activity).inflate(R.layout.cell_router, parent, false);
                this.routeListView = (ListView) routeView.findViewById(R.id.cell_router_listview);

                //轨迹Click
            this.routeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String dispatchNo = task.dispatchNo;
                    String taskNo = task.taskNo;

                    String url = PreferencesUtil.loginServer() + HttpUtil.Url_Api_Route_Show;
                    // Both numbers must be non-null, since String.replace rejects a null
                    // replacement; each placeholder is replaced wherever it appears.
                    url = url.replace("{dispatchNo}", dispatchNo).replace("{taskNo}", taskNo);

                    // The intent carries only an action equal to the simple class name, so it
                    // resolves only if an activity declares that action.
                    Intent i = new Intent(SpdWebViewActivity.class.getSimpleName());
                    i.putExtra("url_key", url);
                    i.putExtra("title", "轨迹查看");
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
            this.routeAdapter = new LogAdapter(this.activity, this.routeListView, task.orderLogs);
            this.routeListView.setAdapter(this.routeAdapter);

        // 逐行测量高度，让列表完整展开
        int totalHeight = 0;
        // This uses the same full-height measuring as the goods list; the outer list is asked to
        // lay out again because this row's height may have changed.
        for (int i = 0; i < this.routeAdapter.getCount(); ++i)
        {
            View cellView = this.routeAdapter.getView(i, null, this.routeListView);
            cellView.measure(0, 0);
            totalHeight += cellView.getMeasuredHeight()*1;
        }

        ViewGroup.LayoutParams params = this.routeListView.getLayoutParams();
        params.height = totalHeight + this.routeListView.getDividerHeight() * Math.max(0, routeAdapter.getCount() - 1);
        this.routeListView.setLayoutParams(params);
        this.routeListView.requestLayout();
        this.routeView.requestLayout();
        this.listView.requestLayout();

        return this.routeView;         
        }  else if(position == 4)
        {
            if(this.feedbackView == null)
            {
                this.feedbackView = LayoutInflater.from(this.activity).inflate(R.layout.cell_feekback, parent, false);
                this.feedbackListView = (ListView) feedbackView.findViewById(R.id.cell_feedback_listview);
            }

            // Feedback is shown only when the list is non-empty, so the divider term (n - 1) below
            // is never negative.
            if ( task.orderFeedbacks != null && task.orderFeedbacks.size() > 0 ) {
                this.feedbackView.setVisibility(View.VISIBLE);

                this.feedbackAdapter = new FeedbackAdapter(this.activity, this.feedbackListView, task.orderFeedbacks);
                this.feedbackListView.setAdapter(this.feedbackAdapter);

                // 逐行测量高度，让列表完整展开
                int totalHeight = 0;
                for (int i = 0; i < this.feedbackAdapter.getCount(); ++i)
                {
                    View cellView = this.feedbackAdapter.getView(i, null, this.feedbackListView);
                    cellView.measure(0, 0);
                    totalHeight += cellView.getMeasuredHeight() * 1;
                }

                ViewGroup.LayoutParams params = this.feedbackListView.getLayoutParams();
                params.height = totalHeight + this.feedbackListView.getDividerHeight() * (feedbackAdapter.getCount() - 1);
                this.feedbackListView.setLayoutParams(params);
                this.feedbackListView.requestLayout();

                this.feedbackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (task.orderFeedbacks != null && task.orderFeedbacks.size() > 0) {

                            // The chosen feedback is passed as fastjson text. The result comes
                            // back to the activity under FeekbackDetailActivity.requestCode.
                            String feedbackJson = JSON.toJSONString(task.orderFeedbacks.get(position));
                            Intent intent = new Intent(FeekbackDetailActivity.class.getSimpleName());
                            intent.putExtra("orderFeedback", feedbackJson);
                            activity.startActivityForResult(intent, FeekbackDetailActivity.requestCode);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        }
                    }
                });
            } else {
                // GONE keeps the fifth row in the outer list but gives it no height.
                this.feedbackView.setVisibility(View.GONE);
            }

            this.listView.requestLayout();

            return this.feedbackView;
        }  else{
            // This is reached only for positions outside 0 to 4, which getCount never offers.
            return null;
        }            
    }
    
    /**
     * Holds the goods row's views; the layout must make the container a LinearLayout and the list
     * a ListView, or the casts fail.
     */
    private class DetailViewHolder{
        GoodsAdapter goodsAdapter;
        LinearLayout container;
        ListView goodsList;
        TextView rightTitle;
        TextView bottomHint;

        public DetailViewHolder(View view){
            container = (LinearLayout)view.findViewById(R.id.cell_detail_task_container);
            goodsList = (ListView)view.findViewById(R.id.cell_task_detail_task_listview);
            // This minimum is in pixels and applies even when the computed height is 0.
            goodsList.setMinimumHeight(50);
            container.requestLayout();

            rightTitle = (TextView)view.findViewById(R.id.cell_task_detail_goods_title_right);
            bottomHint = (TextView)view.findViewById(R.id.cell_task_detail_goods_bottom_hint);
        }
    }
    
  
    public class GoodsAdapter extends BaseAdapter
    {
        private Activity activity;
        private ListView listView;
        public List<OrderGoods> goods;
        
        public GoodsAdapter(Activity activity, ListView listView, List<OrderGoods> goods)
        {
            this.activity = activity;
            this.listView = listView;
            this.goods = goods;
            
        }
        
        public int getCount()
        {
            // Counts 0 whenever SpdUtil.isEmpty flags the shared goods list; otherwise its size.
            return ( SpdUtil.isEmpty(goods) || goods.size() <= 0 ) ? 0 : goods.size();
        }
        
        public Object getItem(int position)
        {
            return this.goods.get(position);
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        public void bindView(GoodsViewHolder holder, OrderGoods gs)
        {
            if ( holder == null || gs == null ) return ;

            holder.nameView.setText(gs.commodityName);

            // Deliver and sign show this stage's count; any other status shows delivered/signed,
            // for example 10 and 8 as "10/8".
            if ( gs.taskStatus == OrderGoods.TASK_STATUS_DELIVER || gs.taskStatus == OrderGoods.TASK_STATUS_SIGN )
            {
                if ( gs.allowEdit ) {
                    // A count that differs from the expected one turns red as "this/expected". For
                    // example, 3 against 5 shows "3/5", while 5 against 5 shows "5" in black.
                    if (gs.thisTimePackages != gs.actionPackages()) {
                        holder.nameView.setTextColor(Color.RED);
                        holder.numberView.setTextColor(Color.RED);

                        String showName = gs.thisTimePackages + "/" + gs.actionPackages();
                        holder.numberView.setText(showName);
                    } else {
                        holder.nameView.setTextColor(Color.BLACK);
                        holder.numberView.setTextColor(Color.BLACK);

                        String showName = "" + gs.thisTimePackages;
                        holder.numberView.setText(showName);
                    }
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }
                holder.arrowView.setVisibility(View.INVISIBLE);
            } else {
                holder.arrowView.setVisibility(View.INVISIBLE);
                String showName = gs.deliverPackages + "/" + gs.signPackages;
                holder.numberView.setText(showName);
            }
        }
        
        /**
         * Inflates only when nothing is recycled and then binds through the tag, the same pattern
         * as the outer goods row.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            GoodsViewHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.cell_gods, parent, false);
                holder = new GoodsViewHolder(convertView);
                convertView.setTag(holder);
            }

            OrderGoods g = goods.get(position);
            holder = (GoodsViewHolder)convertView.getTag();
            if ( holder instanceof GoodsViewHolder) {
                bindView(holder, g);
            }
            return convertView;
        }  
        
        private class GoodsViewHolder{
        	public TextView nameView;
        	public TextView numberView;
        	public ImageView arrowView;

            public GoodsViewHolder(View view){
                nameView = (TextView)view.findViewById(R.id.cell_gods_name);
            	numberView = (TextView)view.findViewById(R.id.cell_gods_number);
                arrowView = (ImageView)view.findViewById(R.id.cell_gods_number_arrow);
            }
        }
    }

    public class FeedbackAdapter extends BaseAdapter
    {
        private Activity activity;

        public List<OrderFeedback> feedbacks;

        public FeedbackAdapter(Activity activity, ListView listView, List<OrderFeedback> feedbacks)
        {
            this.activity = activity;
            this.feedbacks = feedbacks;

        }

        public int getCount()
        {
            // Counts 0 whenever SpdUtil.isEmpty flags the list; otherwise its size.
            return ( SpdUtil.isEmpty(this.feedbacks) || feedbacks.size() <= 0 ) ? 0 : feedbacks.size();
        }

        public Object getItem(int position)
        {
            return this.feedbacks.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public void bindView(FeedbackViewHolder holder, OrderFeedback feedback)
        {
            if ( holder == null || feedback == null ) return ;

            // Each feedback shows as one line: a type label, the title, two spaces and the time.
            holder.titleView.setText("类型：" + feedback.feedbackTitle + "  " + feedback.feedbackTime);
        }

        /**
         * The feedback row fills its nested list through this method, including the measuring
         * calls that pass a null convertView.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            FeedbackViewHolder holder = null;
            if(convertView == null) {

                convertView = LayoutInflater.from(this.activity).inflate(R.layout.cell_feedback_item, parent, false);
                holder = new FeedbackViewHolder(convertView);
                convertView.setTag(holder);
            }

            holder = (FeedbackViewHolder)convertView.getTag();
            if ( holder instanceof FeedbackViewHolder ) {
                bindView(holder, feedbacks.get(position));
            }

            return convertView;
        }

        private class FeedbackViewHolder{
            public TextView titleView;

            public FeedbackViewHolder(View view){
                titleView = (TextView)view.findViewById(R.id.cell_feedback_item_title);
            }
        }
    }

    
    public class LogAdapter extends BaseAdapter
    {
        private Activity activity;

        public List<OrderLog> logs;

        public LogAdapter(Activity activity, ListView listView, List<OrderLog> logs)
        {
            this.activity = activity;
            this.logs = logs;

        }

        public int getCount()
        {
            // Counts 0 whenever SpdUtil.isEmpty flags the log list; otherwise its size.
            return ( SpdUtil.isEmpty(this.logs) || logs.size() <= 0 ) ? 0 : logs.size();
        }

        public Object getItem(int position)
        {
            return this.logs.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public void bindView(LogViewHolder holder, OrderLog log)
        {
            if ( holder == null || log == null ) return ;

            // Each log entry shows as its node name, a colon and its timestamp.
            holder.titleView.setText(log.node + ": " + log.timestamp);
        }

        /**
         * The route row calls this both to fill its list and, with a null convertView, to measure
         * each cell's height.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LogViewHolder holder = null;
            if(convertView == null) {

                convertView = LayoutInflater.from(this.activity).inflate(R.layout.cell_touter_item, parent, false);
                holder = new LogViewHolder(convertView);
                convertView.setTag(holder);
            }

            holder = (LogViewHolder)convertView.getTag();
            if ( holder instanceof LogViewHolder ) {
                bindView(holder, logs.get(position));
            }

            return convertView;
        }

        private class LogViewHolder{
            public TextView titleView;

            public LogViewHolder(View view){
                titleView = (TextView)view.findViewById(R.id.cell_touter_item_title);
            }
        }
    }
}
