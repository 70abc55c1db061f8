/*
 * Builds a ViewFlipper whose child views come from an Adapter rather than from layout XML. Setting
 * an adapter registers a data set observer on it. Both setting the adapter and any later change
 * notice rebuild every child from scratch.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public class AdapterViewFlipper extends ViewFlipper {
	private Adapter _adapter;

	/**
	 * Rebuilds all flipper children whenever the adapter reports onChanged.
	 */
	private DataSetObserver _dataSetObserver = new DataSetObserver() {
    	@Override
        public void onChanged() {
    		resetViews();
    	}

	};
	
	public AdapterViewFlipper(Context context) {
		super(context);
	}

	public AdapterViewFlipper(Context context, AttributeSet attrs){
        super(context, attrs);
	}

	/**
	 * Detaches the observer from the previous adapter first, so an old adapter's change notices no
	 * longer rebuild this flipper.
	 */
	public void setAdapter(Adapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_dataSetObserver);
		}

		_adapter = adapter;
		_adapter.registerDataSetObserver(_dataSetObserver);
		
		resetViews();
	}
	
	/**
	 * Discards all current children and asks the adapter for a fresh view at each position,
	 * passing null so no view is recycled. For example, with a count of 3 this gives children 0, 1
	 * and 2.
	 */
	private void resetViews() {
		removeAllViews();
		for (int i=0; i<_adapter.getCount(); i++) {
			View view = _adapter.getView(i, null, this);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Keeps the width and height the view brings and centres it in the frame. A view with
			// no params is added with the FrameLayout defaults.
			if (params != null) {
				addView(view, new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER));
			} else {
				addView(view);
			}
			
		}
	}

}
