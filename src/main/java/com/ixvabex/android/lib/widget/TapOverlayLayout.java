/*
 * Lets an outside touch listener see every touch event that reaches this frame, including events
 * that its child views go on to consume. The listener is kept in a field and invoked at the start
 * of dispatch, and its result is ignored.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TapOverlayLayout extends FrameLayout {
	private OnTouchListener _onOnTouchListener;
	
	public TapOverlayLayout(Context context) {
		super(context);
	}

	public TapOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		_onOnTouchListener = l;
		// Also registers the listener the normal way. When no child handles an event, the
		// framework's own dispatch can pass that same event to the listener again.
		super.setOnTouchListener(l);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (_onOnTouchListener != null) {
			// Runs before the children see the event, and the return value does not stop normal
			// dispatch.
			_onOnTouchListener.onTouch(this, event);
		}
				
		return super.dispatchTouchEvent(event);
	}
}
