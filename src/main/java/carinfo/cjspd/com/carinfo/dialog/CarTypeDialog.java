/*
 * Shows a list of car types in a dialog about nine-tenths of the screen wide. A tapped row is
 * passed to an optional listener. The dialog and its inner adapter keep the same list given to the
 * constructor. The row position is used to look up the chosen entry in that list. The dialog does
 * not dismiss itself on selection, so the listener decides when to close it.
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
import carinfo.cjspd.com.carinfo.bean.CarTypeEntity;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.List;

public class CarTypeDialog extends AlertDialog {
    Activity activity;
    String title;
    List<CarTypeEntity> carTypes;
    /**
     * Optional; when unset, taps on rows do nothing.
     */
    private OnCarTypeSelectListener listener;

    public interface OnCarTypeSelectListener {
        void onCarTypeSelected(CarTypeEntity type);
    }

    private CarTypeAdapter adapter;
    /**
     * Keeps the caller's list by reference, so changes to it affect the rows shown and the entry
     * returned on a tap.
     */
    public CarTypeDialog(Activity activity,String title,List<CarTypeEntity> types) {
        super(activity);
        this.activity=activity;
        this.title=title;
        this.carTypes=types;
    }

    public ListView carTypeListView;
    public void setOnCarTypeSelectListener(OnCarTypeSelectListener listener){
        this.listener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_car_type);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // A 1080-pixel-wide display gives a dialog width of 972 pixels; dimAmount 0.6 darkens what
        // is behind it.
        lp.width = (int) (display.getWidth() * 0.9);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        carTypeListView=(ListView) this.findViewById(R.id.dialog_vehicle_list_view);

        TextView titleText=(TextView)findViewById(R.id.dialog_car_type_title);
        titleText.setText(title);
        adapter=new CarTypeAdapter(this.getContext(),carTypes);
        carTypeListView.setAdapter(adapter);
        carTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null){
                    // Reads from the dialog's list at the tapped position, which lines up with the
                    // adapter because both hold the same list.
                    CarTypeEntity type=carTypes.get(position);
                    listener.onCarTypeSelected(type);
                }
            }
        });
        // Back and touches outside the dialog close it without calling the listener.
        this.setCancelable(true);
    }

    public class  CarTypeAdapter extends BaseAdapter{

        private List<CarTypeEntity> carTypes;
        private Context context;

        public CarTypeAdapter(Context context,List<CarTypeEntity> carTypes){
            this.context=context;
            this.carTypes=carTypes;
        }

        @Override
        public int getCount() {
            // A null or empty list reports zero rows, so an empty dialog shows just the title.
            if(SpdUtil.isEmpty(carTypes)||carTypes.size()<=0) return 0;
            return carTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return carTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarTypeEntity entity=carTypes.get(position);
            // A new row view is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(context).inflate(R.layout.cell_car_type_item, null);
            if (view != null) {
                TextView titleText = (TextView) view.findViewById(R.id.cell_car_type_item_title);
                titleText.setText(entity.value+entity.unit);
            }
            return view;
        }
    }
}
