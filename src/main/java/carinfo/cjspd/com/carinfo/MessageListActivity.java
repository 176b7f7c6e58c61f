/*
 * Shows the logged-in user's messages in a pull-to-refresh list. loadMessages posts the user's
 * login name to the message list API. The response is decrypted when AES is on, parsed with
 * fastjson and checked against the session, then handed to showMessages, which replaces the list
 * and adapter on every load. A network error or a false exeFlag shows an empty list; pulling to
 * refresh calls loadMessages again.
 */
package carinfo.cjspd.com.carinfo;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.adapter.MessageListAdapter;
import carinfo.cjspd.com.carinfo.base.RefreshListView;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.MessageListEntity;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends TitleActivity {
    
    private RefreshListView listView;
    private MessageListAdapter messageAdapter;
    private List<MessageListEntity> messageList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        setTitle("我的消息");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);
        
        listView = (RefreshListView) findViewById(R.id.activity_message_list_view);
        // The first load runs right after the view is found, and only when a user is logged in.
        loadMessages();
    }
    
    /**
     * Each call replaces the stored list and builds a new adapter, so the list shows only the
     * latest response. It closes the refresh indicator one second later and sets the listeners
     * again.
     */
    public void showMessages(List<MessageListEntity> messageList) {
        this.messageList = messageList;
        messageAdapter = new MessageListAdapter(this, messageList);
        listView.setAdapter(messageAdapter);
        
        // The 1000 ms delay keeps the refresh indicator visible for one second after the data
        // arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete(new Date());
            }
        },1000);
        
        listView.setRefreshable(true,new Date());
        
        listView.setRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshListView listView) {
                loadMessages();
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the entity at the clicked position in the list most recently passed to
                // showMessages.
                MessageListEntity messageListEntity = MessageListActivity.this.messageList.get(i);
            }
        });
        
        listView.setLoadmoreListener(new RefreshListView.OnLoadMoreListener() {
        });
    }
    
    public void loadMessages(){
        // Sends no request when there is no current user, so the list stays empty.
        if (SpdUtil.isEmpty(UserSession.getInstance().getCurrentUser()) == false) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("driverTel", UserSession.getInstance().getCurrentUser().getLoginName());
            HttpUtil.postAsyncWithBaseParams(
                    this,
                    HttpUtil.Url_Api_Message_List,
                    params, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    parseResponse(response,id);
                }
                
                @Override
                public void onError(Call request, Exception e, int id) {
                    e.printStackTrace();
                    // On a network error an empty list is shown, which also closes the refresh
                    // indicator, and then the toast appears.
                    List<MessageListEntity> list = new ArrayList<MessageListEntity>();
                    MessageListActivity.this.showMessages(list);
                    Toast.makeText(MessageListActivity.this,"没有消息",Toast.LENGTH_SHORT).show();
                }
                
                public void parseResponse(String response,int id){
                    // Decryption must come before JSON parsing whenever the AES flag is set.
                    if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                        response = AESUtil.decrypt(response);
                    }
                    if (SpdUtil.isEmpty(response) == false) {
                        Map resultMap = (Map) JSON.parse(response);
                        
                        // When checkSession returns false, nothing else happens here.
                        boolean isLogin = UserSession.getInstance().checkSession(MessageListActivity.this,resultMap);
                        if (isLogin) {
                            // exeFlag must be present; SpdUtil.toBoolean converts it. When it is
                            // true, the "messageList" value is turned back into a JSON string and
                            // parsed into MessageListEntity objects. When it is false, an empty
                            // list is shown along with the server's message if there is one.
                            if (SpdUtil.isEmpty(resultMap) == false && SpdUtil.isEmpty(resultMap.get("exeFlag")) == false) {
                                Boolean exeFlag = SpdUtil.toBoolean(resultMap.get("exeFlag"));
                                if ((SpdUtil.isEmpty(exeFlag) == false) && exeFlag) {
                                    String messageListStr = JSON.toJSONString(resultMap.get("messageList"));
                                    List<MessageListEntity> messageList = JSON.parseArray(messageListStr,MessageListEntity.class);
                                    MessageListActivity.this.showMessages(messageList);
                                } else {
                                    List<MessageListEntity> list = new ArrayList<MessageListEntity>();
                                    MessageListActivity.this.showMessages(list);
                                    String message = SpdUtil.toString(resultMap.get("message"));
                                    if (message != null && message.length() > 0) {
                                        MessageListActivity.this.showMessage(message);
                                    }
                                }
                            } else {
                                // Covers an empty result map or a missing exeFlag.
                                Toast.makeText(MessageListActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else{
                        Toast.makeText(MessageListActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
                    }
    
                }
            });
        }
    }
    
}
