/*
 * Builds a ViewPager that advances pages on a timer as a slideshow. It can loop forever by
 * wrapping the supplied adapter and presenting many virtual positions. The flip timer runs only
 * while the view is visible, flipping has been started, the user is present and no drag is under
 * way. Every change to one of these four flags goes through updateRunning, which posts or removes
 * the single delayed flip message. Screen-off and user-present broadcasts, received while the view
 * is attached, set the presence flag.
 */
package com.ixvabex.android.lib.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.garvebex.SPA000414.R;

public class SlideShowViewPager extends ViewPager {
	/**
	 * The default gap between page flips is 3000 milliseconds.
	 */
	private static final int DEFAULT_INTERVAL = 3000;
	private static final int FLIP_MSG = 1;
	
	// インターバル(ミリ秒)
	private int _flipInterval = DEFAULT_INTERVAL;
	
	// 自動スタート
	private boolean _autoStart = false;
	
	// 無限ループ
	private boolean _isLoop = false;
	
	// 実行中
	private boolean _running = false;
	
	private WrapedPagerAdapter _adapter;
	
	private boolean _started = false;
	private boolean _visible = false;
	private boolean _userPresent = true;
	private boolean _dragging = false;

	/**
	 * Each flip posts the next one only while the timer is still running. When no further page can
	 * be shown, flipping stops for good until it is started again.
	 */
	private final Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FLIP_MSG) {
                if (_running) {
                    if (showNext()) {
                        // Keep going.
                        msg = obtainMessage(FLIP_MSG);
                        sendMessageDelayed(msg, (long)_flipInterval);
                    } else {
                        stopFlipping();
                    }
                }
            }
        }
    };
	
	public SlideShowViewPager(Context context) {
		super(context);
	}
	
    public SlideShowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The styled attributes are read by index in order: interval, auto start, then loop.
        TypedArray values = context.obtainStyledAttributes(attrs,
                R.styleable.SlideShowViewPager);
        _flipInterval = values.getInt(0, DEFAULT_INTERVAL);
        _autoStart = values.getBoolean(1, false);
        _isLoop = values.getBoolean(2, false);
        values.recycle();
    }
	
    /**
     * Every adapter is wrapped, so looping works with any PagerAdapter.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
    	_adapter = new WrapedPagerAdapter(adapter);
        super.setAdapter(_adapter);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// The pager intercepting a touch means a drag has begun, and the timer pauses for it.
    	_dragging = super.onInterceptTouchEvent(ev);
		updateRunning();
		return _dragging;
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The drag ends, and the timer may resume, only on the release or cancel of an intercepted
        // gesture.
        if (_dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
        	_dragging = false;
            updateRunning();
        }
        return super.onTouchEvent(event);
    }
	
    /**
     * インターバルを設定する
     * 
     * @param milliseconds インターバル(ミリ秒)
     */
    public void setFlipInterval(int milliseconds) {
        _flipInterval = milliseconds;
    }

    /**
     * スライドショーを開始する
     */
    public void startFlipping() {
        _started = true;
        updateRunning();
    }

    /**
     * スライドショーを終了する
     */
    public void stopFlipping() {
        _started = false;
        updateRunning();
    }

    /**
     * スライドショーが開始されているかどうかを返す
     * 
     * @return 開始されているときはtrue
     */
    public boolean isFlipping() {
        return _started;
    }
    
    /**
     * 自動スタートを設定する
     * 
     * @param autoStart 自動スタートするときはtrue
     */
    public void setAutoStart(boolean autoStart) {
    	_autoStart = autoStart;
    }
    
    /**
     * 自動スタートかどうかを返す
     * 
     * @return 自動スタートのときはtrue
     */
    public boolean isAutoStart() {
    	return _autoStart;
    }
    
    /**
     * 無限ループのスライドショーかどうか設定する
     * 
     * @param isLoop 無限ループのときはtrue
     */
    public void setLoop(boolean isLoop) {
    	_isLoop = isLoop;
    }
    
    /**
     * 無限ループのスライドショーかどうかを返す
     * 
     * @return 無限ループのときはtrue
     */
    public boolean isLoop() {
    	return _isLoop;
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
        // Listen for broadcasts related to user-presence
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered on detach, so the two calls stay paired.
        getContext().registerReceiver(mReceiver, filter);
        
        if (_autoStart) {
            // Automatically start when requested
            startFlipping();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _visible = false;
        
        getContext().unregisterReceiver(mReceiver);
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any visibility other than VISIBLE counts as hidden and pauses the timer.
        _visible = visibility == VISIBLE;
        updateRunning();
    }

    private void updateRunning() {
        // All four flags must hold. The message is posted or removed only when the combined state
        // changes, so at most one flip message is pending.
        boolean running = _visible && _started && _userPresent && !_dragging;
        if (running != _running) {
            if (running) {
                Message msg = _handler.obtainMessage(FLIP_MSG);
                _handler.sendMessageDelayed(msg, (long)_flipInterval);
            } else {
                _handler.removeMessages(FLIP_MSG);
            }
            
            _running = running;
        }
    }
    
    private boolean showNext() {
    	if (getAdapter() != null) {
    		int count = getAdapter().getCount();
        	// A single page or an empty adapter never flips, and handleMessage then stops the
        	// show.
        	if (count > 1) {
        		int current = getCurrentItem();
        		
                int next = current + 1;
                // In loop mode the count is Integer.MAX_VALUE, so the pager nearly always just
                // moves forward. Without loop mode, 3 pages at position 2 gives next 3, which is
                // not below the count, so the show stops.
                if (next < count) {
                    setCurrentItem(next);
                    return true;
                } else if (_isLoop) {
                	setCurrentItem(0);
                	return true;
                }
        	}
    	}
    	
        return false;
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                _userPresent = false;
                updateRunning();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                _userPresent = true;
                updateRunning();
            }
        }
    };
    
    //
    // Adapterを除去する
    //
    public void removeAdapter() {
    	_adapter = null;
    }
    
    //
    // PagerAdapterのラッパー
    //
    private class WrapedPagerAdapter extends PagerAdapter {
    	/**
    	 * Holds the caller's adapter. This wrapper converts virtual positions to real ones before
    	 * delegating.
    	 */
    	private final PagerAdapter _pagerAdapter;
        
    	public WrapedPagerAdapter(PagerAdapter pagerAdapter) {
    		_pagerAdapter = pagerAdapter;
    		// Passes changes in the inner adapter on as changes of this wrapper, so the pager
    		// refreshes.
    		_pagerAdapter.registerDataSetObserver(new DataSetObserver() {
    			@Override
    			public void onChanged() {
    				WrapedPagerAdapter.this.notifyDataSetChanged();
    			}

    			@Override
    			public void onInvalidated() {
    				WrapedPagerAdapter.this.notifyDataSetChanged();
    			}
    		});
    	}

		@Override
		public int getItemPosition(Object object) {
			int position = _pagerAdapter.getItemPosition(object);
			// In loop mode a real page index cannot be mapped back to a pager position.
			return (_isLoop && position >= 0) ? POSITION_NONE : position;
		}
    	
		@Override
		public void destroyItem(View pager, int position, Object view) {
			// The count check avoids a modulo by zero. For example, with 3 pages, virtual position
			// 7 maps to page 1.
			if (_isLoop && _pagerAdapter.getCount() > 0) {
				_pagerAdapter.destroyItem(pager, (position % _pagerAdapter.getCount()), view);
			} else {
				_pagerAdapter.destroyItem(pager, position, view);
			}
		}

		@Override
		public void finishUpdate(View view) {
			_pagerAdapter.finishUpdate(view);
		}

		@Override
		public int getCount() {
			// Looping needs at least two pages, and then the pager sees an almost endless number
			// of positions. One page or none gives the real count.
			return (_isLoop && _pagerAdapter.getCount() > 1) ? Integer.MAX_VALUE :_pagerAdapter.getCount();
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			// In loop mode the virtual position is reduced modulo the real page count, so the
			// pages repeat.
			return _isLoop ? _pagerAdapter.instantiateItem(pager, (position % _pagerAdapter.getCount())) : _pagerAdapter.instantiateItem(pager, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return _pagerAdapter.isViewFromObject(view, object);
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classloader) {
			_pagerAdapter.restoreState(parcelable, classloader);
		}

		@Override
		public Parcelable saveState() {
			return _pagerAdapter.saveState();
		}

		@Override
		public void startUpdate(View view) {
			_pagerAdapter.startUpdate(view);
		}
    }
}
