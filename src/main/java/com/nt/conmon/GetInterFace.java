/*
 * Wraps the app's HTTP calls to the IM backend and the login and account services, in two styles.
 * The IM-backend calls use the OkHttpUtils builder with form or query parameters and report to a
 * StringCallback. The login, phone-binding, password and QR-confirm calls build a JSON body by
 * hand, post it on a fresh OkHttpClient and enqueue it to an okhttp3 Callback. getIPs and
 * newGetLogin share the device id kept in SharedPreferences under "sp_devices_id". Every method
 * catches any exception during request building, prints it and returns without calling the
 * callback.
 */
package com.nt.conmon;

import android.content.Context;
import android.text.TextUtils;

import com.nt.application.NTApplication;
import com.nt.http.OkHttpUtils;
import com.nt.http.callback.StringCallback;
import com.nt.utils.DeviceUtils;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.StringHelper;
import com.nt.utils.VersionUtils;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class GetInterFace {
	/**
	 * Used only to read and write SharedPreferences and to query device and version info.
	 */
	private Context mContext;

	public GetInterFace(Context mContext) {
		this.mContext = mContext;
	}

	/** 获取IP和端口 */
	public void getIPs(StringCallback mCallback) {
		// If anything here throws, including the device-id lookup, the stack trace is printed and
		// mCallback is never called.
		try {
			// 再次确认设备ID
			String devicesid = SPUtils.getSPString(mContext, "my_devices_id");
			// An empty "my_devices_id" means no id has been stored yet. A new id from getDeviceId
			// is then written to both keys, replacing any older "sp_devices_id". For example, on a
			// first run both keys are empty and both end up holding the same value.
			if (TextUtils.isEmpty(devicesid)) {
				devicesid = DeviceUtils.getDeviceId(mContext);
				SPUtils.put(mContext, "sp_devices_id", devicesid);
				SPUtils.put(mContext, "my_devices_id", devicesid);
			}
			// Re-read from "sp_devices_id", not kept from above. When "my_devices_id" was already
			// set, the id sent comes from "sp_devices_id", which may differ from it.
			devicesid = SPUtils.getSPString(mContext, "sp_devices_id");
			// 设备编号
			if (TextUtils.isEmpty(devicesid)) {
				// Reached only when "my_devices_id" is set but "sp_devices_id" is empty. It tries
				// readDeviceID, falls back to getDeviceId if that is empty too, and persists the
				// result.
				devicesid = DeviceUtils.readDeviceID(mContext);
				if (TextUtils.isEmpty(devicesid)) {
					devicesid = DeviceUtils.getDeviceId(mContext);
				}
				SPUtils.put(mContext, "sp_devices_id", devicesid);
			}
			L.e("设备ID readDeviceID : " + devicesid);
			// Publishes the resolved id in a static field for other code that runs after this
			// call.
			NTApplication.deviceId = devicesid;
			// GET whose query carries the platform, the stored "account_username", the app version
			// and the device id under "models".
			OkHttpUtils
					.get()
					.url("http://im.corp.example:8082/im-business/authentication/getServiceAddressMoblie")
					.addParams("type", "android")
					.addParams("empno",
							SPUtils.getSPString(mContext, "account_username"))
					.addParams("versionin", VersionUtils.getVersion(mContext))
					.addParams("models", devicesid).build().execute(mCallback);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/** 直接用户名密码登录 */
	public void getLogin(String username, String userpwd,
			StringCallback mCallback) {
		try {
			// The password is hashed with StringHelper.md5 and sent as the "passwords" form field.
			// newGetLogin sends its password as given instead.
			String uri = Constants.BASE_IM_URL
					+ "/im-business/authentication/userLoginAuthapp";
			OkHttpUtils.post().url(uri).addParams("account", username)
					.addParams("passwords", StringHelper.md5(userpwd)).build()
					.execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 新登陆接口
	public void newGetLogin(String username, String userpwd, String pnonNumber, String validateCode, Callback mCallback) {
		try {
			L.d("newGetLogin_request:" + Thread.currentThread().getName());
			// 设备编号
			String devicesid = DeviceUtils.readDeviceID(mContext);
			String sp_devices_id = SPUtils.getSPString(mContext, "sp_devices_id");
			if(!TextUtils.isEmpty(sp_devices_id)){
				devicesid = sp_devices_id;
			}else if(TextUtils.isEmpty(devicesid)){
				devicesid = DeviceUtils.getDeviceId(mContext);
				SPUtils.put(mContext, "sp_devices_id", devicesid);
			}

			JSONObject jsonObject = new JSONObject();
			// loginType 2 needs both phone and code to be non-empty, and its body omits account
			// and password. For example, a phone number with an empty code falls through to
			// loginType 1, which sends account and password and blanks the mobile fields.
			if (pnonNumber != null && pnonNumber.length() > 0 && validateCode!= null && validateCode.length() > 0 ) {
				jsonObject.put("loginType",2);
				jsonObject.put("mobileNo",pnonNumber);
				jsonObject.put("verifyCode",validateCode);
			} else {
				jsonObject.put("loginType",1);
				jsonObject.put("account",username);
				jsonObject.put("password",userpwd);
				jsonObject.put("mobileNo", "");
				jsonObject.put("verifyCode", "");

			}
			// Added in both branches, so the server always receives uuid, clientType and an empty
			// mobileArea.
			jsonObject.put("uuid",devicesid);
			jsonObject.put("clientType","mobile");
			jsonObject.put("mobileArea", "");


			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			// String.valueOf calls JSONObject.toString to serialize the body as the UTF-8 JSON
			// text sent to the server.
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/entrance/login/mobile")
					.post(body)
					.build();
			// enqueue returns at once, and OkHttp runs mCallback on its own background thread, so
			// UI work in the callback must be posted to the main thread.
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// 通过登陆接口获取的token和ordsso 去调用移动端的登陆
	public void getUserAuthApp(String userNo, String token ,String ordsso, Callback mCallback) {
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			// The keys cross over: the token argument goes under "userToken", while ordsso goes
			// under "token". "useType" is always empty.
			jsonObject.put("userToken",token);
			jsonObject.put("token",ordsso);
			jsonObject.put("userNo",userNo);
			jsonObject.put("useType","");

			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/composite/im/menu/auth/app")
					.post(body)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}




	}


	/**
	 * Only userNo goes in the body. The token travels in the H-Token header, as in the other
	 * account calls below.
	 */
	public void getUserSecurityStatus(String userNo, String token, Callback mCallback) {
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userNo",userNo);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/user/security/status")
					.post(body)
					.addHeader("H-Token",token)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}




	}

	/**
	 * Sends the phone number and old password with the H-Token header. verifyBindCode later posts
	 * the same two fields plus the received code.
	 */
	public void sendSmsApi(String pnonNumber, String oldPwd, String token, Callback mCallback) {
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobileNo",pnonNumber);
			jsonObject.put("oldPwd",oldPwd);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/user/sendBindPhone")
					.post(body)
					.addHeader("H-Token",token)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the bind-phone calls, this sends no H-Token header; account and password go in the
	 * body with the phone number.
	 */
	public void sendLoginSmsApi(String pnonNumber, String account, String password, Callback mCallback) {
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobileNo",pnonNumber);
			jsonObject.put("account",account);
			jsonObject.put("password",password);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/entrance/login/sendSms")
					.post(body)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * The body repeats sendSmsApi's fields and adds "verificationCode".
	 */
	public void verifyBindCode(String pnonNumber, String oldPwd, String validateCode, String token, Callback mCallback) {
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobileNo",pnonNumber);
			jsonObject.put("oldPwd",oldPwd);
			jsonObject.put("verificationCode",validateCode);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/user/verifyBindCode")
					.post(body)
					.addHeader("H-Token",token)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/** 更新密码 */
	public void updatePassword(String strMobileNo, String oldPassword, String strVerCode, String token, String newPassword, Callback mCallback) {
		// Combines phone, old password, verification code and new password in one body. None of
		// them is hashed here.
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobileNo",strMobileNo);
			jsonObject.put("oldPwd",oldPassword);
			jsonObject.put("verificationCode",strVerCode);
			jsonObject.put("newPassword",newPassword);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/newPda/app/user/modifyPwd")
					.post(body)
					.addHeader("H-Token",token)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}

	}


	/***
	 * 扫码登录
	 * @param qrCode
	 * @param uuid
	 * @param userTokenParam
	 * @param token
	 * @param mCallback
	 */

	public void confirmLogin(String qrCode, String uuid, String userTokenParam, String token,Callback mCallback) {
		// The scanned qrCode, uuid and userTokenParam go in the body, while the session token goes
		// separately in H-Token.
		try {
			//请求json内容
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("qrCode",qrCode);
			jsonObject.put("uuid",uuid);
			jsonObject.put("userTokenParam",userTokenParam);
			MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			RequestBody body = RequestBody.create(JSON, String.valueOf(jsonObject));
			Request request = new Request.Builder()
					.url("https://wx.corp.example/qrAuth/app/user/auth/confirm")
					.post(body)
					.addHeader("H-Token",token)
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			okHttpClient.newCall(request).enqueue(mCallback);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/** 获取滚动图片 */
	public void getImages(StringCallback mCallback) {
		try {
			// Plain GET with no parameters.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/ads/newest/mobile")
					.build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取权限
	 * 
	 * @param userno
	 * @param mCallback
	 */
	public void getPowers(String userno, StringCallback mCallback) {
		try {
			// userno is appended as a path segment without encoding, and a null userno becomes the
			// text "null" in the path.
			OkHttpUtils.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/portal/authapp/" + userno).build()
					.execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取四条新闻信息
	 * 
	 * @param userno
	 * @param mCallback
	 */
	public void getFourMessageCount(String userno, StringCallback mCallback) {
		try {
			// The request id is the framework constant android.R.attr.id, not a caller-supplied
			// value as in the count methods below.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/portal/fourMessageCount/" + userno)
					.id(android.R.attr.id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取代办信息 */
	public void getTodoCount(StringCallback mCallback, String userno, int id) {
		try {
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/portal/todocount/" + userno)
					.id(id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取工作通知 */
	public void getNoticeCount(StringCallback mCallback, String userno, int id) {
		try {
			// Same pattern as getTodoCount, with a different portal path.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL + "/im-business/portal/notice/"
							+ userno).id(id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取通知公告 */
	public void getNotifyCount(StringCallback mCallback, String userno, int id) {
		try {
			// Same pattern as getTodoCount, with a different portal path.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL + "/im-business/portal/notify/"
							+ userno).id(id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取新闻信息 */
	public void getNewsCount(StringCallback mCallback, String userno, int id) {
		try {
			// Same pattern as getTodoCount, with a different portal path.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/portal/newscount/" + userno)
					.id(id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取邮箱信息 */
	public void getEmailCount(StringCallback mCallback, String userno, int id) {
		try {
			// Same pattern as getTodoCount, with a different portal path.
			OkHttpUtils
					.get()
					.url(Constants.BASE_IM_URL
							+ "/im-business/portal/emailcount/" + userno)
					.id(id).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 提交错误日志 */
	public void postErrorLog(String msg, StringCallback mCallback) {
		try {
			// The whole msg is posted as one form field named "json", with no serialization done
			// here.
			OkHttpUtils
					.post()
					.url(Constants.BASE_IM_URL
							+ "/im-business/errorLog/saveErrorLog")
					.addParams("json", msg).build().execute(mCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
