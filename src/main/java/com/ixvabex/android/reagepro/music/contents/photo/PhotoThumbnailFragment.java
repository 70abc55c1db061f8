/*
 * Shows a pull-to-refresh tile grid of photo thumbnails for one RSS category or for all
 * categories, with a header showing either the category name plus up to two album comments in web
 * views, or an "all" label. onCreate builds the PhotoAdapter from the RSS data source named in the
 * arguments and registers a data-set observer, and onCreateView reads that adapter's cursor when a
 * category is set. Pulling to refresh runs an UpdateTask that updates the data source off the main
 * thread and then ends the refresh animation. When the adapter's data changes, the observer
 * re-reads the first row's comments, or, if the category is now empty or the number of categories
 * changed, shows an alert and returns to the category list. Tapping a tile opens a pager that
 * shares the same adapter.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.widget.TileListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.PullToRefreshTileListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class PhotoThumbnailFragment extends CustomizableFragment {
	/**
	 * Category read from the arguments in onCreateView; null means the all-categories view, in
	 * which the header shows no comments and the observer does nothing.
	 */
	private String _rssCategory;
	private String[] _feedUrls;
	/**
	 * Category count taken from the arguments (0 if absent) and recomputed just before each
	 * refresh, so the observer can tell whether the set of categories changed.
	 */
	private int _categoryCount;
	private RssAdapter _thumbnailAdapter;
	private PullToRefreshTileListView _view;
	private UpdateTask mUpdateTask;
	private DataSourceManager.DataSourceInfo mDataSource;
	private LinearLayout _albumComments;
	private CustomWebView _comment1;
	private CustomWebView _comment2;
	private View _divider;
	private TextView _rssCategoryName;
	private boolean soloCategory = false;
	/**
	 * Set once the observer has been unregistered, either in onChanged or in onDestroy, so
	 * onDestroy does not unregister it a second time.
	 */
	private boolean _isDataSetObserverUnregisted = false;
	/**
	 * Created on the first setUpWebView call and then shared by both comment web views.
	 */
	private Handler mNotifyHandler = null;
	private BackNotify mNotify = new BackNotify();
	/**
	 * Runnable handed with mNotifyHandler to each comment web view; its run body is empty, so a
	 * back notification posted through it performs no action here.
	 */
	public class BackNotify implements Runnable {

		@Override
		public void run() {
		}
	}
	/**
	 * Writes the category into the caller's bundle itself before attaching it, so args must be
	 * non-null, and a bundle reused for several fragments ends up holding only the last category
	 * written.
	 */
	public static PhotoThumbnailFragment createInstance(String category, Bundle args) {
		args.putString("data_rss_category", category);
		PhotoThumbnailFragment thumbnailFragment = new PhotoThumbnailFragment();
		thumbnailFragment.setArguments(args);
		return thumbnailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		_categoryCount = args.getInt("ARGS_CATEGORY_COUNT");
		if(args.getBoolean("ARGS_SOLO_CATEGORY", false) && args.getBoolean("ARGS_SOLO_CATEGORY", false)) {
			this.soloCategory = true;
		}
		String dataSource = args.getString("data_source");
		if(dataSource != null) {
			// The adapter is built only for an RSS data source; for any other source, or when no
			// source name is given, _thumbnailAdapter stays null and onCreateView skips the click,
			// refresh and swipe wiring.
			mDataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
			if(mDataSource instanceof DataSourceManager.RssDataSourceInfo) {
				mDataSource.setDataSourceType("Photo");
				String category = getArguments().getString("data_rss_category");
				_feedUrls = ((DataSourceManager.RssDataSourceInfo) mDataSource).getFeedUrls();
				_thumbnailAdapter = new PhotoAdapter(getActivity(), R.layout.contents_photo_thumbnail_tile_item, _feedUrls,  category,PhotoThumbnailFragment.this);
				_thumbnailAdapter.registerDataSetObserver(_dataSetObserver);
				_isDataSetObserverUnregisted = false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_photo_thumbnail, container, false);
		// Inflated with no parent, so it can be added to the list later as a header view.
		View headerView = inflater.inflate(R.layout.contents_photo_thumbnail_header, null,false);
		
		Bundle args = getArguments();
		Resources res = getResources();
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
		{
			FrameLayout tileframe = (FrameLayout) view.findViewById(R.id.photo_thumbnail_list);
			PullToRefreshTileListView tilelist = new PullToRefreshTileListView(getActivity());
			tilelist.getRefreshableView().setCacheColorHint(0);
			tilelist.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			_rssCategory = args.getString("data_rss_category", null);
			_albumComments = (LinearLayout)headerView.findViewById(R.id.album_comments);
			_comment1 = (CustomWebView)headerView.findViewById(R.id.album_comment1);
			_comment2 = (CustomWebView)headerView.findViewById(R.id.album_comment2);
			_divider = headerView.findViewById(R.id.photo_header_divider);
			_rssCategoryName = (TextView) headerView.findViewById(R.id.rss_category_name);
			// This branch reads the adapter's cursor, so it relies on onCreate having built the
			// adapter for an RSS source.
			if(_rssCategory != null) {
				_rssCategoryName.setTextColor(configManager.getColor("default_contents_subtitle_text_color", Color.BLACK));
				_rssCategoryName.setBackgroundColor(configManager.getColor("default_title_subkey_color", Color.WHITE));
				_rssCategoryName.setText(removeCustomListKeyword(_rssCategory));
				Cursor cursor = _thumbnailAdapter.getCursor();
				// Divider and block visibility from the first row: both comments present leaves
				// the divider visible; only comment1 shows the divider, then hides it at the
				// comment2 branch; only comment2 hides the divider in the comment1 branch; neither
				// hides the divider and then the whole comment block. With an empty cursor none of
				// this runs and the layout defaults stay.
				if(cursor.getCount()>0) {
					cursor.moveToFirst();
					_divider.setVisibility(View.VISIBLE);
					_divider.setBackgroundColor(configManager.getColor("default_contents_base_background_color", Color.WHITE));
					if(cursor.getString(cursor.getColumnIndex("album_comment1")) != null && cursor.getString(cursor.getColumnIndex("album_comment1")).length() >0) {
						_comment1.setVisibility(View.VISIBLE);
						setUpWebView(_comment1,cursor.getString(cursor.getColumnIndex("album_comment1")));
					}else {
						_comment1.setVisibility(View.GONE);
						_divider.setVisibility(View.GONE);
					}
					if(cursor.getString(cursor.getColumnIndex("album_comment2")) != null && cursor.getString(cursor.getColumnIndex("album_comment2")).length() >0) {
						_comment2.setVisibility(View.VISIBLE);
						setUpWebView(_comment2,cursor.getString(cursor.getColumnIndex("album_comment2")));
						if(_comment1.getVisibility() == View.GONE) {
							_divider.setVisibility(View.GONE);
						}
					}else {
						_comment2.setVisibility(View.GONE);
						if(_divider.getVisibility() == View.GONE) {
							_albumComments.setVisibility(View.GONE);
						}else {
							_divider.setVisibility(View.GONE);
						}
					}
				}
				headerView.findViewById(R.id.album_comments).setBackgroundColor(configManager.getColor("default_contents_text_background_color", Color.WHITE));
				tilelist.getRefreshableView().addHeaderView(headerView);
			}else {
				View viewCategoryAll = inflater.inflate(R.layout.contents_photo_category_header, null,false);
				Bundle arg = getArguments();
				TextView allText = (TextView) viewCategoryAll.findViewById(R.id.category_all_text);
				
				MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
				allText.setText(multipleLanguagesManager.getMessageResource("photo_category_all"));
				allText.setGravity(Gravity.CENTER);
				int color = configManager.getColor(arg, "text_color", Color.BLACK);
				allText.setTextColor(configManager.getColor("default_contents_subtitle_text_color", color));
				allText.setBackgroundColor(configManager.getColor("default_title_subkey_color", Color.WHITE));
				ImageView arrow = (ImageView) viewCategoryAll.findViewById(R.id.customizable_list_item_next_arrow);
				arrow.setVisibility(View.GONE);
				tilelist.getRefreshableView().addHeaderView(viewCategoryAll);
			}
			// 横方向の分割数
			tilelist.getRefreshableView().setHorizonalDivide(configManager.getInt(args, "tile_horizonal_divide", 4));

			// アイテム間のパディング
			int padding = 0;
			// "slim", "wide" and "none" select their padding; any other value, including a missing
			// one, falls back to the normal dimension.
			String tpadding = configManager.getString(args, "tile_padding", "normal");
			String tframepadding = configManager.getString(args, "tile_show_frame_padding", "true");
			if(tpadding.equals("slim")) {
				padding = res.getDimensionPixelSize(R.dimen.tile_padding_slim);
			} else if(tpadding.equals("wide")) {
				padding = res.getDimensionPixelSize(R.dimen.tile_padding_wide);
			} else if(tpadding.equals("none")) {
				padding = 0;
			}
			else {
				padding = res.getDimensionPixelSize(R.dimen.tile_padding_normal);
			}
			// Turning off clipping lets tiles scroll through the outer padding area instead of
			// being cut at its edge.
			tilelist.getRefreshableView().setClipToPadding(false);
			tilelist.getRefreshableView().setVerticalDividerWidth(padding);
			tilelist.getRefreshableView().setHorizonalDividerHeight(padding);

			// Only the exact string "false" removes the outer padding; the gaps between tiles keep
			// the chosen padding either way.
			if(tframepadding.equals("false")) {
				tilelist.getRefreshableView().setPadding(0, 0, 0, 0);
			} else {
				tilelist.getRefreshableView().setPadding(padding, padding, padding, padding);
			}

			// データ更新時のアニメーション
			String list_animation = "none";
			if(list_animation.equals("fade")) {
				// フェードイン
				tilelist.getRefreshableView().setItemLayoutAnimation(android.R.anim.fade_in);
			} else if(list_animation.equals("grow_center")) {
				// スケールアップ(中心軸)
				tilelist.getRefreshableView().setItemLayoutAnimation(R.anim.grow_center);
			} else if(list_animation.equals("grow_vertical")) {
				// スケールアップ(縦)
				tilelist.getRefreshableView().setItemLayoutAnimation(R.anim.grow_vertical);
			} else if(list_animation.equals("grow_horizonal")) {
				// スケールアップ(横)
				tilelist.getRefreshableView().setItemLayoutAnimation(R.anim.grow_horizonal);
			} else if(list_animation.equals("none")) {
				// なし
			} else {
				// 右からintro
				tilelist.getRefreshableView().setItemLayoutAnimation(R.anim.slide_in_right);
			}
			// The refreshable list is created in code and placed inside the layout's frame.
			tileframe.addView(tilelist);
			_view = tilelist;
		}
		if(_view!=null && _thumbnailAdapter != null){
			_view.setAdapter(_thumbnailAdapter);
			_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only items reporting a non-negative id open the pager; taps reporting a
					// negative id are ignored.
					if(id >= 0){
						// The pager is given this fragment's adapter and arguments, so it pages
						// through the same cursor starting at the tapped position.
						PhotoPagerFragment photopager = new PhotoPagerFragment(_thumbnailAdapter);
						photopager.setArguments(getArguments());
						photopager.setPosition(position);
						((BaseActivity) getActivity()).setContent(photopager, BaseActivity.DEFAULT_COMPONENTS);
					}
				} 
			});
			_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<TileListView>(){
				@Override
				public void onRefresh(PullToRefreshBase<TileListView> refreshView) {
					// The count is refreshed before the update starts, so the observer compares
					// the post-update category count with the one taken just before this refresh.
					_categoryCount = getCategoryCount();
					runUpdateTask(getActivity(),_view, mDataSource);
				}
			});
			_view.setOnTouchListener(_view.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString("__action_name"), soloCategory));
			// The header gets its own swipe handling: a right swipe pops back through the activity
			// and a left swipe does nothing.
			headerView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
				public void onSwipeRight() {
					((BaseActivity)getActivity()).performSwipeRightPopBack();
				}
				public void onSwipeLeft() {
				}
			});
		}
		return view;
	}
	@Override
	public void onDestroyView() {
		// The views are gone but the fragment may live on, so the adapter is told not to keep its
		// view cache.
		super.onDestroyView();
		if(_thumbnailAdapter != null) {
			// Viewが破棄されたのでViewのキャッシュ保持を無効にする
			_thumbnailAdapter.dispose(false);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped when onChanged has already unregistered the observer.
		if(_thumbnailAdapter != null && !_isDataSetObserverUnregisted){
			_thumbnailAdapter.unregisterDataSetObserver(_dataSetObserver);
			_isDataSetObserverUnregisted = true;
		}
		if(_thumbnailAdapter != null) {
			// データ変更通知の受取をやめる
			_thumbnailAdapter.dispose();
		}
		if(mUpdateTask != null) {
			// With cancel(false) a running update may still finish its work, but AsyncTask then
			// skips onPostExecute, so the refresh indicator is not touched.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * Reacts to adapter data changes; it works only in the single-category view, where the comment
	 * views exist.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver(){
		@Override
		public void onChanged() {
			if(_rssCategory!=null){
				Cursor cursor = _thumbnailAdapter.getCursor();
				// Re-runs the cursor's query so the count and the comment columns reflect the
				// updated data before they are checked.
				cursor.requery();
				// Example: a category list of 3 taken before the refresh and 2 after gives 3 != 2,
				// so the alert is shown even if the cursor still has rows.
				if(cursor.getCount() == 0 || _categoryCount != getCategoryCount()){
					// データが0件、またはカテゴリ数が変わった場合はカテゴリ一覧に戻す
					_thumbnailAdapter.unregisterDataSetObserver(_dataSetObserver);
					_isDataSetObserverUnregisted = true;
					// Activity and fragment manager are captured now, while the fragment is
					// attached, because the OK handler runs later.
					final BaseActivity activity = (BaseActivity)getActivity();
					final FragmentManager fragmentManager = getFragmentManager();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(getString(R.string.photo_data_update_alert))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The entry count is read once and popBackStack is called that many
							// times, clearing the whole back stack before the category list is
							// shown.
							int stackcount = fragmentManager.getBackStackEntryCount();
							for(int i = 0; i < stackcount;i++) {
								fragmentManager.popBackStack();
							}
							PhotoCategoryListFragment categoryListFragment = new PhotoCategoryListFragment();
							categoryListFragment.setArguments(getArguments());
							activity.setContent(categoryListFragment);
						}
					});
					builder.show();
					return;
				}
			
				cursor.moveToFirst();
				if(cursor.getString(cursor.getColumnIndex("album_comment1")) != null && cursor.getString(cursor.getColumnIndex("album_comment1")).length() >0) {
					_comment1.setVisibility(View.VISIBLE);
					setUpWebView(_comment1,cursor.getString(cursor.getColumnIndex("album_comment1")));
				}
				else {
					_comment1.setVisibility(View.GONE);
				}
				if(cursor.getString(cursor.getColumnIndex("album_comment2")) != null && cursor.getString(cursor.getColumnIndex("album_comment2")).length() >0) {
					_comment2.setVisibility(View.VISIBLE);
					setUpWebView(_comment2,cursor.getString(cursor.getColumnIndex("album_comment2")));
				}else {
					_comment2.setVisibility(View.GONE);
				}
				// Block and divider from both comments: neither hides both; both shows both;
				// exactly one shows the block without the divider.
				if(_comment1.getVisibility() == View.GONE && _comment2.getVisibility() == View.GONE) {
					_albumComments.setVisibility(View.GONE);
					_divider.setVisibility(View.GONE);
				}else if(_comment1.getVisibility() == View.VISIBLE && _comment2.getVisibility() == View.VISIBLE){
					_albumComments.setVisibility(View.VISIBLE);
					_divider.setVisibility(View.VISIBLE);
				}else{
					_albumComments.setVisibility(View.VISIBLE);
					_divider.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Removes only the first style keyword found in the name, every occurrence of it, matched
	 * literally through Pattern.quote; for example "Tour [new]" with keyword "[new]" becomes "Tour
	 * ", the brackets not acting as a regex class. A null name is returned unchanged.
	 */
	private String removeCustomListKeyword(String pName) {
		if(pName != null) {
			ConfigurationManager.CustomListStyle[] styles = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
			for(ConfigurationManager.CustomListStyle style : styles) {
				String keyword = style.getKeyword();
				if(pName.indexOf(keyword) != -1) {
					return pName.replaceAll(Pattern.quote(keyword), "");
				}
			}
		}
		
		return pName;
	}
	/**
	 * Any earlier task is cancelled and replaced, so at most one update task is held and only the
	 * latest one ends the refresh animation.
	 */
	private void runUpdateTask(Context pContext, PullToRefreshTileListView pListView, DataSourceManager.DataSourceInfo pDataSource) {
		if(mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask(pContext, pListView, pDataSource);
		mUpdateTask.execute();
	}
	/**
	 * Static so it holds no reference to the fragment, only to the context, the list view and the
	 * data source it was given.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		private Context mContext = null;
		private PullToRefreshTileListView mListView = null;
		private DataSourceManager.DataSourceInfo mDataSource = null;

		UpdateTask(Context pContext, PullToRefreshTileListView pListView, DataSourceManager.DataSourceInfo pDataSource) {
			mContext = pContext;
			mListView = pListView;
			mDataSource = pDataSource;
		}

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... pParam) {
			// A task cancelled before it starts skips the update and returns null.
			if(isCancelled() == true) {
				return null;
			}
			return DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult pResult) {
			// A cancelled task leaves the refresh indicator alone for the task that replaced it.
			if(isCancelled() == false) {
				mListView.onRefreshComplete();
			}
		}
	}


	private void setUpWebView(CustomWebView appWebView, String contents) {
		// Background uses the configured text background color, white if none is set.
		appWebView.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor("default_contents_text_background_color", 0xFFFFFFFF));
		// SDKバージョンが14または15なら強制的にソフトウェアレンダリングにする。
		if(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15){
			try {
		        // Web Viewにおいて、ソフトウェアレンダリングを行う。
		        Method method = appWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
		        method.invoke(appWebView, View.LAYER_TYPE_SOFTWARE, null);
		    }catch(Throwable e) {
		    	//setLayerType利用不可時処理
		    }
		}
		appWebView.getSettings().setLoadWithOverviewMode(true);
		appWebView.getSettings().setUseWideViewPort(true);
		appWebView.getSettings().setJavaScriptEnabled(true);
		appWebView.setVerticalScrollBarEnabled(false);
		appWebView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		// Text color comes from the arguments, white if none is set, and becomes the template's
		// ${color}.
		int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", 0xFFFFFFFF);
		StringBuffer description = new StringBuffer();
		// The comment HTML is wrapped in the template's div and article structure before being put
		// into ${description}.
		description.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",contents));
		String source = Util.filterInformationHtml(_createHtmlSource(description.toString(), color));
		appWebView.loadDataWithBaseURL("about:blank",source, "text/html", "UTF-8", null);
		if(mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		// Both comment views share the one handler and the BackNotify runnable.
		appWebView.SetNotifyBackHandler(mNotifyHandler,mNotify);
	}

	/**
	 * HTMLソースを作成する
	 * @param pDescription	テキスト本文
	 * @param pColor			文字色
	 * @return					HTMLソース
	 */
	private String _createHtmlSource(String pDescription, int pColor) {
		// テンプレートを取得する
		String ret = _getHtmlTemplate();

		// ARGB値から透過成分を除いたRGB値を取得し、HTMLで扱えるように「#xxxxxx」形式に変換する。
		String rgb = String.format("#%02X%02X%02X", Color.red(pColor), Color.green(pColor), Color.blue(pColor));
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
		//タイトル色
		int maincolor = configManager.getColor("default_contents_main_text_color", pColor);
		String mainColorRgb  = String.format("#%02X%02X%02X", Color.red(maincolor), Color.green(maincolor), Color.blue(maincolor));
		//サブ色
		int subcolor = configManager.getColor("default_contents_sub_text_color", pColor);
		String subColorRgb  = String.format("#%02X%02X%02X", Color.red(subcolor), Color.green(subcolor), Color.blue(subcolor));
		//背景色
		int bgcolor = configManager.getColor("default_contents_text_background_color", Color.GRAY);
		String bgColorRgb  = String.format("#%02X%02X%02X", Color.red(bgcolor), Color.green(bgcolor), Color.blue(bgcolor));
		//BASE背景色
		int baseBgcolor = configManager.getColor("default_contents_base_background_color", Color.GRAY);
		String baseBgColorRgb  = String.format("#%02X%02X%02X", Color.red(baseBgcolor), Color.green(baseBgcolor), Color.blue(baseBgcolor));
		
		// テンプレート変数を置き換える
		ret = ret.replace("${description}", pDescription);
		ret = ret.replace("${color}", rgb);
		ret = ret.replace("${mainColor}", mainColorRgb);
		ret = ret.replace("${subColor}", subColorRgb);
		ret = ret.replace("${bgColor}", bgColorRgb);
		ret = ret.replace("${baseBgColor}", baseBgColorRgb);
		return ret;
	}
	/**
	 * HTMLテンプレートを取得する
	 * @return HTMLテンプレートソース
	 */
	private String _getHtmlTemplate() {
		String ret = "";
		InputStream in = null;
		try {
			// リソースからテンプレートのファイルを取得する
			int id = getActivity().getResources().getIdentifier("web_view_photo_template", "raw", getActivity().getPackageName());
			in = getActivity().getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line endings and each line is re-ended with "\n", so CRLF input
			// becomes LF and the result always ends with a newline.
			while((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			// On an IOException the method returns an empty template, and the stream is still
			// closed in finally.
			ret = sb.toString();
		} catch (IOException ex) {

		} finally {
			// リソースを閉じる
			try{
				if(in != null) in.close();
			}
			catch(IOException e) { }
		}
		return ret;
	}
	/**
	 * Returns 0 when there are no feed URLs or the first one is null; otherwise it counts the rows
	 * of the category query and closes that cursor.
	 */
	private int getCategoryCount() {
		int count = 0;
		if(_feedUrls != null && _feedUrls[0] != null) {
			Cursor categoryCursor = RssData.getInstance(getActivity(), _feedUrls).selectCategory();
			count = categoryCursor.getCount();
			categoryCursor.close();
		}
		return count;
	}
}
