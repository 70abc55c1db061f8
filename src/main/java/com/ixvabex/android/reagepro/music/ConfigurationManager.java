/*
 * Loads a language-specific JSON configuration once per process and answers typed lookups against
 * it, preferring a downloaded copy in app-private storage over the bundled asset. Most getters
 * come in several forms: one reads a plain key in the top-level JSON, others read a Bundle or
 * nested JSONObject and fall back to the top-level "default_"-prefixed key, and some add a default
 * value. Colour and drawable lookups add a "_color" suffix and split comma lists. Image names
 * resolve to downloaded PNG or JPG files, then drawable resources, then a transparent colour, and
 * the results are cached softly. refresh() drops the singleton so the next getInstance() rereads
 * the file list and the configuration.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixvabex.android.lib.graphics.Color;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {

	public static final String DATA_RSS_CATEGORY = "data_rss_category";
	public static final String DATA_SOURCE = "data_source";
	public static final String TEXT_COLOR = "text_color";

	private static ConfigurationManager _instance = null;

	/**
	 * Lazily builds the shared instance; if the configuration text cannot be parsed it returns
	 * null and leaves the cache empty, so the next call tries again.
	 */
	public static ConfigurationManager getInstance(Context context) {
		if (_instance != null) {
			return _instance;
		}
		ConfigurationManager instance = null;
		try {
			instance = new ConfigurationManager(context);
			_instance = instance;
		} catch (JSONException e) {
			// do nothing
		}
		return instance;
	}

	/**
	 * Only clears the cached instance; callers holding the old object keep using its JSON and file
	 * list until they call getInstance() again.
	 */
	public static void refresh() {
		_instance = null;
	}

	private final Context _context;
	/**
	 * Snapshot of the app's private file names taken at construction; files written later are seen
	 * only after refresh() and a new instance.
	 */
	private final String[] _localFiles;

	private ConfigurationManager(Context context) throws JSONException {
		_context = context;
		_localFiles = context.fileList();
		// Sorting is required because isDownloadedFile uses Arrays.binarySearch, which gives
		// undefined results on an unsorted array.
		Arrays.sort(_localFiles);

		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			String fileLayout = getFileLayout();
			// A downloaded file with the same name as the asset takes precedence, so a fetched
			// configuration overrides the bundled one.
			if (isDownloadedFile(fileLayout)) {
				is = context.openFileInput(fileLayout);
			} else {
				is = context.getAssets().open(fileLayout);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators, which keeps valid JSON because line breaks
				// can only be whitespace between tokens.
				sb.append(line);
			}
		} catch (IOException e) {
			// On a read failure the buffer may be empty or partial; the JSONObject constructor
			// below then throws, and getInstance turns that into a null result.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		_json = new JSONObject(sb.toString());
	}

	/**
	 * Parsed configuration, assigned once in the constructor and read by every lookup method.
	 */
	private JSONObject _json;

	public String getString(String key, String defaultValue) {
		return _json.optString(key, defaultValue);
	}

	public String getString(Bundle fragmentArgument, String key,
			String defaultValue) {
		// Bundle.getString returns null both for a missing key and for a non-string value, so
		// either case falls back to "default_" + key in the top-level JSON.
		String value = fragmentArgument.getString(key);
		if (value == null) {
			value = getString("default_" + key, defaultValue);
		}
		return value;
	}

	public String getString(JSONObject jsonObject, String key,
			String defaultValue) {
		// A null fallback tells an absent key apart from an empty string; for example, a missing
		// "title" tries "default_title" and only then defaultValue.
		String value = jsonObject.optString(key, null);
		if (value == null) {
			value = getString("default_" + key, defaultValue);
		}
		return value;
	}

	public int getInt(String key, int defaultValue) {
		return _json.optInt(key, defaultValue);
	}

	public int getInt(Bundle fragmentArgument, String key, int defaultValue) {
		// containsKey chooses the source, so a key present with a non-int value yields
		// defaultValue instead of the "default_" entry.
		if (fragmentArgument.containsKey(key)) {
			return fragmentArgument.getInt(key, defaultValue);
		} else {
			return getInt("default_" + key, defaultValue);
		}

	}

	public int getInt(JSONObject jsonObject, String key, int defaultValue) {
		// has() chooses the source, so a present but non-numeric value yields defaultValue instead
		// of the "default_" entry.
		if (jsonObject.has(key)) {
			return jsonObject.optInt(key, defaultValue);
		}
		return getInt("default_" + key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return _json.optBoolean(key, defaultValue);
	}

	public boolean getBoolean(Bundle fragmentArgument, String key,
			boolean defaultValue) {
		if (fragmentArgument.containsKey(key)) {
			return fragmentArgument.getBoolean(key, defaultValue);
		} else {
			return getBoolean("default_" + key, defaultValue);
		}
	}

	public boolean getBoolean(JSONObject jsonObject, String key,
			boolean defaultValue) {
		if (jsonObject.has(key)) {
			return jsonObject.optBoolean(key, defaultValue);
		}
		return getBoolean("default_" + key, defaultValue);
	}

	public int getColor(String key, int defaultValue) {
		String colorString = null;
		// Accepts either "text_color" or "text"; both read "text_color". Unlike the Bundle and
		// JSONObject forms, this one has no "default_" fallback.
		if (key.endsWith("_color")) {
			colorString = _json.optString(key, null);
		} else {
			colorString = _json.optString(key + "_color", null);
		}
		return (colorString != null) ? Color.parserColorDefault(colorString,
				defaultValue) : defaultValue;
	}

	public int getColor(Bundle fragmentArgument, String key, int defaultValue) {
		if (!key.endsWith("_color")) {
			key = key + "_color";
		}
		// Example: key "title" becomes "title_color"; if the Bundle lacks it, the top-level
		// "default_title_color" is read, and only then defaultValue.
		String colorString = fragmentArgument.getString(key);
		return (colorString != null) ? Color.parserColorDefault(colorString,
				defaultValue) : getColor("default_" + key, defaultValue);
	}

	public int getColor(JSONObject jsonObject, String key, int defaultValue) {
		if (!key.endsWith("_color")) {
			key = key + "_color";
		}
		String colorString = jsonObject.optString(key, null);
		return (colorString != null) ? Color.parserColorDefault(colorString,
				defaultValue) : getColor("default_" + key, defaultValue);
	}

	public Integer[] getColors(String key, int defaultValue) {
		Integer[] colors = getColors(key);
		// An absent list gives an empty array, which is replaced by a one-element array holding
		// defaultValue.
		if (colors.length <= 0) {
			return new Integer[] { defaultValue };
		}
		return colors;
	}

	public Integer[] getColors(String key) {
		// Goes through the JSONObject form with _json itself, so a missing key also tries
		// "default_" + key + "_color" in the same object.
		return getColors(_json, key);
	}

	public Integer[] getColors(Bundle fragmentArgument, String key,
			int defaultValue) {
		Integer[] colors = getColors(fragmentArgument, key);
		if (colors.length <= 0) {
			return new Integer[] { defaultValue };
		}
		return colors;
	}

	public Integer[] getColors(Bundle fragmentArgument, String key) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		if (!key.endsWith("_color")) {
			key = key + "_color";
		}
		String colorsString = getString(fragmentArgument, key, null);
		if (colorsString != null) {
			// Each comma-separated item is parsed on its own with 0 as its fallback;
			// "#ff0000,#0000ff" yields two colours in that order, and a missing Bundle value first
			// tries the top-level "default_" key.
			for (String colorString : colorsString.split(",")) {
				colors.add(Color.parserColorDefault(colorString, 0));
			}
		}
		return colors.toArray(new Integer[0]);
	}

	public Integer[] getColors(JSONObject jsonObject, String key,
			int defaultValue) {
		Integer[] colors = getColors(jsonObject, key);
		if (colors.length <= 0) {
			return new Integer[] { defaultValue };
		}
		return colors;
	}

	public Integer[] getColors(JSONObject jsonObject, String key) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		if (!key.endsWith("_color")) {
			key = key + "_color";
		}
		String colorsString = getString(jsonObject, key, null);
		if (colorsString != null) {
			for (String colorString : colorsString.split(",")) {
				colors.add(Color.parserColorDefault(colorString, 0));
			}
		}
		return colors.toArray(new Integer[0]);
	}

	public ColorStateList getColorStateList(Bundle fragmentArgument, String key,
			int defaultValue, int[] stateSet) {

		// For key "tab" this reads "tab_on_color" and "tab_off_color"; each falls back to its own
		// "default_" entry and then to defaultValue.
		int onColor = getColor(fragmentArgument, key + "_on", defaultValue);
		int offColor = getColor(fragmentArgument, key + "_off", defaultValue);
		return createColorStateLis(stateSet, onColor, offColor);
	}

	public int getGravity(Bundle fragmentArgument, String key,
			int defaultValue) {
		String value = fragmentArgument.getString(key);
		if (value != null) {
			int gravity = 0;
			// Tokens are split on "|" and OR-ed together, so "center_vertical|left" gives
			// CENTER_VERTICAL | LEFT. Unknown tokens are ignored, and a value with no known token
			// returns 0, not defaultValue.
			for (String values : value.split("\\|")) {
				if (values.equals("top")) {
					gravity |= Gravity.TOP;
				} else if (values.equals("bottom")) {
					gravity |= Gravity.BOTTOM;
				} else if (values.equals("center_vertical")) {
					gravity |= Gravity.CENTER_VERTICAL;
				} else if (values.equals("left")) {
					gravity |= Gravity.LEFT;
				} else if (values.equals("right")) {
					gravity |= Gravity.RIGHT;
				} else if (values.equals("center_horizontal")) {
					gravity |= Gravity.CENTER_HORIZONTAL;
				} else if (values.equals("center")) {
					gravity |= Gravity.CENTER;
				}
			}
			return gravity;
		}
		return defaultValue;
	}

	public JSONObject getJSONObject(String key) {
		return _json.optJSONObject(key);
	}

	public JSONArray getJSONArray(String key) {
		JSONArray array = null;
		try {
			// getJSONArray throws when the key is missing or is not an array; the caller receives
			// null in both cases.
			array = _json.getJSONArray(key);
		} catch (JSONException e) {
			// do nothing
		}
		return array;
	}

	/**
	 * Keyed by image name; soft references let the collector reclaim bitmaps under memory
	 * pressure, after which loadDrawable reloads them.
	 */
	private HashMap<String, SoftReference<Drawable>> _drawableCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable getDrawable(String key) {
		return getDrawable(key, new ColorDrawable(0));
	}

	public Drawable getDrawable(String key, Drawable defaultValue) {
		return getDrawable(_json, key, defaultValue);
	}

	public Drawable getDrawable(Bundle fragmentArgument, String key) {
		return getDrawable(fragmentArgument, key, new ColorDrawable(0));
	}

	public Drawable getDrawable(Bundle fragmentArgument, String key,
			Drawable defaultValue) {
		Drawable drawable;
		// Precedence: the key names an image, then key + "_color" gives a solid colour, then the
		// top-level "default_" + key is resolved through the JSON path.
		if (fragmentArgument.containsKey(key)) {
			String imageName = fragmentArgument.getString(key);
			drawable = loadDrawable(imageName);
		} else if (!key.endsWith("_color")
				&& fragmentArgument.containsKey(key + "_color")) {
			String colorString = fragmentArgument.getString(key + "_color");
			drawable = (colorString != null) ? new ColorDrawable(
					Color.parserColorDefault(colorString, 0))
					: new ColorDrawable(0);
		} else {
			drawable = getDrawable(_json, "default_" + key, defaultValue);
		}
		return drawable;
	}

	public Drawable getDrawable(JSONObject jsonObject, String key) {
		return getDrawable(jsonObject, key, new ColorDrawable(0));
	}

	public Drawable getDrawable(JSONObject jsonObject, String key,
			Drawable defaultValue) {
		Drawable drawable;
		if (jsonObject.has(key)) {
			String imageName = jsonObject.optString(key, "");
			drawable = loadDrawable(imageName);
		} else if (!key.endsWith("_color") && jsonObject.has(key + "_color")) {
			String colorString = jsonObject.optString(key + "_color",
					"#00000000");
			drawable = new ColorDrawable(Color.parserColorDefault(colorString,
					0));
		} else {
			// Comparing with _json stops the fallback after one step: a nested object tries
			// "default_" + key in _json, and that call returns defaultValue instead of adding
			// another prefix.
			if (jsonObject == _json) {
				drawable = defaultValue;
			} else {
				drawable = getDrawable(_json, "default_" + key, defaultValue);
			}
		}
		return drawable;
	}

	public Drawable[] getDrawables(String key) {
		return getDrawables(_json, key);
	}

	public Drawable[] getDrawables(Bundle fragmentArgument, String key) {
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		if (fragmentArgument.containsKey(key)) {
			String values = fragmentArgument.getString(key);
			if (values != null) {
				for (String value : values.split(",")) {
					Drawable drawable = loadDrawable(value);
					drawables.add(drawable);
				}
			}
		} else if (!key.endsWith("_color")
				&& fragmentArgument.containsKey(key + "_color")) {
			String values = fragmentArgument.getString(key + "_color");
			if (values != null) {
				for (String value : values.split(",")) {
					drawables.add(new ColorDrawable(Color.parserColorDefault(
							value, 0)));
				}
			}
		} else {
			return getDrawables(_json, "default_" + key);
		}
		return drawables.toArray(new Drawable[0]);
	}

	public Drawable[] getDrawables(JSONObject jsonObject, String key) {
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		if (jsonObject.has(key)) {
			String values = jsonObject.optString(key, "");
			// A value without commas yields a one-element array; each name goes through
			// loadDrawable and its cache.
			for (String value : values.split(",")) {
				drawables.add(loadDrawable(value));
			}
		} else if (!key.endsWith("_color") && jsonObject.has(key + "_color")) {
			String colorString = jsonObject.optString(key + "_color", "");
			String[] values = colorString.split(",");
			for (String value : values) {
				int color = Color.parserColorDefault(value, 0);
				drawables.add(new ColorDrawable(color));
			}
		} else {
			// At the top level a missing key yields an empty array rather than another fallback.
			if (jsonObject == _json) {
				return drawables.toArray(new Drawable[0]);
			} else {
				return getDrawables(_json, "default_" + key);
			}
		}
		return drawables.toArray(new Drawable[0]);
	}

	public StateListDrawable getStateListDrawable(Bundle fragmentArgument,
			String key, int[] stateSet) {

		// Null defaults make a missing on/off entry detectable; the Bundle path's "default_"
		// lookup also returns null when absent, so each state then uses the plain key's drawable.
		Drawable onDrawable = getDrawable(fragmentArgument, key + "_on", null);
		Drawable offDrawable = getDrawable(fragmentArgument, key + "_off", null);
		if (onDrawable == null) {
			onDrawable = getDrawable(fragmentArgument, key);
		}
		if (offDrawable == null) {
			offDrawable = getDrawable(fragmentArgument, key);
		}

		return createStateListDrawable(stateSet, onDrawable, offDrawable);
	}

	public StateListDrawable getStateListDrawable(Bundle fragmentArgument,
			String key, int state) {
		return getStateListDrawable(fragmentArgument, key, new int[] { state });
	}

	public StateListDrawable getStateListDrawable(JSONObject jsonObject,
			String key, int[] stateSet) {

		// The on drawable keeps the transparent default, so only the off drawable falls back to
		// the plain key.
		Drawable onDrawable = getDrawable(jsonObject, key + "_on");
		Drawable offDrawable = getDrawable(jsonObject, key + "_off", null);
		if (offDrawable == null) {
			offDrawable = getDrawable(jsonObject, key);
		}

		return createStateListDrawable(stateSet, onDrawable, offDrawable);
	}

	public Drawable loadDrawable(String resName) {
		Drawable drawable = null;

		// A cleared soft reference is treated as a miss, and the drawable is reloaded and cached
		// again.
		SoftReference<Drawable> cacheEntry = _drawableCache.get(resName);
		if (cacheEntry != null) {
			drawable = cacheEntry.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// Lookup order is downloaded PNG, then downloaded JPG, then a drawable resource of that
		// name. getIdentifier returns 0 when no resource exists, which gives a transparent
		// ColorDrawable that is cached like any other result.
		if (isDownloadedFile(resName + ".png")) {
			Log.d("ConfigurationManager",
					String.format("load %s.png from file", resName));
			drawable = new BitmapDrawable(loadBitmap(String.format(
					"%s/%s.png", _context.getFilesDir().getAbsolutePath(),
					resName)));
		} else if (isDownloadedFile(resName + ".jpg")) {
			Log.d("ConfigurationManager",
					String.format("load %s.jpg from file", resName));
			drawable = new BitmapDrawable(loadBitmap(String.format(
					"%s/%s.jpg", _context.getFilesDir().getAbsolutePath(),
					resName)));
		} else {
			Resources resources = _context.getResources();
			int id = resources.getIdentifier(resName, "drawable",
					_context.getPackageName());
			if (id > 0) {
				Log.d("ConfigurationManager",
						String.format("load %s.from resource", resName));
				drawable = resources.getDrawable(id);
			} else {
				drawable = new ColorDrawable(0);
			}
		}

		_drawableCache.put(resName, new SoftReference<Drawable>(drawable));
		return drawable;
	}

	private Bitmap loadBitmap(String file) {
		WindowManager windowManager = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The display width limits either side of the image.
		int maxSize = display.getWidth();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass reads the dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (maxSize < Math.max(width, height)) {
			final int maxRequiredSize = Math.max(width, height);
			// Example: a 1080-pixel-wide display and a 2400x1600 image give 2400 / 1080 + 1 = 3,
			// so the decoder subsamples; images no larger than the width are decoded unsampled.
			final int sampleSize = maxRequiredSize / maxSize + 1;
			options.inSampleSize = sampleSize;
		}
		// On API 16 and later, source and target density are both set to the default, so density
		// scaling does not change the sampled size there.
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		options.inJustDecodeBounds = false;

		Bitmap bitmap;
		if (Build.VERSION.SDK_INT >= 16) {
			options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			bitmap = BitmapFactory.decodeFile(file, options);
		} else {
			bitmap = BitmapFactory.decodeFile(file, options);
		}
		return bitmap;
	}

	private boolean isDownloadedFile(String filename) {
		return Arrays.binarySearch(_localFiles, filename) >= 0;
	}

	private ColorStateList createColorStateLis(int[] stateSet, int onColor,
			int offColor) {
		// The second row is a zero-filled array of stateSet's length; ColorStateList uses the
		// first matching row, so onColor is tried before offColor.
		int[] negativeStateSet = new int[stateSet.length];
		return new ColorStateList(
				new int[][] { stateSet, negativeStateSet },
				new int[] { onColor, offColor });
	}

	private StateListDrawable createStateListDrawable(int[] stateSet,
			Drawable onDrawable, Drawable offDrawable) {

		int[] negativeStateSet = new int[stateSet.length];
		// A negated attribute id means "state not set", so {state_selected} gives
		// {-state_selected} for offDrawable. StateListDrawable uses the first matching entry, so
		// the on entry is added first.
		for (int i = 0; i < stateSet.length; i++) {
			negativeStateSet[i] = -stateSet[i];
		}

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(stateSet, onDrawable);
		stateListDrawable.addState(negativeStateSet, offDrawable);
		return stateListDrawable;
	}

	public String downloadConfiguration() {
		String result = null;
		try {
			// Requests the same language-specific file name the constructor reads, under Util's
			// download root and with the app's default headers. A network failure gives null, and
			// the body is only returned here, not stored or parsed.
			HttpClient httpClient = new HttpClient(ApplicationStateManager
					.getInstance(_context).getDefaultHttpHeaders());
			result = httpClient.get(Util.getDownloadRootUrl(_context)
					+ getFileLayout());
		} catch (HttpNetworkException e) {
			// do nothing
		}
		return result;
	}

	/**
	 * Plain holder for one custom list entry; backgroundColor stays 0 when the config gives none.
	 */
	public static class CustomListStyle {
		private String keyword = null;
		private String label = null;
		private String image = null;
		private int backgroundColor = 0;

		public String getKeyword() {
			return keyword;
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}

		public void setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
		}
	}

	public static CustomListStyle[] parseCustomLists(Context context,
			Bundle config) {
		List<CustomListStyle> ret = new ArrayList<CustomListStyle>();
		// When custom lists are disabled, the result is an empty array.
		if (ApplicationStateManager.getInstance(context).isEnableCustomList()) {
			// Walks indexed keys from JSONConverter.parseArrayKey starting at 0 and stops at the
			// first missing Bundle, so a gap hides any later entries.
			for (int i = 0;; i++) {
				String key = JSONConverter.parseArrayKey("custom_lists", i);
				Bundle customList = config.getBundle(key);
				if (customList == null) {
					break;
				}
				CustomListStyle item = new CustomListStyle();
				item.setKeyword(customList.getString("keyword"));
				item.setLabel(customList.getString("label"));
				item.setImage(customList.getString("image"));
				if (customList.getString("background_color") != null) {
					// android.graphics.Color.parseColor throws IllegalArgumentException for an
					// unrecognised string, and nothing here catches it.
					item.setBackgroundColor(android.graphics.Color
							.parseColor(customList
									.getString("background_color")));
				}
				ret.add(item);
			}
		}
		return ret.toArray(new CustomListStyle[0]);
	}

	private String getFileLayout() {
		MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(_context);
		String appLangCode = multipleLanguagesManager.getLanguagesSuffix();
		// Example: a suffix "en" gives "configuration_en.json", the name used for the downloaded
		// file, the asset and the download URL.
		String fileLayout = "configuration_" + appLangCode + ".json";
		return fileLayout;
	}

	public boolean hasManual() {
		boolean result = false;
		JSONArray manualImages;
		try {
			manualImages = _json.getJSONArray("description_images");
			if (manualImages != null) {
				// True only when description_images is a non-empty array whose first element is
				// itself a non-empty array; a missing key or a non-array first element throws and
				// leaves the result false.
				if (manualImages.length() != 0 && manualImages.getJSONArray(0).length() > 0) {
					result = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 指定したメニュー項目に対するread_function実行可否を取得します。
	 */
	public boolean isReadFunction(String itemAction) {
		try {
			// A missing "menu" object or "items" array throws, and the method returns false.
			JSONArray items = this._json.getJSONObject("menu").getJSONArray(
					"items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String menu_item_action = item.optString("menu_item_action");
				if (menu_item_action.equals(itemAction)) {
					String unread = item.optString(
							"menu_item_read_function", null);
					// optString turns a JSON boolean true into "true", so both forms enable it;
					// when a matching item is not enabled, the loop keeps scanning later items
					// with the same action.
					if (unread != null && "true".equals(unread)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * 指定したメニュー項目に対する読み込みポイント有効無効を取得します。
	 */
	public boolean isNewsReadPoint(String itemAction) {
		try {
			JSONArray items = this._json.getJSONObject("menu").getJSONArray(
					"items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String menu_item_action = item.optString("menu_item_action");
				if (menu_item_action.equals(itemAction)) {
					// Same scan as isReadFunction, but reads menu_item_point_function.
					String unread = item.optString(
							"menu_item_point_function", null);
					if (unread != null && "true".equals(unread)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
