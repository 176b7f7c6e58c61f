/*
 * Holds the app-wide login state in a lazily created singleton: the current user, the cached
 * qualification record and the session timeout are static, while the listeners are per-instance.
 * Network methods post through HttpUtil.postAsyncWithBaseParams, AES-decrypt the reply when
 * HttpUtil_Use_AES_Encrypt is set, and parse it with fastjson. checkSession turns a
 * LOGIN_SESSION_ERROR reply into a logout. Setting a non-null user triggers push-token
 * registration. Feedback types are stored as raw JSON in preferences and parsed on demand by three
 * getters, and queryQualification refreshes the cached qualification and then notifies its
 * listener.
 */
package carinfo.cjspd.com.carinfo;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Context;

import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.FeekbackType;
import carinfo.cjspd.com.carinfo.bean.SysQualification;
import carinfo.cjspd.com.carinfo.bean.UserEntity;
import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.CommonBaseUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdLocationManager;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserSession {
	private static UserSession instance = null;
	/**
	 * Static, so every caller of getInstance shares the same user; null means logged out.
	 */
	private static UserEntity currentUser = null;
	/**
	 * Timeout in seconds, where zero or a negative value means the default applies.
	 */
	private static int timeout = 0;
	private LogoutListener logoutListener = null;
	private String token;
	public String tag;
	private String loginName;
	private QualificationListener qualificationListener = null;
	private static SysQualification qualification = null;


	/**
	 * The instance is created on first use, with a second null check inside the class lock so two
	 * callers that both saw null do not each build one.
	 */
	public static UserSession getInstance() {
		if (instance == null) {
			synchronized (UserSession.class) {
				if (instance == null) {
					instance = new UserSession();
				}
			}
		}

		return instance;
	}
	
	public SysQualification getQualification() {
		// Before any query has succeeded, a placeholder with status "-1" is returned and the JSON
		// of an empty string is stored, the same values queryQualification uses when the server
		// lists none.
		if(qualification == null) {
			qualification = new SysQualification();
			qualification.status = "-1";
			PreferencesUtil.setQualification(SpdApplication.getInstance(), JSON.toJSONString(""));
		}
		return qualification;
	}
	
	public void setQualification(SysQualification qualification) {
		this.qualification = qualification;
	}
	
	public void setCurrentUser(UserEntity currentUser) {
		this.currentUser = currentUser;
		// A non-null user triggers push-token registration, while null just clears the user
		// without notifying the logout listener.
		if (this.currentUser != null) {
			this.currentUser.getVehicles();
			registerJpushToken();
		}
	}

	public UserEntity getCurrentUser() {
		return currentUser;
	}

	public boolean isLoggedIn() {
		return currentUser != null;
	}

	public String getLoginName() {
		// Returns an empty string when no user is set, so callers get "" rather than null.
		return !SpdUtil.isEmpty(currentUser) ? currentUser.getLoginName() : "";
	}
	
	public String getDriverTel() {
		if(currentUser != null) {
			UserEntity.Driver driver = currentUser.getDriver();
			if(driver != null) {
				return driver.getDriverTel();
			}
		}
		return "";
	}

	public String getUserId() {
		return !SpdUtil.isEmpty(currentUser) ? currentUser.getId() : "";
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public long getTimeout() {
		// Zero or negative falls back to 2 * 60 = 120 seconds: setTimeout(0) gives 120, and
		// setTimeout(30) gives 30.
		if (timeout <= 0) {
			return 2 * 60;
		} else {
			return timeout;
		}
	}

	public void logout(boolean kickedOff) {
		// Clears the user and the stored vehicle number before notifying, so the listener already
		// sees the logged-out state.
		UserSession.currentUser = null;
		PreferencesUtil.setVehicleNo(SpdApplication.getInstance(), "");
		notifyLogout(kickedOff);
	}

	public void notifyLogout(boolean kickedOff) {
		// Only one listener is held, and setLogoutListener replaces any earlier one.
		if (this.logoutListener != null) {
			logoutListener.onLogout(kickedOff);
		}
	}

	public void setLogoutListener(LogoutListener listener) {
		this.logoutListener = listener;
	}

	public void setQualificationListener(
			QualificationListener qualificationListener) {
		this.qualificationListener = qualificationListener;
	}

	public interface LogoutListener {
		public void onLogout(boolean kickedOff);
	}
	
	public interface QualificationListener {
		public void onQualificationLoaded(SysQualification qualification);
	}

	// 判断权限返回码，如果session失效，强制退出，并告知已经登出。
		public boolean checkSession(Context context, Map<String, Object> response) {
			// A null map or one without "retCode" counts as a valid session, and retCode is read
			// as a String. On LOGIN_SESSION_ERROR this logs out with kickedOff false, turns off
			// auto-login and plays a sound only when the hint-sound preference is "1"; the false
			// return tells callers to stop handling the reply.
			if (response != null && response.containsKey("retCode")) {
				if (((String) response.get("retCode")).equals("LOGIN_SESSION_ERROR")) {
					UserSession.getInstance().logout(false); // 告知已退出
					PreferencesUtil.saveAutoLogin(context, false);
							if(PreferencesUtil.playHintSound().equals("1")){
								SpdUtil.playMedia(context, R.raw.jingzhong);
							}
					return false;
				}
			}
			return true;
		}
		
		
		public void loadFeekbackTypes() {
			new Thread() {
				@Override
				public void run() {
					super.run();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("loginName", getLoginName());
					HttpUtil.postAsyncWithBaseParams(SpdApplication.getInstance(), HttpUtil.Url_Api_Feekback_Types, params, new StringCallback(){
						  @Override
						  public void onResponse(String response, int id) {
							  handleResponse(response, id);
						  }
						  @Override
						  public void onError(Call call, final Exception e, int id) {
							  LogUtil.error("loadFeekbackTypes", "onError" + e.toString());
						  }
						  public void handleResponse(String response, int id) {
							  // Decryption must happen before parsing, because the body is
							  // ciphertext when the flag is on.
							  if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
								  response = AESUtil.decrypt(response);
						      }
							  LogUtil.info("loadFeekbackTypes onResponse=", response);
				               if (!SpdUtil.isEmpty(response)) {
				                   Map<String, Object> map = (Map<String, Object>) JSON.parse(response);
				                   // The whole raw response is stored only when the session is
				                   // still valid, and the getters below parse it later.
				                   if (getInstance().checkSession(SpdApplication.getInstance(), map)){
				                		if (response.length() > 0) {
				                			PreferencesUtil.updateFeekbackTypes(response);
				                        }
				                	}
				               }
						  }
					});
				}
			}.start();
		}
		
		public void uploadAppLog(String logAction, String timeStamp) {
			if (logAction == null) {
				return;
			}
			// The method returns without sending when the action is null, no user is logged in, or
			// no timestamp can be found; a null timeStamp falls back to the stored last exit time.
			if (!getInstance().isLoggedIn()) {
				return;
			}
			if (timeStamp == null) {
				timeStamp = PreferencesUtil.getLastExitTime();
			}
			if(timeStamp == null || timeStamp.length() <= 0) {
				return;
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			final Map<String, Object> appLog = new HashMap<String, Object>();
			// Location fields go in first, so any same-named keys put afterwards overwrite them.
			appLog.putAll(SpdLocationManager.shareManeger().getLocationMap());
			appLog.put("logAction", logAction);
			appLog.put("timeStamp", timeStamp);
			appLog.put("udid", CommonBaseUtil.getUdid(SpdApplication.getInstance()));
			appLog.put("platform", CommonBaseUtil.getPlatform(SpdApplication.getInstance()));
			appLog.put("os", CommonBaseUtil.getOs(SpdApplication.getInstance()));
			appLog.put("osType", CommonBaseUtil.getOsType(SpdApplication.getInstance()));
			appLog.put("appId", CommonBaseUtil.getAppId(SpdApplication.getInstance()));
			appLog.put("version", CommonBaseUtil.getVersion(SpdApplication.getInstance()));
			appLog.put("bundleId", CommonBaseUtil.getBundleId(SpdApplication.getInstance()));
			appLog.put("equipmentTel", CommonBaseUtil.getNativePhoneNumber(SpdApplication.getInstance()));

			String reqId = PreferencesUtil.getToken(SpdApplication.getInstance());
			// registerId and userId are always sent, as "" when missing, while loginName and
			// vehicleNo are added only when non-null.
			if(!SpdUtil.isEmpty(reqId) && reqId.length() > 0) {
				appLog.put("registerId", reqId);
			} else {
				appLog.put("registerId", "");
			}
			String userId = getInstance().getUserId();
			if(!SpdUtil.isEmpty(userId) && userId.length() > 0) {
				appLog.put("userId", userId);
			} else {
				appLog.put("userId", "");
			}
			if(getInstance().getLoginName() != null) {
				appLog.put("loginName", getInstance().getLoginName());
			}
				
			if(PreferencesUtil.getVehicleNo(SpdApplication.getInstance()) != null) {
				appLog.put("vehicleNo", PreferencesUtil.getVehicleNo(SpdApplication.getInstance()));
			}
			params.put("appLog", appLog);
			HttpUtil.postAsyncWithBaseParams(SpdApplication.getInstance(), HttpUtil.Url_Api_Last_Exit_Time, params, new StringCallback(){
				  @Override
				  public void onResponse(String response, int id) {
					  handleResponse(response, id);
				  }
				  @Override
				  public void onError(Call call, final Exception e, int id) {
				  }
				  public void handleResponse(String response, int id) {
					  if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
						  response = AESUtil.decrypt(response);
				      }
		               if (!SpdUtil.isEmpty(response)) {
		                   Map<String, Object> map = (Map<String, Object>) JSON.parse(response);
		                   if (!SpdUtil.isEmpty(map) &&
		                		   !SpdUtil.isEmpty(map.get("exeFlag")) && SpdUtil.toBoolean(map.get("exeFlag"))){
		                	   
		                   }
		               }
				  }
			});
		}
		

		public void queryQualification() {
			String loginName = UserSession.getInstance().getLoginName();
			// A query is sent only when a user is logged in, because the login name is non-empty
			// only then.
			if (!SpdUtil.isEmpty(loginName)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("loginName", loginName);
				HttpUtil.postAsyncWithBaseParams(SpdApplication.getInstance(), HttpUtil.Url_Api_Qualification_Query, params,
						new StringCallback(){
							  @Override
							  public void onResponse(String response, int id) {
								  handleResponse(response, id);
							  }
							  @Override
							  public void onError(Call call, final Exception e, int id) {
							  }
							  public void handleResponse(String response, int id) {
								  if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
									  response = AESUtil.decrypt(response);
							      }
					               if (!SpdUtil.isEmpty(response)) {
					                   Map<String, Object> map = (Map<String, Object>) JSON.parse(response);
					                   if (!SpdUtil.isEmpty(map) &&
					                		   !SpdUtil.isEmpty(map.get("exeFlag")) && SpdUtil.toBoolean(map.get("exeFlag"))){
					                	   // The sysQualifications value is re-serialised and
					                	   // parsed as a list, and only its first element is kept.
					                	   // A missing or empty list resets to the "-1"
					                	   // placeholder. Without a true exeFlag, nothing changes
					                	   // and the listener is not called.
					                	   List<SysQualification> list = JSON.parseArray(JSON.toJSONString(
												 map.get("sysQualifications")), SysQualification.class);
												if(list != null && list.size() > 0) {
													qualification = list.get(0);
													PreferencesUtil.setQualification(SpdApplication.getInstance(), JSON.toJSONString(qualification));
												} else {
													qualification = new SysQualification();
													qualification.status = "-1";
													PreferencesUtil.setQualification(SpdApplication.getInstance(), JSON.toJSONString(""));
												}
												if(qualificationListener != null) {
													qualificationListener.onQualificationLoaded(qualification);
												}
					                   }
					               }
							  }
				});
			}
		}
		
		public List<FeekbackType> getPolFeedbackTypes() {
			// The stored feedback-types JSON is parsed again on every call; the three getters
			// differ only in the key they read.
			Map<String, Object>  map = (Map<String, Object>   ) JSON.parse(PreferencesUtil.feekbackTypes());
			return JSON.parseArray(JSON.toJSONString(
					map.get("polFeedbackTypes")), FeekbackType.class);
		}
		
		public List<FeekbackType> getHalfwayFeedbackTypes() {
			Map<String, Object>  map = (Map<String, Object>   ) JSON.parse(PreferencesUtil.feekbackTypes());
			return JSON.parseArray(JSON.toJSONString(
					map.get("halfwayFeedbackTypes")), FeekbackType.class);
		}
		
		public List<FeekbackType> getPodFeedbackTypes() {
			Map<String, Object> map = (Map<String, Object>)JSON.parse(PreferencesUtil.feekbackTypes());
			return JSON.parseArray(JSON.toJSONString(
					map.get("podFeedbackTypes")), FeekbackType.class);
		}
		
		
		public void registerJpushToken() {
			token = PreferencesUtil.getToken(SpdApplication.getInstance());
			loginName = UserSession.getInstance().getLoginName();
			// Registration needs both a stored push token and a logged-in user, and both are kept
			// in fields that the background thread reads.
			if(token != null && token.length() >=1 && loginName != null && loginName.length() >= 1) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						Map<String, Object> params = new HashMap<String, Object>();
						Map<String, Object> appJpush = new HashMap<String, Object>();
						appJpush.put("system", "android");
						appJpush.put("eqRegId", token);
						appJpush.put("appAccount", loginName);
						params.put("appJpush", appJpush);
						HttpUtil.postAsyncWithBaseParams(SpdApplication.getInstance(), HttpUtil.Url_Api_Jpush_Token, params, new StringCallback(){
							  @Override
							  public void onResponse(String response, int id) {
								  handleResponse(response, id);
							  }
							  @Override
							  public void onError(Call call, final Exception e, int id) {
								  LogUtil.error("Jpush", "onError" + e.toString());
							  }
							  public void handleResponse(String response, int id) {
								  if(HttpUtil.HttpUtil_Use_AES_Encrypt) {
									  response = AESUtil.decrypt(response);
							      }
								  LogUtil.info("Jpush onResponse=", response);
								  if (!SpdUtil.isEmpty(response)) {
					                   Map<String, Object> map = (Map<String, Object>) JSON.parse(response);
					                   // The reply is checked only through checkSession, which may
					                   // log the user out.
					                   if (!getInstance().checkSession(SpdApplication.getInstance(), map)){
					                	   return;
					                   }
								 }
							  }
						});
					}
				}.start();
			}
		}
		

}
