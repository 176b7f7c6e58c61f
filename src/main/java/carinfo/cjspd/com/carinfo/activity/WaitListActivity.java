/*
 * Reuses the sign-list screen with the wait-list query command, which is set before super.onCreate
 * runs, then retitles the screen afterwards.
 */
package carinfo.cjspd.com.carinfo.activity;

import android.os.Bundle;

import carinfo.cjspd.com.carinfo.utility.HttpUtil;

/**
 * 待发车任务列表: 待签收列表的孪生, 只是查询命令和标题不同
 */
public class WaitListActivity extends SignListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        queryCommand = HttpUtil.CMD_INDEX_QUERY_WAIT;
        super.onCreate(savedInstanceState);
        setTitle("待发车");
    }
}
