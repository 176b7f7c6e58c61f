/*
 * Builds the driver's profile and settings screen: a logout button and a list of actions chosen by
 * tag. Each onResume asks UserSession for the qualification, and when its listener fires,
 * loadEntries rebuilds every row and a new adapter, so the qualification status and cache size are
 * current. A tap looks up its row's tag and then opens an activity, clears the app folder and
 * redraws, or starts a version check.
 */
package carinfo.cjspd.com.carinfo.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.DeblockingDotActivity;
import carinfo.cjspd.com.carinfo.MessageListActivity;
import carinfo.cjspd.com.carinfo.MineInfoActivity;
import carinfo.cjspd.com.carinfo.ModifyPasswordActivity;
import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.adapter.MineListAdapter;
import carinfo.cjspd.com.carinfo.UserSession;
import carinfo.cjspd.com.carinfo.activity.CarBaseInfoActivity;
import carinfo.cjspd.com.carinfo.activity.FeekbackHistoryActivity;
import carinfo.cjspd.com.carinfo.base.BaseFragment;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.MineListEntity;
import carinfo.cjspd.com.carinfo.bean.SysQualification;
import carinfo.cjspd.com.carinfo.bean.VersionBean;
import carinfo.cjspd.com.carinfo.common.update.UpdateChecker;
import carinfo.cjspd.com.carinfo.common.update.VersionDialog;
import carinfo.cjspd.com.carinfo.utility.CommonBaseUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MineFragment extends BaseFragment {

    private View rootView;
    private ListView listView;
    private List<MineListEntity> entries;
    private MineListAdapter adapter;
    /**
     * Byte size of the app root folder, measured anew each time loadEntries runs and shown in the
     * clear-cache row title.
     */
    private long cacheSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine,container,false);
        rootView = view;
        listView = (ListView) rootView.findViewById(R.id.fragment_mine_list);

        Button logoutButton = (Button) rootView.findViewById(R.id.mine_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout order: application-level logout, save the exit time, upload a log entry,
                // end the session, turn off auto-login, then optionally play a sound.
                SpdApplication.onLogout();

                // The same date string is saved as the last exit time and attached to the uploaded
                // log, so both record one moment.
                String currentDate = SpdUtil.getCurrentDate();
                PreferencesUtil.saveLastExitTime(currentDate);

                UserSession.getInstance().uploadAppLog("APP注销",currentDate);

                UserSession.getInstance().logout(true);
                PreferencesUtil.saveAutoLogin(context,false);
                // A preference value of "1" means voice hints are on; the voice-hint switch row
                // reads the same check.
                if(PreferencesUtil.playHintSound().equals("1")){
                    SpdUtil.playMedia(context, R.raw.zhuxiao);
                }

            }
        });

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is built only inside the listener callback, so until it fires the list view
        // keeps whatever rows it had before.
        UserSession.getInstance().queryQualification();
        UserSession.getInstance().setQualificationListener(new UserSession
                .QualificationListener() {
            @Override
            public void onQualificationLoaded(SysQualification qualification) {
                loadEntries();
            }
        });
    }

    /**
     * The add order fixes row positions and the tags fix actions. Rows run 0 account, 1 messages,
     * 2 qualification, 3 password, 4 voice hints, 5 lock gesture, 6 separator, 7 feedback history,
     * 8 separator, 9 clear cache, 10 version.
     */
    private void loadEntries(){
        entries = new ArrayList<>();
        MineListEntity entry1 = new MineListEntity();
        entry1.setBitmap(R.drawable.icon_account);
        entry1.setTitle("账号信息");
        // Clicks dispatch on these tags, not on row position. Separator rows have no tag set and
        // match no branch.
        entry1.setTag(0);
        entry1.setSeprator(false);
        entries.add(entry1);

        MineListEntity entry2 = new MineListEntity();
        entry2.setTitle("我的消息");
        entry2.setBitmap(R.drawable.icon_history_gray);
        entry2.setTag(2);
        entry2.setSeprator(false);
        entries.add(entry2);

        MineListEntity entry3 = new MineListEntity();
        entry3.setTitle("资质管理");
        entry3.setBitmap(R.drawable.icon_aptitude);
        entry3.setTag(1);
        entry3.setSeprator(false);
        SysQualification qualification = UserSession.getInstance().getQualification();
        // With no qualification loaded yet, the row shows no status text.
        if(qualification!=null)
            entry3.setContent(qualification.getStatusString());
        entries.add(entry3);

        MineListEntity entry4 = new MineListEntity();
        entry4.setTitle("修改密码");
        entry4.setBitmap(R.drawable.icon_password);
        entry4.setTag(3);
        entry4.setSeprator(false);
        entries.add(entry4);

        MineListEntity entry5 = new MineListEntity();
        entry5.setTitle("语音提示");
        entry5.setBitmap(R.drawable.icon_play);
        entry5.setTag(8);
        entry5.setSeprator(false);
        // Drawn as a switch; its tag 8 matches no branch in the click listener below, so a row tap
        // does nothing here.
        entry5.isSwitchStyle = true;
        if(PreferencesUtil.playHintSound().equals("1")){
            entry5.isSwitchOn = true;
        }else {
            entry5.isSwitchOn = false;
        }

        entries.add(entry5);

        MineListEntity entry6 = new MineListEntity();
        entry6.setTitle("设置锁屏手势");
        entry6.setBitmap(R.drawable.icon_screen_lock);
        entry6.setTag(6);
        entry6.setSeprator(false);
        entries.add(entry6);

        MineListEntity blankEntry1 = new MineListEntity();
        blankEntry1.setSeprator(true);
        entries.add(blankEntry1);

        MineListEntity entry7 = new MineListEntity();
        entry7.setTitle("反馈记录");
        entry7.setBitmap(R.drawable.icon_history_gray);
        entry7.setTag(7);
        entry7.setSeprator(false);
        entries.add(entry7);


        MineListEntity blankEntry2 = new MineListEntity();
        blankEntry2.setSeprator(true);
        entries.add(blankEntry2);

        MineListEntity entry8 = new MineListEntity();
        // Measured before the title is built, e.g. a folder of 1048576 bytes gives the title
        // "清空缓存:  " followed by getFormatSize's text.
        cacheSize = SpdFileUtil.getFolderSize(new File(SpdFileUtil.getAppRootFilePath()));
        String cacheTitle = "清空缓存:  "+ SpdFileUtil.getFormatSize(cacheSize);
        entry8.setBitmap(R.drawable.icon_clear);
        entry8.setTitle(cacheTitle);
        entry8.setTag(4);
        entry8.setSeprator(false);
        entries.add(entry8);

        MineListEntity entry9 = new MineListEntity();
        String currentVersionTitle = "版本: "+ CommonBaseUtil.getVersion(getActivity());
        entry9.setBitmap(R.drawable.icon_version);
        entry9.setTitle(currentVersionTitle);
        entry9.setTag(5);
        entry9.setSeprator(false);
        entries.add(entry9);


        // Each call makes a new adapter and listener, replacing the ones from the previous resume
        // or cache clear.
        adapter = new MineListAdapter(getActivity(),entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so position indexes entries directly: tapping position 9
                // reads entry8's tag 4 and clears the cache.
                int tag =entries.get(position).getTag();
                if(tag ==0){
                    Intent intent = new Intent(MineInfoActivity.class.getSimpleName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }else if(tag ==1){
                    Intent intent = new Intent(CarBaseInfoActivity.class.getSimpleName());
                    intent.putExtra("from","mine");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }else if(tag ==2){
                    Intent intent = new Intent(MessageListActivity.class.getSimpleName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }else if(tag==3){
                    Intent intent = new Intent(ModifyPasswordActivity.class.getSimpleName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }else if(tag ==4){
                    SpdFileUtil.deleteFolderFile(SpdFileUtil.getAppRootFilePath(),false);
                    // Rebuilding right after deleting measures the folder again, so the title
                    // shows the new size.
                    loadEntries();

                }else if(tag ==5){
                    checkForUpdate();

                }else if(tag ==6){
                    Intent intent = new Intent(DeblockingDotActivity.class.getSimpleName());
                    // The flag goes as the string "true", not a boolean extra, so the receiver
                    // must read it as a string.
                    intent.putExtra("setting", String.valueOf(true) );
                    startActivity(intent);

                }else if(tag ==7){
                    Intent intent = new Intent(FeekbackHistoryActivity.class.getSimpleName());
                    intent.putExtra("setting", String.valueOf(true) );
                    startActivity(intent);
                }


            }
        });
    }


    /**
     * A new UpdateChecker bound to the hosting activity is created on every tap of the version
     * row.
     */
    private void checkForUpdate(){
        new UpdateChecker(getActivity()).checkVersion(false);
    }

}
