/*
 * Feeds a list view with one row per OrderFeedback, showing its order number, time, type title,
 * address and attachment count. getView inflates a row only when no recycled one is offered and
 * keeps its FeedbackViewHolder in the view tag. bindHolder then writes the feedback's fields into
 * that holder's text views. The list is held by reference and can be swapped through setFeedbacks.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.OrderFeedback;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.List;

public class FeedbackHistoryAdapter extends BaseAdapter {


    private Context context;
    private List<OrderFeedback> feedbacks;

    public FeedbackHistoryAdapter(Context context, List<OrderFeedback> feedbacks) {
        this.context = context;
        this.feedbacks = feedbacks;
    }

    /**
     * Replaces the backing list without notifying observers, so callers must call
     * notifyDataSetChanged for the count and visible rows to refresh.
     */
    public void setFeedbacks(List<OrderFeedback> feedbacks) {
        this.feedbacks = feedbacks;
    }


    @Override
    public int getCount() {
        // Zero when SpdUtil.isEmpty reports the list empty, otherwise the list size.
        return SpdUtil.isEmpty(feedbacks) ? 0 : (feedbacks.size() > 0 ? feedbacks.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        return feedbacks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void bindHolder(FeedbackViewHolder holder, OrderFeedback feedback){
        if (holder ==null || feedback ==null)
            return;

        holder.feedback = feedback;

        // The null test runs first so equals and length are never called on null. A count of "0"
        // or an empty string hides the label with INVISIBLE, which keeps its space in the row.
        if (feedback.attachmentNumber ==null || feedback.attachmentNumber.equals("0") || feedback.attachmentNumber.length()==0)
            holder.attachmentView.setVisibility(View.INVISIBLE);
        else {
            // Made visible again explicitly because a recycled row may still be INVISIBLE from an
            // earlier feedback that had no attachments.
            holder.attachmentView.setVisibility(View.VISIBLE);
            holder.attachmentView.setText("附件" + feedback.attachmentNumber + "个");
        }

        holder.orderNoView.setText("单号：" +feedback.orderNo);
        holder.timeView.setText("日期：" +feedback.feedbackTime);
        holder.typeView.setText("类型：" +feedback.feedbackTitle);
        holder.addressView.setText("位置：" +feedback.address);
    }

    class FeedbackViewHolder{
        OrderFeedback feedback;
        TextView attachmentView;
        TextView orderNoView;
        TextView timeView;
        TextView typeView;
        TextView addressView;

        public FeedbackViewHolder(View view) {
            attachmentView = (TextView)view.findViewById(R.id.feekback_history_attachment_number);
            orderNoView = (TextView)view.findViewById(R.id.feekback_history_no);
            timeView = (TextView)view.findViewById(R.id.feekback_history_time);
            typeView = (TextView)view.findViewById(R.id.feekback_history_type);
            addressView = (TextView)view.findViewById(R.id.feekback_history_address);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        OrderFeedback feedback = feedbacks.get(i);

        FeedbackViewHolder holder = null;

        // A new row is inflated against viewGroup without being attached, and its holder goes into
        // the tag so recycled rows skip the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cell_feekback_history,viewGroup,false);
            holder = new FeedbackViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (FeedbackViewHolder) view.getTag();
        }

        // False only when a recycled view's tag is null; the row is then returned with whatever it
        // showed before.
        if (holder instanceof FeedbackViewHolder)
            bindHolder(holder,feedback);

        return view;
    }
}
