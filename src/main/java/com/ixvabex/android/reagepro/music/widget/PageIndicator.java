/*
 * Draws a centered horizontal row of page marks, one per page, with the current page's mark
 * selected. Each setter that changes the count, the mark drawable or the spacing rebuilds the row
 * through setup, which then reapplies the stored selection. With fewer than two pages
 * _viewMarkLayout is null, so setCurrentPage only records the page number.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.garvebex.SPA000414.R;

public class PageIndicator extends FrameLayout {
	private LinearLayout _viewMarkLayout;
	private int _pageCount = 1;
	private int _currentPage = 0;

	private int _markId = 0;
	private int _markSize = 0;
	private int _spaceSize = 0;

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Looked up by name at runtime; resolves to 0 if the package has no such drawable.
		_markId = getResources().getIdentifier("banner_indicator", "drawable", getContext().getPackageName());
		_spaceSize = getResources().getDimensionPixelSize(R.dimen.banner_indicator_spacing);
		_markSize = getResources().getDimensionPixelSize(R.dimen.banner_indicator_size);
		setup();
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * This constructor leaves mark ID, mark size and spacing at 0.
	 */
	public PageIndicator(Context context) {
		super(context);
		setup();
	}

	public void setPageCount(int pageCount) {
		_pageCount = pageCount;
		setup();
	}

	public void setCurrentPage(int pageNumber) {
		if (_viewMarkLayout != null) {
			// The old mark is deselected only when its index is within the current children, so an
			// out-of-range page is ignored instead of throwing.
			if (_currentPage >= 0 && _currentPage < _viewMarkLayout.getChildCount()) {
				_viewMarkLayout.getChildAt(_currentPage).setSelected(false);
			}
		}

		_currentPage = pageNumber;

		if (_viewMarkLayout != null) {
			if (_currentPage >= 0 && _currentPage < _viewMarkLayout.getChildCount()) {
				_viewMarkLayout.getChildAt(_currentPage).setSelected(true);
			}
		}
	}

	public void setMarkResource(int markId) {
		_markId = markId;
		setup();
	}

	public void setSpaceSize(int spaceSize) {
		_spaceSize = spaceSize;
		setup();
	}

	// Rebuilds the row of page marks; nothing is shown for a single page
	private void setup() {
		removeAllViews();

		if (_pageCount > 1) {
			_viewMarkLayout = new LinearLayout(getContext());
			_viewMarkLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < _pageCount; i++) {
				ImageView mark = new ImageView(getContext());
				mark.setBackgroundResource(_markId);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_markSize, _markSize);

				// Every mark after the first gets a left margin equal to the spacing: 3 pages with
				// 8px marks and 4px spacing give 8+4+8+4+8 = 32px.
				if (i != 0) {
					lp.setMargins(_spaceSize, 0, 0, 0);
					_viewMarkLayout.addView(mark, lp);
				} else {
					_viewMarkLayout.addView(mark, lp);
				}
			}
			this.addView(_viewMarkLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			// Reselects the stored page on the new marks, because the old selection was lost with
			// removeAllViews.
			setCurrentPage(_currentPage);
		} else {
			_viewMarkLayout = null;
		}
	}
}
