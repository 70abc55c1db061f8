package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;

/**
 * Web view that reports a right swipe inside the page as a "back" request. The page takes the
 * touches, so the swipe listeners of the views around it never see them.
 */
public class CustomWebView extends WebView {
	private Handler _notifyBackHandler;
	private Runnable _notifyBack;
	private OnSwipeTouchListener _swipeListener;

	public CustomWebView(Context context) {
		super(context);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		_swipeListener = new OnSwipeTouchListener(context) {
			@Override
			public void onSwipeRight() {
				if (_notifyBackHandler != null && _notifyBack != null) {
					_notifyBackHandler.post(_notifyBack);
				}
			}
		};
	}

	/**
	 * On a right swipe in the page, notify is posted to handler.
	 */
	public void SetNotifyBackHandler(Handler handler, Runnable notify) {
		_notifyBackHandler = handler;
		_notifyBack = notify;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		_swipeListener.onTouch(this, event);
		return super.dispatchTouchEvent(event);
	}
}
