/*
 * Full-width popup that shows a list of strings and closes on a tap outside it. The constructor
 * inflates the layout, attaches a StringListAdapter over the given list and sets the touch
 * options. A click handler can be added afterwards with setItemClickListener.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.adapter.StringListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PopupListWindow extends PopupWindow {

    private LayoutInflater inflater;
    private Context context;
    private View contentView;
    /**
     * The empty initial list is replaced by the constructor argument, so the adapter shows the
     * caller's list.
     */
    private List<String> items = new ArrayList<>();
    private ListView listView;

    public PopupListWindow(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        contentView = inflater.inflate(R.layout.common_popup_list_dialog, null);
        this.setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        initListView();
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // An empty background drawable is set along with outside touch, so taps outside dismiss
        // the popup on platform versions that need a background for this.
        setBackgroundDrawable(new BitmapDrawable());
        update();
    }

    StringListAdapter adapter;
    private void initListView() {
        listView = (ListView) contentView.findViewById(R.id.lv_pop);
        adapter=new StringListAdapter(context,items);
        listView.setAdapter(adapter);
    }

    /**
     * A null listener is ignored, so an existing click handler stays in place.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener){
        if(listener!=null&&listView!=null)
            listView.setOnItemClickListener(listener);
    }

}
