/*
 * Singleton that picks the app language from the raw JSON resource "langconfig" and builds
 * language-suffixed resource names. Construction reads the file into _langJson, then takes one of
 * two paths. If a language code is already saved, it is checked against each entry's lang_cd. On
 * first boot, the OS locale string is matched against each entry's os_lang_cd list. If neither
 * finds a match, the entry flagged default_lang "1" is used, and the chosen code is saved through
 * ApplicationStateManager. Resource lookups append "_" plus that lang_cd to a key, and refresh
 * forces the next getInstance to reread the config and choose again.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;

import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleLanguagesManager 
{
    private static final String TAG = "MultipleLanguagesManager";
    /**
     * Created lazily by getInstance and cleared by refresh; every other method works on this one
     * instance's state.
     */
    private static MultipleLanguagesManager _instance = null;
    /**
     * Currently selected language entry; set as a side effect by isValidLanguageCode and both
     * setDefaultLanguageInfo methods, and reset to null when setup hits a JSONException.
     */
    private MultipleLanguages _languagesInfo = null;
    private String _defaultLanguagesSuffix;
	private Context _context = null;
	/**
	 * default_lang is compared as a string, so any other value, such as "0" or a missing flag's
	 * replacement, counts as not default.
	 */
	private final String IS_DEFAULT_LANGUAGE = "1";

	/**
	 * constructor for class MultipleLanguagesManager
	 * @param aContext
	 */
    private MultipleLanguagesManager(final Context aContext) {
    	// The context must be stored first, because setup reads resources and application state
    	// through it.
    	this._context = aContext;
    	setupApplicationLanguage();
    }

    /**
     * factory method for MultipleLanguagesManager.
     * always return only one instance
     * @param aContext
     * @return instance of MultipleLanguagesManager
     */
    public static synchronized MultipleLanguagesManager getInstance(final Context aContext) {
        // Later calls ignore aContext and return the instance bound to the first caller's context.
        if(_instance != null) {
            return _instance;
        } else {
        	_instance = new MultipleLanguagesManager(aContext);
        	return _instance;
		}
	}
	
    /**
     * remove the application singleton instance
     */
	public static void refresh()
	{
		// The next getInstance builds a new instance, which rereads langconfig and redoes the
		// language choice.
		_instance = null;
	}

	public String getOSLocaleCode()
	{
    	// Locale.toString joins language and country with an underscore, e.g. "ja_JP", or gives
    	// just "en"; this exact string is compared with the os_lang_cd entries.
    	Locale aLocale = Locale.getDefault();
        String osLocale = aLocale.toString();
        
		return osLocale;
	}

	/**
	 * determine the application language from the saved language code,
	 * or, on first boot, by comparing the OS locale code with langconfig.os_lang_cd
	 */
	private void setupApplicationLanguage() {
		// Null means no language has been saved yet, which selects the OS-locale matching path
		// below.
		String langCode = ApplicationStateManager.getInstance(_context).getApplicationLanguageCode();
		
		try 
		{
			// read langconfig file
			readLangConfig();
			// If langconfig is absent or unparsable, _langJson stays null and no language is
			// chosen or saved.
			if(_langJson!=null)
			{
				if (langCode==null)
				{
					String localeCode = getOSLocaleCode();
					
					JSONArray languagesJsonArray = _langJson.getJSONArray("languages");

					// First match wins: for locale "en_US", an earlier entry listing
					// ["en_GB","en_US"] is chosen over any later entry also listing "en_US".
					for (int count=0, numCount = languagesJsonArray.length(); count < numCount; count++) 
					{
						JSONObject languageJsonObject = languagesJsonArray.getJSONObject(count);
						JSONArray osLangCds = languageJsonObject.getJSONArray("os_lang_cd");

						for (int intCount=0, intNumCount = osLangCds.length(); intCount < intNumCount; intCount++) 
						{
							if (localeCode.equals(osLangCds.getString(intCount)))
							{
								_languagesInfo = new MultipleLanguages();
								_languagesInfo.setLangCd(languageJsonObject.getString("lang_cd"));
								_languagesInfo.setLangName(languageJsonObject.getString("lang_name"));
								_languagesInfo.setLangDispName(languageJsonObject.getString("lang_disp_name"));
								if(IS_DEFAULT_LANGUAGE.equals(languageJsonObject.getString("default_lang")))
									_languagesInfo.setDefaultLang(true);
								else
									_languagesInfo.setDefaultLang(false);

								// This break only leaves the inner os_lang_cd loop; the null check
								// below ends the outer loop.
								break;
							}
						}
						
						if (_languagesInfo!=null)
							break;
					}
					
					// No entry lists the OS locale, so the entry flagged as default is used
					// instead.
					if (_languagesInfo==null)
						setDefaultLanguageInfo();
				}
				else 
				{
					// check if there is a valid language object for the language retrieved from the application data
					if (!isValidLanguageCode(langCode))
					{
						// On a match, isValidLanguageCode has already filled _languagesInfo;
						// otherwise the saved code is replaced by the default entry.
						cleanupApplicationData();
						
						setDefaultLanguageInfo();
					}
				}
				
				// Persisting on every start means the next launch takes the saved-code path.
				ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(_languagesInfo.getLangCd());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or wrong type anywhere in the config leaves no language selected.
			_languagesInfo = null;
		}
	}

	/**
	 * Scans every entry without breaking, so when several are flagged "1" the last one wins; if
	 * none is flagged, _languagesInfo keeps its earlier value.
	 */
	private void setDefaultLanguageInfo() throws JSONException {
		
		JSONArray languagesJsonArray = _langJson.getJSONArray("languages");
		
		for (int count=0, numCount = languagesJsonArray.length(); count < numCount; count++) 
		{
			JSONObject languageJsonObject = languagesJsonArray.getJSONObject(count);
			if(IS_DEFAULT_LANGUAGE.equals(languageJsonObject.getString("default_lang"))) {
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(languageJsonObject.getString("lang_cd"));
				_languagesInfo.setLangName(languageJsonObject.getString("lang_name"));
				_languagesInfo.setLangDispName(languageJsonObject.getString("lang_disp_name"));
				_languagesInfo.setDefaultLang(true);
			}
		}
	}
	
	/**
	 * Selects the entry whose lang_cd equals defaultLangCd, marks it default regardless of its own
	 * flag, and saves the code; when nothing matches, neither the state nor the saved code
	 * changes.
	 */
	public void setDefaultLanguageInfo(final String defaultLangCd) throws JSONException {
		
		JSONArray languagesJsonArray = _langJson.getJSONArray("languages");
		
		for (int count=0, numCount = languagesJsonArray.length(); count < numCount; count++) 
		{
			JSONObject languageJsonObject = languagesJsonArray.getJSONObject(count);
			if (languageJsonObject.getString("lang_cd").equals(defaultLangCd)) {
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(languageJsonObject.getString("lang_cd"));
				_languagesInfo.setLangName(languageJsonObject.getString("lang_name"));
				_languagesInfo.setLangDispName(languageJsonObject.getString("lang_disp_name"));
				_languagesInfo.setDefaultLang(true);
				ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(defaultLangCd);
				
				break;
			}
		}
	}

	/**
	 * check lang code retrieved from application data
	 * to see whether a corresponding language object could be created.
	 * this method is called from setupApplicationLanguage method 
	 * if a language code was saved in the application data.
	 * 
	 * @param localeCode
	 * @return true when a corresponding language object was found
	 * @throws JSONException
	 */
	private boolean isValidLanguageCode(String localeCode) throws JSONException 
	{
		JSONArray languagesJsonArray = _langJson.getJSONArray("languages");
		
		for (int count=0, numCount = languagesJsonArray.length(); count < numCount; count++) 
		{
			JSONObject languageJsonObject = languagesJsonArray.getJSONObject(count);
			String langCdStr = languageJsonObject.getString("lang_cd");
			
			// Unlike the first-boot path, the saved code is compared with lang_cd rather than
			// os_lang_cd.
			if (langCdStr.equals(localeCode))
			{
				_languagesInfo = new MultipleLanguages();
				_languagesInfo.setLangCd(languageJsonObject.getString("lang_cd"));
				_languagesInfo.setLangName(languageJsonObject.getString("lang_name"));
				_languagesInfo.setLangDispName(languageJsonObject.getString("lang_disp_name"));
				if(IS_DEFAULT_LANGUAGE.equals(languageJsonObject.getString("default_lang")))
					_languagesInfo.setDefaultLang(true);
				else
					_languagesInfo.setDefaultLang(false);
				return true;
			}
		}
		
		return false;
	}
	
	private void cleanupApplicationData() {
	}
	
	/*************************************************
	 * JSON processing start
	 *************************************************/
	private JSONObject _langJson = null;

	private void readLangConfig()
	{
    	int resID = _context.getResources().getIdentifier("langconfig", "raw", _context.getPackageName());
    	
		// getIdentifier returns 0 when res/raw/langconfig does not exist, so reading is skipped
		// and _langJson stays as it was.
		if (resID > 0)
		{
    		InputStream is = _context.getResources().openRawResource(resID);
    		
    		try 
    		{
    			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    			StringBuffer buf = new StringBuffer();
    			String str = null;
    			
    			while ((str = reader.readLine()) != null) 
    			{
    				// readLine strips line terminators, so "\n" is added back to keep the text's
    				// line structure for the parser.
    				buf.append(str).append("\n");
    			}
    			
    			// On IOException or JSONException this assignment is skipped and the error is only
    			// logged, leaving _langJson null on first load.
    			_langJson = new JSONObject(buf.toString());
    			
    		} catch (IOException e) {
    			Log.e(TAG, "error while reading langconfig", e);
    			
    		} catch (JSONException e) {
    			Log.e(TAG, "error while reading langconfig", e);
    			
    		} finally {
    			
    			try {
    				// Done in finally so the raw stream is closed after both success and failure.
    				is.close();
    			} catch (IOException e) { }
    		}
		}
	}

	/*************************************************
	 * JSON processing end
	 *************************************************/

	public MultipleLanguages getLanguagesInfo() {
		return _languagesInfo;
	}
	
	public String getLanguagesSuffix() {
		// lang_cd doubles as the suffix used in resource names.
		return getLanguagesInfo() == null ? null : getLanguagesInfo().getLangCd();
	}
	
	public String getDefaultLanguagesSuffix() {
		try {
			// This changes the current language to the default entry and persists it, in addition
			// to returning its code.
			setDefaultLanguageInfo();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		ApplicationStateManager.getInstance(_context).saveApplicationLanguageCode(getLanguagesSuffix());
		return getLanguagesSuffix();
	}
	
	/**
	 * One langconfig entry; as a non-static inner class, it can only be created through a manager
	 * instance.
	 */
	public class MultipleLanguages 
	{
		private String langCd = null;
		private String langName = null;
		private String langDispName = null;
		private boolean isDefaultLang = false;
		
		/**
		 * @return the langCd
		 */
		public String getLangCd() {
			return langCd;
		}
		/**
		 * @param langCd the langCd to set
		 */
		public void setLangCd(String langCd) {
			this.langCd = langCd;
		}
		/**
		 * @return the langName
		 */
		public String getLangName() {
			return langName;
		}
		/**
		 * @param langName the langName to set
		 */
		public void setLangName(String langName) {
			this.langName = langName;
		}
		/**
		 * @return the langDispName
		 */
		public String getLangDispName() {
			return langDispName;
		}
		/**
		 * @param langDispName the langDispName to set
		 */
		public void setLangDispName(String langDispName) {
			this.langDispName = langDispName;
		}
		/**
		 * @return the isDefaultLang
		 */
		public boolean isDefaultLang() {
			return isDefaultLang;
		}
		/**
		 * @param isDefaultLang the isDefaultLang to set
		 */
		public void setDefaultLang(boolean isDefaultLang) {
			this.isDefaultLang = isDefaultLang;
		}
		@Override
		public String toString() {
			return "langCd:"+this.langCd+",langName:"+this.langName+",langDispName:"+this.langDispName+",isDefaultLang:"+this.isDefaultLang;
		}
	}
	
	/**
	 * Builds new objects for all entries in file order without changing the selected language; the
	 * local variable shadows the field of the same name.
	 */
	public List<MultipleLanguages> getLanguagesInfoList() {
		List<MultipleLanguages> result = new ArrayList<MultipleLanguages>();
		
		try {
			JSONArray languagesJsonArray = _langJson.getJSONArray("languages");
			
			for (int count=0, numCount = languagesJsonArray.length(); count < numCount; count++) {
				MultipleLanguages _languagesInfo = new MultipleLanguages();
				JSONObject languageJsonObject = languagesJsonArray.getJSONObject(count);
				_languagesInfo.setLangCd(languageJsonObject.getString("lang_cd"));
				_languagesInfo.setLangName(languageJsonObject.getString("lang_name"));
				_languagesInfo.setLangDispName(languageJsonObject.getString("lang_disp_name"));
				if(IS_DEFAULT_LANGUAGE.equals(languageJsonObject.getString("default_lang")))
					_languagesInfo.setDefaultLang(true);
				else
					_languagesInfo.setDefaultLang(false);
				result.add(_languagesInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException discards the partly filled list, so callers get either every entry
			// or none.
			result = new ArrayList<MultipleLanguages>();
		}
		return result;
	}
	
	public String getMessageResource(final String resourceKey) {
		// For key "title" and lang_cd "en" this looks up string "title_en"; a language must
		// already be selected.
		String key = resourceKey + "_" + _languagesInfo.getLangCd();
		int resourceIdentifier = _context.getResources().getIdentifier(key, "string"
				, _context.getPackageName());
		// An unknown name yields id 0, which getString rejects with Resources.NotFoundException.
		return _context.getResources().getString(resourceIdentifier);
	}
	
	public int getDrawableResourceIdentifier(final String resourceKey) {
		// Uses the same suffixing as getMessageResource, in the drawable type.
		return getResourceIdentifier(resourceKey, "drawable");
	}

	public int getResourceIdentifier(final String resourceKey, final String xmlResources) {
		String key = resourceKey + "_" + _languagesInfo.getLangCd();
		int resourceIdentifier = _context.getResources().getIdentifier(key, xmlResources
				, _context.getPackageName());
		// Returns 0 when no resource of that type has the suffixed name, so callers should check
		// for 0.
		return resourceIdentifier;
	}
}
