/*
 * Signs a user in with stored or typed credentials, then runs the follow-up steps a login needs
 * before this screen closes. requestLogin posts the trimmed name and password. A successful reply
 * stores the session and, for driverRole or viewRole, moves on to queryBindingVehicle. That method
 * either calls handleLoginSuccess directly or shows a VehicleDialog whose choice goes through
 * bindVehicle first. handleLoginSuccess saves the user and credentials, then either closes the
 * screen or, for non-view roles, calls queryQualification, which closes it or opens the vehicle
 * info screen and waits in onActivityResult. Every request optionally AES-decrypts its reply and
 * checks exeFlag before acting, and all of them share one progress dialog.
 */
package carinfo.cjspd.com.carinfo;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.activity.CarBaseInfoActivity;
import carinfo.cjspd.com.carinfo.activity.ChangeServerActivity;
import carinfo.cjspd.com.carinfo.activity.FindbackPwdActivity;
import carinfo.cjspd.com.carinfo.activity.RegisterActivity;
import carinfo.cjspd.com.carinfo.base.BaseActivity;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.SysQualification;
import carinfo.cjspd.com.carinfo.bean.SysVehicle;
import carinfo.cjspd.com.carinfo.bean.UserEntity;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.common.pickerview.LoadingDialog;
import carinfo.cjspd.com.carinfo.dialog.MessageDialog;
import carinfo.cjspd.com.carinfo.dialog.VehicleDialog;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.CommonBaseUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登陆界面
 * Activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private CheckBox rememberPasswordBox;
	private Button removeUserNameButton;
	private Button removePasswordButton;
	private LinearLayout forgetPwdLayout;
	private LoadingDialog progressDialog;
	/**
	 * True when a login is started from stored credentials rather than by the button. It is sent
	 * to the server as "true" or "false" and picks the one-second delayed close in
	 * handleLoginSuccess. It is set to false only in onCreate, so a later button press after an
	 * auto-login attempt still sends true.
	 */
	private boolean autoLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		usernameEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		rememberPasswordBox = (CheckBox) findViewById(R.id.remember_password);
		removeUserNameButton = (Button) findViewById(R.id.removeUserName);
		removePasswordButton = (Button) findViewById(R.id.removePassword);
		
		removeUserNameButton.setOnClickListener(this);
		removePasswordButton.setOnClickListener(this);

		//保持登陆状态
		rememberPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is written to preferences as soon as the box changes, not on login. The
				// setChecked(true) calls below therefore also save it.
				PreferencesUtil.saveAutoLogin(LoginActivity.this,isChecked);
			}
		
		});

		// 设置版本
		TextView versionText = ((TextView)findViewById(R.id.login_version));
		// Shows the application's version string next to a fixed label.
		versionText.setText("版本: " + CommonBaseUtil.getVersion(SpdApplication.getInstance()));

		autoLogin = false;
		String loginName = PreferencesUtil.getLoginName(this);
		usernameEdit.setText(loginName);
		//如果可以记住密码
		if (PreferencesUtil.getAutoLogin(this)) {
			String loginPwd = PreferencesUtil.getLoginPwd(this);
			passwordEdit.setText(loginPwd);
			rememberPasswordBox.setChecked(true);

			//请求登陆
			autoLogin = true;
			// The stored login starts here, before the login button is bound. requestLogin only
			// reads the two edit fields, so the order is harmless.
			requestLogin();
		}

		//登陆按钮
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestLogin();
			}
		});

		//底部-----长按切换服务器
		((TextView) findViewById(R.id.login_bottom_name)).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The target screen is chosen by an action string equal to the activity's simple
				// class name, not by an explicit class. Returning false leaves the long-press
				// unconsumed.
				Intent intent = new Intent(ChangeServerActivity.class.getSimpleName());
				startActivity(intent);
				return false;
			}
		});

		//注册
		((LinearLayout)findViewById(R.id.register_ll)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.class.getSimpleName());
				// The reply comes back through onActivityResult under
				// RegisterActivity.requestCode. A register_result of "1" there triggers an
				// automatic login.
				startActivityForResult(intent,RegisterActivity.requestCode);
			}
		});
		
		forgetPwdLayout = (LinearLayout) findViewById(R.id.forget_pwd_ll);
		forgetPwdLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(FindbackPwdActivity.class.getSimpleName());
				startActivityForResult(intent,FindbackPwdActivity.requestCode);
			}
		});
		
		//检测别的用户是否在其他手机登陆
		String loginType = this.getIntent().getExtras().getString("loginType");
		// A loginType extra of "push" means this screen was opened because the account signed in
		// on another phone, so a notice is shown.
		if(loginType != null && loginType.equals("push")){
			MessageDialog dialog = new MessageDialog(this, "通知", "您的账号已在其他手机登录！");
			dialog.show();
		}
		
		// Marks the application as being in the login state as soon as the screen is created,
		// before any request succeeds.
		initApplication();
	}

	/**
	 * 接收上一个界面返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registration and password recovery share this branch. A register_result of "1" reloads
		// the name and password from preferences and logs in with them, so both screens must have
		// stored the credentials before returning.
		if(requestCode== RegisterActivity.requestCode || requestCode == FindbackPwdActivity.requestCode){ // 注册界面、找回密码界面
			if (data == null || resultCode != RESULT_OK) {
				return;
			}
			try {
				Bundle bundle = data.getExtras();
				String register_result = bundle.getString("register_result");
				if(null != register_result && register_result.equals("1")) {
					//自动登录
					String loginName = PreferencesUtil.getLoginName(this);
					String loginPwd = PreferencesUtil.getLoginPwd(this);
					usernameEdit.setText(loginName);
					passwordEdit.setText(loginPwd);
					rememberPasswordBox.setChecked(true);
					//登录请求
					autoLogin = true;
					requestLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(requestCode == CarBaseInfoActivity.REQUEST_CODE) {
			if (data == null || resultCode != RESULT_OK) {
				return;
			}
			try {
				Bundle bundle = data.getExtras();
				String register_result = bundle.getString("register_result");
				if(null != register_result && register_result.equals("1")) {
					UserSession.getInstance().notifyLogout(false);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is never passed to super.onKeyDown, so Back does not take its default
		// action on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void initApplication() {
		SpdApplication.from(this).setLoginState(true);
	}

	/**
	 * 登陆成功处理事件
	 */
	@SuppressWarnings("deprecation")
	private void handleLoginSuccess(final UserEntity userEntity) {
		Toast.makeText(LoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
		
		UserSession.getInstance().setCurrentUser(userEntity);
		UserSession.getInstance().loadFeekbackTypes();
		//记住账号密码
		String username = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		PreferencesUtil.saveLoginName(LoginActivity.this, username);
		// The trimmed field values are saved, so the next auto-login reuses exactly what was sent.
		PreferencesUtil.saveLoginPwd(LoginActivity.this, password);
		
		//记录APP上一次的退出时间
		String lastExitTime = PreferencesUtil.getLastExitTime();
		UserSession.getInstance().uploadAppLog("APP上一次退出",lastExitTime);
		
		//记录APP本次登陆的时间
		String currentDate = SpdUtil.getCurrentDate();
		UserSession.getInstance().uploadAppLog("APP本次登录",currentDate);
		
		//司机还要查询普货资质: 有资质则关闭界面, 没有则填写车辆信息
		if (!PreferencesUtil.isViewRole()) {
			queryQualification();
		}
		//自动登陆的情况下，延迟一秒关闭界面
		else if (autoLogin) {
			// After an auto-login the screen stays up for 1000 ms before closing, so the success
			// toast can be seen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UserSession.getInstance().notifyLogout(false);
					finish();
				}
			}, 1000);
		}
		
		//手动登陆
		else {
			UserSession.getInstance().notifyLogout(false);
			finish();
		}
	}
	/**
	 * 请求登陆用户
	 */
	private void requestLogin() {
		//用户名密码
		String username = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// Both fields must be non-empty after trimming. Otherwise nothing is sent and only a toast
		// is shown.
		if(!SpdUtil.isEmpty(username) && !SpdUtil.isEmpty(password)) {
			//参数
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginName", username);
			params.put("loginPwd", password);
			// The login name is also sent as the equipment phone value.
			params.put("equipmentTel", username);
			params.put("autoLogin",String.valueOf(autoLogin));
			//显示对话框
			showProgress("正在登录",false);
			//发送请求
			HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Login, params, new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					handleResponse(response,id);
				}
				@Override
				public void onError(Call request, Exception e, int id) {
					//隐藏对话框
					dismissProgress();
					//失败
					Toast.makeText(LoginActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
				}
				public void handleResponse(String responseResult, int id) {
					//解密
					if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
						// Decryption happens before the emptiness check. The progress dialog is
						// hidden on every reply, and the info log says success whatever the
						// content.
						responseResult = AESUtil.decrypt(responseResult);
					}
					//隐藏对话框
					dismissProgress();
					//测试信息
					LogUtil.info("LoginActivity", "***登陆成功***");
					//json验证
					if(!SpdUtil.isEmpty(responseResult)) {
						@SuppressWarnings({ "unchecked", "deprecation" })
						Map<String, Object> responseInfo = (Map<String, Object>)JSON.parse(responseResult);
						//responseInfo验证
						if(!SpdUtil.isEmpty(responseInfo) && !SpdUtil.isEmpty(responseInfo.get("exeFlag"))) {
							// exeFlag decides success. When it is false, the server's message is
							// shown if there is one, and nothing else changes.
							Boolean resultFlag = SpdUtil.toBoolean(responseInfo.get("exeFlag"));
							//登陆成功，返回true
							if(!SpdUtil.isEmpty(resultFlag) && resultFlag) {
								//定位时间存储
								int positionFixedTime = SpdUtil.toInteger(responseInfo.get("positionFixedTime"));
								// positionFixedTime from the reply is passed to the session as its
								// timeout, and loginSession is saved for later requests.
								UserSession.getInstance().setTimeout(positionFixedTime);
								//保存session
								String loginSession = (String) responseInfo.get("loginSession");
								PreferencesUtil.saveLoginSession(LoginActivity.this, loginSession);
								//记录用户
								String sysUserStr = JSON.toJSONString(responseInfo.get("sysUser"));
								// sysUser is serialised back to JSON and parsed again, turning the
								// generic map into a UserEntity.
								UserEntity userEntity = JSON.parseObject(sysUserStr, UserEntity.class);
								
								//区分用户权限
								List<UserEntity.Roles> userRoles = userEntity.getRoles();
								if(null != userRoles && userRoles.size() > 0) {
									//获取角色
									UserEntity.Roles rolesEntity = userRoles.get(0);
									
									//如果是司机角色，则查询绑定车辆
									if(rolesEntity.getEnname().equals("driverRole")){
										queryBindingVehicle(userEntity);
										// 更新用户角色
										PreferencesUtil.updateViewRole("driverRole");
										
									}
									//如果是用户角色，同样查询绑定车辆
									else if(rolesEntity.getEnname().equals("viewRole")){
										queryBindingVehicle(userEntity);
										// 更新用户角色
										PreferencesUtil.updateViewRole("viewRole");
									}
									else {
										Toast.makeText(LoginActivity.this, "没有权限登录，请联系后台人员", Toast.LENGTH_SHORT).show();
									}
								}
								else {
									// A user with no roles skips the vehicle check and goes
									// straight to the qualification query, after the same session
									// and credential saving as handleLoginSuccess.
									UserSession.getInstance().setCurrentUser(userEntity);
									UserSession.getInstance().loadFeekbackTypes();
									//记住账号密码
									String username = usernameEdit.getText().toString().trim();
									String password = passwordEdit.getText().toString().trim();
									PreferencesUtil.saveLoginName(LoginActivity.this, username);
									PreferencesUtil.saveLoginPwd(LoginActivity.this, password);
									// 获取普货资质
									queryQualification();
								}
								
							}
							else {
								String message = SpdUtil.toString(responseInfo.get("message"));
								if(null != message && message.length() > 0) {
									Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
								}
							}
						}
						else {
							Toast.makeText(LoginActivity.this, "返回值有误", Toast.LENGTH_SHORT).show();
						}
					}
					//json为空
					else {
						Toast.makeText(LoginActivity.this, "接口返回为空", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Toast.makeText(this, "用户名密码不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 查询绑定车辆
	 */
	private void queryBindingVehicle(final UserEntity userEntity){
		//用户名密码
		String username = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		
		// Runs only if both fields are still non-empty, though only the name is sent.
		if(!SpdUtil.isEmpty(username) && !SpdUtil.isEmpty(password)) {
		
			//参数
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginName", username);
			params.put("equipmentTel", username);
			//发送请求
			HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Get_Binding_Vehicle, params, new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					handleResponse(response,id);
				}
				
				@Override
				public void onError(Call request, Exception e, int id) {
					//隐藏对话框
					dismissProgress();
					//失败
					Toast.makeText(LoginActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
				}
				public void handleResponse(String responseResult, int id) {
					//解密
					if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
						responseResult = AESUtil.decrypt(responseResult);
					}
					//隐藏对话框
					dismissProgress();
					//测试信息
					LogUtil.info("LoginActivity", "*****" + responseResult);
					//json验证
					if(!SpdUtil.isEmpty(responseResult)) {
						@SuppressWarnings({ "unchecked", "deprecation" })
						Map<String, Object> responseInfo = (Map<String, Object>)JSON.parse(responseResult);
						//responseInfo验证
						if(!SpdUtil.isEmpty(responseInfo) && !SpdUtil.isEmpty(responseInfo.get("exeFlag"))){
							//是否有绑定车辆
							Boolean resultFlag = SpdUtil.toBoolean(responseInfo.get("exeFlag"));
							// A true exeFlag means a vehicle is already bound. Its number and the
							// list of the user's vehicles are stored before the login completes.
							// When the reply is empty or has no exeFlag, no branch runs and the
							// screen stays open.
							if(resultFlag){
								@SuppressWarnings({ "unchecked"})
								Map<String, Object> sysVehicle = (Map<String, Object>)responseInfo.get("sysVehicle");
								if (sysVehicle != null) {
									String vehicleNo = SpdUtil.toString(sysVehicle.get("vehicleNo"));
									PreferencesUtil.setVehicleNo(SpdApplication.getInstance(), vehicleNo);
								}
								// sysVehicles is re-serialised and parsed into SysVehicle objects,
								// the same round-trip used for sysUser.
								List<SysVehicle> vehicles = JSON.parseArray(JSON.toJSONString(responseInfo.get("sysVehicles")), SysVehicle.class);
								if (vehicles != null) {
									PreferencesUtil.setSysVehicle(SpdApplication.getInstance(), JSON.toJSONString(vehicles));
								}
								handleLoginSuccess(userEntity);
							} else {
								@SuppressWarnings({ "unchecked"})
								final List<SysVehicle> vehicles = JSON.parseArray(JSON.toJSONString(responseInfo.get("sysVehicles")),SysVehicle.class);
								// With no bound vehicle but some candidates, the user must pick
								// one in the dialog. With no candidates, the login completes
								// without a binding.
								if(null != vehicles && vehicles.size() > 0){
									PreferencesUtil.setSysVehicle(SpdApplication.getInstance(), JSON.toJSONString(vehicles));
									//显示司机绑定车辆对话框
									final VehicleDialog vehicleDialog = new VehicleDialog(LoginActivity.this,vehicles);
									vehicleDialog.setOnVehicleSelectedListener(new VehicleDialog.OnVehicleSelectedListener() {
										@Override
										public void onVehicleSelected(SysVehicle item) {
											
											//绑定车辆请求操作
											bindVehicle(item,vehicleDialog,userEntity);
										}
									});
									vehicleDialog.show();
								} else {
									handleLoginSuccess(userEntity);
								}		
							}
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * 司机绑定车辆请求操作
	 */
	private void bindVehicle(final SysVehicle item,final VehicleDialog dialog,final UserEntity userEntity){
		//用户名密码
		String username = usernameEdit.getText().toString().trim();
		//参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", username);
		// The chosen vehicle is sent as a nested map under sysVehicle, together with the login
		// name.
		params.put("sysVehicle", item.convertToMap());
		HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Binding_Vehicle, params, new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				handleResponse(response,id);
			}
			@Override
			public void onError(Call request, Exception e, int id) {
				//隐藏对话框
				dismissProgress();
				//失败
				Toast.makeText(LoginActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
			}
			public void handleResponse(String responseResult, int id) {
				//解密
				if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
					responseResult = AESUtil.decrypt(responseResult);
				}
				//测试信息
				LogUtil.info("LoginActivity", "*****" + responseResult);
				
				//json验证
				if(!SpdUtil.isEmpty(responseResult)) {
					@SuppressWarnings({ "unchecked", "deprecation" })
					Map<String, Object> responseInfo = (Map<String, Object>)JSON.parse(responseResult);
					//responseInfo验证
					if(!SpdUtil.isEmpty(responseInfo) && !SpdUtil.isEmpty(responseInfo.get("exeFlag"))){
						Boolean resultFlag = SpdUtil.toBoolean(responseInfo.get("exeFlag"));
						// On success the picked vehicle's number is stored locally, not read from
						// the reply. A false flag leaves the dialog open so another vehicle can be
						// picked.
						if(resultFlag){
							String vehicleNo = item.vehicleNo;
							PreferencesUtil.setVehicleNo(SpdApplication.getInstance(), vehicleNo);
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							handleLoginSuccess(userEntity);
						}
					}
				}
			}
		});
	}
	
	/**
	 * 请求普货资质数据
	 */
	@SuppressWarnings("deprecation")
	private void queryQualification(){
		//用户名密码
		String username = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		
		if(!SpdUtil.isEmpty(username) && !SpdUtil.isEmpty(password)) {
		
			//参数
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginName", username);
			params.put("equipmentTel", username);
			//发送请求
			HttpUtil.postAsyncWithBaseParams(this, HttpUtil.Url_Api_Qualification_Query, params, new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					handleResponse(response,id);
				}
				@Override
				public void onError(Call request, Exception e, int id) {
					//隐藏对话框
					dismissProgress();
					//失败
					Toast.makeText(LoginActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
				}
				public void handleResponse(String responseResult, int id) {
					//解密
					if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
						responseResult = AESUtil.decrypt(responseResult);
					}
					//隐藏对话框
					dismissProgress();
					//json验证
					if(!SpdUtil.isEmpty(responseResult)) {
						@SuppressWarnings({ "unchecked"})
						Map<String, Object> responseInfo = (Map<String, Object>)JSON.parse(responseResult);
						//responseInfo验证
						if(!SpdUtil.isEmpty(responseInfo) && !SpdUtil.isEmpty(responseInfo.get("exeFlag"))){
							Boolean resultFlag = SpdUtil.toBoolean(responseInfo.get("exeFlag"));
							if(resultFlag){
								List<SysQualification> qualifications = JSON.parseArray(JSON.toJSONString(responseInfo.get("sysQualifications")),SysQualification.class);
								// Only the first qualification is kept, both in the session and as
								// JSON in preferences. After that the flow closes just as a manual
								// view-role login does.
								if(null != qualifications && qualifications.size() > 0){
									SysQualification qualificationInfo = qualifications.get(0);
									
									UserSession.getInstance().setQualification(qualificationInfo);
									
									PreferencesUtil.setQualification(SpdApplication.getInstance(), JSON.toJSONString(qualificationInfo));
									
									UserSession.getInstance().notifyLogout(false);
						            finish();
								} else {
									
									SysQualification qualificationInfo = new SysQualification();
									// With no qualification, a placeholder with status "-1" goes
									// into the session. The stored preference is the JSON of an
									// empty string rather than an object.
									qualificationInfo.status = "-1";
									
									UserSession.getInstance().setQualification(qualificationInfo);
									
									PreferencesUtil.setQualification(SpdApplication.getInstance(), JSON.toJSONString(""));
									
									//还没有资质
									//跳转车辆基本信息界面
									Intent registerIntent = new Intent(CarBaseInfoActivity.class.getSimpleName());
									registerIntent.putExtra("from","login");
									// Opens the vehicle info screen tagged as coming from login.
									// The reply is handled in onActivityResult under
									// CarBaseInfoActivity.REQUEST_CODE.
									startActivityForResult(registerIntent, CarBaseInfoActivity.REQUEST_CODE);
								}
							}						
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.removeUserName){
			usernameEdit.setText("");
		} 
		else if (v.getId() == R.id.removePassword){
			passwordEdit.setText("");
			// Clearing the password also erases the stored copy, so the next auto-login attempt
			// finds an empty password and stops at the empty-field check.
			PreferencesUtil.saveLoginPwd(LoginActivity.this, "");
		}
	}
	
	/**
	 * 显示进度框
	 *
	 * @param message       提示文字
	 * @param autoDismiss   是否回调后自动dismiss
	 */
	public void showProgress(String message, final boolean autoDismiss) {
		// The dialog is created once and reused. autoDismiss is captured from the first call only,
		// and later calls change just the text.
		if (null == progressDialog) {
			progressDialog = new LoadingDialog(this) {
				@Override
				public void onCancelRequest() {
					if (autoDismiss && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
		}
		

		progressDialog.setLoadingText(message);
		progressDialog.show();
	}
	
	/**
	 * 隐藏加载框
	 */
	public void dismissProgress()
	{
		
	    try {
	    	// Any exception is caught and printed, including the null dialog case when this runs
	    	// before showProgress was ever called.
	    	if(progressDialog.isShowing()) {
	    		progressDialog.dismiss();
	    	}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
