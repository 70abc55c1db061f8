package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.garvebex.sdk.push.utils.PushSDKConstant.Preference_Key;

/**
 * CustomSharedPreferences.
 */
public class CustomSharedPreferences {
	
	/** The share pre. */
	private static SharedPreferences sharedPre = null;
	
	/** The editor. */
	private static SharedPreferences.Editor editor = null;

	/** The app context. */
	private static Context appContext = null;

	/**
	 * If pef contains key.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	public static boolean contains(String key){
		// Before init this returns false rather than throwing.
		if(sharedPre != null)
			return sharedPre.contains(key);
		else
			return false;
	}

	/**
	 * Inits the.
	 *
	 * @param context the context
	 */
	public static void init(Context context)
	{
		// A null context leaves any earlier state untouched.
		if(context != null)
		{
			// The application context is kept so the static field does not hold an Activity. The
			// given context is used only if it is null.
			appContext = context.getApplicationContext();
			if(appContext == null)
			{
				appContext = context;
				PushSDKLog.e("error", "appContext === NULL");
			}
			// All accessors share this one private file. Renaming CUSTOM_SHAREDPREFERNCES would
			// orphan every stored value.
			sharedPre = appContext.getSharedPreferences(Preference_Key.CUSTOM_SHAREDPREFERNCES, Context.MODE_PRIVATE);
			editor = sharedPre.edit();
		}
	}

	/**
	 * Checks if is inited.
	 *
	 * @return true, if is inited
	 */
	public static boolean isInited()
	{
		if(appContext != null && sharedPre != null)
		{
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Refresh shared preferences.
	 */
	private static void refresh()
	{
		// Before init, both fields are set to null, so the callers below become no-ops.
		if(appContext != null)
		{
			sharedPre = appContext.getSharedPreferences(Preference_Key.CUSTOM_SHAREDPREFERNCES, Context.MODE_PRIVATE);
			editor = sharedPre.edit();
		}
		else
		{
			editor = null;
			sharedPre = null;
		}
	}

	/**
	 * Set prefrences string.
	 *
	 * @param preName    -pre name
	 * @param appCurrent -string will be set
	 */
	public static synchronized void setPreferences(String preName, String appCurrent) {
		// Only the String setter and getter call refresh. The other typed accessors use whatever
		// init or the last refresh set.
		refresh();
		if(editor != null)
		{
			editor.putString(preName, appCurrent);
			// commit writes synchronously and blocks the calling thread.
			editor.commit();
		}
	}

	/**
	 * Get string from pref.
	 *
	 * @param preName -key
	 * @param defValue -default value
	 * @return string
	 */
	public static synchronized String getPreferences(String preName, String defValue) {
		refresh();
		if(sharedPre!= null){
			return sharedPre.getString(preName, defValue);
		}else{
			// Before init this returns null, not defValue, so callers must handle null.
			return null;
		}
	}

	/**
	 * Set boolean to pref.
	 *
	 * @param preName    -pre name
	 * @param appCurrent -value bolean.
	 */
	public static synchronized void setPreferences(String preName, boolean appCurrent) {
		// Before init this does nothing and reports no error; the int, long and float setters and
		// removePreferences behave the same way.
		if(editor != null)
		{
			editor.putBoolean(preName, appCurrent);
			editor.commit();
		}
	}

	/**
	 * Get boolean from prf.
	 *
	 * @param preName the pre name
	 * @param defValue the def value
	 * @return boolean from prf
	 */
	public static boolean getPreferences(String preName, boolean defValue) {
		// Before init this returns false whatever defValue is; the int, long and float getters
		// likewise return 0 or 0f.
		if(sharedPre!= null) {
			return sharedPre.getBoolean(preName, defValue);
		}else{
			return false;
		}
	}

	/**
	 * Set int.
	 *
	 * @param prefName    -key name
	 * @param preferences -value int
     */
	public static synchronized void setPreferences(String prefName, int preferences) {
		if(editor != null)
		{
			editor.putInt(prefName, preferences);
			editor.commit();
		}
	}

	/**
	 * Get int from prf.
	 *
	 * @param prefName -key
	 * @param defValue -default value
	 * @return int
	 */
	public static int getPreferences(String prefName, int defValue) {
		if(sharedPre!= null) {
			return sharedPre.getInt(prefName, defValue);
		}else{
			return 0;
		}
	}

	/**
	 * Set long to pref.
	 *
	 * @param prefName    -key
	 * @param preferences - long value
     */
	public static synchronized void setPreferences(String prefName, long preferences) {
		if(editor != null)
		{
			editor.putLong(prefName, preferences);
			editor.commit();
		}
	}

	/**
	 * Get long from prf.
	 *
	 * @param prefName -key
	 * @param defValue -default value
	 * @return long from prf
	 */
	public static long getPreferences(String prefName, long defValue) {
		if(sharedPre!= null) {
			return sharedPre.getLong(prefName, defValue);
		}else{
			return 0;
		}
	}

	/**
	 * Set float to prf.
	 *
	 * @param prefName  -key
	 * @param faverites - float value
	 */
	public static synchronized void setPreferences(String prefName, float faverites) {
		if(editor != null)
		{
			editor.putFloat(prefName, faverites);
			editor.commit();
		}
	}

	/**
	 * Get float from prf.
	 *
	 * @param prefName the pref name
	 * @param defValue the def value
	 * @return float from prf
     */
	public static float getPreferences(String prefName, float defValue) {
		if(sharedPre!= null) {
			return sharedPre.getFloat(prefName, defValue);
		}else{
			return 0f;
		}
	}


	/**
	 * Remove key from preferences.
	 *
	 * @param prefName the pref name
     */
	public static synchronized void removePreferences(String prefName){
		if(editor != null)
		{
			editor.remove(prefName);
			editor.commit();
		}
	}
}
