/*
 * Lets the user pick one of six fixed server base URLs for login and shows which one is active.
 * Each button's click handler passes its own URL to PreferencesUtil.updateLoginServer, shows a
 * short toast naming the choice, and then calls updateButtonColors. updateButtonColors reads the
 * stored value back through PreferencesUtil.loginServer and highlights the button whose URL
 * matches it exactly. Each URL is written twice, once in a handler and once in the comparison
 * chain, and both copies must stay identical for the highlight to follow the selection.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;

/**
 * 修改服务器地址
 */

public class ChangeServerActivity extends TitleActivity {

    // 修改服务器地址
    private Button outerProductButton,outerTestButton,innerProductButton,innerTestButton,localButton,testButton;

    /**
     * Looks up all six buttons, wires their handlers, and colors them once, so the screen opens
     * with the current selection already highlighted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, because the button lookups
        // search this content view.
        setContentView(R.layout.activity_change_server);

        setTitle("修改服务器地址");
        setLeftButton(R.string.text_back_none, true);// 后退按钮
        setRightButton(R.string.text_forward, false);// 前进按钮

        outerProductButton = (Button) findViewById(R.id.change_server_outer_prodcut);
        outerProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is stored before the color refresh, so the refresh reads the value just
                // written. For example, tapping this button stores its URL and then turns only
                // this button orange.
                PreferencesUtil.updateLoginServer("http://server.example/drv");
                Toast.makeText(ChangeServerActivity.this, "外网正式", Toast.LENGTH_SHORT).show();
                // Every handler calls this. The refresh grays all six buttons before coloring the
                // match, so the previously chosen button loses its highlight and at most one stays
                // orange.
                updateButtonColors();
            }
        });
        outerTestButton = (Button) findViewById(R.id.change_server_outer_test);
        outerTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtil.updateLoginServer("http://203.0.113.10:9999/drv");
                Toast.makeText(ChangeServerActivity.this, "外网测试", Toast.LENGTH_SHORT).show();
                updateButtonColors();
            }
        });
        innerProductButton = (Button) findViewById(R.id.change_server_inner_prodcut);
        innerProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtil.updateLoginServer("http://10.69.10.5:8080/drv");
                Toast.makeText(ChangeServerActivity.this, "内网正式", Toast.LENGTH_SHORT).show();
                updateButtonColors();
            }
        });
        innerTestButton = (Button) findViewById(R.id.change_server_inner_test);
        innerTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtil.updateLoginServer("http://10.69.10.10:7006/drv");
                Toast.makeText(ChangeServerActivity.this, "内网测试", Toast.LENGTH_SHORT).show();
                updateButtonColors();
            }
        });
        localButton = (Button) findViewById(R.id.change_server_local);
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtil.updateLoginServer("http://10.68.202.136:8080/drv");
                Toast.makeText(ChangeServerActivity.this, "本地电脑", Toast.LENGTH_SHORT).show();
                updateButtonColors();
            }
        });
        testButton = (Button) findViewById(R.id.change_server_test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesUtil.updateLoginServer("http://10.69.10.6:8080/drv");
                Toast.makeText(ChangeServerActivity.this, ".6", Toast.LENGTH_SHORT).show();
                updateButtonColors();
            }
        });
        // This call must come after all six fields are assigned, because updateButtonColors
        // dereferences every one of them.
        updateButtonColors();
    }

    /*
     刷新所有按钮的颜色
     */
    private void updateButtonColors(){
        // 先所有按钮变灰色
        outerProductButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        outerTestButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        innerProductButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        innerTestButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        localButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        testButton.setBackgroundColor(getResources().getColor(R.color.colorGray));
        // 根据选中的值变成橙色
        String loginServer = PreferencesUtil.loginServer();
        // Matching uses exact string equality. A stored value that differs in any character, such
        // as an extra trailing slash, or that equals none of the six URLs leaves every button
        // gray. Only the first matching branch runs, so at most one button turns orange.
        if(loginServer.equals("http://server.example/drv")){
            outerProductButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }else if(loginServer.equals("http://203.0.113.10:9999/drv")){
            outerTestButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }else if(loginServer.equals("http://10.69.10.5:8080/drv")){
            innerProductButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }else if(loginServer.equals("http://10.69.10.10:7006/drv")){
            innerTestButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }else if(loginServer.equals("http://10.68.202.136:8080/drv")){
            localButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }else if(loginServer.equals("http://10.69.10.6:8080/drv")){
            testButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        }
    }
}
