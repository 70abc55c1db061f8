/*
 * Shows every item of an adapter as a child of a vertical LinearLayout, so the view grows to fit
 * all its content instead of scrolling and recycling. reCreateList drops all children and asks the
 * adapter for a fresh view per position, adding a divider after each one. It runs on setAdapter
 * and setOnItemClickListener only; divider changes apply at the next of those calls.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class WrapContentListView extends LinearLayout {

	private ListAdapter _adapter;
	/**
	 * By default a transparent 1 px gap follows each item.
	 */
	private Drawable _divider = new ColorDrawable(Color.TRANSPARENT);
	private int _dividerHeight = 1;
	private OnItemClickListener _onItemClickListener;

	public WrapContentListView(Context context) {
		super(context);
		init();
	}

	public WrapContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		_adapter = adapter;
		reCreateList();
	}

	public ListAdapter getAdapter() {
		return _adapter;
	}

	public void setDivider(Drawable divider) {
		_divider = divider;
	}

	public Drawable getDivider() {
		return _divider;
	}

	public void setDividerHeight(int height) {
		_dividerHeight = height;
	}

	public int getDividerHeight() {
		return _dividerHeight;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		_onItemClickListener = listener;
		reCreateList();
	}

	private void reCreateList() {
		removeAllViews();
		// A null divider or a height of zero or less turns dividers off entirely.
		boolean createDivider = _divider != null && _dividerHeight > 0;
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, _dividerHeight);
		if (_adapter != null) {
			for (int position = 0; position < _adapter.getCount(); position++) {
				// No view is recycled; every rebuild creates all item views again.
				View view = _adapter.getView(position, null, this);
				final int viewPosition = position;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (_onItemClickListener != null) {
							// The listener is read when the click happens, so a null listener
							// makes clicks do nothing.
							_onItemClickListener.onItemClick(WrapContentListView.this, v, viewPosition);
						}
					}
				});
				addView(view);
				if (createDivider) {
					View viewDivider = new View(getContext());
					viewDivider.setBackgroundDrawable(_divider);
					// A divider is also added after the last item.
					addView(viewDivider, dividerParams);
				}
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(ViewGroup parent, View view, int position);
	}

}
