/*
 * Lets the user pick an installed navigation app and opens it toward a stored latitude, longitude
 * and address. The list is built on creation by checking two package names, one label per app
 * found. A tap dismisses the dialog and then matches the label to call the matching SpdUtil jump
 * method. If neither app is installed the list is empty and there is nothing to tap.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.ArrayList;
import java.util.List;

public class NavChooseDialog extends AlertDialog {

    Activity activity;
    /**
     * Passed unchanged to whichever jump method the user picks.
     */
    private double latitude, longitude;
    private String address;
    public ListView listView;
    List<String> navApps;
    private NavAdapter adapter;

    public NavChooseDialog(Activity activity, double latitude, double longitude, String address) {
        super(activity);
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_nav_choose);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.9);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        listView = (ListView) this.findViewById(R.id.dialog_nav_choose_list_view);
        // Rebuilt on each onCreate, so an app installed while the dialog object exists shows up
        // the next time it is created.
        navApps = new ArrayList<>();
        if (SpdUtil.isAvilible(activity, "com.baidu.BaiduMap")) {
            // These labels also act as keys: the click handler compares against the same literal
            // strings, so changing one here needs the same change there.
            navApps.add("百度导航");
        }
        if (SpdUtil.isAvilible(activity, "com.autonavi.minimap")) {
            navApps.add("高德导航");
        }
        adapter = new NavAdapter(activity, navApps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before starting navigation, so the dialog is not left open behind the
                // launched app.
                NavChooseDialog.this.dismiss();
                String name = navApps.get(position);
                if (name.equals("百度导航")) {
                    SpdUtil.jump2BaiDuNav(activity, latitude, longitude, address);
                } else if (name.equals("高德导航")) {
                    SpdUtil.jump2GaoDeNav(activity, latitude, longitude, address);
                }
            }
        });
        this.setCancelable(true);
    }

    public class NavAdapter extends BaseAdapter {

        private List<String> items;
        private Context context;

        public NavAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero rows.
            if (SpdUtil.isEmpty(items) || items.size() <= 0) return 0;
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = items.get(position);
            // Reuses convertView when the list supplies one and inflates a row only when it is
            // null.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.dialog_item_cell, null);
            }
            TextView nameText = (TextView) view.findViewById(R.id.dialog_nav_choose_item);
            nameText.setText(name);
            return view;
        }
    }
}
