/*
 * Sets up a message detail screen: it loads its layout, sets the title and sets up the left and
 * right title buttons, and loads no data itself.
 */
package carinfo.cjspd.com.carinfo;

import android.os.Bundle;

import carinfo.cjspd.com.carinfo.base.TitleActivity;

public class MessageDetailActivity extends TitleActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        setTitle("消息详情");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);
    }
    
}
