/*
 * Holds the relative API paths and command names shared by the app, and sends form POSTs through
 * OkHttpUtils to the server root read from PreferencesUtil.loginServer(). postAsyncWithBaseParams
 * turns a parameter map into strings, adds the session and login name unless the caller already
 * set them, and hands the response to the caller's StringCallback asynchronously. getSerVerHost
 * rebuilds the origin of that same server address with an explicit port.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import carinfo.cjspd.com.carinfo.UserSession;

/**
 * 网络请求工具: 接口地址(相对 PreferencesUtil.loginServer())与操作命令
 */
public class HttpUtil {

	// 服务器返回是否经过AES加密
	public static final boolean HttpUtil_Use_AES_Encrypt = true;

	// 操作命令
	public static final String CMD_INDEX_QUERY_NEW_HOT = "INDEX_QUERY_NEW_HOT";
	public static final String CMD_INDEX_QUERY_WAIT = "INDEX_QUERY_WAIT";
	public static final String CMD_INDEX_QUERY_SIGN = "INDEX_QUERY_SIGN";
	public static final String CMD_INDEX_QUERY_FEEDBACK = "INDEX_QUERY_FEEDBACK";
	public static final String CMD_INDEX_QUERY_ALL = "INDEX_QUERY_ALL";
	public static final String CMD_DO_DELIVER = "DO_DELIVER";
	public static final String CMD_DO_SIGN = "DO_SIGN";
	public static final String CMD_DO_DELIVER_ALL = "DO_DELIVER_ALL";
	public static final String CMD_DO_SIGN_ALL = "DO_SIGN_ALL";

	// 接口地址
	public static final String Url_Api_Login = "/api/login";
	public static final String Url_Api_Get_Binding_Vehicle = "/api/vehicle/binding/get";
	public static final String Url_Api_Binding_Vehicle = "/api/vehicle/binding";
	public static final String Url_Api_Qualification_Query = "/api/qualification/query";
	public static final String Url_Api_Qualification_Upload = "/api/qualification/upload";
	public static final String Url_Api_Upload_File = "/api/file/upload";
	public static final String Url_Api_Feekback_Types = "/api/feedback/types";
	public static final String Url_Api_Add_Order_Feedback = "/api/feedback/add";
	public static final String Url_Api_Get_Order_Feedback_List = "/api/feedback/list";
	public static final String Url_Api_Get_Order_Feedback_Detail = "/api/feedback/detail";
	public static final String Url_Api_Query_Dispatch_Hot = "/api/dispatch/hot";
	public static final String Url_Api_Query_Dispatch_Order = "/api/dispatch/query";
	public static final String Url_Api_Get_Order_Detail = "/api/order/detail";
	public static final String Url_Api_List_Item_Deliver_Dispatch = "/api/dispatch/deliver";
	public static final String Url_Api_List_Item_Sign_Dispatch = "/api/dispatch/sign";
	public static final String Url_Api_List_Item_Deliver_ViewInfo = "/api/order/deliver";
	public static final String Url_Api_List_Item_Sign_ViewInfo = "/api/order/sign";
	public static final String Url_Api_Task_Revert_Post = "/api/task/revert";
	public static final String Url_Api_Search_Filter = "/api/order/search";
	public static final String Url_Api_GetCode = "/api/register/code";
	public static final String Url_Api_Register = "/api/register";
	public static final String Url_Api_FindBack_GetCode = "/api/findback/code";
	public static final String Url_Api_FindBack = "/api/findback";
	public static final String Url_Api_Modify_Password = "/api/password/modify";
	public static final String Url_Api_Message_List = "/api/message/list";
	public static final String Url_Api_Update_Version = "/api/version";
	public static final String Url_Api_Launch_Ad = "/api/launch/ad";
	public static final String Url_Api_Need_Upload_Location = "/api/location/need";
	public static final String Url_Api_Upload_Location = "/api/location/upload";
	public static final String Url_Api_Last_Exit_Time = "/api/app/log";
	public static final String Url_Api_Jpush_Token = "/api/jpush/token";
	/**
	 * The braces are literal in this string; nothing in this class fills them in.
	 */
	public static final String Url_Api_Route_Show = "/route/show/{dispatchNo}/{taskNo}";

	/**
	 * 以表单方式异步提交到 loginServer()+relUrl, 附带 loginSession 与 loginName 基础参数;
	 * 字符串/数字按文本提交, Map/List/对象按 JSON 文本提交
	 */
	public static void postAsyncWithBaseParams(Context context, String relUrl,
			Map<String, Object> params, StringCallback callback) {
		// A new map is built, so the caller's params are not modified.
		Map<String, String> form = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object v = e.getValue();
				// Null values are dropped, so the key is missing from the form rather than sent
				// empty.
				if (v == null) {
					continue;
				}
				// Strings, numbers and booleans are sent as toString(), e.g. 12 becomes "12";
				// anything else, such as a List or a bean, is sent as fastjson JSON text, e.g.
				// [1,2].
				if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) {
					form.put(e.getKey(), v.toString());
				} else {
					form.put(e.getKey(), JSON.toJSONString(v));
				}
			}
		}
		// A loginSession or loginName supplied by the caller wins; the stored values are added
		// only when the key is missing.
		if (!form.containsKey("loginSession")) {
			form.put("loginSession", PreferencesUtil.getLoginSession(context));
		}
		if (!form.containsKey("loginName")) {
			form.put("loginName", UserSession.getInstance().getLoginName());
		}
		// The relative path is appended to the stored server string unchanged, so it must begin
		// with a slash, as every Url_Api constant here does.
		OkHttpUtils.post().url(PreferencesUtil.loginServer() + relUrl).params(form).build().execute(callback);
	}

	/**
	 * 服务器根地址: scheme://host:port
	 */
	public static String getSerVerHost() {
		try {
			URL url = new URL(PreferencesUtil.loginServer());
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			return url.getProtocol() + "://" + url.getHost() + ":" + port;
		} catch (MalformedURLException e) {
			// An unparsable stored address gives an empty string instead of an exception.
			return "";
		}
	}
}
