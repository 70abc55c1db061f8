/*
 * Home screen fragment that shows a pull-to-refresh ranking list under a header containing an
 * auto-advancing banner pager and a ranking title. onCreate resolves the ranking data source,
 * onCreateView builds and styles the header and starts the banner timer, and onActivityCreated
 * wires pull-to-refresh and starts the first UpdateTask. UpdateTask downloads the feed and
 * rebuilds its cache in the background. On success, showList reloads banners from the cached
 * argument and pushes the cached ranking items into the adapter. The banner timer advances a page
 * every 7 seconds while the pager is idle and is stopped during drags and on destroy.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.home.widget.Banner;
import com.ixvabex.android.reagepro.music.contents.home.widget.BannerAdapter;
import com.ixvabex.android.reagepro.music.contents.home.widget.BannerPager;
import com.ixvabex.android.reagepro.music.contents.ranking.avex.AvexRankingAdapter;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.LoopViewPager;
import com.ixvabex.android.reagepro.music.widget.PageIndicator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.garvebex.SPA000414.R;

public class NewHomeFragment extends CustomizablePullToRefreshListFragment {

	/**
	 * In milliseconds, used both as the first delay and as the repeat period of the banner timer.
	 */
	private static final int PAGER_SWITCHING_INTERVAL = 7000;

	private AvexRankingAdapter mAdapter = null;

	private DataSourceManager.AvexRankingDataSourceInfo mDataSource;
	private int mTextColor;
	private int mCurrentPagePosition;
	private Timer mPagerAutoScrollTimer;
	// Widgets
	private ViewGroup mBannerLayout;
	private ViewGroup mPagerLayout;
	private BannerPager mBannerPager;
	private BannerAdapter mBannerAdapter;
	private PageIndicator mPageIndicator;
	// Managed widgets
	private View mViewHeader = null;
	private CustomizablePullToRefreshListView mListView = null;

	private UpdateTask mUpdateTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Without a "data_source" argument mDataSource stays null, and that null is passed to
		// every UpdateTask.
		String dataSource = arguments.getString("data_source");
		if (dataSource != null) {
			DataSourceManager dataSourceMan = DataSourceManager.getInstance(getActivity());
			// The cast assumes the named source is a ranking source. Any other kind throws
			// ClassCastException.
			mDataSource = (DataSourceManager.AvexRankingDataSourceInfo) dataSourceMan.getDataSourceInfo(dataSource);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(false) lets a running download finish, but AsyncTask then skips onPostExecute, so
		// the list is not updated after destroy.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}

		// Cancelling the Timer ends its background thread so no more page switches are posted.
		if (mPagerAutoScrollTimer != null) {
			mPagerAutoScrollTimer.cancel();
			mPagerAutoScrollTimer = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		Bundle arguments = getArguments();
		// Get configurations
		mTextColor = configurationManager.getColor(arguments, "text_color", Color.BLACK);

		// PullToRefresh
		PullToRefreshListView listView = getPullToRefreshListView();
		// Each pull restarts the download through runUpdateTask, which cancels any download still
		// in flight.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});

		// Initial load. The Fragment lifecycle runs onCreateView before this, so the header and
		// adapter already exist when results arrive.
		runUpdateTask();
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent class builds the pull-to-refresh list, and the header is added to its inner
		// ListView.
		mListView = (CustomizablePullToRefreshListView)super.onCreateView(inflater, container, savedInstanceState);

		mViewHeader = inflater.inflate(R.layout.contents_new_home_header, null, false);
		mBannerLayout = (ViewGroup)mViewHeader.findViewById(R.id.banner_layout);
		mPagerLayout = (ViewGroup)mViewHeader.findViewById(R.id.pager_layout);
		mBannerPager = (BannerPager)mViewHeader.findViewById(R.id.pager);
		mPageIndicator = (PageIndicator)mViewHeader.findViewById(R.id.page_indicator);

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		Bundle arguments = getArguments();

		// These flags are compared to the string "true", so any other value, or a missing key,
		// counts as false.
		if (configurationManager.getString(arguments, "contents_home_banner_use_background_color", "false").equals("true")) {
			mBannerLayout.setBackgroundColor(
					configurationManager.getColor(arguments, "contents_home_banner_background_color", Color.BLACK));
		}
		// The pager layout's background must be a GradientDrawable. Colour 0 makes the border
		// fully transparent.
		if (configurationManager.getString(arguments, "contents_home_banner_use_border_color", "false").equals("true")) {
			((GradientDrawable)mPagerLayout.getBackground()).setColor(
					configurationManager.getColor(arguments, "contents_home_banner_border_color", Color.WHITE));
		} else {
			((GradientDrawable)mPagerLayout.getBackground()).setColor(0);
		}

		// Ranking title
		CustomizableBabelView frame = (CustomizableBabelView)mViewHeader.findViewById(R.id.ranking_title_frame);
		frame.setConfiguration(arguments);
		TextView titleTextView = (TextView)mViewHeader.findViewById(R.id.ranking_title);
		titleTextView.setText(configurationManager.getString(arguments, "contents_home_ranking_title", "RANKING"));
		int textColor = configurationManager.getColor(arguments, "contents_home_ranking_title_text_color", Color.BLACK);
		// contents_photo_category_all_text_color takes precedence, then the ranking title text
		// colour, then black.
		titleTextView.setTextColor(configurationManager.getColor(arguments, "contents_photo_category_all_text_color", textColor));
		titleTextView.setBackgroundColor(
				configurationManager.getColor(arguments, "contents_home_ranking_title_background_color", Color.BLACK));

		// The header is added here, before showList later sets the list adapter, and it is
		// selectable.
		mListView.getRefreshableView().addHeaderView(mViewHeader, null, true);
		mBannerAdapter = new BannerAdapter(configurationManager.getColor(arguments, "contents_home_banner_text_color", Color.BLACK));
		mBannerPager.setAdapter(mBannerAdapter);

		// The timer starts before any banner exists. Its runnable copes with an empty adapter: the
		// count is 0, so currentPage>=-1 resets to -1 and item 0 is requested.
		setBannerPagerListener();
		setAutoChangeViewPager();

		return mListView;
	}

	private void setBannerPagerListener() {

		mBannerPager.setOnPageClickListener(new BannerPager.OnPageClickListener() {
			@Override
			public void onPageClick(Banner banner) {
				// Banner URLs ending in "xml" open the discography detail screen. All others go to
				// Util.handleUrlOpen.
				if(banner.getUrl().endsWith("xml")) {
					DiscographyDetailActivity.startWithDetailUrl(getActivity(), getArguments(), banner.getUrl());
				} else {
					Util.handleUrlOpen(getActivity(), banner.getUrl(), banner.getTitle());
				}
			}
		});
		mBannerPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Dragging or settling drops the timer and idle recreates it, so a full 7-second
				// interval follows any swipe. An automatic page change also passes through
				// settling and idle, which restarts the timer each time.
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
				case ViewPager.SCROLL_STATE_SETTLING:
					cancelAutoChangeViewPager();
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					setAutoChangeViewPager();
					break;
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// The current position is recorded only while the indicator exists.
				if (mPageIndicator != null) {
					mCurrentPagePosition = position;
					mPageIndicator.setCurrentPage(position);
				}
			}
		});
	}

	private void setAutoChangeViewPager() {
		// The null check keeps at most one timer alive; cancelAutoChangeViewPager resets the field
		// so a new one can be scheduled.
		if (mPagerAutoScrollTimer == null) {
			mPagerAutoScrollTimer = new Timer();
			mPagerAutoScrollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer thread, so the page change is posted to the UI
					// thread, and skipped once the fragment has no activity or it is finishing.
					if (getActivity() != null && !getActivity().isFinishing()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int currentPage = mBannerPager.getCurrentItem();
								// Wraps from the last page to the first. With 3 banners, page 2
								// becomes -1 and then 0, while page 0 simply becomes 1.
								if(currentPage >= mBannerAdapter.getCount() - 1){
									currentPage = -1;
								}
								mBannerPager.setCurrentItem(currentPage + 1);
							}
						});
					}
				}
			}, PAGER_SWITCHING_INTERVAL, PAGER_SWITCHING_INTERVAL);
		}
	}

	private void cancelAutoChangeViewPager() {
		if(mPagerAutoScrollTimer != null){
			mPagerAutoScrollTimer.cancel();
			mPagerAutoScrollTimer = null;
		}
	}

	/**
	 * Stops the auto-advance and resets the stored position without scheduling a new timer.
	 */
	private void reloadViewPager(){
		cancelAutoChangeViewPager();
		mCurrentPagePosition = 0;
	}

	private void runUpdateTask() {
		// Only one download runs at a time. The earlier task is cancelled so its result never
		// reaches the list.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}

		mUpdateTask = new UpdateTask(this, mDataSource);
		// A single null parameter is passed, and doInBackground ignores its params.
		mUpdateTask.execute(new Void[]{null});
	}

	private void showBanner() {
		// The adapter is cleared first so repeated refreshes do not duplicate banners.
		mBannerAdapter.clearBanners();

		// Retrieve arguments again
		ActionManager actionMan = ActionManager.getInstance(getActivity());
		// Banners come from ActionManager's cached argument for this fragment rather than directly
		// from getArguments().
		Bundle latestArgument = actionMan.getCachedArgument(this, getArguments());
		// Get banner list from arguments
		for (int i = 0; ; i++) {
			String key = JSONConverter.parseArrayKey("images", i);
			Bundle itemConfig = latestArgument.getBundle(key);
			if (itemConfig != null) {
				mBannerAdapter.addBanner(Banner.fromConfig(itemConfig));
			} else {
				break;
			}
		}
		// The indicator's page count is set from the rebuilt adapter before the pager is notified.
		mPageIndicator.setPageCount(mBannerAdapter.getCount());
		mBannerAdapter.notifyDataSetChanged();
	}

	private void showList() {
		showBanner();

		// Reads the cache that UpdateTask just rebuilt; no download happens here.
		AvexRankingData adapter = AvexRankingData.getInstance(getActivity(), mDataSource.getFeedUrl());
		List<AvexRankingData.RankingItem> rankingList = adapter.getItemList();
		showList(rankingList);
	}

	private void showList(List<AvexRankingData.RankingItem> itemList) {
		// The adapter is created and attached on the first call, and later calls only swap in the
		// new items.
		if (mAdapter == null) {
			mAdapter = new AvexRankingAdapter(getActivity(), itemList, mTextColor);
			mAdapter.hideInfo(true);
			setListAdapter(mAdapter);
		} else {
			mAdapter.setItems(itemList);
		}
		mAdapter.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position counts rows placed ahead of the ranking items. Subtracting 2 maps
		// position 2 to the first ranking item.
		AvexRankingData.RankingItem rItem = (AvexRankingData.RankingItem)mAdapter.getItem(position - 2);
		DiscographyDetailActivity.startWithDetailUrl(getActivity(), getArguments(), rItem.getDetailUrl());
	}

	/**
	 * Static, so it holds the fragment only through mFragment, not through an implicit outer
	 * reference.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		private NewHomeFragment mFragment;
		private DataSourceManager.AvexRankingDataSourceInfo mDataSource;

		UpdateTask(NewHomeFragment fragment, DataSourceManager.AvexRankingDataSourceInfo dataSource) {
			mFragment = fragment;
			mDataSource = dataSource;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Skips the download if the task was cancelled before it began.
			if (isCancelled()) return false;
			// Download feed and rebuild cache
			AvexRankingData adapter = AvexRankingData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl());
			// The Boolean returned from the download and cache rebuild decides in onPostExecute
			// whether the list is refreshed.
			return adapter.downloadXmlAndRebuildCache();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Resets the pull-to-refresh spinner only while the fragment is still attached.
			if (!this.isCancelled() && !mFragment.isDetached()) {
				// Call onRefreshComplete() to reset "PullToRefresh" widget
				mFragment.getPullToRefreshListView().onRefreshComplete();
			}

			// Update view
			if (result) {
				// On failure the banners and list keep their previous contents.
				mFragment.showList();
			}
		}

	}

}
