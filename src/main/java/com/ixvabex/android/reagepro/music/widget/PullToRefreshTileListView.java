/*
 * Wraps a TileListView in the pull-to-refresh base so the list gains vertical pull gestures. The
 * inner list subclass passes overscroll on to OverscrollHelper and sends setEmptyView calls back
 * through the outer widget. Every touch that reaches the wrapper is first handed to an optional
 * swipe listener built by getSwipeTouchListener. That listener picks its target at swipe time: the
 * fragment given to setCancellableFragment if it implements
 * CustomozablePullToRefreshTopSwipeCancelable, and otherwise the BaseActivity. So the fragment can
 * be set before or after the listener is built.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.widget.TileListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

public class PullToRefreshTileListView extends
		PullToRefreshAdapterViewBase<TileListView> {

	public PullToRefreshTileListView(Context context) {
		super(context);
	}

	public PullToRefreshTileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshTileListView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	public PullToRefreshTileListView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast holds because the createRefreshableView override only creates an
		// InternalTileListViewSDK9, which extends InternalTileListView.
		return ((InternalTileListView) getRefreshableView())
				.getContextMenuInfo();
	}

	@Override
	public PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
		// Pulls are measured along the list's vertical scroll axis.
		return PullToRefreshBase.Orientation.VERTICAL;
	}

	/**
	 * Stays null until getSwipeTouchListener runs. While it is null, dispatchTouchEvent only
	 * passes events through.
	 */
	private OnSwipeTouchListener _onOnSwipeListener = null;
	private BaseActivity _baseActivity;
	private String _action;
	/**
	 * Read on every swipe, not when the listener is built.
	 */
	private Fragment _fragment = null;

	@Override
	protected TileListView createRefreshableView(Context context,
			AttributeSet attrs) {
		TileListView lv = new InternalTileListViewSDK9(context, attrs);
		return lv;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (_onOnSwipeListener != null) {
			// The listener sees each event before the view tree does, and its return value is
			// ignored. A swipe therefore never stops the list from scrolling or being pulled.
			_onOnSwipeListener.onTouch(this, me);
		}
		return super.dispatchTouchEvent(me);
	}

	@TargetApi(9)
	final class InternalTileListViewSDK9 extends InternalTileListView {
		public InternalTileListViewSDK9(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// The list's own overscroll result is computed first and returned unchanged. The
			// helper then turns the same deltas into pull movement of the outer widget.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY,
					scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(PullToRefreshTileListView.this,
					deltaX, scrollX, deltaY, scrollY, isTouchEvent);

			return returnValue;
		}
	}

	/**
	 * Empty-view calls are split into two paths. setEmptyView hands the view to the outer widget,
	 * while setEmptyViewInternal is the only path that reaches TileListView's own setEmptyView.
	 */
	class InternalTileListView extends TileListView implements
			EmptyViewMethodAccessor {

		public InternalTileListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			// Made public so the outer widget's getContextMenuInfo can call it, because View
			// declares this method protected.
			return super.getContextMenuInfo();
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshTileListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	/**
	 * Stores the activity and action and replaces any earlier listener. The returned instance is
	 * the same one dispatchTouchEvent feeds. When isSolo is true, both directions act, passing the
	 * action to performSwipeLeft or performSwipeRight. When it is false, only a right swipe acts
	 * and calls performSwipeRightPopBack. A null isSolo throws NullPointerException on unboxing.
	 */
	public OnSwipeTouchListener getSwipeTouchListener(BaseActivity _activity,
			String action, Boolean isSolo) {
		_baseActivity = _activity;
		this._action = action;
		if (isSolo) {
			_onOnSwipeListener = new OnSwipeTouchListener(
					_baseActivity.getApplicationContext()) {
				@Override
				public void onSwipeLeft() {
					// A fragment that implements the cancelable interface takes the swipe in place
					// of the activity.
					if (_fragment != null
							&& _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
						((CustomozablePullToRefreshTopSwipeCancelable) _fragment)
								.swipeLeftOverride();
					} else {
						_baseActivity.performSwipeLeft(_action);
					}
				}

				@Override
				public void onSwipeRight() {
					if (_fragment != null
							&& _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
						((CustomozablePullToRefreshTopSwipeCancelable) _fragment)
								.swipeRightOverride();
					} else {
						_baseActivity.performSwipeRight(_action);
					}
				}
			};
		} else {
			_onOnSwipeListener = new OnSwipeTouchListener(
					_baseActivity.getApplicationContext()) {
				@Override
				public void onSwipeRight() {
					if (_fragment != null
							&& _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
						((CustomozablePullToRefreshTopSwipeCancelable) _fragment)
								.swipeRightOverride();
					} else {
						_baseActivity
								.performSwipeRightPopBack();
					}
				}

				// Left swipes do nothing in this mode.
				@Override
				public void onSwipeLeft() {
				}
			};
		}
		return _onOnSwipeListener;
	}

	public void setCancellableFragment(Fragment fragment) {
		this._fragment = fragment;
	}
}
