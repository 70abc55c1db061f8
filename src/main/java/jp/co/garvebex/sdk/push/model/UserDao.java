/*
 * Builds the Volley requests for the user endpoints: initial registration, push settings, device
 * token, position report and questionnaire attributes. Each method assembles a JSONObject body,
 * resolves the current environment through PushSDKManager and targets hostUrl plus a relative
 * path. Only registration uses GET; the rest POST. Every method returns null when no environment
 * is set (after logging) or when filling the body throws JSONException, and none of them adds the
 * request to a queue. The ErrorCode field is exposed through a getter and setter, and the request
 * methods do not read it.
 */
package jp.co.garvebex.sdk.push.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSDKManager.Environment;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao {
	private Context context;
	/**
	 * Starts at 3 and changes only through setErrorCode.
	 */
	private int ErrorCode = 3;
	public UserDao(Context context) {
		this.context = context;
	}
	
	public int getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(int mErrorCode) {
		this.ErrorCode = mErrorCode;
	}
	
	// 【GET /user/init】API (初期登録)
	// ----------------------------------------------------------------
	public CustomJsonRequest<SdkResponseDto> RegistUser(String app_serial, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {

		String laspath = "user/init";
		HashMap<String, String> params = new HashMap<>();
		JSONObject request_params = new JSONObject();
		CustomJsonRequest<SdkResponseDto> gsonRequest = null;

		params.put("app_serial", app_serial);
		// For GET the relative path is first rebuilt by CustomJsonRequest.getUrl with app_serial
		// in params. hostUrl is then prepended to whatever getUrl returns, not to the plain
		// "user/init".
		laspath = CustomJsonRequest.getUrl(Request.Method.GET, laspath, params);

		try {
			// app_serial also goes into the JSON body handed to the GET request, alongside the
			// params given to getUrl.
			request_params.put("app_serial", app_serial);

			Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);

			if (inEnvironment != null) {
				String url = inEnvironment.hostUrl + laspath;
				gsonRequest = new CustomJsonRequest<>(
						Request.Method.GET,
						url,
						SdkResponseDto.class,
						request_params,
						listener,
						errorListener);

			} else {
				PushSDKLog.e("devuser", "get environment is null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gsonRequest;
	}

	// 【POST /user/update】 API(プッシュ通知設定)
	// ----------------------------------------------------------------
	public CustomJsonRequest<SdkResponseDto> SettingPush(String uuid, boolean push, boolean position,
														 boolean notice, int notice_count, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {

		String laspath = "user/update";
		JSONObject request_params_child = new JSONObject();
		JSONObject request_params = new JSONObject();
		CustomJsonRequest<SdkResponseDto> gsonRequest = null;

		try {
			// Booleans are sent as 1 or 0. For example, push=true, position=false, notice=true and
			// notice_count=5 give {"push":1,"position":0,"notice":1,"notice_count":5}.
			request_params_child.put("push", push ? 1 : 0);
			request_params_child.put("position", position ? 1 : 0);
			request_params_child.put("notice", notice ? 1 : 0);
			request_params_child.put("notice_count", notice_count);

			request_params.put("user_uuid", uuid);
			// The settings are nested as an object under "params", beside user_uuid at the top
			// level.
			request_params.put("params", request_params_child);

			Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
			if (inEnvironment != null) {
				String url = inEnvironment.hostUrl + laspath;

				gsonRequest = new CustomJsonRequest<>(
						Request.Method.POST,
						url,
						SdkResponseDto.class,
						request_params,
						listener,
						errorListener);
			} else {
				PushSDKLog.e("devuser", "get environment is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gsonRequest;
	}


	/** 
	 *  【POST /user/device_token】 API（端末情報設定）
	 */
	public CustomJsonRequest<SdkResponseDto> UpdateDeviceToken (final String mUuId, final String mToken, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {
		
		String laspath = "user/device_token";
		JSONObject request_params =  new JSONObject();
		CustomJsonRequest<SdkResponseDto> jsonObjectRequest = null;
	
		try {
			request_params.put("user_uuid", mUuId);
			request_params.put("device_token", mToken);

			Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
			if (inEnvironment != null) {
				// laspath is reused to hold the full URL before it is passed to the constructor.
				laspath = inEnvironment.hostUrl + laspath;

				jsonObjectRequest = new CustomJsonRequest<>(
						Request.Method.POST,
						laspath,
						SdkResponseDto.class,
						request_params,
						listener,
						errorListener);
			} else {
				PushSDKLog.e("devuser", "get environment is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObjectRequest;
	}

	

	/** 
	 * 
	 *  【POST /user/position】 API (位置情報報告) 
	 * 
	 */
	public CustomJsonRequest<SdkResponseDto> UpdateLocation (final String uuid, final double lat_dbl,
															 final double long_dbl, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {
		
		String laspath = "user/position";
		JSONObject request_params = new JSONObject();
		CustomJsonRequest<SdkResponseDto> gsonRequest = null;
	
		try {
			request_params.put("user_uuid", uuid);
			// JSONObject.put rejects NaN and infinite doubles with JSONException. A NaN latitude
			// or longitude therefore makes the method return null without building a request.
			request_params.put("lat", lat_dbl);
			request_params.put("long", long_dbl);

			Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
			if (inEnvironment != null) {
				String url = inEnvironment.hostUrl + laspath;

				gsonRequest = new CustomJsonRequest<>(
						Request.Method.POST,
						url,
						SdkResponseDto.class,
						request_params,
						listener,
						errorListener);
			} else {
				PushSDKLog.e("devuser", "get environment is null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gsonRequest;
	}
	
	public void test (){
	}

	
	// 【POST /user/attrs】 API (アンケート結果更新)
	// ----------------------------------------------------------------
	public CustomJsonRequest<SdkResponseDto> ApiSaveQuestionnaire(String uuid, JSONArray questions, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {

		String endpoint = "user/attrs";
		JSONObject request_params = new JSONObject();
		CustomJsonRequest<SdkResponseDto> gsonRequest = null;

		try {
			request_params.put("user_uuid", uuid);
			// questions is stored as the JSONArray itself under "attrs", so its elements go out in
			// whatever form the caller built them.
			request_params.put("attrs", questions);

			Environment env = PushSDKManager.getCurrentEnvironment(context);

			if (env != null) {
				endpoint = env.hostUrl + endpoint;
				gsonRequest = new CustomJsonRequest<>(
						Request.Method.POST,
						endpoint,
						SdkResponseDto.class,
						request_params,
						listener,
						errorListener);
			} else {
				// Unlike the other methods, this path logs under the tag "CustomJsonRequest".
				PushSDKLog.e("CustomJsonRequest", "get environment is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gsonRequest;
	}
}
