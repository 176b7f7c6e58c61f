/*
 * Feeds a ListView with nearby places, one row per NearbyListEntity, showing its name, its
 * address, a distance and a navigation button. Rows are recycled through a view holder kept as
 * each row's tag; getView fetches the entity at a position and bindItem writes it into the holder.
 * The navigation button reads its entity from the holder when tapped, and opens NavChooseDialog
 * only if at least one of two map packages is installed.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.NearbyListEntity;
import carinfo.cjspd.com.carinfo.dialog.NavChooseDialog;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.text.DecimalFormat;
import java.util.List;

public class NearbyListAdapter extends BaseAdapter
{
    private Context    context;
    private Handler    handler;
    private List<NearbyListEntity> entries;
    
    /**
     * The context must be an Activity, because the navigation click casts it to one to build the
     * dialog.
     */
    public NearbyListAdapter(Context context, List<NearbyListEntity> entries, Handler handler)
    {
        this.context = context;
        this.handler = handler;
        this.entries = entries;
        
    }
    
    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the rows on screen change
     * only when the list next asks for views.
     */
    public void setEntries(List<NearbyListEntity> entries)
    {
        this.entries = entries;
    }
    
    public int getCount()
    {
        // Reports 0 rows whenever SpdUtil.isEmpty flags the list; otherwise it reports the list's
        // size.
        return ( SpdUtil.isEmpty(entries) || entries.size() <= 0 ) ? 0 : entries.size();
    }
    
    public Object getItem(int position)
    {
        return this.entries.get(position);
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public void bindItem(NearbyViewHolder holder, NearbyListEntity entity)
    {
        if ( holder == null || entity == null ) return ;
        // Kept on the holder so a tap reads whichever entity the recycled row shows now, not the
        // one from its first binding.
        holder.entity = entity;
        holder.nameView.setText(entity.name);
        holder.addressView.setText(entity.address);

        // The "0" pattern rounds to a whole number: 850.4 shows as 850 metres, while 2345 becomes
        // 2.345 and shows as 2 kilometres.
        DecimalFormat df = new DecimalFormat("0");
        if ( entity.getDistanceMile() < 1000 )
        {
            String dis = "距离 " + df.format(entity.getDistanceMile()) + " 米";
            holder.distanceView.setText( dis );
        } else {
            String dis = "距离 " + df.format(entity.getDistanceMile()/1000.0) + " 公里";
            holder.distanceView.setText( dis );
        }
        holder.navButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NearbyListEntity entity = holder.entity;
                if ( entity != null ) {
                    // At least one of the two map apps is needed; with neither installed, a short
                    // toast is shown and no dialog opens.
                    if ( !SpdUtil.isAvilible(context, "com.baidu.BaiduMap")
                            && !SpdUtil.isAvilible(context, "com.autonavi.minimap") )
                    {

                        Toast.makeText(context, "检测到你手机未安装导航软件", Toast.LENGTH_SHORT).show();
                    } else {
                        NavChooseDialog dlg = new NavChooseDialog((Activity)context, entity.latitude, entity.longitude, entity.name);
                        dlg.show();
                    }
                }
            }
        });

        // 详情界面
        holder.detailClick.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A row is inflated only when none is recycled, and its new holder is stored as the tag. The
     * tag is then read back, so fresh and recycled rows are bound the same way.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NearbyListEntity entity = this.entries.get(position);
        NearbyViewHolder holder = null;
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_nearby_list, parent, false);
            holder = new NearbyViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder = (NearbyViewHolder)convertView.getTag();

        if ( holder instanceof NearbyViewHolder ) {
            bindItem(holder, entity);
        }
        return convertView;
    }  
    
   
    class NearbyViewHolder
    {
        NearbyListEntity entity;
        TextView nameView;
        TextView addressView;
        TextView distanceView;
        Button navButton;
        View detailClick;

        public NearbyViewHolder(View view){
            this.detailClick = view.findViewById(R.id.cell_near_list_detail_click);
            this.nameView = (TextView)view.findViewById(R.id.cell_nearby_list_name);
            this.addressView = (TextView)view.findViewById(R.id.cell_nearby_list_address);
            this.distanceView = (TextView)view.findViewById(R.id.cell_nearby_list_distance);
            this.navButton = (Button)view.findViewById(R.id.cell_near_list_nav_button);
        }
    }
  
}
