/*
 * Supplies PagerAdapter pages built by a subclass's createPage and keeps them in a soft cache
 * keyed by position. A page removed from the pager stays in the cache and is re-added if that
 * position is shown again. Under memory pressure the garbage collector may clear the reference,
 * and the page is then rebuilt.
 */
package com.ixvabex.android.lib.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class CachedPagerAdapter extends PagerAdapter {
	private HashMap<Integer, SoftReference<View>> _pageCache = new HashMap<Integer, SoftReference<View>>();

	public CachedPagerAdapter() {}
	
	@Override
	public final void destroyItem(View pager, int position, Object view) {
		((ViewPager)pager).removeView((View)view);
	}

	@Override
	public final Object instantiateItem(View pager, int position) {
		View page = null;
		
		// キャッシュがあるときは採用
		SoftReference<View> reference = _pageCache.get(position);
		// A cleared soft reference yields null, and control then falls through to rebuilding the
		// page.
		if (reference != null) {
			page = reference.get();
		}

		// キャッシュがないときは生成
		if (page == null) {
			page = createPage(position);
			_pageCache.put(position, new SoftReference<View>(page));
		}
		
		((ViewPager)pager).addView(page);
		
		return page;
	}
	
	//
	// キャッシュをクリアする
	//
	public void clearCache() {
		_pageCache.clear();
	}
	
	public abstract View createPage(int position);
}
