/*
 * Builds list rows from MineListEntity entries, choosing among a separator layout, a row with a
 * switch, and a plain row. The switch row mirrors the playHintSound preference in PreferencesUtil.
 * It reads that preference when the row is built and writes "1" or "0" back on each toggle. A new
 * row is inflated on every getView call, so a recycled view is never reused.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.MineListEntity;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.List;

public class MineListAdapter extends BaseAdapter {

    private List<MineListEntity> entries;
    private Context context;

    public MineListAdapter(Context context, List<MineListEntity> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return SpdUtil.isEmpty(entries) ? 0 : (entries.size() > 0 ? entries.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        MineListEntity entity = entries.get(i);

        View itemView;

        // Separator rows get only their layout; no text or image is bound to them.
        if (entity.getSeprator())
            itemView = LayoutInflater.from(context).inflate(R.layout.mine_list_item_div,null);
        else {
            if (entity.isSwitchStyle) {
                itemView = LayoutInflater.from(context).inflate(R.layout.mine_list_switch,null);
                Switch switchView = (Switch) itemView.findViewById(R.id.mine_list_item_switch);

                // The checked state is set before any listener is attached, so setting it does not
                // write back to the preference.
                if (PreferencesUtil.playHintSound().equals("1"))
                    switchView.setChecked(true);
                else
                    switchView.setChecked(false);

                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b)
                            PreferencesUtil.updatPlayHintSound("1");
                        else
                            PreferencesUtil.updatPlayHintSound("0");
                    }
                });

            }
            else
                itemView = LayoutInflater.from(context).inflate(R.layout.mine_list_item,null);

            // A bitmap of 0 means no image. Any other value is used as a drawable id for the
            // icon's background.
            if (entity.getBitmap() != 0){
                ImageView imageView = (ImageView)itemView.findViewById(R.id.mine_list_item_bitmap);
                imageView.setBackgroundResource(entity.getBitmap());
            }

            // Text fields are filled by SpdUtil.loadTextViewData for switch rows and plain rows
            // alike.
            SpdUtil.loadTextViewData(itemView,entity);

        }
        return itemView;
    }
}
