/*
 * Lists vehicles by plate number and reports the tapped vehicle to a listener without closing, so
 * the caller decides when to dismiss. The list is read in onCreate, so vehicles must be non-null
 * before show. The adapter holds its own list of plate strings, while clicks index back into the
 * original vehicles list by position.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.SysVehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择车辆对话框：列出车牌号，选中的车辆交给监听者（对话框不自动关闭）。
 */
public class VehicleDialog extends AlertDialog {

    public interface OnVehicleSelectedListener {
        void onVehicleSelected(SysVehicle vehicle);
    }

    Activity activity;
    List<SysVehicle> vehicles;
    private OnVehicleSelectedListener listener;

    public VehicleDialog(Activity activity, List<SysVehicle> vehicles) {
        super(activity);
        this.activity = activity;
        this.vehicles = vehicles;
    }

    public void setOnVehicleSelectedListener(OnVehicleSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vehicle);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Same sizing as the confirm dialog: 90% of the display width and a 0.6 dim behind it.
        lp.width = (int) (display.getWidth() * 0.9);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        List<String> plates = new ArrayList<>();
        // Plates are added in list order, so adapter position i maps to vehicles.get(i).
        for (SysVehicle vehicle : vehicles) {
            plates.add(vehicle.vehicleNo);
        }
        ListView listView = (ListView) findViewById(R.id.dialog_vehicle_list);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, plates));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, taps do nothing and the dialog stays open.
                if (listener != null) {
                    listener.onVehicleSelected(vehicles.get(position));
                }
            }
        });
        this.setCancelable(true);
    }
}
