/*
 * Builds a name-keyed table of screen actions from the configuration's "action" array when the
 * singleton is first requested, and turns each action into the fragment its type selects. Callers
 * find an ActionInfo by name, by the action name stamped into a fragment's arguments, or as the
 * root (the entry at array position 0). setActivity must be called on an ActionInfo before
 * createFragment, which uses that activity for web links and point lookups. After picking a
 * fragment, createFragment looks up the parent menu action; if that action carries points for a
 * point user, a background task checks and grants points. That task's toast reads the outer
 * fragment field, which every ActionInfo overwrites.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyFragment;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2Fragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexGroupProfileDetailFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexProfileListFragment;
import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;
import com.ixvabex.android.reagepro.music.contents.home.NewHomeFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogListFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoTabFragment;
import com.ixvabex.android.reagepro.music.contents.info.MovieListFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsListFragment;
import com.ixvabex.android.reagepro.music.contents.link.LinkFragment;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoCategoryListFragment;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoThumbnailFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.ranking.avex.AvexRankingFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleStickyListFragment;
import com.ixvabex.android.reagepro.music.contents.setting.SettingFragment;
import com.ixvabex.android.reagepro.music.contents.sns.SnsServiceListFragment;
import com.ixvabex.android.reagepro.music.contents.store.StoreFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.setting.SettingsMenuFragment;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; all ActionInfo objects are inner instances sharing its configuration
 * manager and its fragment field.
 */
public class ActionManager {

	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
	/**
	 * Stamped into every action's argument bundle by the ActionInfo constructor, so a created
	 * fragment can be traced back through getActionInfo(Fragment) and ActionInfo.equals.
	 */
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	private static final String ACTION_NAME_MOVIE = "movie";
	private static final String ACTION_NAME_YOUTUBE_MOVIE = "youtube_movie";
	private static final String ACTION_NAME_NEWS = "news";
	private static final String ACTION_NAME_BLOG = "blog";
	
	/**
	 * Keyed by action_name; a later array entry with the same name replaces the earlier one in the
	 * map.
	 */
	private final HashMap<String, ActionInfo> _actionInfos;
	/**
	 * ActionInfo defines only equals(Fragment), an overload, so this map matches keys by object
	 * identity.
	 */
	private HashMap<ActionInfo, Bundle> _argumentCache;
	private ConfigurationManager _configurationManager;
	private Context _applicationContext;
	/**
	 * Shared by all ActionInfo objects: holds whichever fragment createFragment built most
	 * recently, and the point toast reads its activity.
	 */
	private CustomizableFragment fragment;
	/**
	 * Reset for each point check, set in the background when the integrity check passes, and read
	 * in onPostExecute.
	 */
	private boolean isToast;
	private static ActionManager _instance;
	
	private ActionManager(Context applicationContext) {
		_argumentCache = new HashMap<ActionInfo, Bundle>();
		_actionInfos = new HashMap<String, ActionInfo>();
		_applicationContext = applicationContext;
		_configurationManager = ConfigurationManager.getInstance(applicationContext);
		
		// When this yields null, the table stays empty and every lookup returns null.
		JSONArray jsonActions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		if (jsonActions != null) {
			for (int i = 0; i < jsonActions.length(); i++) {
				JSONObject jsonObject;
				try {
					// An entry lacking a name, type or arg object throws here and is skipped; the
					// remaining entries still load.
					jsonObject = jsonActions.getJSONObject(i);
					String actionName = jsonObject.getString(CONFIGURATION_KEY_ACTION_NAME);
					String actionType = jsonObject.getString(CONFIGURATION_KEY_ACTION_TYPE);
					Bundle actionArg = JSONConverter.toBundle(jsonObject.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
					EnumSet<BaseActivity.Component> visibleComponents = BaseActivity.Component.parse(_configurationManager.getString(jsonObject, "action_visible_component", null));
					
					// Only the object built from array position 0 is flagged root; if that entry
					// is skipped, no action is root.
					ActionInfo actionInfo = new ActionInfo(actionName, actionType, visibleComponents, actionArg, i == 0);
					_actionInfos.put(actionName, actionInfo);
				} catch (JSONException e) {
				}
			}
		}
	}
	
	public static ActionManager getInstance(Context applicationContext) {
		// The context from the first call is kept; contexts passed on later calls are ignored
		// until refresh.
		if (_instance == null) {
			_instance = new ActionManager(applicationContext);
		}
		return _instance;
	}
	
	/**
	 * The next getInstance re-reads the configuration; ActionInfo objects and cached arguments
	 * handed out earlier stay with the old instance.
	 */
	public static void refresh() {
		_instance = null;
	}
	
	public ActionInfo getActionInfo(String actionName) {
		return _actionInfos.get(actionName);
	}
	
	/**
	 * Returns null when the fragment, its arguments or the stamped action name is missing.
	 */
	public ActionInfo getActionInfo(Fragment fragment) {
		if (fragment != null) {
			Bundle arguments = fragment.getArguments();
			if (arguments != null) {
				String actionName = arguments.getString(ARGUMENT_KEY_ACTION_NAME);
				if (actionName != null) {
					return getActionInfo(actionName);
				}
			}
		}
		return null;
	}
	
	/**
	 * At most one ActionInfo is ever built with the root flag, so map iteration order does not
	 * change the result.
	 */
	public ActionInfo getRootActionInfo() {
		for (ActionInfo actionInfo : _actionInfos.values()) {
			if (actionInfo.isRoot()) {
				return actionInfo;
			}
		}
		return null;
	}
	
	public Bundle parseActionArg(Context context, String json, Fragment fragment) {
		return parseActionArg(context, json, getActionInfo(fragment));
	}
	
	/**
	 * メニューアクションを解析し引数を取得するメソッドです
	 */
	public Bundle parseActionArg(Context context, String json, ActionInfo actionInfo) {

		// Reads a separately supplied JSON string of the same shape and returns the arg bundle of
		// the first entry whose name and type both match; malformed JSON or no match gives null.
		// actionInfo must be non-null once json is non-null, since its fields are read unguarded.
		if (json != null) {
			
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonActions = jsonObject.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				for (int i = 0; i < jsonActions.length(); i++) {
					JSONObject jsonAction = jsonActions.getJSONObject(i);
					String actionNameFromConfiguration = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
					String actionTypeFromConfiguration = jsonAction.getString(CONFIGURATION_KEY_ACTION_TYPE);
					
					if (actionInfo._name.equals(actionNameFromConfiguration)
							&& actionInfo._type.equals(actionTypeFromConfiguration)) {
						JSONObject mediaArg = jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
						return JSONConverter.toBundle(mediaArg);
					}
				}
				
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	public Bundle getCachedArgument(Fragment fragment, Bundle arguments) {
		return getCachedArgument(getActionInfo(fragment), arguments);
	}
	
	/**
	 * A non-null bundle replaces the cached one and is returned; a null bundle returns the last
	 * stored one. Example: a call with bundle A stores A, so a later call with null returns A.
	 */
	public Bundle getCachedArgument(ActionInfo actionInfo, Bundle arguments) {
		if (arguments != null) {
			_argumentCache.put(actionInfo, arguments);
		}
		return _argumentCache.get(actionInfo);
	}
	
	/**
	 * Runs in the background: unless the integrity check returns the fixed code, it marks the
	 * toast, reads the action's points and fetches point information. In every branch a non-zero
	 * point value with default_use_point on grants points; a response code ending in "500" also
	 * registers the user first.
	 */
	private void userInformationChecked(final String actionName) {
		
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(_applicationContext);
		final MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(_applicationContext);
		final PointManager pointManager = PointManager.getInstance(_applicationContext);
		final PointAPIClient pointAPIClient = new PointAPIClient(_applicationContext);
		isToast = false;
		
		new AsyncTask<String, Void, PointJsonBean>(){
			
			PointJsonBean pointJsonBean;

			@Override
			protected PointJsonBean doInBackground(String... params) {
				
				Map<String, String> paramsMap = new HashMap<String, String>();
				//ポイント整合性チェック
				if (!pointManager.pointIntegrityCheck(actionName).equals("EA0000002")) {
				
					isToast = true;
					
					//アクションのポイント取得
					int point = pointManager.getMenuItemPoint(actionName);
					pointJsonBean = new PointJsonBean();
					
					//ポイント情報が取得出来るか
					pointJsonBean = pointAPIClient.methodGet(pointAPIClient
							.getPointInformationReferenceURL(applicationStateManager.getPointUuid()),
							paramsMap);
					// ポイント情報の取得に失敗した場合、もしアクションにポイントが設定されていたらポイントを付与する
					if (pointJsonBean == null) {
						if (point != 0 && _configurationManager.getBoolean("default_use_point", false)) {
							pointManager.getPoint(actionName);
						}
					} else {					
						// コードが500で終わる場合、ユーザー情報を登録して、もしアクションにポイントが設定されていたらポイントを付与する
						if (pointJsonBean.getCode().endsWith("500")) {
							pointManager.userInformationRegistration();
							if (point != 0 && _configurationManager.getBoolean("default_use_point", false)) {
								pointManager.getPoint(actionName);
							}
						} else {
							// もしアクションにポイントが設定されていたらポイントを付与する
							if (point != 0 && _configurationManager.getBoolean("default_use_point", false)) {
								pointManager.getPoint(actionName);
							}
						}
					}
				}
				
				// params[0] is the reference URL built in execute; onPostExecute ignores this
				// result.
				return pointAPIClient.methodGet(params[0], paramsMap);
			}
			
			@Override
			protected void onPostExecute(PointJsonBean result) {
				
				// Both the manager's toast setting and isToast must hold. The toast uses the
				// activity of the shared fragment field as it is when the task finishes.
				if (pointManager.isPointGetToast()) {
					if (isToast) {
						Toast.makeText(fragment.activity, multipleLanguagesManager.getMessageResource("point_get_point"), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
		}.execute(pointAPIClient.getPointInformationReferenceURL(applicationStateManager.getPointUuid()));
	}
	
	/**
	 * Non-static inner class, so it reads the outer configuration manager and writes the outer
	 * fragment field.
	 */
	public class ActionInfo {
		private String _name;
		private String _type;
		private Bundle _argument;
		private BaseActivity _activity;
		private boolean _isRoot;
		private EnumSet<BaseActivity.Component> _visibleComponents;
		
		ActionInfo(String name, String type, EnumSet<BaseActivity.Component> visibleComponents, Bundle argument, boolean isRoot) {
			_name = name;
			_type = type;
			_visibleComponents = visibleComponents;
			_argument = argument;
			_isRoot = isRoot;
			// Mutates the bundle built from configuration, so it always carries its own action
			// name.
			_argument.putString(ARGUMENT_KEY_ACTION_NAME, name);
		}
		
		/**
		 * Returns null for an unknown type, or for a web action whose scheme link was opened in
		 * another activity.
		 */
		Fragment createFragment() {
			String actionName = _argument.getString(ARGUMENT_KEY_ACTION_NAME);
			
			if (_type.equals("home")) {
				fragment = new HomeFragment();
			} else if (_type.equals("new_home")) {
				fragment = new NewHomeFragment();
			} else if (_type.equals("web")) {
				// A set contents_and_scheme value is tried as an ACTION_VIEW intent; any
				// exception, such as no app handling the URI, falls back to WebFragment.
				String schemeValue = _argument.getString("contents_and_scheme");
				if (schemeValue == null) {
					_activity.deletePreviousFragment();
					fragment = new WebFragment();
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeValue));
						_activity.startActivity(intent);
						_activity.ajustSelection();
						return null;
					} catch (Exception e) {
						_activity.deletePreviousFragment();
						fragment = new WebFragment();
					}
				}
			} else if (_type.equals("information")) {
				if (ACTION_NAME_BLOG.equals(actionName)) {
					
					// Counts consecutive items bundles. One item targets items[0] directly;
					// otherwise isAllList chooses. Example: items 0 and 1 present, index stops at
					// 2, and the menu flag selects BlogContentFragment or BlogListFragment. Zero
					// items also reach the isAllList check.
					int index = 0;
					while (true) {
						String key = JSONConverter.parseArrayKey("items", index);
						Bundle object = _argument.getBundle(key);
						if (object == null) {
							if (index == 1) {
								_argument.putString("_target_item", "items[0]");
								fragment = new BlogContentFragment(true);
							} else {
								String[] dataSources = new String[index];
								for (int i = 0; i < index; i++) {
									Bundle object2 = _argument.getBundle(JSONConverter.parseArrayKey("items", i));
									dataSources[i] = object2.getString("data_source");
								}
								
								if (isAllList(actionName)) {
									_argument.putBoolean("is_all_list", true);
									fragment = new BlogContentFragment(true);
								} else {
									_argument.putBoolean("is_all_list", false);
									fragment = new BlogListFragment();
								}
							}
							break;
						}
						index++;
					}
				} else if (actionName.equals(ACTION_NAME_MOVIE) || actionName.startsWith(ACTION_NAME_YOUTUBE_MOVIE)) {
					
					// "movie" must match exactly and disables sharing; any name starting with
					// youtube_movie enables it.
					if (actionName.equals(ACTION_NAME_MOVIE)) {
						_argument.putBoolean("is_share", false);
					} else {
						_argument.putBoolean("is_share", true);
					}
					fragment = new MovieListFragment();
				} else if (actionName.startsWith(ACTION_NAME_NEWS)) {
					
					int index = 0;
					while (true) {
						String key = JSONConverter.parseArrayKey("items", index);
						Bundle object = _argument.getBundle(key);
						if (object == null) {
							if (index == 1) {
								_argument.putString("_target_item", "items[0]");
								fragment = new NewsContentFragment(true);
							} else {
								String[] dataSources = new String[index];
								for (int i = 0; i < index; i++) {
									Bundle object2 = _argument.getBundle(JSONConverter.parseArrayKey("items", i));
									dataSources[i] = object2.getString("data_source");
								}
								if (isAllList(actionName)) {
									_argument.putBoolean("is_all_list", true);
									fragment = new NewsContentFragment(true);
								} else {
									_argument.putBoolean("is_all_list", false);
									fragment = new NewsListFragment();
								}
							}
							break;
						}
						index++;
					}
				} else {
					// Any other information action name gets the tabbed view.
					fragment = new InfoTabFragment();
				}
			} else if (_type.equals("store")) {
				fragment = new StoreFragment();
			} else if (_type.equals("discography")) {
				// Always lists the "ALL" category.
				fragment = new AvexDiscographyListFragment("ALL");
			} else if (_type.equals("new_discography")) {
				fragment = new NewAvexDiscographyFragment();
			} else if (_type.equals("photo_category")) {
				fragment = new PhotoCategoryListFragment();
			} else if (_type.equals("photo_thumbnail")) {
				fragment = new PhotoThumbnailFragment();
			} else if (_type.equals("link")) {
				_argument.putBoolean("from_menu", true);
				fragment = new LinkFragment();
			} else if (_type.equals("avex_goods")) {
				fragment = new GoodsFragment();
			} else if (_type.equals("avex_goods2")) {
				fragment = new Goods2Fragment();
			} else if (_type.equals("sns")) {
				fragment = new SnsServiceListFragment();
			} else if (_type.equals("schedule")) {
				fragment = new AvexScheduleStickyListFragment();
			} else if (_type.equals("setting")) {
				fragment = new SettingFragment();
			} else if (_type.equals("setting2")) {
				fragment = new SettingsMenuFragment();
			} else if (_type.equals("avex_group_profile")) {
				// Only the exact string "true" opens the single group detail.
				String groupOnly = _argument.getString("avex_group_profile_artist"); 
				if (groupOnly != null && groupOnly.equals("true")) {
					fragment = new AvexGroupProfileDetailFragment();
				} else {
					fragment = new AvexProfileListFragment();
				}
			} else if (_type.equals("ranking")) {
				fragment = new AvexRankingFragment();
			} else {
				return null;
			}
			// The outer field fragment must already hold the new fragment here, because the toast
			// of userInformationChecked reads its activity; assigning it after this point would
			// leave that toast using the previously created fragment.
			String menuActionName = null;
			PointManager pointManager = PointManager.getInstance(_activity);
			
			//メニューアクションより親メニューを取得
			JSONObject jsonObject = _configurationManager.getJSONObject("menu");
			try {
				JSONArray jsonItems = jsonObject.getJSONArray("items");
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					String menuItemAction = jsonItem.getString("menu_item_action");
					if (menuItemAction.equals(actionName)) {
						menuActionName = jsonItem.getString("menu_item_action_master");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//親メニューにポイントが付与されているか判定
			int point = pointManager.getMenuItemPoint(menuActionName);
			// Runs on every createFragment call that reaches here, so repeated visits start
			// repeated background checks.
			if (point != 0 && pointManager.isPointUser()) {
				userInformationChecked(menuActionName);
			}
			
			// The same bundle instance is reused on every call, so flags put earlier, such as
			// _target_item or is_all_list, stay in it.
			fragment.setArguments(_argument);
			return fragment;
		}
		
		/**
		 * Overload, not Object.equals: true only for a CustomizableFragment stamped with this
		 * action's name that does not ask to fire again on the same action.
		 */
		boolean equals(Fragment fragment) {
			if (fragment != null) {
				Bundle arguments = fragment.getArguments();
				if (arguments != null) {
					String actionName = arguments.getString(ARGUMENT_KEY_ACTION_NAME);
					if (actionName != null && actionName.equals(_name)
							&& fragment instanceof CustomizableFragment 
								&& !((CustomizableFragment) fragment).isFireActionOnSameAction()) {
						return true;
					}
				}
			}
			return false;
		}
		
		EnumSet<BaseActivity.Component> getVisibleComponents() {
			return _visibleComponents;
		}
		
		boolean isRoot() {
			return _isRoot;
		}
		
		public String getName() {
			return _name;
		}
		
		public Bundle getArgument() {
			return _argument;
		}
		
		public void setActivity(BaseActivity activity) {
			_activity = activity;
		}
		
		/**
		 * Only the first menu item whose menu_item_action equals the name is checked; its
		 * menu_item_show_all_list must be exactly "yes". A missing key throws and yields false.
		 */
		private boolean isAllList(String actionName) {
	        
			JSONObject jsonObject = _configurationManager.getJSONObject("menu");

			try {
				JSONArray jsonItems = jsonObject.getJSONArray("items");
				
				for (int i = 0; i < jsonItems.length(); i++) {
					
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					String menuItemAction = jsonItem.getString("menu_item_action");
					
					if (menuItemAction.equals(actionName)) {
						if ("yes".equals(jsonItem.getString("menu_item_show_all_list"))) {
							return true;
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return false;
		}
	}
}
