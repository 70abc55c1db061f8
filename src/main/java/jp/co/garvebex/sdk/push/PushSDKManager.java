package jp.co.garvebex.sdk.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.activity.PushSDKPrefernceActivity;
import jp.co.garvebex.sdk.push.model.BadgeDao;
import jp.co.garvebex.sdk.push.model.BadgeDto;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.model.UserDao;
import jp.co.garvebex.sdk.push.model.header.HeaderDto;
import jp.co.garvebex.sdk.push.receiver.SchedulePushLocationReceiver;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.service.PushSDKRegisterService;
import jp.co.garvebex.sdk.push.utils.BadgeCallback;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant.Preference_Key;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * Entry point of the push SDK. The app sets the environment and calls initPushSDK from its main
 * screen: the app (manifest meta-data APP_ID, SEND_ID) is registered with the push server once,
 * the first start asks for location and push (then GCM registration runs), and the badge callback
 * gets the unread count. The DAOs build the requests; they all go through one Volley queue.
 */
public class PushSDKManager {

	private static final String TAG = "PushSDKManager";

	/**
	 * Push servers. hostUrl ends with "/", as the DAOs append their paths to it; it is read from
	 * the app's string resource named by the environment.
	 */
	public enum Environment {
		PRODUCTION("push_sdk_host");

		public String hostUrl;
		private final String hostSetting;

		Environment(String hostSetting) {
			this.hostSetting = hostSetting;
		}

		private void loadHost(Context context) {
			if (hostUrl == null && context != null) {
				int id = context.getResources().getIdentifier(hostSetting, "string", context.getPackageName());
				if (id != 0) {
					hostUrl = context.getString(id);
				}
			}
		}
	}

	private static Environment currentEnvironment;
	private static Context appContext;
	private static RequestQueue requestQueue;
	private static boolean isDebug;
	private static BadgeCallback badgeCallback;
	private static boolean flagHeaderChange;
	private static HeaderDto paramHeader;

	public static void setEnvironment(Environment environment) {
		currentEnvironment = environment;
		// Kept for the services and receivers, which may run in a new process.
		if (environment != null) {
			CustomSharedPreferences.setPreferences(Preference_Key.CURRENT_ENVIRONMENT, environment.name());
		}
	}

	/**
	 * The environment set, or null when none is.
	 */
	public static Environment getCurrentEnvironment(Context context) {
		if (currentEnvironment != null) {
			currentEnvironment.loadHost(context);
		}
		return currentEnvironment;
	}

	/**
	 * Restores the environment that initPushSDK saved, when none is set in this process.
	 */
	public static void retoreSavedEnvinroment(Context context) {
		if (currentEnvironment == null) {
			if (!CustomSharedPreferences.isInited()) {
				CustomSharedPreferences.init(context);
			}
			String saved = CustomSharedPreferences.getPreferences(Preference_Key.CURRENT_ENVIRONMENT, "");
			for (Environment environment : Environment.values()) {
				if (environment.name().equals(saved)) {
					currentEnvironment = environment;
				}
			}
		}
		getCurrentEnvironment(context);
	}

	public static synchronized RequestQueue getCurrentNetWorkRequest(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True in a debuggable build: the requests then log their calls.
	 */
	public static boolean isIsDebug() {
		return isDebug;
	}

	/**
	 * Same as the three-argument form, keeping the badge callback given before.
	 */
	public static void initPushSDK(Activity activity, PushSdkResponseHandler<SdkResponseDto> handler) {
		initPushSDK(activity, handler, badgeCallback);
	}

	public static void initPushSDK(final Activity activity, final PushSdkResponseHandler<SdkResponseDto> handler, BadgeCallback callback) {
		appContext = activity.getApplicationContext();
		badgeCallback = callback;
		CustomSharedPreferences.init(activity);
		isDebug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		retoreSavedEnvinroment(activity);
		PushSDKLibs.checkNotNull(activity, currentEnvironment, "Environment");
		setEnvironment(currentEnvironment);
		PushSDKLibs.checkNotNull(activity, getCurrentEnvironment(activity).hostUrl, currentEnvironment.hostSetting);

		Bundle metaData = null;
		try {
			metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			PushSDKLog.e(TAG, e.getMessage());
		}
		Object appId = metaData == null ? null : metaData.get(PushSDKConstant.APP_ID);
		Object sendId = metaData == null ? null : metaData.get(PushSDKConstant.SEND_ID);
		PushSDKLibs.checkNotNull(activity, appId, PushSDKConstant.APP_ID);
		PushSDKLibs.checkNotNull(activity, sendId, PushSDKConstant.SEND_ID);
		CustomSharedPreferences.setPreferences(Preference_Key.APP_ID_PEF, appId.toString());
		CustomSharedPreferences.setPreferences(Preference_Key.SEND_ID_PEF, sendId.toString());
		CustomSharedPreferences.setPreferences(Preference_Key.USER_AGENT_APP,
				"PushSDK (Android " + Build.VERSION.RELEASE + "; " + activity.getPackageName() + ")");
		PushSDKLibs.hasEnoughPermission(activity);

		String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
		if (uuid.length() > 0) {
			SdkResponseDto registered = new SdkResponseDto();
			registered.success = true;
			registered.user_uuid = uuid;
			onRegistered(activity, handler, registered);
			return;
		}
		send(activity, new UserDao(activity).RegistUser(appId.toString(), new Response.Listener<SdkResponseDto>() {
			@Override
			public void onResponse(SdkResponseDto response) {
				if (response != null && response.success && response.user_uuid != null) {
					CustomSharedPreferences.setPreferences(Preference_Key.UUID_PEF, response.user_uuid);
					onRegistered(activity, handler, response);
				} else {
					fail(handler, response);
				}
			}
		}, errorListener(handler)), handler);
	}

	/**
	 * After the user is known: on the first start the location and push questions (their answers
	 * start GCM registration and are sent), later a GCM registration that is still missing.
	 */
	private static void onRegistered(Activity activity, PushSdkResponseHandler<SdkResponseDto> handler, SdkResponseDto response) {
		if (CustomSharedPreferences.getPreferences(Preference_Key.FIRST_START_APP_PREF, true)) {
			if (!activity.isFinishing()) {
				CustomSharedPreferences.setPreferences(Preference_Key.FIRST_START_APP_PREF, false);
				PushSDKLibs.showGPSConfirmDialog(activity);
			}
		} else if (CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_RECEIVE_PUSH_PEF, false)
				&& PushSDKLibs.getRegistrationId(activity).isEmpty()
				&& PushSDKLibs.checkPlayServices(activity)) {
			activity.startService(new Intent(activity, PushSDKRegisterService.class));
		}
		if (handler != null) {
			handler.onResponseSuccess(response);
		}
	}

	/**
	 * Sends the stored settings (push, location, cached notices and their number) to user/update.
	 */
	public static void updateSetting(Context context, PushSdkResponseHandler<SdkResponseDto> handler) {
		retoreSavedEnvinroment(context);
		String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
		boolean push = CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_RECEIVE_PUSH_PEF, true);
		boolean position = CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_PUSH_LOCATION_PEF, true);
		boolean notice = CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_CACHE_MESSAGE_PEF, true);
		int noticeCount = CustomSharedPreferences.getPreferences(Preference_Key.MAX_SAVED_MESSAGE_PEF, 50);
		send(context, new UserDao(context).SettingPush(uuid, push, position, notice, noticeCount,
				listener(handler), errorListener(handler)), handler);
	}

	/**
	 * Stops sending the location: the location service and its alarm.
	 */
	public static void pausePushSDK(Context context) {
		context.stopService(new Intent(context, PushSDKLocationService.class));
		Intent alarm = new Intent(SchedulePushLocationReceiver.ACTION_SCHEDULE_PUSH_LOCATION, null,
				context, SchedulePushLocationReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
	}

	/**
	 * The notices sent after the last one fetched (all of them the first time).
	 */
	public static void getListNotice(Activity activity, final PushSdkResponseHandler<NoticeResponseDto[]> handler) {
		retoreSavedEnvinroment(activity);
		String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
		String after = CustomSharedPreferences.getPreferences(Preference_Key.GET_LIST_DATE, (String) null);
		send(activity, new NoticeDao(activity).GetListNotice(uuid, after, new Response.Listener<NoticeResponseDto[]>() {
			@Override
			public void onResponse(NoticeResponseDto[] response) {
				handler.onResponseSuccess(response);
			}
		}, errorListener(handler)), handler);
	}

	/**
	 * Date (yyyy-MM-dd HH:mm:ss) of the newest notice fetched: the next list starts after it.
	 */
	public static void saveGetListDate(String date) {
		CustomSharedPreferences.setPreferences(Preference_Key.GET_LIST_DATE, date);
	}

	public static void getNoticeDetail(int id, Activity activity, final PushSdkResponseHandler<NoticeResponseDto> handler) {
		retoreSavedEnvinroment(activity);
		String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
		send(activity, new NoticeDao(activity).GetDetailNotice(uuid, id, new Response.Listener<NoticeResponseDto>() {
			@Override
			public void onResponse(NoticeResponseDto response) {
				handler.onResponseSuccess(response);
			}
		}, errorListener(handler)), handler);
	}

	/**
	 * Asks the server for the unread count; it is stored and given to the badge callback.
	 */
	public static void getBadgeNumber(Context context) {
		retoreSavedEnvinroment(context);
		String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
		if (getCurrentEnvironment(context) == null || uuid.length() == 0) {
			return;
		}
		getCurrentNetWorkRequest(context).add(new BadgeDao(context).getBadgeNumber(uuid, new Response.Listener<BadgeDto>() {
			@Override
			public void onResponse(BadgeDto response) {
				if (response != null) {
					CustomSharedPreferences.setPreferences(Preference_Key.BADGE_NUMBER, response.badge_number);
					if (badgeCallback != null) {
						badgeCallback.onBadgeReturn(response.badge_number);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				PushSDKLog.e(TAG, "badge: " + error.getMessage());
			}
		}));
	}

	public static void requestBadgeNumber(Activity activity) {
		getBadgeNumber(activity);
	}

	/**
	 * Sends the user's attributes (JSON objects {"name", "value"}) for segmented pushes.
	 */
	public static void saveQuestionnaire(JSONArray attrs, Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {
		Request<SdkResponseDto> request = null;
		if (appContext != null) {
			String uuid = CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
			request = new UserDao(appContext).ApiSaveQuestionnaire(uuid, attrs, listener, errorListener);
		}
		if (request != null) {
			getCurrentNetWorkRequest(appContext).add(request);
		} else {
			errorListener.onErrorResponse(new VolleyError("push SDK not initialised"));
		}
	}

	/**
	 * True: the header of the notice screens shows the texts given to setHeaderChange, false: the
	 * SDK's own texts (the colours and sizes given are used either way).
	 */
	public static void setFlagHeaderChange(boolean flag) {
		flagHeaderChange = flag;
	}

	public static boolean getFlagHeaderChange() {
		return flagHeaderChange;
	}

	/**
	 * The header set by setHeaderChange (kept in the preferences), or null.
	 */
	public static HeaderDto getParamHeader() {
		if (paramHeader == null && CustomSharedPreferences.contains(Preference_Key.HEADER_CHANGE_KEY)) {
			paramHeader = new HeaderDto(appContext, CustomSharedPreferences.getPreferences(Preference_Key.HEADER_CHANGE_KEY, "{}"));
		}
		return paramHeader;
	}

	public static void setHeaderChange(String listTitle, String detailTitle, String titleColor,
			int backgroundHeight, String backgroundColor, String backgroundImage,
			boolean backVisible, String backText, String backColor, String backImage,
			String openUrlText, String openUrlColor, String openUrlImage) {
		try {
			JSONObject title = new JSONObject().put("list", listTitle).put("color", titleColor).put("detail", detailTitle);
			JSONObject background = new JSONObject().put("height", backgroundHeight).put("color", backgroundColor)
					.put("image", backgroundImage);
			JSONObject back = new JSONObject().put("text", backText).put("color", backColor).put("image", backImage)
					.put("visibility", backVisible);
			JSONObject openUrl = new JSONObject().put("text", openUrlText).put("color", openUrlColor).put("image", openUrlImage);
			JSONObject header = new JSONObject().put("title", title).put("background", background)
					.put("button", new JSONObject().put("back", back).put("open-url", openUrl));
			CustomSharedPreferences.setPreferences(Preference_Key.HEADER_CHANGE_KEY, header.toString());
			paramHeader = new HeaderDto(appContext, header);
		} catch (JSONException e) {
			PushSDKLog.e(TAG, e.getMessage());
		}
	}

	public static void showPushNotice(Activity activity) {
		Intent intent = new Intent(activity, PushSDKNoticeList.class);
		intent.putExtra("secret_key", "secret_value");
		activity.startActivity(intent);
	}

	public static void showPushSetting(Activity activity) {
		Intent intent = new Intent(activity, PushSDKPrefernceActivity.class);
		intent.putExtra("secret_key", "secret_value");
		activity.startActivity(intent);
	}

	/**
	 * Queues a DAO's request; a DAO gives none when no environment is set.
	 */
	private static void send(Context context, Request<?> request, PushSdkResponseHandler<?> handler) {
		if (request != null) {
			getCurrentNetWorkRequest(context).add(request);
		} else if (handler != null) {
			handler.onResponseError(PushSDKConstant.SERVER_ERROR.ERROR_INVALID_PARAMETER, "no environment");
		}
	}

	private static Response.Listener<SdkResponseDto> listener(final PushSdkResponseHandler<SdkResponseDto> handler) {
		return new Response.Listener<SdkResponseDto>() {
			@Override
			public void onResponse(SdkResponseDto response) {
				if (response != null && response.success) {
					if (handler != null) {
						handler.onResponseSuccess(response);
					}
				} else {
					fail(handler, response);
				}
			}
		};
	}

	private static void fail(PushSdkResponseHandler<?> handler, SdkResponseDto response) {
		if (handler != null) {
			handler.onResponseError(response == null ? PushSDKConstant.SERVER_ERROR.SERVER_RESULT_500_VALUE : response.code,
					response == null ? null : response.message);
		}
	}

	/**
	 * An answer with an HTTP error gives its status and body, no answer ERROR_NO_NETWORK.
	 */
	private static Response.ErrorListener errorListener(final PushSdkResponseHandler<?> handler) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				PushSDKLog.e(TAG, "" + error);
				if (handler == null) {
					return;
				}
				if (error.networkResponse != null) {
					handler.onResponseError(error.networkResponse.statusCode, new String(error.networkResponse.data));
				} else {
					handler.onResponseError(PushSDKConstant.SERVER_ERROR.ERROR_NO_NETWORK, error.getMessage());
				}
			}
		};
	}
}
