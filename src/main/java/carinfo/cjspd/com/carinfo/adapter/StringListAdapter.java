/*
 * Shows each string in the title view of a popup list row. A ViewHolder is kept in the row's tag
 * so recycled rows skip the findViewById lookup.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with its argument, so getCount relies on the caller
     * passing a non-null list.
     */
    private List<String> items = new ArrayList<>();
    private LayoutInflater inflater;

    public StringListAdapter(Context context, List<String> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null){
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.common_popup_list_item,null);

            holder.titleView = (TextView)view.findViewById(R.id.tv_common_listpop_title);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        // Runs for new and recycled rows alike, so a reused row always shows the string for its
        // current position.
        holder.titleView.setText(items.get(i));

        return view;
    }

    public class ViewHolder{
        TextView titleView;
    }
}
