/*
 * Shows each MessageListEntity in a row, reusing a recycled view when one is offered and otherwise
 * inflating a new one. Filling the row is left to SpdUtil.loadTextViewData, which receives the row
 * view and its entity.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.MessageListEntity;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private List<MessageListEntity> entities;

    public MessageListAdapter(Context context, List<MessageListEntity> entities) {
        this.context = context;
        this.entities = entities;
    }

    @Override
    public int getCount() {
        // Zero when SpdUtil.isEmpty reports the list empty, otherwise the entity count.
        return SpdUtil.isEmpty(entities) ? 0 : (entities.size() > 0 ? entities.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        return entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        MessageListEntity entity = entities.get(i);

        View itemView;

        // Inflated with no parent, so layout attributes on the layout's root are not applied.
        if (view == null)
            itemView = LayoutInflater.from(context).inflate(R.layout.activity_message_list_item, null);
        else
            itemView = view;

        SpdUtil.loadTextViewData(itemView, entity);
        return itemView;
    }
}
