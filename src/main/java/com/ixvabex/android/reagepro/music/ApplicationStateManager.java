/*
 * Persists application state as keys in one private SharedPreferences file named "system", behind
 * a process-wide singleton built from a Context. Each accessor opens that file afresh, then either
 * reads one key with a fixed default or writes one key and commits synchronously. Some values are
 * stored as JSON text: the content file list as a JSON array, and the per-item last-sent dates as
 * a Gson-serialized nested map. The constructor also builds two HTTP headers, one from the package
 * version code and one from a template-version string resource, and keeps them in a static array.
 * Two clear methods remove separate groups of keys: download bookkeeping and point-account data.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.garvebex.SPA000414.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * アプリケーションの状態を管理する.
 */
public class ApplicationStateManager {
	
	/**
	 * Name of the single preferences file that every accessor here reads and writes; changing it
	 * leaves all previously stored values unreachable.
	 */
	private static final String PREF_NAME_SYSTEM = "system";
	
	private static final String PREF_KEY_VERSION = "version";
	private static final String PREF_KEY_LAUNCHED = "launched";
	private static final String PREF_KEY_FULL_FILELIST = "full_filelist";
	private static final String PREF_KEY_APPLICATION_LANGUAGE_CODE = "applicationLanguageCode";
	private static final String PREF_KEY_IS_LANGUAGE_CHANGE = "isLanguageChange";
	private static final String PREF_KEY_PREVIOUS_ACTIVATION_VERSION = "activationVersion";
	private static final String PREF_KEY_UNREAD_COUNT = "Unreadcount";
	private static final String PREF_KEY_POINT_USERID = "pointUserId";
	private static final String PREF_KEY_POINT_PINCODE = "pointPinCode";
	private static final String PREF_KEY_POINT_UUID = "pointUuid";
	private static final String PREF_KEY_POINT_ACCESSTOKEN = "pointAccessToken";
	private static final String PREF_KEY_POINT_LAST_SENT_DATE = "pointLastSentDate";
	private static final String PREF_KEY_POINT_UNSENT = "pointUnsent";
	private static final String PREF_KEY_HOW_TO_USE_UNREAD = "howToUseUnread";
	private static final String PREF_KEY_POINT_ATTRIBUTE1 = "pointAttribute1";
	private static final String PREF_KEY_POINT_ATTRIBUTE2 = "pointAttribute2";
	private static final String PREF_KEY_POINT_ATTRIBUTE3 = "pointAttribute3";
	private static final String PREF_KEY_POINT_ATTRIBUTE4 = "pointAttribute4";
	private static final String PREF_KEY_POINT_POINT = "pointPoint";
	private static final String PREF_KEY_USER_CHECK = "userCheck";
	private static final String PREF_KEY_USER_REGIST = "userRegist";
	private static final String PREF_KEY_UPDATE = "update";
	private static final String PREF_KEY_PROFILE_LAST_SENT_DAY = "profileLastSentTime";
	
	/**
	 * Default returned by getPreviousActivationVersion when no version was saved, so callers can
	 * tell "never saved" from any real version code.
	 */
	private static final int PREVIOUS_ACTIVATION_VERSION_UNSET = -1;
	
	/**
	 * Created lazily by getInstance and dropped by refresh; the next getInstance after refresh
	 * builds a new instance with the Context it is given.
	 */
	private static ApplicationStateManager _instance = null;
	/**
	 * Static, so each new instance overwrites the array that getDefaultHttpHeaders hands out; slot
	 * 0 carries the app version code and slot 1 the template version.
	 */
	private static Header[] _defaultHttpHeaders;
	private final Context _context;
	
    //クリア対象のキー
    private String[] removeKeys = {PREF_KEY_VERSION, PREF_KEY_FULL_FILELIST};

	/**
	 * Only getInstance calls this; the passed Context is held for the instance's lifetime and used
	 * for every preferences, resource and file lookup.
	 */
	private ApplicationStateManager(Context context) {
		_context = context;
		_defaultHttpHeaders = new Header[2];
		
		try {
			// GET_META_DATA is passed, but only versionCode is read from the result.
			PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
			
			// versionCode is an int, so the header value is its decimal text, e.g. 27 becomes
			// "27".
			_defaultHttpHeaders[0] = new BasicHeader("rearge-app-version", Integer.toString(pi.versionCode));
		} catch (NameNotFoundException e) {
			// If the package lookup throws, the trace is printed and slot 0 stays null while slot
			// 1 is still filled.
			e.printStackTrace();
			
		}
		
		// Read from a string resource, so the value follows the resource configuration in effect
		// when the instance is built.
		_defaultHttpHeaders[1] = new BasicHeader("rearge-tpl-version", _context.getResources().getString(R.string.template_version));
	}
	
	/**
	 * ApplicationStateManagerシングルトンインスタンスを取得します。
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized ApplicationStateManager getInstance(Context context) {
		// The method is synchronized, so concurrent first calls create one instance; later calls
		// return it and ignore the Context argument.
		if(_instance != null) {
			return _instance;
		}
		
		_instance = new ApplicationStateManager(context);
		return _instance;
	}
	
	/**
	 * Only clears the reference; anything still holding the old instance keeps using it and its
	 * Context.
	 */
	public static void refresh() {
		_instance = null;
	}
	
	/**
	 * バージョンシグネチャを読み取ります.
	 * 
	 * @return
	 */
	public String getVersionSignature() {
		// Returns null until saveVersionSignature has stored a value, and again after
		// clearApplicationState removes it.
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		return pref.getString(PREF_KEY_VERSION, null);
	}
	
	/**
	 * バージョンシグネチャを保存します.
	 * 
	 * @param version
	 */
	public void saveVersionSignature(String version) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_VERSION, version);
		editor.commit();
	}
	
	/**
	 * アプリケーションは既に起動されているかどうかを返します.
	 * 
	 * @return
	 */
	public boolean isLaunched() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// False until saveLaunched(true) has been committed.
		return pref.getBoolean(PREF_KEY_LAUNCHED, false);
	}
	
	/**
	 * アプリケーションは既に起動されているかどうかを保存します.
	 * 
	 * @param launched
	 */
	public void saveLaunched(boolean launched) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_LAUNCHED, launched);
		editor.commit();
	}
	
	/**
	 * HttpHeaderを返します
	 * @return
	 */
	public Header[] getDefaultHttpHeaders() {
		// Returns the shared static array itself, so every caller sees the same two Header
		// objects.
		return _defaultHttpHeaders;
	}
	
	/**
	 * 全部一覧内ファイルパスを返します.
	 * 
	 * @return
	 */
	public String[] getFullFileList() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// The default "[]" makes a never-saved list parse as an empty array, giving a zero-length
		// result.
		String json = pref.getString(PREF_KEY_FULL_FILELIST, "[]");
		String[] result;
		try {
			// Elements are read back in stored order; saveFullFileList writes them as a JSON array
			// of strings.
			JSONArray jsonFilelist = new JSONArray(json);
			result = new String[jsonFilelist.length()];
			
			for(int i = 0; i < jsonFilelist.length(); i++) {
				result[i] = jsonFilelist.getString(i);
			}
		} catch (JSONException e) {
			// Stored text that does not parse yields an empty array rather than an exception.
			result = new String[0];
		}
		
		return result;
	}
	
	/**
	 * 全部一覧内ファイルパスを保存します.
	 * 
	 * @param filelist
	 */
	public void saveFullFileList(String[] filelist) {
		// Builds a JSON array from the paths in order, e.g. {"u1","u2"} is stored as ["u1","u2"],
		// replacing any earlier list.
		JSONArray jsonFilelist = new JSONArray();
		
		for(int i = 0; i < filelist.length; i++) {
			jsonFilelist.put(filelist[i]);
		}
		
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_KEY_FULL_FILELIST, jsonFilelist.toString());
		editor.commit();
	}
	
	/**
	 * デバイスすべてのコンテンツファイルを調べ、その中ダウンロードしていないファイルの一覧を返します.
	 * @return
	 */
	public String[] findMissingFiles() {
		ArrayList<String> missingFilelist = new ArrayList<String>();
		// Relies on the list saved by saveFullFileList; with nothing saved, the result is empty.
		String[] fullFilelist = getFullFileList();
		String rootUrl = Util.getDownloadRootUrl(_context);
		
		//全部のファイルがちゃんと存在しているかどうかを調べる
		for(int i = 0; i < fullFilelist.length; i++) {
			String localFilePath = fullFilelist[i].substring(rootUrl.length());
			// The remainder is joined with a slash, so the example checks "<filesDir>/a/b.mp3";
			// the full URL, not the local path, is what gets reported as missing.
			File file = new File(String.format("%s/%s", _context.getFilesDir(), localFilePath));
			if(!file.exists()) {
				missingFilelist.add(fullFilelist[i]);
			}
		}
		
		return missingFilelist.toArray(new String[0]);
	}
	
	/**
	 * カスタムが有効かどうかを返す.
	 * @return
	 */
	public boolean isEnableCustomList(){
		boolean result = false;
		// Only the exact resource text "true" enables the list; "True" or any other value gives
		// false.
		if (_context.getResources().getString(R.string.enable_custom_list).equals("true")) {
			result = true;
		}
		return result;
	}
	
	/**
	 * アプリ言語の設定を返す
	 * @return
	 */
	public String getApplicationLanguageCode() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String langCode = pref.getString(PREF_KEY_APPLICATION_LANGUAGE_CODE, null);
		return langCode;
	}
	
	/**
	 * アプリ言語の設定を保存する
	 */
	public void saveApplicationLanguageCode(String langCode) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_APPLICATION_LANGUAGE_CODE, langCode);
		editor.commit();
	}
	
	/**
	 * アプリ言語の更新有無を返す
	 * @return
	 */
	public boolean isLanguageChange() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		boolean isLangChange = pref.getBoolean(PREF_KEY_IS_LANGUAGE_CHANGE, false);
		return isLangChange;
	}
	
	/**
	 * アプリ言語の更新有無を保存する
	 */
	public void saveIsLanguageChange(boolean isLangChange) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_IS_LANGUAGE_CHANGE, isLangChange);
		editor.commit();
	}
	
	/**
	 * アプリ起動時のアプリバージョンを保存する
	 * @param activationVersion
	 */
	public void savePreviousActivationVersion(int activationVersion) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(PREF_KEY_PREVIOUS_ACTIVATION_VERSION, activationVersion);
		editor.commit();
	}
	
	/**
	 * アプリ起動時のアプリバージョンを取得する
	 * @return
	 */
	public int getPreviousActivationVersion() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// Returns -1 when never saved; see PREVIOUS_ACTIVATION_VERSION_UNSET.
		int previousActivationVersion = pref.getInt(PREF_KEY_PREVIOUS_ACTIVATION_VERSION, PREVIOUS_ACTIVATION_VERSION_UNSET);
		return previousActivationVersion;
	}
	
	/**
	 * アプリ言語の更新有無をtrueに保存する
	 */
	public void saveIsLanguageChange() {
		saveIsLanguageChange(true);
	}
	
	/**
	 * アプリのステータスをクリアします
	 */
	public void clearApplicationState() {
		// Removes only the keys in removeKeys, the version signature and the full file list; the
		// launch flag, language, point data and other keys survive. All removals are applied in
		// one commit.
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		for (String key : removeKeys) {
			editor.remove(key);
		}
		editor.commit();
	}
	
	/**
	 * 未読を保存する
	 * 
	 * @param count
	 */
	public void saveUnread(int count) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(PREF_KEY_UNREAD_COUNT, count);
		editor.commit();
	}
	
	public int loadUnread() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// Returns -1 when nothing was saved, which is distinct from a saved count of 0.
		int count = pref.getInt(PREF_KEY_UNREAD_COUNT, -1);
		return count;
	}
	
	/**
	 * ユーザIDを保存
	 */
	public void savePointUserId(String id) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_USERID, id);
		editor.commit();
	}
	
	/**
	 * ユーザIDを取得
	 * @return
	 */
	public String getPointUserId() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String id = pref.getString(PREF_KEY_POINT_USERID, null);
		return id;
	}
	
	/**
	 * PinCodeを保存
	 */
	public void savePointPinCode(String pin) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_PINCODE, pin);
		editor.commit();
	}
	
	/**
	 * PinCodeを取得
	 * @return
	 */
	public String getPointPinCode() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String pin = pref.getString(PREF_KEY_POINT_PINCODE, null);
		return pin;
	}
	
	/**
	 * uuidを保存
	 */
	public void savePointUuid(String uuid) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_UUID, uuid);
		editor.commit();
	}
	
	/**
	 * uuidを取得
	 * @return
	 */
	public String getPointUuid() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String uuid = pref.getString(PREF_KEY_POINT_UUID, null);
		return uuid;
	}
	
	/**
	 * accessTokenを保存
	 */
	public void savePointAccessToken(String token) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_ACCESSTOKEN, token);
		editor.commit();
	}
	
	/**
	 * accessTokenを取得
	 * @return
	 */
	public String getPointAccessToken() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String token = pref.getString(PREF_KEY_POINT_ACCESSTOKEN, null);
		return token;
	}
	
	/**
	 * pointを保存
	 */
	public void savePointPoint(String point) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_POINT, point);
		editor.commit();
	}
	/**
	 * pointを取得
	 * @return
	 */
	public String getPointPoint() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String point = pref.getString(PREF_KEY_POINT_POINT, null);
		return point;
	}
	
	/**
	 * attribute1を保存
	 */
	public void savePointAttribute1(String attribute) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_ATTRIBUTE1, attribute);
		editor.commit();
	}
	/**
	 * attribute1を取得
	 */
	public String getPointAttribute1() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String attribute = pref.getString(PREF_KEY_POINT_ATTRIBUTE1, null);
		return attribute;
	}
	
	/**
	 * attribute2を保存
	 */
	public void savePointAttribute2(String attribute) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_ATTRIBUTE2, attribute);
		editor.commit();
	}
	/**
	 * attribute2を取得
	 */
	public String getPointAttribute2() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String attribute = pref.getString(PREF_KEY_POINT_ATTRIBUTE2, null);
		return attribute;
	}
	
	/**
	 * attribute3を保存
	 */
	public void savePointAttribute3(String attribute) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_ATTRIBUTE3, attribute);
		editor.commit();
	}
	/**
	 * attribute3を取得
	 */
	public String getPointAttribute3() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String attribute = pref.getString(PREF_KEY_POINT_ATTRIBUTE3, null);
		return attribute;
	}
	
	/**
	 * attribute4を保存
	 */
	public void savePointAttribute4(String attribute) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_POINT_ATTRIBUTE4, attribute);
		editor.commit();
	}
	/**
	 * attribute4を取得
	 */
	public String getPointAttribute4() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String attribute = pref.getString(PREF_KEY_POINT_ATTRIBUTE4, null);
		return attribute;
	}
	
	/**
	 * 未送信ポイントを保存
	 */
	public void savePointUnsentCount(long count) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong(PREF_KEY_POINT_UNSENT, count);
		editor.commit();
	}
	
	/**
	 * 未送信ポイントを追加
	 */
	public void savePointUnsentCountAdd(long count) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Reading and writing are separate steps, so the sum uses the value at this moment: with 3
		// stored and count 2, 5 is written. With no stored value the base is 0.
		editor.putLong(PREF_KEY_POINT_UNSENT, getPointUnsentCount() + count);
		editor.commit();
	}
	
	/**
	 * 未送信ポイントを取得
	 * @return
	 */
	public long getPointUnsentCount() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		long count = pref.getLong(PREF_KEY_POINT_UNSENT, 0);
		return count;
	}
	
	/**
	 * 最終送信日を保存
	 * @param param
	 */
	public void savePointLastSentDate(Map<String, Map<String,String>> param) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// Replaces the whole stored map with its JSON form; outer keys are item keys, and each
		// inner map carries the "sentDate" entry that the other overloads write.
		pref.edit().putString(PREF_KEY_POINT_LAST_SENT_DATE, gson.toJson(param)).commit();
	}
	
	/**
	 * 最終送信日を保存(日付のみ)
	 * @param itemKey
	 */
	public void savePointLastSentDate(String itemKey) {
		// Only an existing entry whose key equals itemKey gets its "sentDate" set to
		// PointManager's today; when no key matches, no entry is added and the map is written back
		// unchanged.
		Map<String, Map<String, String>> pointSendCountMap = getPointLastSentDate();
		for (Entry<String, Map<String, String>> entry : pointSendCountMap.entrySet()) {
			if (entry.getKey().equals(itemKey)) {
				Map<String, String> checkAction = entry.getValue();
				checkAction.put("sentDate", PointManager.getInstance(_context).getToday());
				break;
			}
		}
		// Writing back is required because the map was rebuilt from JSON; edits to it never reach
		// preferences on their own.
		savePointLastSentDate(pointSendCountMap);
	}
	
	/**
	 * 送信日をすべて本日に編集
	 */
	public void savePointLastSentDateAllToday() {
		// Sets "sentDate" on every existing entry to today; no entries are created.
		Map<String, Map<String, String>> pointSendCountMap = getPointLastSentDate();
		for (Entry<String, Map<String, String>> entry : pointSendCountMap.entrySet()) {
			Map<String, String> checkAction = entry.getValue();
			checkAction.put("sentDate", PointManager.getInstance(_context).getToday());
		}
		savePointLastSentDate(pointSendCountMap);
	}
	
	/**
	 * 送信日をすべて昨日に編集
	 */
	public void savePointLastSentDateAllYesterday() {
		// Same as the all-today variant, but uses PointManager's yesterday value for every entry.
		Map<String, Map<String, String>> pointSendCountMap = getPointLastSentDate();
		for (Entry<String, Map<String, String>> entry : pointSendCountMap.entrySet()) {
			Map<String, String> checkAction = entry.getValue();
			checkAction.put("sentDate", PointManager.getInstance(_context).getYesterday());
		}
		savePointLastSentDate(pointSendCountMap);
	}
	
	/**
	 * 最終送信日を取得
	 * @return
	 */
	public Map<String, Map<String,String>> getPointLastSentDate() {
		Gson gson = new Gson();
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// Deserializes with the raw HashMap class, so the generic key and value types in the
		// signature are not checked when parsing.
		Map<String, Map<String,String>> map = gson.fromJson(pref.getString(PREF_KEY_POINT_LAST_SENT_DATE, ""), HashMap.class);
		return map;
	}
	
	/**
	 * 指定されたキーの最終送信日を取得(日付のみ)
	 * @return
	 */
	public String getPointLastSentDate(String itemKey) {
		Map<String, Map<String,String>> map = getPointLastSentDate();
		// Scans the outer keys in turn and returns the first match's "sentDate", which is null if
		// that entry lacks it; returns null when no key matches.
		for (Entry<String, Map<String, String>> entry : map.entrySet()) {
			if (entry.getKey().equals(itemKey)) {
				return entry.getValue().get("sentDate");
			}
		}
		return null;
	}
	
	/**
	 * 「使い方」未読を保存
	 * @param isUnread
	 */
	public void saveHowToUseUnread(boolean isUnread) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_HOW_TO_USE_UNREAD,
				isUnread);
		editor.commit();
	}
	
	/**
	 * 「使い方」未読ステータスを取得
	 * 
	 * @return
	 */
	public boolean isHowToUseUnread() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		// Defaults to true, so the usage guide counts as unread until saveHowToUseUnread(false) is
		// called.
		boolean isUnread = pref.getBoolean(PREF_KEY_HOW_TO_USE_UNREAD, true);
		return isUnread;
	}
	
	/**
	 * ユーザ登録有無の判定を保存
	 */
	public void saveUserRegist(boolean isRegist) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_USER_REGIST, isRegist);
		editor.commit();
	}
	
	/**
	 * ユーザ登録判定を取得
	 * @return
	 */
	public boolean isUserRegist() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		boolean isUserRegist = pref.getBoolean(PREF_KEY_USER_REGIST, false);
		return isUserRegist;
	}
	
	/**
	 * ユーザ情報問い合わせ結果を保存
	 * @param json
	 */
	public void saveResponseCityReport(String json) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_KEY_USER_CHECK, json);
		editor.commit();
	}
	
	/**
	 * ユーザ情報問い合わせ結果を取得
	 * @return
	 */
	public String getResponseCityReport() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		String isUserRegist = pref.getString(PREF_KEY_USER_CHECK, null);
		return isUserRegist;
	}
	
	/**
	 * ユーザー情報を破棄
	 */
	public void userInformationClear() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Removes the point account keys, the unsent count and the last-sent map in one commit;
		// userRegist, userCheck, update and profile keys are left in place.
		editor.remove(PREF_KEY_POINT_USERID);
		editor.remove(PREF_KEY_POINT_PINCODE);
		editor.remove(PREF_KEY_POINT_UUID);
		editor.remove(PREF_KEY_POINT_ACCESSTOKEN);
		editor.remove(PREF_KEY_POINT_ATTRIBUTE1);
		editor.remove(PREF_KEY_POINT_ATTRIBUTE2);
		editor.remove(PREF_KEY_POINT_ATTRIBUTE3);
		editor.remove(PREF_KEY_POINT_ATTRIBUTE4);
		editor.remove(PREF_KEY_POINT_POINT);
		editor.remove(PREF_KEY_POINT_UNSENT);
		editor.remove(PREF_KEY_POINT_LAST_SENT_DATE);
		editor.commit();
		// Runs only after the commit, so the point keys are already gone from preferences when
		// PointManager is refreshed.
		PointManager.refresh();
	}
	
	/**
	 * 更新があるかどうかの判定を保存
	 * @param isUpdate
	 */
	public void saveUpdate(boolean isUpdate) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_UPDATE, isUpdate);
		editor.commit();
	}
	
	/**
	 * 更新があるかどうかの判定を取得
	 * @return
	 */
	public boolean isUpdate() {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE);
		boolean isUpdate = pref.getBoolean(PREF_KEY_UPDATE, false);
		return isUpdate;
	}
	
	/**
	 * プロフィール最終送信日時を保存
	 * @param day
	 */
	public void sendProfileLastSentDay(int day) {
		// Only stores day under the key "profileLastSentTime" and commits; nothing is sent from
		// here.
		_context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_PROFILE_LAST_SENT_DAY, day).commit();
	}
	
	/**
	 * プロフィール最終送信日時を取得
	 * @return
	 */
	public int getProfileLastSentDay() {
		// Returns 0 when no day has been stored.
		return _context.getSharedPreferences(PREF_NAME_SYSTEM, Context.MODE_PRIVATE).getInt(PREF_KEY_PROFILE_LAST_SENT_DAY, 0);
	}
}
