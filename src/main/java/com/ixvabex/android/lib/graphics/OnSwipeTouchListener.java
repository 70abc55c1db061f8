package com.ixvabex.android.lib.graphics;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeLeft() or onSwipeRight(). Subclasses
 * override the two callbacks; a fling to the right (finger moving right) calls onSwipeRight().
 * It can also be fed from dispatchTouchEvent(), in which case its result is ignored.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	/** Shortest horizontal travel, in dp, that counts as a swipe. */
	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	private final GestureDetector _gestureDetector;
	private final float _minDistance;
	private final boolean _consumeTouch;

	/**
	 * The view keeps handling its touches itself (lists scroll, buttons click).
	 */
	public OnSwipeTouchListener(Context context) {
		this(context, false);
	}

	/**
	 * @param consumeTouch true to consume the touches, so that a view that handles none itself
	 *            (a plain layout) still receives the whole gesture
	 */
	public OnSwipeTouchListener(Context context, boolean consumeTouch) {
		_gestureDetector = new GestureDetector(context, new GestureListener());
		_minDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		_consumeTouch = consumeTouch;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_gestureDetector.onTouchEvent(event);
		return _consumeTouch;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			// Only a mostly horizontal fling over the minimum distance is a swipe.
			if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < _minDistance) {
				return false;
			}
			if (dx > 0) {
				onSwipeRight();
			} else {
				onSwipeLeft();
			}
			return true;
		}
	}
}
