/*
 * Shows the signed-in user's account page. It displays the vehicle number stored in preferences,
 * fills the layout's text views from the user object, and shows a masked driver ID card number.
 * Tapping the vehicle line opens a VehicleDialog built from the vehicle list kept as JSON in
 * preferences. Picking a vehicle posts a bind request, and only a successful reply writes the new
 * number back to preferences and to the label. That stored vehicle number is the state shared
 * between this screen's start-up and its bind callback.
 */
package carinfo.cjspd.com.carinfo;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.base.TitleActivity;
import carinfo.cjspd.com.carinfo.bean.SysVehicle;
import carinfo.cjspd.com.carinfo.bean.UserEntity;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.dialog.VehicleDialog;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineInfoActivity extends TitleActivity {
    private TextView driverIdCardView;
    private TextView vehicleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info);
        setTitle("账号信息");
        setLeftButton(R.string.text_back_none, true);
        setRightButton(R.string.text_forward, false);

        UserEntity user = UserSession.getInstance().getCurrentUser();

        vehicleTextView = (TextView) findViewById(R.id.vehicle_textView);

        String selectedVehicle = PreferencesUtil.getVehicleNo(SpdApplication.getInstance());
        vehicleTextView.setText("当前车牌号码：" + selectedVehicle);

        // The masked ID card text below is set after this call, so it replaces whatever this call
        // may put in that view.
        SpdUtil.loadTextViewData(findViewById(R.id.activity_mine_info), user);

        vehicleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dialog opens when the stored list is missing or empty, or when it parses to
                // no vehicles.
                String json = PreferencesUtil.getSysVehicle(SpdApplication.getInstance());
                if (json != null && json.length() > 0) {
                    List<SysVehicle> vehicles = JSON.parseArray(json, SysVehicle.class);
                    if (vehicles != null && vehicles.size() > 0) {
                        final VehicleDialog dialog = new VehicleDialog(MineInfoActivity.this, vehicles);
                        dialog.setOnVehicleSelectedListener(new VehicleDialog.OnVehicleSelectedListener() {
                            @Override
                            public void onVehicleSelected(SysVehicle vehicle) {
                                // The bind runs asynchronously, so this listener closes the dialog
                                // right away, before the reply arrives; the isShowing check in the
                                // reply handler covers the dialog already being closed.
                                bindVehicle(vehicle, dialog);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        driverIdCardView = (TextView) findViewById(R.id.mine_driver_id_card);
        if (user != null && user.getDriver() != null && user.getDriver().getDriverIdcard() != null) {
            String driverIdCard = user.getDriver().getDriverIdcard();
            // All but the first and last four characters are masked: an 18-character value becomes
            // 4 characters, ten asterisks and 4 characters, still 18 long. Shorter values leave
            // the view as the layout or the fill above set it.
            if (driverIdCard != null && driverIdCard.length() >= 18) {
                String hideIdCard = driverIdCard.substring(0, 4)
                        + "**********" + driverIdCard.substring(driverIdCard.length() - 4);
                driverIdCardView.setText(hideIdCard);
            }
        }

    }

    /**
     * Posts the login name and the chosen vehicle to the binding API; on a true exeFlag the
     * vehicle number is saved and shown and the dialog closed.
     */
    private void bindVehicle(final SysVehicle vehicle, final VehicleDialog dialog) {
        String userName = UserSession.getInstance().getLoginName();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", userName);
        // The vehicle goes out as one nested map under a single key, not as separate fields.
        params.put("sysVehicle", vehicle.convertToMap());

        HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Binding_Vehicle, params, new StringCallback() {
            @Override
            public void onResponse(String response, int i) {
                handleResponse(response, i);
            }

            @Override
            public void onError(Call httpRequest, Exception e, int i) {
                Toast.makeText(MineInfoActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
            }

            public void handleResponse(String response, int i) {
                // When the global encryption flag is on, the body must be decrypted before it can
                // be parsed as JSON.
                if (HttpUtil.HttpUtil_Use_AES_Encrypt) {
                    response = AESUtil.decrypt(response);
                }
                LogUtil.info(TitleActivity.TAG, "*****" + response);
                if (!SpdUtil.isEmpty(response)) {
                    Map<String, Object> ret = (Map<String, Object>) JSON.parse(response);
                    // A missing, empty or false exeFlag leaves preferences, the label and the
                    // dialog untouched, and the user gets no message.
                    if (!SpdUtil.isEmpty(ret) && !SpdUtil.isEmpty(ret.get("exeFlag"))) {
                        Boolean exeFlag = SpdUtil.toBoolean(ret.get("exeFlag"));
                        if (exeFlag) {
                            String vehicleNo = vehicle.vehicleNo;
                            PreferencesUtil.setVehicleNo(SpdApplication.getInstance(), vehicleNo);
                            vehicleTextView.setText("当前车牌号码：" + vehicleNo);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        });
    }
}
