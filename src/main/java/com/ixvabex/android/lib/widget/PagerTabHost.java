/*
 * Builds a TabHost whose tab contents are shown as pages of a ViewPager, so the user can switch
 * tabs by tapping or by swiping. Each added tab gets a shared empty placeholder as its TabHost
 * content. Its real factory and tag are stored in two parallel lists, which the pager's adapter
 * reads by index. The pager is created lazily inside the tab content frame on a tab change after
 * the first selection. Its page-change listener then sets the matching tab, so tab and page track
 * each other. An optional swipe listener sees every touch and reports left and right swipes to a
 * base activity.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;

import java.util.ArrayList;
import java.util.List;

//
// ViewPager付のTabHost
// 
// 通常のTabの様にTabを追加していく形
// Tabの内容はViewPagerにより処理する
//
public class PagerTabHost extends TabHost {
	// ビューページャ
	private ViewPager _viewPager;
	
	// スワイプ
	private OnSwipeTouchListener _onOnSwipeListener = null;
	
	// タブコンテントタグ
	private List<String> _contentTags = new ArrayList<String>();
	
	// タブコンテントファクトリ
	private List<TabHost.TabContentFactory> _contentFactories = new ArrayList<TabHost.TabContentFactory>();
	
	// ダミーコンテント
	private View _dummyContent;
	
	// ベースActivity
	private BaseActivity _baseActivity;
	
	// Action
	private String _action;
	
	// ダミーファクトリ
	private TabHost.TabContentFactory _dummyFactory = new TabHost.TabContentFactory() {
		// Returns the same empty view for every tab, so the framework's own tab content stays
		// blank under the pager.
		@Override
		public View createTabContent(String tag) {
			return _dummyContent;
		}
	};
	
	public PagerTabHost(Context context) {
		super(context);
		init();
	}

	public PagerTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		_dummyContent = new View(getContext());
	}
	
	@Override
	public void setCurrentTab(int index) {
		// Before any tab is current, getCurrentTab returns -1 and the pager is left untouched.
		// Later changes create the pager if needed and move it to the same index.
		if (getCurrentTab() != -1) {
			if (_viewPager == null) {
				createPager();
			}

			_viewPager.setCurrentItem(index);
		}
		
		super.setCurrentTab(index);
	}
	
	/**
	 * Passes every touch to the swipe listener before normal dispatch and ignores its result, so
	 * child views still receive the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_onOnSwipeListener != null) {
			_onOnSwipeListener.onTouch(this, ev);
		}
				
		return super.dispatchTouchEvent(ev);
	}
	
	//
	// スワイプリスナを返す
	//
	public OnSwipeTouchListener getSwipeTouchListener(BaseActivity baseActivity, String action) {
		_baseActivity = baseActivity;
		_action = action;
		
		// スワイプの処理の通知先はベースActivity
		OnSwipeTouchListener swipeLisetener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {
	        @Override
	        public void onSwipeLeft() {
	        	_baseActivity.performSwipeLeft(_action);
	        }

	        @Override
	        public void onSwipeRight() {
	        	_baseActivity.performSwipeRight(_action);
	        }
	    };
	    
		_onOnSwipeListener = swipeLisetener;
		
		return _onOnSwipeListener;
	}
	
	//
	// TabSpecからのTab追加は使用不可
	//
	@Override
	public void addTab(TabHost.TabSpec tabSpec) {
		// Tabs must go through the three-argument addTab so that their tag and factory are
		// recorded for the pager.
		throw new RuntimeException("Don't call addTab(TabSpec)");
	}

	//
	// タブを追加する
	//
	public void addTab(String tag, View indicator, TabHost.TabContentFactory contentFactory) {
		TabHost.TabSpec tabSpec = newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(_dummyFactory);
		
		// The tag and factory are appended at the same index, and createPage relies on this to
		// pair them.
		_contentTags.add(tag);
		_contentFactories.add(contentFactory);
		
		super.addTab(tabSpec);
	}

	//
	// 全タブを削除する
	//
	public void clearAllTabs() {
		super.clearAllTabs();
		
		_contentTags.clear();
		_contentFactories.clear();
		// Dropping the pager makes the next tab change after the first selection build a new pager
		// for the new tab set.
		_viewPager = null;
	}
	
	//
	// Pagerを作成する
	//
	private void createPager() {
		FrameLayout contentsView = getTabContentView();
		if (contentsView != null) {
			_viewPager = new ViewPager(getContext());
			_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int positoin, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int positoin) {
					// Swiping to a page selects the tab at the same index.
					setCurrentTab(positoin);
				}
				@Override
				public void onPageScrollStateChanged(int positoin) {
				}
			});
			_viewPager.setAdapter(new ContentsViewAdapter());
			
			contentsView.addView(_viewPager, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}
	
	//
	// コンテントのViewAdapter
	//
	private class ContentsViewAdapter extends CachedPagerAdapter {
		public ContentsViewAdapter() {
		}

		/**
		 * The page count equals the number of tabs added through the three-argument addTab.
		 */
		public int getCount() {
			return _contentFactories.size();
		}

		@Override
		public void finishUpdate(View contentsView) {
		}

		@Override
		public boolean isViewFromObject(View view, Object assoc) {
			// The cached page view itself serves as the key object, so a page matches only its own
			// view.
			return view.equals(assoc);
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View contentsView) {
		}

		@Override
		public View createPage(int position) {
			// The factory gets the tag stored at the same index. For example, the third tab's page
			// is built by the third factory with the third tag.
			View view = _contentFactories.get(position).createTabContent(_contentTags.get(position));
			view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			return view;
		}

	}
}
