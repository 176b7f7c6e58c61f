/*
 * Runs the app's main screen: a bottom bar of four tabs, each showing one fragment in R.id.content
 * that is created on first use and afterwards hidden or shown rather than removed. On creation it
 * keeps the screen on, starts location tracking, sends the user to the ad splash or the login
 * screen, fetches the next ad image for later and binds CountService. onResume shows the
 * DeblockingDot screen at most about once a minute, registers the push receiver on the first
 * resume, and asks for location and camera permissions once. onActivityResult uses request codes
 * to send results from the splash and login screens back into checkLogin or into the fragments.
 * MessageReceiver turns push broadcasts into dialogs, sounds, a logout or push token registration.
 */
package carinfo.cjspd.com.carinfo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.ad.AdEntity;
import carinfo.cjspd.com.carinfo.ad.AdvertiseUtil;
import carinfo.cjspd.com.carinfo.ad.StartLoadingActivity;
import carinfo.cjspd.com.carinfo.base.BadgeView;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.dialog.PushDialog;
import carinfo.cjspd.com.carinfo.fragment.HomeFragment;
import carinfo.cjspd.com.carinfo.fragment.MineFragment;
import carinfo.cjspd.com.carinfo.fragment.NearbyFragment;
import carinfo.cjspd.com.carinfo.fragment.SearchFragment;
import carinfo.cjspd.com.carinfo.server.CountService;
import carinfo.cjspd.com.carinfo.utility.DownloadPictureThread;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.bugtags.library.Bugtags;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity  extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance: onResume sets it to true and onPause sets it to
     * false, and it holds whichever of those ran last.
     */
    public static boolean isResumed = false;
    
    //消息推送通道
    private MessageReceiver messageReceiver;
    /**
     * Lets onResume register the push receiver on the first resume only; onDestroy unregisters it.
     */
    private boolean receiverRegistered = false;
    /**
     * Makes onResume request permissions once per activity instance instead of on every return to
     * the foreground.
     */
    private boolean permissionRequested = false;
    
    //4个fragment
    private HomeFragment homeFragment;
    private SearchFragment searchFragment;
    private NearbyFragment nearbyFragment;
    private MineFragment mineFragment;
    // 底部导航栏
    private TextView taskTab;     //任务
    private TextView queryTab;    //查询
    private TextView mineTab;     //我的
    private TextView nearbyTab;   //附近
    private FragmentManager fragmentManager;
    private BadgeView badgeView;
    
    /**
     * Null until the binding started in onCreate connects, and set back to null when the service
     * disconnects.
     */
    private CountService countService;
    
    /**
     * The same connection object is passed to bindService in onCreate and to unbindService in
     * onDestroy, and the two calls must match.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to CountService.CountBinder, so a service that returned any other
            // binder type would throw ClassCastException here.
            countService = ((CountService.CountBinder) iBinder).getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            countService = null;
        }
    };
    
    /**
     * Creates a receiver for the app's message action; only senders holding the named permission
     * can deliver to it. The null handler means onReceive runs on the main thread, which lets it
     * show dialogs directly.
     */
    public void registerMessageReceiver() {
        // 动态注册消息推送接收通道
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only changes the order in which receivers get ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("carinfo.cjspd.com.carinfo.MESSAGE_RECEIVED_ACTION");
        registerReceiver(messageReceiver, filter, "carinfo.cjspd.com.carinfo.permission.MESSAGE", null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //设置页面常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Stores this instance on SpdApplication before the fragments and tabs are built.
        SpdApplication.mainActivity = MainActivity.this;
        
        // The return value is dropped; the call only makes sure the default shared preferences are
        // loaded.
        PreferenceManager.getDefaultSharedPreferences(this);
        
        // Must run before initTabs, because selectTab(0) needs fragmentManager and looks for
        // fragments restored by tag after a configuration change.
        initFragmentManager();
        initTabs();
        
        // Location tracking starts here with this activity as context and starts again after each
        // permission answer, so it can begin once access has been granted.
        SpdLocationManager.shareManeger().beginWithContext(this);
        
        // When no user is still logged in after a logout, this opens LoginActivity with loginType
        // "logout" if withNetwork is true and "push" if it is false. Request code 101 falls into
        // the last branch of onActivityResult, which calls checkLogin again.
        UserSession.getInstance().setLogoutListener(new UserSession.LogoutListener() {
            @Override
            public void onLogout(boolean withNetwork) {
                SpdLocationManager.shareManeger().checkNeedUploadLocation();
                if (UserSession.getInstance().isLoggedIn() == false) {
                    Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                    if (withNetwork) {
                        intent.putExtra("loginType","logout");
                    } else {
                        intent.putExtra("loginType","push");
                    }
                    startActivityForResult(intent, 101);
                }
            }
        });
        
        // When an ad is already stored, the splash runs first and login is checked when it
        // returns; otherwise login is checked at once.
        if(AdvertiseUtil.adAleardy(this)){   //广告已经设置成功
            startAdLoading();
        }else{
            checkLogin();
        }
        
        // Runs on every start, whichever branch ran above, so a newer ad can be stored for the
        // next launch.
        loadAdvertisement();
    
        initApplicationState();
        
        // BIND_AUTO_CREATE creates the service if it is not running; countService stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, CountService.class), serviceConnection, BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
        long now = System.currentTimeMillis();
        long timestamp = PreferencesUtil.getDeblockingDotTimeStamp(SpdApplication.getInstance());
        // Limits the DeblockingDot screen to about one showing per 60 seconds, comparing whole
        // seconds; a stored 0 means it has never been shown. Example: timestamp 1,000,000 ms and
        // now 1,061,500 ms give 1061 − 1000 = 61 > 60, so it shows. The timestamp is saved only
        // when there is a dot value to show.
        if (timestamp == 0 || now / 1000 - timestamp / 1000 > 60) {
            String dot = PreferencesUtil.getDeblockingDot(SpdApplication.getInstance());
            if (SpdUtil.isEmpty(dot) == false && dot.length() > 0) {
                PreferencesUtil.saveDeblockingDotTimeStamp(SpdApplication.getInstance(),now);
                // The action string is the activity's simple class name, so this starts only if
                // some activity declares that action in its intent filter.
                Intent intent = new Intent(DeblockingDotActivity.class.getSimpleName());
                startActivity(intent);
            }
        }
        
        if (receiverRegistered == false) {
            receiverRegistered = true;
            registerMessageReceiver();
        }
        // Reloads hot data on every resume; homeFragment was created or restored by selectTab(0)
        // during onCreate.
        homeFragment.loadHotData();
        
        // Both prompts are requested here, one after the other; when the location answer (code 1)
        // comes back, onRequestPermissionsResult requests the camera again.
        if (permissionRequested == false) {
            permissionRequested = true;
            //Android SDK大于等于6.0的时候需要加入定位权限
            requestLocationPermission();
            //访问相机
            requestCameraPermission();
        }
    
        // Bugtags gets matching calls in onResume, onPause and dispatchTouchEvent.
        Bugtags.onResume(this);
    }
    
    @Override
    public void onDetachedFromWindow() {
    
        super.onDetachedFromWindow();
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called for every permission answer, whether granted or not, so tracking can start as
        // soon as location access exists.
        SpdLocationManager.shareManeger().beginWithContext(this);
        // Code 1 is the location request, so the camera prompt follows the answer to the location
        // prompt.
        if (requestCode == 1) {
            requestCameraPermission();
        }
    }
    
    protected void onPause() {
        isResumed = false;
        super.onPause();
        Bugtags.onPause(this);
    }
    
    protected void onDestroy() {
        // Saves the current date as the last exit time before the receiver and service are
        // released.
        PreferencesUtil.saveLastExitTime(SpdUtil.getCurrentDate());
        // Matches the registration done on the first resume; the next line matches the bind from
        // onCreate.
        unregisterReceiver(messageReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Request code 1; onActivityResult checks login only when the splash returns with a non-null
     * intent.
     */
    private void startAdLoading(){
        final Intent intent = new Intent(this,StartLoadingActivity.class);
        startActivityForResult(intent,1);
        
    }
    
    /**
     * AdvertiseUtil.requestAd passes an AdEntity in msg.obj. Its image is downloaded into the
     * app's file directory under a name made from the URL plus ".jpg", and the entity is saved
     * only when the download thread posts its message, so the stored ad is written after the
     * download step reports back.
     */
    private void loadAdvertisement(){
        // 请求广告信息，下载广告图片后保存
        AdvertiseUtil.requestAd(this, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final AdEntity adEntity = (AdEntity)msg.obj;
                
                String downloadAdImgUrlStr = adEntity.getAdDownloadUrl();
                
                String imgName = SpdFileUtil.apiFileNameForURL(downloadAdImgUrlStr);
                // For a name "abc" returned by apiFileNameForURL, the path is the app file path
                // followed by "/abc.jpg".
                String imgFullPath = SpdFileUtil.getAppSystemFilePath() + "/" + imgName + ".jpg";
                final String downloadUrl = adEntity.getAdDownloadUrl();
                DownloadPictureThread downloadPictureThread = new DownloadPictureThread(MainActivity.this, downloadUrl, imgFullPath, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        PreferencesUtil.saveAdEntity(MainActivity.this, adEntity);
                        Uri imgUri = (Uri) msg.obj;
                    }
                });
                downloadPictureThread.start();
                
            }
        });
    }
    
    
    /**
     * 判断用户是否登录
     */
    private void checkLogin() {
        // Does nothing when a user is logged in; request code 3 comes back to an onActivityResult
        // branch that does nothing.
        if (UserSession.getInstance().isLoggedIn() == false) {
            Intent intent = new Intent(this,LoginActivity.class);
            intent.putExtra("loginType","normal");
            startActivityForResult(intent, 3);
        }
    }
    
    private void requestLocationPermission() {
        // Runtime permissions start at API 23; on lower versions the manifest entries cover them
        // at install.
        if (Build.VERSION.SDK_INT >= 23){
            int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            //如果这个权限没有授予
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 makes onRequestPermissionsResult follow up with the camera
                // request.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
        }
    }
    
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23){
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            //如果这个权限没有授予
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 2, which gets no follow-up in onRequestPermissionsResult; fine
                // location is asked for again together with the camera.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION},2);
            }
        }
    }
    
    
    /**
     * Routes by request code: 1 is the ad splash (login is checked only if it returned an intent),
     * 2 checks login, 3 is login and is ignored, 1001 and HomeFragment.requestCode go to a
     * fragment, and any other code, such as 101 from the logout login or 5 from the web view,
     * checks login again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1 && data != null){    //退出广告页面之后 登录页面
            checkLogin();
        } else if (requestCode == 2){
            checkLogin();
        }else if(requestCode == 3){
            
        }else if (requestCode == 1001 || requestCode == HomeFragment.requestCode) {
            try {
                // 1001 goes to the search fragment only when it exists and is visible; otherwise,
                // and for HomeFragment.requestCode, the home fragment handles it. Exceptions from
                // either handler are printed and swallowed, so they do not reach the activity.
                if (requestCode == 1001 && searchFragment != null && searchFragment.isVisible()) {
                    searchFragment.handleActivityResult(requestCode, resultCode, data);
                } else {
                    homeFragment.handleActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            checkLogin();
        }
    }
    
    /**
     * After recreation the FragmentManager restores fragments that were added earlier, and looking
     * them up by the tags selectTab uses lets selectTab show them instead of adding copies. All
     * four fields are null on a fresh start.
     */
    private void initFragmentManager(){
        fragmentManager = getSupportFragmentManager();
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag("search");
        nearbyFragment = (NearbyFragment) fragmentManager.findFragmentByTag("nearby");
        mineFragment = (MineFragment) fragmentManager.findFragmentByTag("mine");
    }
    
    private void initTabs() {
        //底部导航栏
        
        //任务栏
        taskTab = (TextView) findViewById(R.id.tv_click_task);
        
        // Puts a badge with empty text on the top right of the task tab, offset by the margins 60
        // and 10.
        badgeView = new BadgeView(this, taskTab);
        badgeView.setBadgeMargin(60, 10);
        badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badgeView.setText("");
        badgeView.show();
        
        nearbyTab = (TextView) findViewById(R.id.tv_click_nearby);
        queryTab = (TextView) findViewById(R.id.tv_click_query);
        mineTab  = (TextView) findViewById(R.id.tv_click_mine);
        
        //点击事件
        taskTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        
        queryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        
        nearbyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });
        
        mineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });
        
        // Opens on the home tab, which also creates or shows homeFragment before onResume uses it.
        selectTab(0);
    }
    
    /**
     * Every call uses one transaction: it hides all existing fragments, gives the chosen tab its
     * selected icon and state and the other three their unselected ones, then adds the chosen
     * fragment on first use (tagged for lookup after restore) or shows it. Hidden fragments keep
     * their views and state between switches. An index outside 0 to 3 only shows a toast and
     * commits a transaction that hides everything.
     */
    private void selectTab(int index){
        
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //清空，重新放置
        hideFragments(transaction);
        
        if(searchFragment != null){
            // Hides the search keyboard on every tab change, whichever tab is chosen.
            searchFragment.hideKeyboard();
        }
        
        Drawable drawable;
        switch(index){
            case 0:
                
                drawable = getResources().getDrawable(R.mipmap.tab_home_select);
                taskTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                taskTab.setSelected(true);
                
                drawable = getResources().getDrawable(R.mipmap.tab_search_unselect);
                queryTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                queryTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_nearby_unselect);
                nearbyTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                nearbyTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_mine_unselect);
                mineTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mineTab.setSelected(false);
                
                if(homeFragment == null){
                    
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.content, homeFragment, "home");
                    
                }else{
                    
                    transaction.show(homeFragment);
                    
                }
                break;
                
            case 1:
                drawable = getResources().getDrawable(R.mipmap.tab_home_unselect);
                taskTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                taskTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_search_select);
                queryTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                queryTab.setSelected(true);
                
                drawable = getResources().getDrawable(R.mipmap.tab_nearby_unselect);
                nearbyTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                nearbyTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_mine_unselect);
                mineTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mineTab.setSelected(false);
                
                if (searchFragment == null){
                    
                    searchFragment = new SearchFragment();
                    transaction.add(R.id.content,searchFragment, "search");
                    
                }else{
                    
                    transaction.show(searchFragment);
                    
                }
                break;
                
            case 2:
                drawable = getResources().getDrawable(R.mipmap.tab_home_unselect);
                taskTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                taskTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_search_unselect);
                queryTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                queryTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_nearby_select);
                nearbyTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                nearbyTab.setSelected(true);
                
                drawable = getResources().getDrawable(R.mipmap.tab_mine_unselect);
                mineTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mineTab.setSelected(false);
                
                if(nearbyFragment == null){
                    
                    nearbyFragment = new NearbyFragment();
                    transaction.add(R.id.content,nearbyFragment, "nearby");
                    
                }else{
                    
                    transaction.show(nearbyFragment);
                    
                }
                break;
                
            case 3:
                
                drawable = getResources().getDrawable(R.mipmap.tab_home_unselect);
                taskTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                taskTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_search_unselect);
                queryTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                queryTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_nearby_unselect);
                nearbyTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                nearbyTab.setSelected(false);
                
                drawable = getResources().getDrawable(R.mipmap.tab_mine_select);
                mineTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mineTab.setSelected(true);
                
                if(mineFragment == null){
                    
                    mineFragment = new MineFragment();
                    transaction.add(R.id.content, mineFragment, "mine");
                    
                }else{
                    
                    transaction.show(mineFragment);
                    
                }
                break;
            default:
                Toast.makeText(this, "该功能暂未开发", Toast.LENGTH_SHORT).show();
                break;
        }
        
        // commit() schedules the transaction to run on the main thread rather than running it at
        // once.
        transaction.commit();
        
    }
    
    /**
     * Does nothing for a null transaction, and hides only the fragments that have been created.
     */
    private void hideFragments(FragmentTransaction ft){
        if(ft != null){
            if(homeFragment != null){
                ft.hide(homeFragment);
            }
            if(searchFragment != null){
                ft.hide(searchFragment);
            }
            if(nearbyFragment != null){
                ft.hide(nearbyFragment);
            }
            if(mineFragment != null){
                ft.hide(mineFragment);
            }
        }
        
    }
    
    private void initApplicationState() {
        // Marks on the application object that the main activity has been created.
        SpdApplication.from(this).setMainActivityCreated(true);
    }
    
    
    /**
     * Handles the app's message broadcasts. Type "0" becomes a dialog or action chosen by the "t"
     * field of the extras JSON, type "1" registers the push token, and any other type is ignored.
     */
    public class MessageReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, final Intent intent) {
            
            if ("carinfo.cjspd.com.carinfo.MESSAGE_RECEIVED_ACTION".equals(
                    intent.getAction())) {
    
                String type = intent.getStringExtra("type");
                
                if ( type.equals("0")) {
                    
                    final String title = intent.getStringExtra("title");
                    final String message = intent.getStringExtra("message");
                    final String extras = intent.getStringExtra("extras");
    
                    // showMsg is only written to the log at the end; it is not shown to the user.
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append("title : " + title + "\n");
                    showMsg.append("message : " + message + "\n");
                    if (SpdUtil.isEmpty(extras) == false) {
                        showMsg.append("extras : " + extras + "\n");
                    }
                    
                    try {
                        // optString returns "" for a missing "t", which falls to the default
                        // dialog. "1" shows a dialog, "2" shows a dialog whose confirm plays a
                        // sound and reloads hot data, "3" logs out without a dialog, "4" shows a
                        // dialog whose confirm opens the URL from "c", and extras that are not
                        // valid JSON reach the catch.
                        if (extras != null && extras.length() > 0) {
                            JSONObject jsonObject = new JSONObject(extras);
                            String t = jsonObject.optString("t");
                            final String url = jsonObject.optString("c");
                            if (t.equals("1")) {
                                PushDialog pushDialog = new PushDialog(MainActivity.this, title, message, extras);
                                pushDialog.setConfirmListener(new PushDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(String s) {

                                    }
                                });
                                pushDialog.show();
                            } else if (t.equals("2")) {
                                PushDialog pushDialog = new PushDialog(MainActivity.this, title, message, extras);
                                pushDialog.setConfirmListener(new PushDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(String s) {
                                        // The sound plays only when the hint-sound preference is
                                        // "1"; the same check is used in branch "3".
                                        if (PreferencesUtil.playHintSound().equals("1")) {
                                            SpdUtil.playMedia(MainActivity.this, R.raw.youxindedingdan);
                                        }
                                        homeFragment.loadHotData();
                                    }
                                });
                                pushDialog.show();
                            } else if (t.equals("3")) {
                                if (PreferencesUtil.playHintSound().equals("1")) {
                                    SpdUtil.playMedia(MainActivity.this, R.raw.jingzhong);
                                }
                                // Logs out with false and turns auto-login off.
                                UserSession.getInstance().logout(false);
                                PreferencesUtil.saveAutoLogin(context,false);
                            } else if (t.equals("4")) {  //跳转到网页
                                PushDialog pushDialog = new PushDialog(MainActivity.this, title, message, extras);
                                pushDialog.setConfirmListener(new PushDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(String s) {
                                        if (url != null && url.length() > 0) {
                                            Intent intent = new Intent(MainActivity.this,SpdWebViewActivity.class);
                                            intent.putExtra("url_key",url);
                                            intent.putExtra("title",title);
                                            // Request code 5 reaches the last branch of
                                            // onActivityResult, so login is checked when the web
                                            // view closes.
                                            startActivityForResult(intent,5);
                                        }
                                    }
                                });
                                pushDialog.show();
                            } else {
                                // Unknown "t" values and empty extras use this fixed title instead
                                // of the pushed one.
                                PushDialog pushDialog = new PushDialog(MainActivity.this, "捷运通", message, extras);
                                pushDialog.setConfirmListener(new PushDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(String s) {

                                    }
                                });
                                pushDialog.show();
                            }
                        }else {
                            PushDialog pushDialog = new PushDialog(MainActivity.this, "捷运通", message, extras);
                            pushDialog.setConfirmListener(new PushDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm(String s) {

                                }
                            });
                            pushDialog.show();
                        }
                    }catch (JSONException e) {
                        // Invalid JSON in extras still shows the message, in a dialog with no
                        // confirm listener.
                        new PushDialog(MainActivity.this, "捷运通", message, extras).show();
                    }
    
                    LogUtil.info("MessageReceiver", showMsg.toString());
                } else if (type.equals("1")) {
                    UserSession.getInstance().registerJpushToken();
                }
            }
        }
    }
}
