/*
 * Shows a pull-to-refresh list of discography product groups and lets the user narrow it by
 * release type through the app's submenu. onCreate builds localized submenu labels with their
 * category code arrays and picks the current language's set. onCreateView adds a category header
 * and an adapter for the remembered submenu position, and onActivityCreated attaches that adapter,
 * starting an update when it is empty. setMenuComponents fills the submenu from the stored groups'
 * type codes, subMenuItemClick swaps in an adapter for the chosen label, and UpdateTask refreshes
 * the data source in the background. Tapping a row opens that group's detail fragment.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductGroupAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class AvexDiscographyListFragment extends CustomizablePullToRefreshListFragment implements
		ContainSubmenu {
	public static final String TYPE_SINGLE = "シングル";
	public static final String TYPE_ALBUM = "アルバム";
	public static final String TYPE_VIDEO = "DVD";
	public static final String TYPE_OTHER = "その他";
	public static final String TYPE_MUSIC_ALL = "Music";
	public static final String TYPE_NEW_RELEASE = "ニューリリース";
	public static final String TYPE_ALL = "ALL";

	private BaseActivity _baseActivity;

	/**
	 * Static, so the chosen submenu position is shared by every instance and outlives a single
	 * instance; onPause resets it to 0 unless a submenu item was picked while this view was shown.
	 */
	private static int _menuPosition = 0;
	private CustomizablePullToRefreshListView _discMainList = null;
	private FrameLayout _parentFrame = null;

	/**
	 * Submenu labels in display order. setMenuComponents adds the "all" label first, so index 0
	 * selects every type; each label is added once and kept across rebuilds.
	 */
	List<String> _subMenuContent = new ArrayList<String>();

	/**
	 * Set when a submenu item is picked and cleared by onCreateView; onPause reads it to decide
	 * whether to keep _menuPosition.
	 */
	private boolean _enterSubMenu = false;
	/**
	 * A position set from outside before resume; onResume applies it as a submenu tap and then
	 * clears it.
	 */
	private Integer submenuPosition = null;

	/**
	 * Per language code, maps each submenu label to the category code array passed to the adapter
	 * for that label.
	 */
	private Map<String, Map<String, String[]>> _categoryMap = new HashMap<String, Map<String, String[]>>();
	private Map<String, String[]> _categoryCodeMap = new HashMap<String, String[]>();
	/**
	 * Per language code, maps type ids (1 single, 2 album, 16 video, 32 other, 255 all) to their
	 * labels.
	 */
	private Map<String, Map<Integer, String>> _typeListMap = new HashMap<String, Map<Integer, String>>();
	private Map<Integer, String> _typeList = new HashMap<Integer, String>();
	private MultipleLanguagesManager _multipleLanguagesManager;

	private AvexMusicData _avexMusicData;
	private AvexMusicProductGroupAdapter _adapter;
	private UpdateTask mUpdateTask;
	private DataSourceManager.AvexMusicDataSourceInfo _dataSource;

	private String _listType;

	private TextView _headerText;

	public AvexDiscographyListFragment() {
	}

	public AvexDiscographyListFragment(String type) {

		this._listType = type;

	}

	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}

	/**
	 * オーバーライド
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system re-creates with the no-argument constructor gets its type
		// back from the state saved below.
		if (savedInstanceState != null) {
			_listType = savedInstanceState.getString("_list_type");
		}

		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());
		createCategoryCode();
		setCategoryCode();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("_list_type", _listType);
	}

	/**
	 * オーバーライド
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_baseActivity = (BaseActivity) getActivity();

		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.base_activity, container, false);

		_parentFrame = (FrameLayout) layout.findViewById(R.id.content);
		if (_parentFrame != null) {
			_parentFrame
					.setPadding((int) getResources().getDimension(
							R.dimen.content_fragment_left), 0, (int) getResources().getDimension(
							R.dimen.content_fragment_right),(int) getResources().getDimension(
									R.dimen.content_fragment_bottom));
		}

		// The pull-to-refresh list built by the base class is the view this method returns.
		_discMainList = (CustomizablePullToRefreshListView) super
				.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(
				R.layout.contents_discography_uir_main_list, null, false);
		_avexMusicData = AvexMusicData.getInstance(getActivity()
				.getApplicationContext());

		// カテゴリ名の表示
		_headerText = (TextView) v.findViewById(R.id.discography_category_name);

		// ヘッダのカテゴリ表記はニューリリースならニューリリース、それ以外ならジャンル名を表示
		if (_avexMusicData.isNewrelease()) { // ニューリリースをタッチ

			_headerText.setText(getTypeNewRelease());

		} else {

			_headerText.setText(_listType);
		}

		ConfigurationManager mgr = ConfigurationManager
				.getInstance(getActivity());
		Bundle bundle = getArguments();

		_headerText.setBackgroundColor(mgr.getColor(
				"default_title_subkey_color", Color.WHITE));
		_headerText.setTextColor(mgr.getColor(
				"default_contents_subtitle_text_color", Color.BLUE));

		_discMainList.getRefreshableView().addHeaderView(v, null, false);

		_enterSubMenu = false;
		// Position 0, or a submenu not yet filled as in a fresh instance, shows every type through
		// 255, the key the "all" label uses. Otherwise the same instance is rebuilding its view,
		// for example on return from the detail screen, so it reopens the category last chosen and
		// labels the header with it.
		if (_menuPosition == 0 || _subMenuContent.size() <= 0) {
			_adapter = new AvexMusicProductGroupAdapter(
					this,
					R.layout.contents_discography_uir_main_list_item,
					_avexMusicData,
					60,
					255);

		} else {
			_adapter = new AvexMusicProductGroupAdapter(
					this,
					R.layout.contents_discography_uir_main_list_item,
					_avexMusicData,
					60,
					_categoryCodeMap.get(_subMenuContent.get(_menuPosition)));

			// カテゴリ名の表示
			_headerText.setText(_subMenuContent.get(_menuPosition));

		}

		// The data source name comes from the fragment arguments, so they must carry a
		// "data_source" entry; UpdateTask refreshes this source.
		_dataSource = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(
				getActivity()).getDataSourceInfo(
				getArguments().getString("data_source"));

		// サブメニューの更新
		setMenuComponents();

		return _discMainList;
	}

	/**
	 * Called from onCreateView, onResume, runUpdateTask and after each update; the contains checks
	 * keep each label in the list once however often it runs.
	 */
	private void setMenuComponents() {
		_baseActivity.disableShareMenu(true);
		_baseActivity.disableSubMenu(false);
		// Each row's group_type_cd is mapped to a type id; only ids 1, 2, 16 and 32 add a label,
		// and any other id is skipped.
		Cursor c = _avexMusicData.selectGroupTypeCdList();

		if (!_subMenuContent.contains(_typeList
				.get(255))) {
			// 全て
			_subMenuContent
					.add(_typeList.get(255));
		}

		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			do {
				int id = AvexMusicData.packagePrdTypeToAlbumType(c.getString(c
						.getColumnIndex("group_type_cd")));

				if (id == 1) {
					// シングル
					if (!_subMenuContent.contains(_typeList
							.get(1))) {

						_subMenuContent
								.add(_typeList
										.get(1));
					}
				} else if (id == 2) {
					// アルバム
					if (!_subMenuContent.contains(_typeList
							.get(2))) {

						_subMenuContent.add(_typeList
								.get(2));
					}
				} else if (id == 16) {
					// ビデオ
					if (!_subMenuContent.contains(_typeList
							.get(16))) {

						_subMenuContent.add(_typeList
								.get(16));
					}
				} else if (id == 32) {
					// その他

					if (!_subMenuContent.contains(_typeList
							.get(32))) {

						_subMenuContent.add(_typeList
								.get(32));
					}
				}

			} while (c.moveToNext());
		}

		if (c != null) {
			c.close();
		}

		// With the "all" label plus at most one type there is nothing to choose, so the submenu is
		// hidden and the header shows the last entry. For example, with only singles the list is
		// [all, single] and the header reads the single label; with no groups it reads the all
		// label.
		if (_subMenuContent.size() < 3) {

			_baseActivity.disableSubMenu(true);
			_headerText.setText(_subMenuContent.get(_subMenuContent.size()-1));
		}

		// Publishes the labels to the menu together with this fragment as the ContainSubmenu
		// owner.
		ListMenuFragment.setSubMenuContent(_subMenuContent, this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PullToRefreshListView listView = getPullToRefreshListView();

		// アイテムリスト背景
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(
				getResources().getDimensionPixelSize(
						R.dimen.default_list_divider_height));

		// Pulling the list down starts a fresh update of the data source.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();

			}

		});

		if (_adapter != null) {

			setListAdapter(_adapter);
			// With no rows to show, the refresh indicator is shown and an update starts without
			// waiting for a pull.
			if (_adapter.getCount() == 0) {

				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// サブメニューの更新
		if (submenuPosition == null) {
			setMenuComponents();

		} else if (submenuPosition != null) {

			ListMenuFragment.setSubMenuContent(null, this);
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}

		// On resume the frame is padded without the bottom inset that onCreateView applied;
		// onPause sets all of its padding to 0.
		if (_parentFrame != null) {
			_parentFrame
					.setPadding((int) getResources().getDimension(
							R.dimen.content_fragment_left), 0, (int) getResources().getDimension(
							R.dimen.content_fragment_right), 0);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Taps that arrive during a swipe gesture are ignored.
		if (BaseActivity.isSwipeInProgress()) {
			return;
		}

		super.onListItemClick(l, v, position, id);
		// The offset of 2 skips the rows ahead of the adapter's first item, one of which is the
		// category header added in onCreateView; adding or removing headers shifts this offset.
		Cursor cursor = (Cursor) _adapter.getItem(position - 2);
		String _productGroupCode = cursor.getString(cursor
				.getColumnIndex("group_cd"));

		String group_name = cursor.getString(cursor
				.getColumnIndex("group_name"));

		// The title is the text the row shows, read from the new-release view when is_newrelease
		// is 1, and it falls back to the group_name column when that text is empty.
		String groupNameTitle;
		if (cursor.getInt(cursor
				.getColumnIndex("is_newrelease")) == 1) {

			groupNameTitle = ((TextView) v
					.findViewById(R.id.music_new_album_group)).getText()
					.toString();

		} else {

			groupNameTitle = ((TextView) v.findViewById(R.id.music_album_group))
					.getText().toString();
		}

		if (groupNameTitle.length() <= 0) {

			groupNameTitle = cursor.getString(cursor
					.getColumnIndex("group_name"));

		}

		AvexMusicData musicData = AvexMusicData.getInstance(getActivity()
				.getApplicationContext());

		// The full name is written into this fragment's own argument bundle, and that same Bundle
		// object is then given to the detail fragment, so both share it.
		getArguments().putString("_full_group_name", group_name);

		AvexDiscographyListDetailFragment _avexDetail = new AvexDiscographyListDetailFragment(
				_productGroupCode, groupNameTitle, musicData, getArguments());

		_avexDetail.setArguments(getArguments());
		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.setContent(_avexDetail, BaseActivity.DEFAULT_COMPONENTS,
				3);

	}

	/**
	 * ローダ実行
	 */
	private void runUpdateTask() {

		// cancel(false) does not interrupt a running update; it marks the old task cancelled so
		// that AsyncTask does not pass its result to onPostExecute.
		if (mUpdateTask != null) {

			mUpdateTask.cancel(false);
			mUpdateTask = null;

		}

		mUpdateTask = new UpdateTask();
		// The submenu is rebuilt at once from the current data and again in onPostExecute after
		// the update, if the view is still there.
		mUpdateTask.execute((Void) null);

		// サブメニューの更新
		setMenuComponents();

	}

	@Override
	public void onPause() {
		// Leaving without a submenu choice resets the shared position, so the next list opens on
		// "all".
		if (!_enterSubMenu) {
			_menuPosition = 0;
		}
		super.onPause();

		if (_parentFrame != null) {
			_parentFrame.setPadding(0, 0, 0, 0);
		}

	}

	@Override
	public void subMenuItemClick(int position) {
		// The flag and the static position let onCreateView reopen this category when the same
		// instance rebuilds its view.
		_enterSubMenu = true;
		_menuPosition = position;
		AvexMusicData musicData = AvexMusicData.getInstance(getActivity()
				.getApplicationContext());
		// Position 0 is the "all" label, shown as the new-release label when the data is in
		// new-release mode. Any other position looks up its code array by label; for example, the
		// album label gives {"20","25"}.
		if (position == 0) { // サブメニュー全て

			if (musicData.isNewrelease()) {

				_headerText.setText(getTypeNewRelease());

			} else {

				// カテゴリ名の表示
				_headerText.setText(_subMenuContent.get(position));

			}

			_adapter = new AvexMusicProductGroupAdapter(
					this,
					R.layout.contents_discography_uir_main_list_item,
					musicData,
					60,
					255);

		} else {

			// カテゴリ名の表示
			_headerText.setText(_subMenuContent.get(position));

			_adapter = new AvexMusicProductGroupAdapter(
					this,
					R.layout.contents_discography_uir_main_list_item,
					musicData,
					60,
					_categoryCodeMap.get(_subMenuContent.get(position)));
		}

		if (_adapter != null) {

			setListAdapter(_adapter);

			if (_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}

		}

	}

	private class UpdateTask extends
			AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		/**
		 * The activity is captured when the task is created on the main thread, so the background
		 * step does not call getActivity later.
		 */
		private final Context mContext = getActivity();

		/**
		 * アップデート実行
		 * 
		 * @return
		 */
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {

			// A task cancelled before it starts running returns null without updating.
			if (isCancelled()) {

				return null;
			}

			DataSourceManager.UpdateResult result = DataSourceManager
					.getInstance(mContext)
					.update(mContext,
							_dataSource);

			return result;
		}

		@Override
		protected void onPostExecute(
				DataSourceManager.UpdateResult updateResult) {

			// Without the view the user has left the list; onResume rebuilds the submenu on return.
			if (getView() == null) {
				return;
			}

			// The refresh indicator is stopped only by a task that is not cancelled while the
			// fragment is still attached.
			if (!isCancelled() && !isDetached()) {
				// 引っ張ってリフレッシュ停止
				getPullToRefreshListView().onRefreshComplete();
			}

			// サブメニューの更新
			setMenuComponents();

			// With "all" selected, the header is set back to the new-release label after the
			// update, since setMenuComponents may have replaced it.
			if (_menuPosition == 0 && _avexMusicData.isNewrelease()) {

				_headerText.setText(getTypeNewRelease());
			}

		}
	}

	/**
	 * For each of six language codes, reads the four type labels and the "all" label from string
	 * resources named discography_type_<type>_<lang> and pairs each type label with its code
	 * array. Every such resource must exist, because getIdentifier returns 0 for an unknown name
	 * and getString(0) throws. The method needs an attached activity, so it runs in onCreate.
	 */
	private void createCategoryCode() {
		String[] langCodes = { "ja", "en", "zh_cn", "zh_tw", "ko", "fr" };
		for (String langCode : langCodes) {

			Map<String, String[]> categoryCodes = new HashMap<String, String[]>();
			Map<Integer, String> typeList = new HashMap<Integer, String>();

			Context context = getActivity();

			int resId;
			String resName;
			String[] resValue;

			// シングル
			{
				resName = "discography_type_single_" + langCode;
				resId = context.getResources().getIdentifier(resName, "string",
						context.getPackageName());
				resValue = new String[] { "10", "15" };

				String value = context.getResources().getString(resId);
				categoryCodes.put(value, resValue);

				typeList.put(1, value);
			}

			// アルバム
			{
				resName = "discography_type_album_" + langCode;
				resId = context.getResources().getIdentifier(resName, "string",
						context.getPackageName());
				resValue = new String[] { "20", "25" };

				String value = context.getResources().getString(resId);
				categoryCodes.put(value, resValue);

				typeList.put(2, value);

			}

			// ビデオ
			{
				resName = "discography_type_video_" + langCode;
				resId = context.getResources().getIdentifier(resName, "string",
						context.getPackageName());
				resValue = new String[] { "30", "40", "60"};

				String value = context.getResources().getString(resId);

				categoryCodes.put(value, resValue);

				typeList.put(16, value);
			}

			// その他
			{
				resName = "discography_type_other_" + langCode;
				resId = context.getResources().getIdentifier(resName, "string",
						context.getPackageName());
				resValue = new String[] { "50", "70", "80", "90" };

				String value = context.getResources().getString(resId);
				categoryCodes.put(value, resValue);

				typeList.put(32, value);

			}

			// 全て
			{
				resName = "discography_type_all_" + langCode;
				resId = context.getResources().getIdentifier(resName, "string",
						context.getPackageName());

				String value = context.getResources().getString(resId);

				typeList.put(255, value);
			}

			_categoryMap.put(langCode, categoryCodes);
			_typeListMap.put(langCode, typeList);
		}
	}

	/**
	 * Picks the current language's maps; the suffix must equal one of the six codes in
	 * createCategoryCode for either lookup to find a map, so this has to run after that method.
	 */
	private void setCategoryCode() {

		_categoryCodeMap = _categoryMap.get(_multipleLanguagesManager
				.getLanguagesSuffix());

		_typeList = _typeListMap
				.get(_multipleLanguagesManager.getLanguagesSuffix());
	}

	/**
	 * Returns the localized new-release label from the language manager.
	 */
	private String getTypeNewRelease() {
		String langSuffix;
		langSuffix = _multipleLanguagesManager.getMessageResource(
				"discography_type_new_release");
		return langSuffix;

	}
}
