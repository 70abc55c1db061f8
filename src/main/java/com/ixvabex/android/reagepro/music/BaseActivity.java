/*
 * Hosts the app's shell screen: a header, two menu overlays, a search box and a content area whose
 * fragments are swapped as menu actions fire. Each content fragment carries in its arguments the
 * set of chrome components it wants visible. onCreate builds or reuses the chrome fragments from
 * the configuration, sets visibility from the root action or from the restored content, and starts
 * push registration and a daily profile check. fireAction and the swipe methods route navigation
 * through the private setContent, which records the visible set and commits a back-stackable
 * replace. A static flag and a delayed runnable throttle swipes, and the checks run on restart can
 * flag the activity to reload every manager through the splash screen in onDestroy.
 */
package com.ixvabex.android.reagepro.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.lib.widget.SlideShowViewPager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchFragment;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchResultListFragment;
import com.ixvabex.android.reagepro.music.contents.search.avex.SearchBoxFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.CityDeliveryCheckAPI;
import com.ixvabex.android.reagepro.music.contents.userinfo.HasAccountSelectFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.NewAccountRegistFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.UserRestoreFragment;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;
import com.ixvabex.android.reagepro.music.menu.AbstructMenuFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuListFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuShareFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuSubFragment;
import com.ixvabex.android.reagepro.music.menu.MenuFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.BadgeCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as the push SDK's response handler and badge callback; its own onResponse
 * methods are empty, because the anonymous handler passed to initPushSDK in onCreate does the
 * initialization work.
 */
public class BaseActivity extends FragmentActivity implements CustomizableActivity,PushSdkResponseHandler<SdkResponseDto>, BadgeCallback {


	/**
	 * Values for setMenuContent's menuType; each one picks enter, exit and pop animations, and
	 * MENU_SHARE has no case, so it falls to TRANSIT_NONE.
	 */
	public static final int MENU_MAIN = 0;
	public static final int MENU_SUB = 1;
	public static final int MENU_SHARE = 2;
	public static final int MENU_SEARCH = 3;

	/**
	 * Values for the isSwipe argument of fireAction and setContent; NON_SWIPE_ANIMATION matches no
	 * case in setContent's switch, so that transaction keeps only the open transition.
	 */
	public static final int NON_SWIPE_ANIMATION = 0;
	public static final int LEFT_SWIPE_ANIMATION = 1;
	public static final int RIGHT_SWIPE_ANIMATION = 2;
	public static final int RIGHT_SWIPE_ANIMATION_POPBACK = 3;

	/**
	 * Milliseconds after a fireAction or a swipe pop before _timerRunnable clears the
	 * swipe-in-progress flag.
	 */
	private static final int SWIPE_TOUCH_DELAY = 500;

	/**
	 * Bundle key under which setComponentsInfo stores a content fragment's visible-component set;
	 * getComponentsInfo reads it back.
	 */
	private static final String ARGUMENT_KEY_VISIBLE_COMPONENTS = "__visible_components";
	/**
	 * Holds all four components; Component.parse returns this same instance when given null.
	 */
	public static final EnumSet<Component> DEFAULT_COMPONENTS = EnumSet.allOf(Component.class);

	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ProgressDialog m_ProgressDialog;

	/**
	 * Both menu overlays are built from the same menu config. _homeMenuFragment goes with the root
	 * content and is hidden once other content is set, while _menuFragment goes with other
	 * content. Either one is null when the config has no menu.
	 */
	private AbstructMenuFragment _menuFragment = null;
	private AbstructMenuFragment _homeMenuFragment = null;
	private HeaderFragment _headerFragment = null;
	private Fragment _newsboardFragment = null;
	private Fragment _searchBoxFragment = null;

	private ImageView _contentBackground = null;
	private ImageView _contentBackgroundOverlay = null;

	/**
	 * Visible components of the root action; setContent compares new content against this baseline
	 * with Component.isChange when the back stack is cleared.
	 */
	private EnumSet<Component> _rootComponents;
	/**
	 * When true, a back press that reaches the default handler kills the process through doFinish.
	 * Non-root actions set it to false, and getting back to an empty back stack sets it to true
	 * again.
	 */
	private boolean _exitOnBack = true;

	/**
	 * Lets onBackPressed close an open overlay instead of navigating. It starts true and every
	 * back press sets it false, so callers must turn it back on with setMenuOpened.
	 */
	private boolean _menuOpened =  true;
	/**
	 * Action queued by the boolean-swipe fireAction overload while the grid menu closes; the empty
	 * string means nothing is queued.
	 */
	private String _actionString = "";
	private String _currentAction = "home";
	private boolean _clearBackStack = false;
	/**
	 * Static, so it is shared by every instance of this activity; the swipe methods set it and
	 * _timerRunnable clears it.
	 */
	private static boolean _swipeInProgress = false;
	/**
	 * Reassigned in each onCreate. fireAction and performSwipeRightPopBack post it, and the swipe
	 * methods and onPause remove any pending post.
	 */
	private static Runnable _timerRunnable;
	private static Handler _timerHandler = new Handler();
	/**
	 * Menu item actions in config order; performSwipeLeft and performSwipeRight step around this
	 * list as a ring.
	 */
	private List<String> _menuActionList = new ArrayList<String>();
	private int pushUnreadCount = 0;

	public TwitterFollowAction createTwitterFollowAction(String screenName) {
		return new TwitterFollowAction(screenName);
	}

	public int getPushUnreadCount() {
		return pushUnreadCount;
	}

	public void setPushUnreadCount(int pushUnreadCount) {
		this.pushUnreadCount = pushUnreadCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// Created before push init, because the init success handler reads the language suffix
		// from it.
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(this);
		setContentView(R.layout.base_activity);

		ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(this);
		_applicationStateManager = ApplicationStateManager.getInstance(this);

		// The environment is set before initPushSDK so that the SDK starts against production.
		PushSDKManager.setEnvironment(PushSDKManager.Environment.PRODUCTION);
		PushSDKManager.initPushSDK(this, new PushSdkResponseHandler<SdkResponseDto>() {
			@Override
			public void onResponseSuccess(SdkResponseDto arg0) {
				Log.d("push_init", "成功");

				JSONObject language = new JSONObject();
				JSONArray attrs = new JSONArray();

				PointManager pointManager = PointManager.getInstance(BaseActivity.this);

				// When the update flag is set and the user is a point user, the full profile is
				// sent from the point API. Otherwise only the language attribute is sent.
				// saveUpdate(false) is reached only from the else branch.
				if (_applicationStateManager.isUpdate() && pointManager.isPointUser()) {
					pushProfileSent();
				} else {
					try {
						language.put("name", "language");
						language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						attrs.put(language);

						PushSDKManager.saveQuestionnaire(
								attrs,
								new Response.Listener<SdkResponseDto>() {
									@Override
									public void onResponse(SdkResponseDto arg0) {

										Log.d("pushカテゴリ配信", "通信成功");

									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError arg0) {
										Log.d("pushカテゴリ配信", "通信失敗");
									}
								}
						);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					_applicationStateManager.saveUpdate(false);
				}
			}

			@Override
			public void onResponseError(int arg0, String arg1) {
				Log.d("push_init", "失敗");
			}
		}, this);


		_contentBackground = (ImageView)findViewById(R.id.content_background);
		_contentBackgroundOverlay = (ImageView)findViewById(R.id.content_background_overlay);

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplicationContext());
		// Without a configuration nothing below can be built, so control passes to SplashActivity
		// and this activity finishes before adding any fragment.
		if (configurationManager == null) {
			// Restart the application
			startActivity(new Intent(getApplicationContext(), SplashActivity.class));
			finish();
		} else {
			// A single transaction collects every fragment add and every show or hide below; it is
			// committed once, after the content and swipe setup.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// Cookie manager
			CookieSyncManager.createInstance(getApplicationContext());
			// Cookies are accepted and expired ones dropped before any content loads; onResume and
			// onPause start and stop the sync.
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			cm.removeExpiredCookie();

			_contentBackground.setBackgroundColor(configurationManager.getColor("default_contents_base_background_color", Color.WHITE));
			_contentBackgroundOverlay.setBackgroundColor(configurationManager.getColor("default_contents_base_background_color", Color.WHITE));

			JSONObject headerConfig = configurationManager.getJSONObject("header");
			if (headerConfig != null) {
				// The container is looked up first, so fragments the FragmentManager restored
				// after recreation are reused rather than added twice. A new one is built only
				// when the slot is empty.
				if ((_headerFragment = (HeaderFragment) fragmentManager.findFragmentById(R.id.header)) == null) {
					_headerFragment = new HeaderFragment();
					_headerFragment.setArguments(JSONConverter.toBundle(headerConfig));
					fragmentTransaction.replace(R.id.header, _headerFragment);
				}
			}

			JSONObject menuConfig = configurationManager.getJSONObject("menu");
			if (menuConfig != null) {
				if ((_menuFragment = (AbstructMenuFragment) fragmentManager.findFragmentById(R.id.menu_overlay)) == null) {
					_menuFragment = MenuFactory.create(menuConfig);
					fragmentTransaction.replace(R.id.menu_overlay, _menuFragment);
				}
			}

			// Reads the same menu config as above, so both overlays share one definition and
			// differ only in their container and in when they are shown.
			JSONObject homeMenuConfig = configurationManager.getJSONObject("menu");
			if (homeMenuConfig != null) {
				if ((_homeMenuFragment = (AbstructMenuFragment) fragmentManager.findFragmentById(R.id.homemenu_overlay)) == null) {
					_homeMenuFragment = MenuFactory.create(homeMenuConfig);
					fragmentTransaction.replace(R.id.homemenu_overlay, _homeMenuFragment);
				}
			}

			JSONObject searchBoxConfig = configurationManager.getJSONObject("search_box");
			if (searchBoxConfig != null) {
				if ((_searchBoxFragment = fragmentManager.findFragmentById(R.id.search_box)) == null) {
					_searchBoxFragment = new SearchBoxFragment();
					_searchBoxFragment.setArguments(JSONConverter.toBundle(searchBoxConfig));
					fragmentTransaction.replace(R.id.search_box, _searchBoxFragment);
				}
			}

			// The root action's component set is kept in _rootComponents for the later comparisons
			// in setContent.
			ActionManager.ActionInfo rootAction = ActionManager.getInstance(this).getRootActionInfo();
			_rootComponents = rootAction.getVisibleComponents();

			Fragment content = fragmentManager.findFragmentById(R.id.content);

			// With no content yet, or with content equal to the root action, the chrome follows
			// the root action. If there is a home menu, it gets the root's Menu flag and the plain
			// menu is hidden by passing an empty set. Otherwise the restored content's own stored
			// set drives every component and the home menu is hidden.
			if (content == null || rootAction.equals(content)){
				if(_homeMenuFragment != null){
					setComponentVisiblity(fragmentTransaction, Component.Menu, _rootComponents, _homeMenuFragment, true);
					setComponentVisiblity(fragmentTransaction, Component.Menu, EnumSet.noneOf(Component.class), _menuFragment, true);
				} else {
					setComponentVisiblity(fragmentTransaction, Component.Menu, _rootComponents, _menuFragment, true);
				}
				setComponentVisiblity(fragmentTransaction, Component.Header, _rootComponents, _headerFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.Newsboard, _rootComponents, _newsboardFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.SearchBox, _rootComponents, _searchBoxFragment, true);
			} else {
				EnumSet<Component> visibleComponents = getComponentsInfo(content);
				setComponentVisiblity(fragmentTransaction, Component.Menu, EnumSet.noneOf(Component.class), _homeMenuFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.Menu, visibleComponents, _menuFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.Header, visibleComponents, _headerFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.Newsboard, visibleComponents, _newsboardFragment, true);
				setComponentVisiblity(fragmentTransaction, Component.SearchBox, visibleComponents, _searchBoxFragment, true);

			}

			// Only a fresh start needs the root fragment; restored content stays in place.
			if (content == null){
				fragmentTransaction.replace(R.id.content, rootAction.createFragment());
			}
			//スワイプ
			setUpSwipeList();

			// Clears the static swipe flag once a swipe's action has had SWIPE_TOUCH_DELAY to run,
			// so the next swipe starts fresh.
			_timerRunnable = new Runnable () {
				@Override
				public void run () {
					// 処理完了
					setSwipeInProgress(false);
				}
			};

			// Committed before the manual and user checks below, which open their own transactions
			// through setMenuContent and setContent.
			fragmentTransaction.commit();
			PointManager pointManager = PointManager.getInstance(this);

			//マニュアルありの流れ
			if (configurationManager.hasManual()) {
				//マニュアル未読結果
				if (applicationStateManager.isHowToUseUnread() ) {
					// Records that this start already shows the first-run manual, so a
					// user-not-found reply in UserCheckAPI does not open a second ManualFragment.
					isFirstmanual = true;
					// 市民配信チェック
					if (configurationManager.getBoolean("use_forced_citizen_delivery", false)
							&& pointManager.isPointUser()) {
						UserCheckAPI();
					}

					// Cleared immediately, so the first-run manual is shown only once, even if the
					// app closes before the manual is dismissed.
					applicationStateManager.saveHowToUseUnread(false);

					ManualFragment fragment = new ManualFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_first", true);
					fragment.setArguments(bundle);
					fragment.setTitleOverwrite(false);
					// Pressing back from the manual must not kill the process, so doFinish is
					// switched off.
					setExitOnBack(false);
					// MENU_SEARCH gives the slide-from-top animations; the manual is added over
					// the content under the manual_fragment tag.
					setMenuContent(fragment, null, BaseActivity.MENU_SEARCH);
				//マニュアル既読結果
				} else {
					// 市民配信チェック
					if (configurationManager.getBoolean("use_forced_citizen_delivery", false)
							&& pointManager.isPointUser()) {
						UserCheckAPI();
					}
				}
			//マニュアル無しの流れ
			} else {
				// 市民配信チェック
				if (configurationManager.getBoolean("use_forced_citizen_delivery", false)
						&& pointManager.isPointUser()) {

					// All three branches use the same gate: the daily check runs only when
					// use_forced_citizen_delivery is true and the user is a point user.
					UserCheckAPI();
				}
			}
		}
	}
	//スワイプ
	private void setUpSwipeList() {
		// Walks the menu config's items array by index, using JSONConverter's array keys, until a
		// key has no bundle; the list therefore stops at the first gap. For items a, b and c it
		// yields [a, b, c].
		int i =0;
		ConfigurationManager _configurationManager = ConfigurationManager.getInstance(getApplicationContext());

		while(true){
			String key = JSONConverter.parseArrayKey("items", i);
			// Each pass converts the whole menu config again and then looks up one item by its
			// key.
			Bundle items = JSONConverter.toBundle(_configurationManager.getJSONObject("menu")).getBundle(key);

			if(items == null){
				break;
			}

			_menuActionList.add(items.getString("menu_item_action"));
			i++;
		}
	}
	//マニュアルボタン設定
	public void disableShareMenu(boolean set){
		// Forwards to whichever menu overlays are ListMenuFragment instances; other menu types
		// ignore the call.
		if(_homeMenuFragment != null && _homeMenuFragment instanceof ListMenuFragment){
			((ListMenuFragment)(_homeMenuFragment)).disableShareMenu(set);
		}
		if(_menuFragment != null && _menuFragment instanceof ListMenuFragment){
			((ListMenuFragment)(_menuFragment)).disableShareMenu(set);
		}
	}
	public void disableSubMenu(boolean set){
		if(_homeMenuFragment != null && _homeMenuFragment instanceof ListMenuFragment){
			((ListMenuFragment)(_homeMenuFragment)).disableSubMenu(set);
		}
		if(_menuFragment != null && _menuFragment instanceof ListMenuFragment){
			((ListMenuFragment)(_menuFragment)).disableSubMenu(set);
		}
	}
	/**
	 * Empty: the handler passed to initPushSDK in onCreate is the one that acts on the
	 * initialization result.
	 */
	@Override
	public void onResponseSuccess(SdkResponseDto t) { }

	@Override
	public void onResponseError(int arg0, String arg1) { }

	/**
	 * Set after super.onDestroy so that other code can tell the activity is gone.
	 */
	public boolean _isDestroy = false;
	private boolean isFirstmanual = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CustomApplication)getApplication()).onDestroyActivity(this);
		_isDestroy = true;
		// Set by rebootApplication or by the restart alert before finish(). Every cached singleton
		// is refreshed so that SplashActivity loads them again, and then the view tree's drawables
		// are released.
		if (_mRequireRestart) {
			ConfigurationManager.refresh();
			DataSourceManager.refresh();
			ActionManager.refresh();
			MultipleLanguagesManager.refresh();
			AvexScheduleConfiguration.refresh();
			RssData.refresh();
			PointManager.refresh();
			startActivity(new Intent(getApplicationContext(), SplashActivity.class));
			_mRequireRestart = false;
			cleanupView(findViewById(R.id.root));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CustomApplication)getApplication()).onResumeActivity(this);
		// Clears DataSourceManager.SyncService notifications when the activity comes back to the
		// front.
		DataSourceManager.SyncService.clearNotification(getApplicationContext());
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only on restart from the background, not on first creation. Both checks fetch the
		// file list and may prompt for a restart through alertAndStartSplash.
		new VersionChecker(this).execute();
		new MissingFileChecker(this).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((CustomApplication)getApplication()).onPauseActivity(this, false);
		// Drops a pending swipe-flag reset so that it does not fire while the activity is paused.
		_timerHandler.removeCallbacks(_timerRunnable);
		CookieSyncManager.getInstance().stopSync();
	}

	//バック
	@Override
	public void onBackPressed() {
		// Overlays are found by the tags that setMenuContent gave them. The first one present is
		// closed, in this order: grid menu, sub menu, share menu, search.
		ListMenuListFragment fragment = (ListMenuListFragment)getSupportFragmentManager().findFragmentByTag("grid_menu_fragment");
		ListMenuSubFragment subFragment = (ListMenuSubFragment)getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment");
		ListMenuShareFragment shareFragment = (ListMenuShareFragment)getSupportFragmentManager().findFragmentByTag("grid_menu_share_fragment");
		NewSearchFragment searchFragment = (NewSearchFragment)getSupportFragmentManager().findFragmentByTag("search_fragment");

		// _menuOpened is cleared on every path, so the next back press goes to normal navigation
		// unless something calls setMenuOpened(true) again.
		if(_menuOpened && fragment != null){
			_menuOpened = false;
			fragment.closeMenu();
		}else if(_menuOpened && subFragment != null){
			_menuOpened = false;
			subFragment.closeSubMenu();
		}else if(_menuOpened && shareFragment != null){
			_menuOpened = false;
			shareFragment.closeMenu();
		}else if(_menuOpened && searchFragment != null){
			_menuOpened = false;
			searchFragment.closeMenu();
		}else{
			_menuOpened = false;
			// The default handler pops the back stack; the checks below then align the menu
			// selection with whatever remains.
			super.onBackPressed();

			if(_exitOnBack){
				doFinish();
			}else{
				// A non-empty stack after the pop means some content remains, so both menus are
				// reselected to match it. An empty stack means the root is showing again, so home
				// is selected and the next back press exits.
				if(getSupportFragmentManager().getBackStackEntryCount() > 0){
					if(_homeMenuFragment != null){
						adjustMenuForContent(_homeMenuFragment);
					}
					if(_menuFragment != null){
						adjustMenuForContent(_menuFragment);
					}
				}else{
					_currentAction = "home";
					if(_homeMenuFragment != null){
						_homeMenuFragment.setSelection(0);
					}else if(_menuFragment != null){
						_menuFragment.setSelection(0);
					}
					_exitOnBack = true;
				}
			}
		}
	}

	private void adjustMenuForContent(AbstructMenuFragment menuFragment){
		// Compares the menu's selected action name with the action that ActionManager maps the
		// current content fragment to. The menu is reselected only when both are known and they
		// differ.
		String menuAction = menuFragment.getSelectedAction();
		Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
		ActionManager.ActionInfo contentAction = ActionManager.getInstance(getApplicationContext()).getActionInfo(contentFragment);

		if(menuAction != null  && contentAction != null && !menuAction.equals(contentAction.getName())){
			menuFragment.setSelection(contentAction.getName());
		}
	}

	private void doFinish() {
		// Finishes, moves the task to the back, then kills the process, so the next launch starts
		// a new process.
		finish();
		moveTaskToBack(true);
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Convenience overloads that use no preset fragment, and no swipe animation unless one is
	 * given.
	 */
	public final void fireAction(String actionName, boolean clearBackStack) {
		fireAction(actionName, clearBackStack, null, NON_SWIPE_ANIMATION);
	}

	public final void fireAction(String actionName, boolean clearBackStack, int isSwipe) {
		fireAction(actionName, clearBackStack, null, isSwipe);
	}

	/**
	 * Only queues the action. When the grid menu is open, it records the action and the clear
	 * flag, marks the menu closed and asks the grid menu to close; the no-argument fireAction runs
	 * the action later. With isSwipe false, or with no open grid menu, nothing happens.
	 */
	public final void fireAction(String actionName, boolean clearBackStack, boolean isSwipe) {
		if(isSwipe){
			ListMenuListFragment fragment = (ListMenuListFragment)getSupportFragmentManager().findFragmentByTag("grid_menu_fragment");
			if(_menuOpened && fragment != null){
				_menuOpened = false;
				_actionString = actionName;
				_clearBackStack = clearBackStack;
				fragment.closeMenu();
				return;
			}
		}
	}
	public final void fireAction() {
		// Runs the queued action once and then clears it; with nothing queued it does nothing.
		if(!_actionString.equals("")){
			fireAction(_actionString, _clearBackStack);
			_actionString = "";
		}
	}

	public final void fireAction(String actionName, boolean clearBackStack, Fragment contentFragment) {
		fireAction(actionName, clearBackStack, contentFragment, NON_SWIPE_ANIMATION);
	}

	/**
	 * Looks up the action and sets _currentAction, even for an unknown name. It may clear the back
	 * stack and syncs the menu selection. It then either shows new content or, for the root
	 * action, only selects the action in the home menu. The swipe-flag reset is posted at the end
	 * on every path, including an unknown action.
	 */
	public final void fireAction(String actionName, boolean clearBackStack, Fragment contentFragment,int isSwipe) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		ActionManager.ActionInfo action = ActionManager.getInstance(this).getActionInfo(actionName);
		_currentAction = actionName;
		if (action != null) {
			// html_content actions keep the back stack even when asked to clear it. Popping up to
			// and including the first entry's id empties the whole stack.
			if (clearBackStack && !actionName.startsWith("html_content")) {
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

			// Only the plain menu is reselected here; the home menu is updated only in the root
			// branch.
			if(_menuFragment != null){
				_menuFragment.setSelection(actionName);
			}

			if (!action.isRoot()) {
				_exitOnBack = false;
				action.setActivity(this);
				// A fragment supplied by the caller takes priority over one built by the action.
				Fragment fragment = contentFragment != null ? contentFragment : action.createFragment();

				if(fragment != null ){
					//スワイプ
					setContent(fragment, action.getVisibleComponents(), clearBackStack, isSwipe);
					Tracker.getSession().trackNavigation(action);
				}
			} else {
				//home
				if(_homeMenuFragment != null){
					// Root actions add no fragment; the home menu is selected and the next back
					// press exits.
					_exitOnBack = true;
					_homeMenuFragment.setSelection(actionName);
				}
			}
		}
		//スワイプ
		_timerHandler.postDelayed(_timerRunnable, SWIPE_TOUCH_DELAY);
	}

	//スワイプ左
	public final void performSwipeLeft(String action){

		// A second swipe within the delay cancels the pending reset, so the flag stays set until
		// SWIPE_TOUCH_DELAY after the last fired action.
		if (isSwipeInProgress()) {        // 処理中であれば既存の予約タイマーをリセットし、処理継続
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}

		if(_menuActionList == null || 0 == _menuActionList.size()){
			return;
		}

		boolean isIndex = false;
		int index = -1;

		for(int i=0; i<_menuActionList.size(); i++){
			if(_menuActionList.get(i).equals(action)){
				isIndex = true;
				index = i;
				break;
			}
		}

		// Steps forward with wraparound. In [a, b, c], a swipe from c gives index 3, which equals
		// the size and becomes 0, so a fires. An action that is not in the list fires nothing.
		if(isIndex){
			index += 1;
			if(index  == _menuActionList.size()){
				index = 0;
			}
			// Swipe navigation clears the back stack, so each menu page starts as a fresh top
			// level.
			fireAction(_menuActionList.get(index), true, LEFT_SWIPE_ANIMATION);
		}
	}

	//スワイプ右
	public final void performSwipeRight(String action){

		if (isSwipeInProgress()) {        // 処理中であれば既存の予約タイマーをリセットし、処理継続
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}
		if(_menuActionList == null || 0 == _menuActionList.size()){
			return;
		}

		boolean isIndex = false;
		int index = -1;

		for(int i=0; i<_menuActionList.size(); i++){
			if(_menuActionList.get(i).equals(action)){
				isIndex = true;
				index = i;
				break;
			}
		}

		if(isIndex){
			// Steps backward with wraparound. In [a, b, c], a swipe from a gives -1, which becomes
			// 2, so c fires.
			index -= 1;
			if(index  == -1){
				index = _menuActionList.size() -1;
			}

			fireAction(_menuActionList.get(index), true, RIGHT_SWIPE_ANIMATION);
		}
	}
	//スワイプ右(ポップバック)
	public final void performSwipeRightPopBack(){

		if (isSwipeInProgress()) {        // 処理中であれば既存の予約タイマーをリセットし、処理継続
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}

		// Pops one entry instead of firing a menu action, then schedules the same flag reset that
		// fireAction posts.
		getSupportFragmentManager().popBackStack();
		_timerHandler.postDelayed(_timerRunnable, SWIPE_TOUCH_DELAY);
	}
	//スワイプ
	public static boolean isSwipeInProgress() {
		// Static, so it reflects swipes from any instance of this activity.
		return _swipeInProgress;
	}

	// 「スワイプ処理中」ブーリアンフラグをセットする
	public static void setSwipeInProgress(boolean swipeAccept) { _swipeInProgress = swipeAccept; }

	public final Fragment getContent() {
		return getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Reuses the visible set already stored in the fragment's arguments. With none stored it gets
	 * an empty set, so the header, newsboard and plain menu end up hidden.
	 */
	public final void setContent(Fragment fragment){
		setContent(fragment, getComponentsInfo(fragment), false, NON_SWIPE_ANIMATION);
	}
	//スワイプ
	public final void setContent(Fragment fragment, int isSwipe){
		setContent(fragment, getComponentsInfo(fragment), false, isSwipe);
	}

	/**
	 * Takes the parent fragment's stored visible set, so a child page keeps its parent's chrome.
	 */
	public final void setContent(Fragment fragment, Fragment parent){
		setContent(fragment, getComponentsInfo(parent), false, NON_SWIPE_ANIMATION);
	}

	public final void setContent(Fragment fragment, EnumSet<Component> visibleComponents){
		setContent(fragment, visibleComponents, false, NON_SWIPE_ANIMATION);
	}
	//スワイプ
	public final void setContent(Fragment fragment, EnumSet<Component> visibleComponents, int isSwipe){
		setContent(fragment, visibleComponents, false, isSwipe);
	}

	public final void setMenuContent(Fragment fragment, EnumSet<Component> visibleComponents, int menuType) {


		// Menu screens go into R.id.menu_content on top of the content instead of replacing it,
		// and they are put on the back stack so that back removes them.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		switch (menuType) {
			case MENU_MAIN:
				ft.setCustomAnimations(
						R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
						R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
				break;
			case MENU_SUB:
				ft.setCustomAnimations(
						R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
						R.anim.slide_in_from_top, R.anim.slide_out_to_bottom_delay);
				break;
			case MENU_SEARCH:
				ft.setCustomAnimations(
						R.anim.slide_in_from_top, R.anim.slide_out_to_top,
						R.anim.slide_in_from_top, R.anim.slide_out_to_top_delay);
				break;
			default:
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				break;
		}

		// onBackPressed looks up these tags to close an open overlay. The account fragments
		// replace the container and get no tag.
		if (fragment instanceof ListMenuListFragment) {
			ft.add(R.id.menu_content, fragment, "grid_menu_fragment");
		} else if (fragment instanceof ListMenuSubFragment) {
			ft.add(R.id.menu_content, fragment, "grid_menu_sub_fragment");
		} else if (fragment instanceof ListMenuShareFragment) {
			ft.add(R.id.menu_content, fragment, "grid_menu_share_fragment");
		} else if (fragment instanceof NewSearchFragment) {
			ft.add(R.id.menu_content, fragment, "search_fragment");
		} else if (fragment instanceof ManualFragment) {
			ft.add(R.id.menu_content, fragment, "manual_fragment");
		} else if (fragment instanceof HasAccountSelectFragment) {
			ft.replace(R.id.menu_content, fragment);
		} else if (fragment instanceof NewAccountRegistFragment) {
			ft.replace(R.id.menu_content, fragment);
		} else if (fragment instanceof UserRestoreFragment) {
			ft.replace(R.id.menu_content, fragment);
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Adding to the back stack lets back or revertPreviousSelection remove the menu screen.
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Used by every setContent overload and by fireAction. The home menu is hidden when the stack
	 * is being cleared or when it is showing. Header, newsboard and plain menu each end up shown
	 * exactly when their flag is in visibleComponents. The load argument only forces a show or
	 * hide that the fragment's current state already satisfies. The search box is not touched
	 * here.
	 */
	private final void setContent(Fragment fragment, EnumSet<Component> visibleComponents, boolean clearBackStack,int isSwipe){
		// New content starts with share and sub off; content that gives them turns them on.
		disableShareMenu(true);
		disableSubMenu(true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if(_homeMenuFragment != null && (clearBackStack || !(_homeMenuFragment.isHidden()))){
			ft.hide(_homeMenuFragment);
			setComponentVisiblity(ft, Component.Menu, visibleComponents, _menuFragment, visibleComponents.contains(Component.Menu));
		}else{
			setComponentVisiblity(ft, Component.Menu, visibleComponents, _menuFragment,
				clearBackStack && Component.isChange(visibleComponents, _rootComponents, Component.Menu));
		}
		setComponentVisiblity(ft, Component.Header, visibleComponents, _headerFragment,
			clearBackStack && Component.isChange(visibleComponents, _rootComponents, Component.Header));

		setComponentVisiblity(ft, Component.Newsboard, visibleComponents, _newsboardFragment,
			clearBackStack && Component.isChange(visibleComponents, _rootComponents, Component.Newsboard));

		// Stores the set on the fragment so that a recreated activity, or a child set with
		// setContent(fragment, parent), can read it back.
		setComponentsInfo(fragment, visibleComponents);

		// スライドアニメーション適用
		switch(isSwipe) {
			// The swipe direction picks the slide animations, so a left swipe brings the new page
			// in from the right. The pop-back style sets only enter animations and passes 0,
			// meaning none, for the exits.
			case LEFT_SWIPE_ANIMATION:
				ft.setCustomAnimations(
						R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_left_exit);
				break;
			case RIGHT_SWIPE_ANIMATION:
				ft.setCustomAnimations(
						R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_right_exit);
				break;
			case RIGHT_SWIPE_ANIMATION_POPBACK:
				ft.setCustomAnimations(
						R.anim.fragment_slide_right_enter,
						0, R.anim.fragment_slide_left_enter, 0);
				break;
		}

		ft.replace(R.id.content, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// Search results go on the stack under a name, so they can be found or popped by that
		// name.
		if(fragment instanceof NewSearchResultListFragment){
			ft.addToBackStack("new_search_result_list");
		}else{
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	@Override
	public void setContentsBackground(Drawable background) {
		setContentsBackground(background, true);
	}

	public void setExitOnBack(boolean exitOnFalse){
		_exitOnBack = exitOnFalse;
	}

	public void setMenuOpened(boolean menuOpened){
		_menuOpened = menuOpened;
	}

	@Override
	public void setContentsBackground(Drawable background, boolean fitHorizontal) {
		// Only bitmaps change the scale type. With fitHorizontal the image is cropped to fill;
		// otherwise it is fitted whole over a black background. Other drawables keep the previous
		// scale type.
		if (background instanceof BitmapDrawable) {
			if (fitHorizontal) {
				_contentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				_contentBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
				_contentBackground.setBackgroundColor(Color.BLACK);
			}
		}

		_contentBackground.setImageDrawable(background);
	}

	@Override
	public void setContentsBackgroundOverlay(Drawable background) {
		if (background instanceof BitmapDrawable) {
			// Scales uniformly so that the bitmap's width matches the view's current width; a
			// 1080-pixel view and a 540-pixel image give 2.0.
			float scale = (float)_contentBackgroundOverlay.getWidth() / background.getIntrinsicWidth();
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			_contentBackgroundOverlay.setImageMatrix(m);
		}
		
		_contentBackgroundOverlay.setImageDrawable(background);
	}

	private final void setComponentVisiblity(FragmentTransaction ft, Component key, EnumSet<Component> visibles, Fragment fragment, boolean load) {
		boolean visible = visibles.contains(key);
		// Acts when load forces it, or when the shown state disagrees with the set. For example,
		// Header is in visibles and the header fragment is hidden, so true == true and it is
		// shown. A null fragment is skipped.
		if (fragment != null && (load || visible == fragment.isHidden())) {
			if (visible) { 
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
		}
	}

	/**
	 * Writes the set into the fragment's arguments bundle, creating one if absent, so it stays
	 * with the fragment when its state is saved and restored.
	 */
	private final void setComponentsInfo(Fragment fragment, EnumSet<Component> componentsInfo) {
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
			fragment.setArguments(args);
		}
		args.putSerializable(ARGUMENT_KEY_VISIBLE_COMPONENTS, componentsInfo);
	}

	private final EnumSet<Component> getComponentsInfo(Fragment fragment) {
		EnumSet<Component> componentsInfo;
		Bundle args = fragment.getArguments();
		// A fragment with no arguments, or with no stored set, yields an empty set, so every
		// component is treated as hidden.
		if (args != null && (componentsInfo = (EnumSet<Component>)args.getSerializable(ARGUMENT_KEY_VISIBLE_COMPONENTS)) != null) {
			return componentsInfo;
		} else {
			return EnumSet.noneOf(Component.class);
		}
	}

	/**
	 * Pieces of chrome around the content; each content action declares which of them it wants
	 * visible.
	 */
	public enum Component {
		Header,
		Menu,
		Newsboard,
		SearchBox;

		/**
		 * Parses a pipe-separated list, so header|menu gives {Header, Menu}. Unknown tokens are
		 * ignored and an empty string gives an empty set. null returns DEFAULT_COMPONENTS itself,
		 * not a copy.
		 */
		public static EnumSet<Component> parse(String value) {
			EnumSet<Component> result;
			if (value != null) {
				result = EnumSet.noneOf(Component.class);
				String[] array = value.split("\\|");
				for (String s : array) {
					if (s.equals("header")) {
						result.add(Header);
					} else if (s.equals("menu")) {
						result.add(Menu);
					} else if (s.equals("newsboard")) {
						result.add(Newsboard);
					} else if (s.equals("search_box")) {
						result.add(SearchBox);
					}
				}
			} else {
				result = DEFAULT_COMPONENTS;
			}
			return result;
		}

		/**
		 * True when key is in one set but not the other; Menu present only in latter, or only in
		 * former, both count as a change.
		 */
		public static boolean isChange(EnumSet<Component> latter, EnumSet<Component> former, Component key) {
			return latter.contains(key) != former.contains(key);
		}
	}

	/**
	 * Base type for the header's social buttons; setSocialAction dispatches on the subclass.
	 */
	public static class SocialAction {

	}

	public static class ShareAction extends SocialAction {
		private String url;
		private String text;

		public ShareAction(String url, String text) {
			this.url = url;
			this.text = text;
		}
	}

	public static class TwitterFollowAction extends SocialAction {
		private String screenName;
		public TwitterFollowAction(String screenName) {
			this.screenName = screenName;
		}
	}

	/**
	 * Does nothing when there is no header fragment; any other SocialAction subtype turns the
	 * social actions off.
	 */
	public void setSocialAction(SocialAction action) {
		if (_headerFragment != null) {
			if (action instanceof ShareAction) {
				ShareAction shareAction = (ShareAction)action;
				_headerFragment.setSocialShareEnabled(shareAction.text, shareAction.url);
			} else if (action instanceof TwitterFollowAction) {
				TwitterFollowAction followAction = (TwitterFollowAction)action;
				_headerFragment.setTwitterFollowEnabled(followAction.screenName);
			} else {
				disableSocialAction();
			}		
		}
	}

	public void disableSocialAction() {
		if (_headerFragment != null) {
			_headerFragment.disableSocialAction();
		}
	}

	public void setSearchButton(boolean enable) {
		if(enable){
			_headerFragment.setSearchEnabled();
		}else{
			_headerFragment.setSearchDisabled();
		}
	}

	/**
	 * Falls back to the empty string when there is no header.
	 */
	public String getTitleText(){
		return _headerFragment != null? _headerFragment.getTitleText() : "";		
	}
	
	private boolean _mRequireRestart = false;
	/**
	 * With startMainAfter, yes sets _mRequireRestart and finishes, so onDestroy restarts through
	 * SplashActivity, while no only dismisses. Without it the dialog offers only a dismiss button.
	 */
	private void alertAndStartSplash(String title, String message, boolean startMainAfter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		
		if (startMainAfter) {
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					_mRequireRestart = true;
					finish();
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		
		builder.show();
	}
	
	@Override
	public void setSocialShareEnabled(String message, String url) {
		setSocialAction(new ShareAction(url, message));
	}

	@Override
	public void disableSocialShare() {
		disableSocialAction();
	}

	/**
	 * Selects the first item, preferring the home menu when it exists.
	 */
	public void setMenuHomeSelection(){
		if(_homeMenuFragment != null){
			_homeMenuFragment.setSelection(0);
		}else if(_menuFragment != null){
			_menuFragment.setSelection(0);
		}
	}

	public void deletePreviousFragment(){
		FragmentManager fm = getSupportFragmentManager();

		// popBackStack only queues a pop, so the entry count in the loop condition stays the same
		// throughout, and count+1 pops are queued.
		for(int i=0; i<fm.getBackStackEntryCount() +1 ; i++){
			fm.popBackStack();
		}
	}

	public void revertPreviousSelection(){
		FragmentManager fm = getSupportFragmentManager();

		// With an empty stack there is nothing to pop back to, so the menu is reset to home first.
		if(fm.getBackStackEntryCount() == 0){
			setMenuHomeSelection();
		}

		fm.popBackStack();
	}

	/**
	 * Performs the same reselection as onBackPressed does after a pop, for callers that change the
	 * content themselves.
	 */
	public void ajustSelection(){
		if(_homeMenuFragment != null){
			adjustMenuForContent(_homeMenuFragment);
		}
		if(_menuFragment != null){
			adjustMenuForContent(_menuFragment);
		}
	}

	public String currentAction(){
		return _currentAction;
	}

	public void setCurrentAction(String action){
		_currentAction = action;
	}

	/**
	 * Flags the restart that onDestroy carries out after finish.
	 */
	public void rebootApplication() {
		_mRequireRestart = true;
		finish();
	}

	/**
	 * Walks the view tree recursively, dropping image drawables, backgrounds and slideshow
	 * adapters so that the views no longer reference their bitmaps.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton imageButton = (ImageButton) view;
			imageButton.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(null);
		} else if (view instanceof SlideShowViewPager) {
			SlideShowViewPager slideShowViewPager = (SlideShowViewPager) view;
			slideShowViewPager.removeAdapter();
			slideShowViewPager.removeAllViews();
			slideShowViewPager.setOffscreenPageLimit(1);
		}

		// Applies to every view, including the containers whose children are visited next.
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = ((ViewGroup) view);
			for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
				cleanupView(viewGroup.getChildAt(i));
			}
		}
	}

	// Background Check thread -------------------------------
	private class VersionChecker extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Keeps the activity for the alert in onPostExecute; because the class is inner, it also
         * reads the outer _multipleLanguagesManager.
         */
        private BaseActivity _activity;

        public VersionChecker(BaseActivity activity) {
            _activity = activity;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean doUpdate = false;


            // When offline, or on any exception, it reports no update.
            if (Util.isNetworkConnected(_activity)) {

                try {
                    String version = ApplicationStateManager.getInstance(_activity).getVersionSignature();
                    String fullFilelistUrl = Util.getFullFilelistUrl(_activity, _multipleLanguagesManager.getLanguagesSuffix());
                    HttpClient httpClient = new HttpClient(ApplicationStateManager.getInstance(_activity).getDefaultHttpHeaders());

                    String fileList = httpClient.get(fullFilelistUrl);

                    BufferedReader buffer = new BufferedReader(new StringReader(fileList));
                    // The first line of the file list is the version signature. Any difference
                    // from the stored one means an update, including a null first line from an
                    // empty list.
                    String new_version = buffer.readLine();

                    if (!version.equals(new_version)) {
                        doUpdate = true;
                    }

                } catch (Exception exception) {
                    // pass
                }
            }
            return doUpdate;
        }

        @Override
        protected void onPostExecute(Boolean doUpdate) {
            if (doUpdate) {
                _activity.alertAndStartSplash(MultipleLanguagesManager.getInstance(_activity).getMessageResource("alert_title_content_modified"),
                        MultipleLanguagesManager.getInstance(_activity).getMessageResource("alert_message_content_modified"), true);
            }
        }
    }

	/**
	 * Downloads the file list again, stores the file names, and asks ApplicationStateManager which
	 * of them are absent.
	 */
	private static class MissingFileChecker extends AsyncTask<Void, Void, Boolean> {

		private BaseActivity _activity;

		public MissingFileChecker(BaseActivity activity) {
			_activity = activity;
		}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isMissing = false;

            if (Util.isNetworkConnected(_activity)) {
				try {
					HttpClient httpClient = new HttpClient(ApplicationStateManager.getInstance(_activity).getDefaultHttpHeaders());
					String fullFileList = httpClient.get(Util.getFullFilelistUrl(_activity, MultipleLanguagesManager.getInstance(_activity).getLanguagesSuffix()));
					ArrayList<String> files = new ArrayList<String>();
					BufferedReader bufferedReader = new BufferedReader(new StringReader(fullFileList));
					String line;
					int count = 0;
					while ((line = bufferedReader.readLine()) != null) {
						count++;
						// The first line is the version line that VersionChecker reads, and blank
						// lines are skipped; every other line is a file name. For version, a,
						// blank, b, the saved names are a and b.
						if (count == 1 || line.equals("")) {
							continue;
						} else {
							files.add(line);
						}
					}
					ApplicationStateManager.getInstance(_activity).saveFullFileList(files.toArray(new String[0]));
					// Any missing file leads to a restart prompt through the splash screen;
					// network and read errors report nothing missing.
					if (ApplicationStateManager.getInstance(_activity).findMissingFiles().length > 0) {
						isMissing = true;
					}
				} catch (HttpNetworkException e) {
				} catch (IOException e) {
				}
			}
            return isMissing;
        }
        @Override
        protected void onPostExecute(Boolean isMissing) {
            if (isMissing) {
            	_activity.alertAndStartSplash(MultipleLanguagesManager.getInstance(_activity).getMessageResource("alert_title_content_missing"),
            			MultipleLanguagesManager.getInstance(_activity).getMessageResource("alert_message_content_missing_retry"), true);
            }
        }	
	}


	//push関連
	@Override
	public void onBadgeReturn(int unreadCount) {
		// The badge count goes to UnreadManager, not to this activity's pushUnreadCount field.
		UnreadManager.getInstance(this).setPushUnreadCount(unreadCount);
	}


	/**
	 * Fetches the point user's profile in the background, then on the main thread turns it into
	 * push questionnaire attributes. The JSON objects are created up front and captured by the
	 * task.
	 */
	private void pushProfileSent(){
		PointAPIClient client = new PointAPIClient(this);
		JSONObject language = new JSONObject();
		JSONObject age = new JSONObject();
		JSONObject gender = new JSONObject();
		JSONObject location = new JSONObject();
		JSONArray attrs = new JSONArray();

		new AsyncTask<String, Void, PointJsonBean>(){
			@Override
			protected PointJsonBean doInBackground(String... urls) {
				Map<String, String> params = new HashMap<String, String>();
				// urls[0] is the user-information URL for the stored point user id that execute
				// passes below; no extra parameters are sent.
				return client.methodGet(urls[0], params);
			}

			@Override
			protected void onPostExecute(PointJsonBean result){
				if(result.isSuccess()){
					try {

						language.put("name", "language");
						language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						attrs.put(language);

						age.put("name", "birthday");
						if(result.getAttribute1() != null && !result.getAttribute1().equals("")){
							// attribute1 is read as yyyymmdd digits and reformatted as yyyy/mm/dd;
							// null or empty becomes -.
							age.put("value", result.getAttribute1().substring(0,4) + "/"+ result.getAttribute1().substring(4,6) + "/" + result.getAttribute1().substring(6,8));
						}else{
							age.put("value", "-");
						}

						attrs.put(age);

						gender.put("name", "gender");
						// The two known gender labels map to male and female; any other value,
						// including null, becomes -.
						if("男性".equals(result.getAttribute2())){
							gender.put("value", "male");
						}else if("女性".equals(result.getAttribute2())){
							gender.put("value", "female");
						}else{
							gender.put("value", "-");
						}

						attrs.put(gender);

						location.put("name", "prefectures");


						// spn4_ja and push_list are read as parallel arrays: the index of the
						// matching label picks the push value at the same index. Index 0 or no
						// match leaves -.
						String[] spn4array = getResources().getStringArray(R.array.spn4_ja);
						for(int i=0; i<spn4array.length; i++){

							Log.e("location",result.getAttribute3());
							if(!spn4array[i].equals(result.getAttribute3())){
								location.put("value", "-");
							}else{

								String[] push_list = getResources().getStringArray(R.array.push_list);

								if(i == 0){
									location.put("value", "-");
								}else{
									location.put("value", push_list[i]);
								}
								break;
							}

						}

					attrs.put(location);

					Log.e("プロフィール_アップデート", attrs.toString());
						PushSDKManager.saveQuestionnaire(
								attrs,
								new Response.Listener<SdkResponseDto>() {
									@Override
									public void onResponse(SdkResponseDto arg0) {
										Log.d("pushカテゴリ配信","通信成功");
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError arg0) {
										Log.d("pushカテゴリ配信","通信失敗");
									}
								}
						);

						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}else{

					// When the lookup fails, only the language attribute is sent, as on the
					// non-update path in onCreate.
					try {
						language.put("name", "language");
						language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						attrs.put(language);
						Log.e("プロフィール_言語", attrs.toString());

						PushSDKManager.saveQuestionnaire(
								attrs,
								new Response.Listener<SdkResponseDto>() {
									@Override
									public void onResponse(SdkResponseDto arg0) {
										Log.d("pushカテゴリ配信","通信成功");
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError arg0) {
										Log.d("pushカテゴリ配信","通信失敗");
									}
								}
						);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		}.execute(client.getReferenceUserInformationURL(_applicationStateManager.getPointUserId()));
	}

	/**
	 * Builds language, address and age attributes from the verification reply. optString returns
	 * an empty string for an absent key, so missing or empty values become -. Only a successful
	 * save records today's day key, which stops UserCheckAPI from repeating the check today.
	 */
	private void pushProfileSent(JSONObject jsonObject){

		JSONObject language = new JSONObject();

		JSONObject adressJson = new JSONObject();
		JSONObject ageJson = new JSONObject();
		JSONArray attrs = new JSONArray();

		try {
			language.put("name", "language");
			language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
			attrs.put(language);

			adressJson.put("name", "address");
			if(!TextUtils.isEmpty(jsonObject.optString("address"))){
				adressJson.put("value", jsonObject.getString("address"));
			}else{
				adressJson.put("value", "-");
			}
			attrs.put(adressJson);

			ageJson.put("name", "age");
			if(!TextUtils.isEmpty(jsonObject.optString("age"))){
				ageJson.put("value", jsonObject.getString("age"));
			}else{
				ageJson.put("value", "-");
			}
			attrs.put(ageJson);

			Log.e("プロフィール_アップデート", attrs.toString());

			PushSDKManager.saveQuestionnaire(
					attrs,
					new Response.Listener<SdkResponseDto>() {
						@Override
						public void onResponse(SdkResponseDto arg0) {
							Log.d("pushカテゴリ配信","通信成功");
							ApplicationStateManager applicationStateManager =  ApplicationStateManager.getInstance(getApplicationContext());
							Time todaytime = new Time("Asia/Tokyo");
							todaytime.setToNow();

							// The key is year, month and day as yyyymmdd digits.
							// It must match the key built in UserCheckAPI, or the once-per-day
							// check never matches.
							applicationStateManager.sendProfileLastSentDay(
									todaytime.year * 10000 + (todaytime.month + 1) * 100 + todaytime.monthDay);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							Log.e("pushカテゴリ配信","通信失敗--" + arg0);
						}
					}
			);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	private void UserCheckAPI(){

		Time todaytime = new Time("Asia/Tokyo");
		todaytime.setToNow();

		ApplicationStateManager applicationStateManager =  ApplicationStateManager.getInstance(getApplicationContext());
		// Compared with today's yyyymmdd number in Tokyo time. For example, month field 2 (March,
		// because Time counts months from 0) and day 7 give year*10000 + 307. Until a profile send
		// succeeds today, each start checks again.
		int sendday = applicationStateManager.getProfileLastSentDay();

		//未送信
		if(sendday != todaytime.year * 10000 + (todaytime.month + 1) * 100 + todaytime.monthDay){
			final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplicationContext());
			CityDeliveryCheckAPI cityDeliveryAPI = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {


				@Override
				public void preExecute() {
					// The progress dialog shows only when the app has no manual; postExecute
					// dismisses it if it is showing.
					if(!configurationManager.hasManual()){
						m_ProgressDialog = new ProgressDialog(BaseActivity.this);
						m_ProgressDialog.setMessage("Loading...");
						m_ProgressDialog.show();
					}
				}

				@Override
				public void postExecute(JSONObject result) {
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}

					// A null reply is recorded as error. The network alert, which finishes the
					// activity, appears only when there is no manual.
					if(result == null){
						_applicationStateManager.saveResponseCityReport("error");
						if(!configurationManager.hasManual()){
							showNetworkAlert();
						}
					}else {

						try {
							Log.e("code", result.getString("code"));
							Log.e("result", result.getString("result"));

							// result true with code 0 records success and sends the profile;
							// result true with any other code records nothing.
							if ((result.getString("result")).equals("true")) {
								if ((result.getString("code")).equals("0")) {
									Log.e("Success", "code");
									_applicationStateManager.saveResponseCityReport("success");
									pushProfileSent(result);

								}
							} else if ((result.getString("result")).equals("false")){

								//ユーザ登録・復旧を終え時のアラートをスキップする

								if(!_applicationStateManager.isUserRegist()) {
									//User not found
									if ((result.getString("code")).equals("E20050500")) {
										// For this code, without a manual the account selection
										// screen replaces the content. With a manual, the manual
										// opens unless onCreate already opened it as the first
										// run.
										_applicationStateManager.saveResponseCityReport("failure");

										if (!configurationManager.hasManual()) {
											HasAccountSelectFragment fragment = new HasAccountSelectFragment();
											Bundle bundle = new Bundle();
											bundle.putBoolean("is_first", true);
											fragment.setArguments(bundle);
											fragment.setTitleOverwrite(false);
											setExitOnBack(false);
											setContent(fragment, BaseActivity.NON_SWIPE_ANIMATION);
										} else if (!isFirstmanual) {
											ManualFragment fragment = new ManualFragment();
											Bundle bundle = new Bundle();
											bundle.putBoolean("is_first", true);
											fragment.setArguments(bundle);
											fragment.setTitleOverwrite(false);
											setExitOnBack(false);
											setMenuContent(fragment, null, BaseActivity.MENU_SEARCH);
										}

										//User other error
									} else {

										// Any other failure code is recorded as error.
										_applicationStateManager.saveResponseCityReport("error");
										if (!configurationManager.hasManual()) {
											showNetworkAlert();
										}
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();

							// getString throws when result or code is absent. That is recorded as
							// error unless user registration has already finished.
							if(!_applicationStateManager.isUserRegist()) {

								//System error
								_applicationStateManager.saveResponseCityReport("error");

								if (!configurationManager.hasManual()) {
									showNetworkAlert();
								}
							}
						}
					}
				}
				@Override
				public void progressUpdate(int i) {
				}

				@Override
				public void cancel() {

				}
			});

			// Runs on the thread pool so that it is not queued behind other AsyncTasks on the
			// default serial executor; the URL gets the user and product parameters appended.
			cityDeliveryAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addParameter(configurationManager.getString("verification_api_url", "")));
		}

	}


	/**
	 * Tapping OK or cancelling the dialog both finish the activity.
	 */
	private void showNetworkAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("network_error"));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});// end setOnCancelListener
		builder.create().show();
	}

	/**
	 * productId is the last slash-separated segment of default_point_api_url, so a value ending in
	 * /p42 gives p42; it stays empty when that setting is missing. A URL without ? gets
	 * ?user_id=U&product_id=p42 appended; otherwise the same pair is joined with &.
	 */
	private String addParameter(String apiurl){
		String parameter = "";
		String productId = "";
		String userId;
		String[] product_id_url;
		ConfigurationManager _configurationManager = ConfigurationManager.getInstance(getApplicationContext());
		if(_configurationManager.getString("default_point_api_url",null)!= null) {
			product_id_url = _configurationManager.getString("default_point_api_url",null).split( "/" , 0 );
			productId = product_id_url[product_id_url.length-1];
		}
		userId = _applicationStateManager.getPointUserId();
		// With no stored user id, parameter stays empty and the URL is returned unchanged.
		if(productId != null && userId != null){

			if(apiurl.indexOf("?") == -1){
				parameter = "?user_id=" + userId + "&product_id=" + productId;
			}else{
				parameter = "&user_id=" + userId + "&product_id=" + productId;
			}
		}
		parameter = apiurl + parameter;

		Log.e("parameter",parameter);

		return parameter;
	}
}
