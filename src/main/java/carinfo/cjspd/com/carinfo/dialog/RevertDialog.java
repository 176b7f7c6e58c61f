/*
 * Reuses the confirm dialog to ask before a revert request; on OK it posts what=0 with a new
 * OrderDispatch carrying only dispatchNo to the caller's Handler.
 */
package carinfo.cjspd.com.carinfo.dialog;

import android.app.Activity;
import android.os.Handler;

import carinfo.cjspd.com.carinfo.bean.OrderDispatch;

/**
 * 回退（异常申请）确认框：确定后给所属界面的 Handler 发 what=0，obj 为要回退的 OrderDispatch。
 */
public class RevertDialog extends PushDialog {

    public RevertDialog(Activity activity, String dispatchNo, String taskNo, String revertName, final Handler handler) {
        // The message shows dispatchNo, or taskNo when dispatchNo is null or empty, but extras is
        // always dispatchNo, so the posted dispatch can carry a null or empty number.
        super(activity, revertName, "确定对单号 " + (dispatchNo != null && dispatchNo.length() > 0 ? dispatchNo : taskNo)
                + " 申请" + revertName + "吗？", dispatchNo);
        setConfirmListener(new OnConfirmListener() {
            @Override
            public void onConfirm(String dispatchNo) {
                OrderDispatch dispatch = new OrderDispatch();
                dispatch.dispatchNo = dispatchNo;
                handler.sendMessage(handler.obtainMessage(0, dispatch));
            }
        });
    }
}
