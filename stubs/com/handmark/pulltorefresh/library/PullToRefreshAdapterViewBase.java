/*
 * Stand-in for PullToRefreshAdapterViewBase of the Android-PullToRefresh library
 * (com.handmark.pulltorefresh), which no registry reachable here serves. Written from the
 * project's callers and subclasses: a PullToRefreshBase around a list-like AbsListView, which is
 * ready for a pull when it is empty or shows its first row at the top.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * The empty view joins this layout (when it has no parent yet) and the list shows it in place of
	 * itself while empty. A list that takes its empty view through EmptyViewMethodAccessor gets it
	 * through setEmptyViewInternal, so its own setEmptyView can hand on to this method.
	 */
	public final void setEmptyView(View emptyView) {
		if (emptyView != null && emptyView.getParent() == null) {
			addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		T view = getRefreshableView();
		if (view instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) view).setEmptyViewInternal(emptyView);
		} else {
			view.setEmptyView(emptyView);
		}
	}

	@Override
	protected boolean isReadyForPull() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (view.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = view.getChildAt(0);
		return first == null || first.getTop() >= view.getPaddingTop();
	}
}
