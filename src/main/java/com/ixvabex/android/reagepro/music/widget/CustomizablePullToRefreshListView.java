/*
 * A pull-to-refresh list that wraps adapters in CustomizableListItemAdapter and styles its inner
 * ListView from a configuration Bundle. It can also feed every touch event to a swipe listener.
 * Swipes go to the activity's performSwipeRight or performSwipeLeft with a stored action string.
 * If the fragment set through setCancellableFragment implements
 * CustomozablePullToRefreshTopSwipeCancelable, that fragment handles them instead. Call
 * setConfiguration before setAdapter so that the rows pick up the Bundle.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * プルリフレッシュ可能なリストビュー<br>
 *
 */
public class CustomizablePullToRefreshListView extends PullToRefreshListView {
	private Bundle mConfiguration;
	private OnSwipeTouchListener _onOnSwipeListener = null;
	private BaseActivity _baseActivity;
	private String _action;
	private Fragment _fragment = null;
	
	public CustomizablePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomizablePullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	public CustomizablePullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public CustomizablePullToRefreshListView(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		CustomizableListItemAdapter wrapAdapter = new CustomizableListItemAdapter(getContext(), mConfiguration, adapter);
		super.setAdapter(wrapAdapter);
	}

	public void setConfiguration(Bundle configuration) {
		mConfiguration = configuration;
		ListView listView = getRefreshableView();
		
		CustomizableListViewHelper.setListViewConfiguration(listView, mConfiguration);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The swipe listener sees each event first and its return value is ignored, so normal
		// scrolling and pulling still receive every event.
		if (_onOnSwipeListener != null) {
			_onOnSwipeListener.onTouch(this, event);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Creates and installs the listener. Calling it again replaces the previous listener, activity
	 * and action.
	 */
	public OnSwipeTouchListener getSwipeTouchListener(BaseActivity activity, String action) {
		_baseActivity = activity;
		_action = action;
		
		OnSwipeTouchListener listener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {
			public void onSwipeRight() {
				// _fragment is read at swipe time, so setCancellableFragment may be called before
				// or after getSwipeTouchListener.
				if (_fragment != null && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
					((CustomozablePullToRefreshTopSwipeCancelable)_fragment).swipeRightOverride();
				} else {
					_baseActivity.performSwipeRight(_action);
				}
			}
			
			public void onSwipeLeft() {
				if (_fragment != null && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
					((CustomozablePullToRefreshTopSwipeCancelable)_fragment).swipeLeftOverride();
				} else {	
					_baseActivity.performSwipeLeft(_action);
				}
			}	
		};
		_onOnSwipeListener = listener;
		
		return _onOnSwipeListener;
	}
	
	public void setCancellableFragment(Fragment f) {
		_fragment = f;
	}
}
