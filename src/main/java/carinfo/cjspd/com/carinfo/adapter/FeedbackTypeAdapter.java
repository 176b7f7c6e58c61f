/*
 * Lays feedback types out as buttons, three to a row, so list positions here are row indexes
 * rather than type indexes. getView fetches or creates a row's TypeViewHolder, and bindRow fills
 * it from the slice that getRowItems cuts from the type list. Each visible button posts a Message
 * carrying its FeekbackType to the handler given at construction. Each bound holder is remembered
 * by row position so highlightType can restyle rows already on screen, while selectedType lets
 * rows bound later show the same highlight. A click does not change the highlight here; only
 * highlightType does.
 */
package carinfo.cjspd.com.carinfo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.FeekbackType;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackTypeAdapter extends BaseAdapter {

    private Context context;
    private List<FeekbackType> types;
    /**
     * Maps a row position to the holder last bound for it. A recycled holder can sit under several
     * positions, and highlightType walks all of them.
     */
    private Map<Integer,TypeViewHolder> holders;
    private Handler handler;
    /** The type last highlighted, restyled on each bind so recycled and new rows show it. */
    private FeekbackType selectedType;

    public FeedbackTypeAdapter(Context context, List<FeekbackType> types, Handler handler) {
        this.holders = new HashMap<>();
        this.context = context;
        this.types = types;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return getRowCount();
    }

    @Override
    public Object getItem(int i) {
        return types.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class TypeViewHolder{

        public Button firstButton;
        public Button secondButton;
        public Button thirdButton;
        List<FeekbackType> rowTypes;

        public TypeViewHolder(View view) {
            firstButton = (Button)view.findViewById(R.id.feekback_cell_button1);
            secondButton = (Button)view.findViewById(R.id.feekback_cell_button2);
            thirdButton = (Button)view.findViewById(R.id.feekback_cell_button3);
        }

        /**
         * Resets all three buttons to the normal background and text colour, then marks the button
         * at 0, 1 or 2 as chosen. Any other value, such as -1 from indexOf, leaves the row with
         * none marked.
         */
        public void highlightButton(int position){
            firstButton.setBackgroundResource(R.drawable.feekback_types_button);
            firstButton.setTextColor(context.getResources().getColor(R.color.colorText1));

            secondButton.setBackgroundResource(R.drawable.feekback_types_button);
            secondButton.setTextColor(context.getResources().getColor(R.color.colorText1));

            thirdButton.setBackgroundResource(R.drawable.feekback_types_button);
            thirdButton.setTextColor(context.getResources().getColor(R.color.colorText1));

            if (position ==0){
                firstButton.setBackgroundResource(R.drawable.feekback_types_button_choose);
                firstButton.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
            else if (position ==1){
                secondButton.setBackgroundResource(R.drawable.feekback_types_button_choose);
                secondButton.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
            else if (position ==2){
                thirdButton.setBackgroundResource(R.drawable.feekback_types_button_choose);
                thirdButton.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        }
    }

    // Each row holds up to three types
    public int getRowCount(){
        // Rounds size / 3 up: 7 types give 7 % 3 = 1, so 7 / 3 + 1 = 3 rows, while 6 types give
        // exactly 2.
        if(SpdUtil.isEmpty(types) || types.size() <=0)
            return 0;
        else
            return (types.size() % 3 ==0 ? types.size() / 3 : (types.size() / 3) + 1);
    }

    public void bindRow(TypeViewHolder holder, List<FeekbackType> rowItems, Handler handler){

        if (holder ==null || rowItems ==null)
            return;

        // Kept so highlightType can tell which types this holder now shows.
        holder.rowTypes = rowItems;

        // All buttons start hidden so a recycled row with fewer than three types drops stale
        // buttons. INVISIBLE keeps the remaining buttons in their slots.
        holder.firstButton.setVisibility(View.INVISIBLE);
        holder.secondButton.setVisibility(View.INVISIBLE);
        holder.thirdButton.setVisibility(View.INVISIBLE);

        if (rowItems.size() >0){
            holder.firstButton.setVisibility(View.VISIBLE);

            // Captured as final for the listener. Because the listener is replaced on every bind,
            // a recycled button posts the type it now shows rather than an earlier one.
            final FeekbackType rowType = rowItems.get(0);
            holder.firstButton.setText(rowType.label);
            holder.firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message message = new Message();
                    // Each button posts what = 1 with its type as obj, through the handler passed
                    // into bindRow.
                    message.what = 1;
                    message.obj = rowType;

                    handler.sendMessage(message);
                }
            });
        }

        if (rowItems.size() >1){
            holder.secondButton.setVisibility(View.VISIBLE);

            final FeekbackType rowType = rowItems.get(1);
            holder.secondButton.setText(rowType.label);
            holder.secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = rowType;

                    handler.sendMessage(message);
                }
            });
        }

        if (rowItems.size() >2){
            holder.thirdButton.setVisibility(View.VISIBLE);

            final FeekbackType rowType = rowItems.get(2);
            holder.thirdButton.setText(rowType.label);
            holder.thirdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = rowType;

                    handler.sendMessage(message);
                }
            });
        }

        // Restores the selection after rebinding. indexOf uses equals, so it yields -1 when
        // selectedType is null or not in this row, and that clears every button.
        holder.highlightButton(rowItems.indexOf(selectedType));
    }


    /**
     * Copies the types from position * 3 through end inclusive, with end clamped to the last
     * index. With 7 types, row 2 gives start 6 and end min(8, 6) = 6, so one item.
     */
    private List<FeekbackType> getRowItems(int position){
        List<FeekbackType> rowItems = new ArrayList<FeekbackType>();

        int start = position * 3;
        int end =start + 2 < types.size() -1 ? start +2 :  types.size() -1;
        for (int i = 0; i < types.size(); i++) {
            if (i>=start && i<=end)
                rowItems.add(types.get(i));
        }

        return rowItems;
    }

    /**
     * Records the type for later binds, then clears every remembered holder and marks the button
     * whose id equals the type's id. A row is first filtered with contains, which uses equals,
     * while the button is picked by id.
     */
    public void highlightType(FeekbackType type){
        selectedType = type;
        for(Integer key : holders.keySet()){
            TypeViewHolder holder = holders.get(key);

            holder.highlightButton(-1);

            if (holder.rowTypes.contains(type)){
                for (int i = 0; i < holder.rowTypes.size(); i++) {
                    if (holder.rowTypes.get(i).id.equals(type.id))
                        holder.highlightButton(i);
                }

            }
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        FeekbackType cellType = types.get(i);

        TypeViewHolder holder = null;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cell_feekback_types, viewGroup, false);
            holder = new TypeViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (TypeViewHolder)view.getTag();
        }

        if (holder instanceof TypeViewHolder){
            // Here i is a row index, so getRowItems turns it into that row's types, at most three.
            bindRow(holder,getRowItems(i),this.handler);
        }

        // Stored after binding so highlightType reaches this holder. Entries are only added or
        // overwritten here.
        holders.put(i,holder);

        return view;
    }
}
