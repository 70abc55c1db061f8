package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * View pager that wraps around endlessly: after the last page comes the first, and before the
 * first the last. getAdapter(), getCurrentItem(), setCurrentItem() and the page change listener
 * all use the real positions 0..n-1 of the adapter given to setAdapter().
 *
 * With two or more pages the pager shows n+2 pages: a copy of the last page in front and a copy
 * of the first page at the end. When scrolling stops on a copy, the pager jumps without animation
 * to the page it copies.
 */
public class LoopViewPager extends ViewPager {
	private PagerAdapter _adapter;
	private LoopAdapter _loopAdapter;
	private OnPageChangeListener _listener;
	private int _lastSelected = -1;

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			_loopAdapter.notifyDataSetChanged();
			// Never rest on a copy, e.g. on the front copy after the first pages arrive.
			int item = LoopViewPager.super.getCurrentItem();
			if (hasCopies() && (item == 0 || item > _adapter.getCount())) {
				LoopViewPager.super.setCurrentItem(1, false);
			}
		}
	};

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int real = toRealPosition(position);
				// Jumping from a copy to its page selects the same real page again: report it once.
				if (_listener != null && real != _lastSelected) {
					_listener.onPageSelected(real);
				}
				_lastSelected = real;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (_listener != null) {
					_listener.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_IDLE && hasCopies()) {
					int item = LoopViewPager.super.getCurrentItem();
					if (item == 0) {
						LoopViewPager.super.setCurrentItem(_adapter.getCount(), false);
					} else if (item == _adapter.getCount() + 1) {
						LoopViewPager.super.setCurrentItem(1, false);
					}
				}
				if (_listener != null) {
					_listener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
		}
		_adapter = adapter;
		_lastSelected = -1;
		if (adapter == null) {
			_loopAdapter = null;
			super.setAdapter(null);
			return;
		}
		adapter.registerDataSetObserver(_observer);
		_loopAdapter = new LoopAdapter();
		super.setAdapter(_loopAdapter);
		if (hasCopies()) {
			super.setCurrentItem(1, false);
		}
	}

	/**
	 * Returns the adapter given to setAdapter(), not the looping wrapper.
	 */
	@Override
	public PagerAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public int getCurrentItem() {
		return toRealPosition(super.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int position = toPagerPosition(item);
		// From the last page, a smooth scroll reaches the first page forwards through its copy at
		// the end; a jump goes to the page itself, since no idle state would move it off the copy.
		if (smoothScroll && hasCopies() && item == 0 && super.getCurrentItem() == _adapter.getCount()) {
			position = _adapter.getCount() + 1;
		}
		super.setCurrentItem(position, smoothScroll);
	}

	/**
	 * The listener is told real positions.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		_listener = listener;
	}

	private boolean hasCopies() {
		return _adapter != null && _adapter.getCount() > 1;
	}

	private int toRealPosition(int position) {
		if (!hasCopies()) {
			return position;
		}
		int count = _adapter.getCount();
		return (position - 1 + count) % count;
	}

	private int toPagerPosition(int realPosition) {
		return hasCopies() ? realPosition + 1 : realPosition;
	}

	/**
	 * Adds the two copies around the adapter's pages and hands every page to it by real position.
	 */
	private class LoopAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			int count = _adapter.getCount();
			return count > 1 ? count + 2 : count;
		}

		@Override
		public int getItemPosition(Object object) {
			// Copies share real positions, so a moved page is rebuilt rather than moved.
			int position = _adapter.getItemPosition(object);
			return position == POSITION_UNCHANGED ? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return _adapter.instantiateItem(container, toRealPosition(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			_adapter.destroyItem(container, toRealPosition(position), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return _adapter.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			_adapter.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			_adapter.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			_adapter.setPrimaryItem(container, toRealPosition(position), object);
		}

		@Override
		public Parcelable saveState() {
			return _adapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			_adapter.restoreState(state, loader);
		}
	}
}
