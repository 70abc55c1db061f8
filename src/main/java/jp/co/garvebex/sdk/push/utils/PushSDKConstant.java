package jp.co.garvebex.sdk.push.utils;

import java.util.HashMap;

/**
 * PushSDKConstant.
 */
public class PushSDKConstant {

	/**
	 * Each call returns a new empty map, so changes made by one caller are not seen by others.
	 */
	public static final HashMap<String, Integer> mapTimeOut() {
		 HashMap<String, Integer> result = new HashMap<String, Integer>();
		 return result;
	}
	
	/** The sender id. */
	public static final String SEND_ID = "SEND_ID";
	
	/** The app_id. */
	public static final String APP_ID = "APP_ID";
	
	/** Whether all hosts are trusted: {@value} */
	public static final boolean IS_TRUST_ALL_HOST = true;
	
	/**
	 * 60 * 1000 = 60000 ms.
	 */
	public static final int CONNECTION_TIMEOUT = 60*1000; //60 s
	
	public static final String FOLDER_SAVE_DATA = "YourFolderData";
	// ----------------------------------------------------------------------------------------------------- //
	
	/**
	 * APIリンク.
	 */
	public static class API_LINK{
		
		/** The Constant UPDATE_NOTICE_STATUS. */
		public static final String UPDATE_NOTICE_STATUS = "push/status";
		
		/** The Constant GET_MESSAGE_DETAIL. */
		public static final String GET_MESSAGE_DETAIL  = "push/detail";
		
		/** The Constant GET_MESSAGE_LIST. */
		public static final String GET_MESSAGE_LIST = "push/list";
		
		/** The Constant REGIST_USER. */
		public static final String REGIST_USER = "user/init";
		
		/** The Constant UPDATE_DEVICE_TOKEN. */
		public static final String UPDATE_DEVICE_TOKEN = "user/device_token";
		
		/** The Constant UPDATE_POSITION. */
		public static final String UPDATE_POSITION = "user/position";
		
		/** The Constant GET_BADGE_NUMBER. */
		public static final String GET_BADGE_NUMBER = "push/badge";
		
		/** The Constant UPDATE_SETTING. */
		public static final String UPDATE_SETTING = "user/update";
	}
	
	/**
	 * SERVER_ERROR.
	 */
	public static class SERVER_ERROR {
		/**
		 * 500 and 400 are HTTP status codes. The values below are result codes, where OK is 0, not
		 * HTTP 200.
		 */
		public static final int SERVER_RESULT_500_VALUE = 500;
		
		/** The Constant SERVER_RESULT_400_VALUE. */
		public static final int SERVER_RESULT_400_VALUE = 400;
		
		
		/** The Constant SERVER_RESULT_OK_VALUE. */
		public final static int SERVER_RESULT_OK_VALUE = 0;
		
		/** The Constant ERROR_OUT_OF_MEMORY. */
		public final static int ERROR_OUT_OF_MEMORY = 84;
		
		/** The Constant ERROR_SERVER_PROBLEM. */
		public final static int ERROR_SERVER_PROBLEM = 85;
		
		/** The Constant ERROR_NO_NETWORK. */
		public final static int ERROR_NO_NETWORK = 86;
		
		/** The Constant ERROR_SOCKET_TIME_OUT. */
		public final static int ERROR_SOCKET_TIME_OUT = 87;
		
		/** The Constant ERROR_HTTP_PROTOCOL. */
		public final static int ERROR_HTTP_PROTOCOL = 88;
		
		/** The Constant ERROR_DO_NOT_PERMISSION. */
		public final static int ERROR_DO_NOT_PERMISSION = 20;
		
		/** The Constant ERROR_FACEBOOK_TIMEOUT. */
		public final static int ERROR_FACEBOOK_TIMEOUT = 98;
		
		/** The Constant ERROR_INVALID_PARAMETER. */
		public static final int ERROR_INVALID_PARAMETER = 99;
	}
	
	/**
	 * PARAMETER_KEY.
	 */
	public static class PARAMETER_KEY {
		
		/** The Constant APP_ID. */
		public static final String  APP_ID 		= "app_serial";
		
		/** The Constant USER_ID. */
		public static final String  USER_ID 		= "user_uuid";
		
		/** The Constant DEVICE_TOKEN. */
		public static final String DEVICE_TOKEN = "device_token";
		
		/** The Constant DEVICE_KIND. */
		public static final String DEVICE_KIND = "os";

		/** The Constant LONGITUDE. */
		public static final String LONGITUDE 	= "long";
		
		/** The Constant LATITUDE. */
		public static final String LATITUDE 	= "lat";

		/** The Constant PARAMS. */
		public static final String  PARAMS 		= "params";

		/** The Constant AFTER_DATE. */
		public static final String AFTER_DATE 	= "after";
		
		/** The Constant MESSAGE_ID. */
		public static final String  MESSAGE_ID 	= "message_id";
		
		/** The Constant NOTICE_STATUS. */
		public static final String  NOTICE_STATUS  = "status";
		
		/** The Constant MESSAGE_LIST. */
		public static final String  MESSAGE_LIST   = "messageList";
	}
	
	/**
	 * Preference_Key.
	 */
	public static class Preference_Key {

		/** Flag for whether the new SDK init has been processed. */
		public final static String NEW_SDK_INIT_PROCESSED_FLAG = "NEW_SDK_INIT_PROCESSED_FLAG";

		/** The Constant SEND_ID_PEF. */
		public static final String SEND_ID_PEF = "send_id_pref";

		/** The Constant APP_ID_PEF. */
		public static final String APP_ID_PEF = "app_id_pref";

		/** The Constant DEVICE_KIND. */
		public static final String DEVICE_KIND = "device_kind";
		public static final String DEVICE_OS_VERSION = "device_os_version";
		
		/** The Constant CURRENT_ENVIRONMENT. */
		public final static String CURRENT_ENVIRONMENT = "current_environment";

		/** The Constant SDK_KEY_PRODUCTION. */
		public final static String SDK_KEY_PRODUCTION  = "sdk_key_production";

		/** The Constant SDK_KEY_DEV. */
		public final static String SDK_KEY_DEV  	   = "sdk_key_dev";

		/** The Constant BADGE_NUMBER. */
		public final static String BADGE_NUMBER = "badge_number";

		/** The Constant FIRST_START_APP_PREF. */
		public static final String FIRST_START_APP_PREF = "first_start_app";

		/** The Constant MAX_SAVED_MESSAGE_PEF. */
		public final static String MAX_SAVED_MESSAGE_PEF= "max_saved_message_pref";

		/** The Constant ENABLE_PUSH_LOCATION_PEF. */
		public final static String ENABLE_PUSH_LOCATION_PEF = "enable_push_location_pref";

		/** The Constant USER_AGENT_APP. */
		public final static String USER_AGENT_APP = "user_agent_app";

		/** The Constant ENABLE_RECEIVE_PUSH_PEF. */
		public static final String ENABLE_RECEIVE_PUSH_PEF = "enable_push_pref";

		/** The Constant PROPERTY_APP_VERSION. */
		public static final String PROPERTY_APP_VERSION = "property_app_version";

		/** The Constant ENABLE_CACHE_MESSAGE_PEF. */
		public static final String ENABLE_CACHE_MESSAGE_PEF = "enable_cache_message_pref";

		/** NOTICE */
		public static final String PUSH_NOTICE_DATA = "push_data";
		/**
		 * These key strings are shared with stored and received push data, so changing a value
		 * makes existing data unreadable.
		 */
		public static final String PUSH_NOTI_NOTIFY_ID = "notice_id";
		/**
		 * This holds the same string as PARAMETER_KEY.MESSAGE_ID.
		 */
		public static final String PUSH_NOTI_MESSAGE_ID = "message_id";
		public static final String PUSH_NOTI_LINK = "url";
		public static final String PUSH_NOTI_DOWNLOAD_URL ="download_url";
		public static final String PUSH_NOTI_TITLE = "title";

		public static final String GET_LIST_DATE = "get_list_date";
		public static final String FIRST_OPEN_SETTING = "first_open_setting";

		public static final String PROPERTY_REG_ID = "property_reg_id";

		public static final String HEADER_CHANGE_KEY = "header_change";
		public static final String PUSH_FLG = "flg";

		/**
		 * This is the file name CustomSharedPreferences opens. Changing it loses access to every
		 * previously stored preference.
		 */
		public static final String CUSTOM_SHAREDPREFERNCES = "push_sdk_pref";

		/** The Constant SDK_VERSION. **/
		public static final String SDK_VERSION = "sdk_version";

		/** The Constant UUID_PEF */
		public static final String UUID_PEF = "uuid_pref";
	
	}
	
}
