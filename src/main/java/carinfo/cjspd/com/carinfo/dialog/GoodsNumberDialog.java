/*
 * Dialog for changing how many packages of one order item go in this trip. It edits
 * thisTimePackages on the OrderGoods object directly, keeping it between 0 and
 * goods.actionPackages(). After each accepted change it updates the label and sends a what 0
 * message with the new count to the caller's Handler. Because the object itself is changed, the
 * caller sees the new value even without reading the message.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.OrderGoods;

public class GoodsNumberDialog extends AlertDialog {

    Activity activity;
    OrderGoods goods;
    TextView numberText;
    Handler handler;
    public GoodsNumberDialog(Activity activity, OrderGoods goods,Handler handler) {
        super(activity);
        this.activity=activity;
        this.goods=goods;
        this.handler=handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gods_number_modify);
        Window mWindow = getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.9);
        lp.dimAmount = 0.6f;
        mWindow.setAttributes(lp);
        numberText=(TextView)findViewById(R.id.dialog_gods_number);
        numberText.setText(String.valueOf(goods.thisTimePackages));
        // Despite its id, this button lowers the count by one; at 0 the tap is ignored and no
        // message is sent.
        Button incBtn=(Button)findViewById(R.id.dialog_gods_number_increase);
        incBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(goods.thisTimePackages>0){
                    goods.thisTimePackages--;
                    numberText.setText(String.valueOf(goods.thisTimePackages));
                    Message message=new Message();
                    message.what=0;
                    message.obj=goods.thisTimePackages;
                    handler.sendMessage(message);
                }
            }
        });
        Button addBtn=(Button)findViewById(R.id.dialog_gods_number_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the count by one only while it is below actionPackages(); at the limit
                // the tap is ignored and no message is sent.
                if(goods.thisTimePackages<goods.actionPackages()){
                    goods.thisTimePackages++;
                    numberText.setText(String.valueOf(goods.thisTimePackages));
                    Message message=new Message();
                    message.what=0;
                    message.obj=goods.thisTimePackages;
                    handler.sendMessage(message);
                }
            }
        });
        // Closing by Back or an outside tap keeps whatever count was reached, since each step was
        // already written to the object.
        this.setCancelable(true);
    }
}
