/*
 * Wraps another ListAdapter so that each of its row views sits inside a CustomizableBabelView
 * styled from a configuration Bundle. Counts, items, IDs and data-set observers are delegated to
 * the wrapped adapter, so its change notifications reach the list directly. Drawables are read
 * once in the constructor. getView recycles the outer BabelView and passes its content view to the
 * wrapped adapter for reuse.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

class CustomizableListItemAdapter extends BaseAdapter {
	/**
	 * Static, so it holds the manager from the most recently constructed adapter.
	 */
	private static ConfigurationManager _configurationManager;
	private final Bundle _confguration;
	private final Context _context;
	private final Drawable[] _backgroundDrawables;
	private final Drawable _nextArrowDrawable;
	private final ListAdapter _originalAdapter;

	public CustomizableListItemAdapter(Context context, Bundle configuration, ListAdapter originalAdapter) {
		_context = context;
		_confguration = configuration;
		_originalAdapter = originalAdapter;

		_configurationManager = ConfigurationManager.getInstance(context);
		// In getView this array is only checked for being non-empty.
		_backgroundDrawables = _configurationManager.getDrawables(configuration, "list_item_background");
		_nextArrowDrawable = _configurationManager.getDrawable(configuration, "list_item_next_arrow");
	}

	@Override
	public int getCount() {
		return _originalAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return _originalAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return _originalAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomizableBabelView customizableViewItem;
		if (convertView != null) {
			// A recycled view can be cast because getView only ever returns CustomizableBabelView
			// instances.
			customizableViewItem = (CustomizableBabelView)convertView;
		} else {
			customizableViewItem = new CustomizableBabelView(_context);
			// The configuration is applied only when a view is first created; a recycled view
			// keeps the drawables it was built with.
			customizableViewItem.setConfiguration(_confguration);
			customizableViewItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Wrap the original item view inside the BabelView
		View originalView = _originalAdapter.getView(position, customizableViewItem.getContentView(), customizableViewItem);
		// Rows whose layout has this ID get the configured arrow drawable; other rows are left as
		// they are.
		View nextArrowView = originalView.findViewById(R.id.customizable_list_item_next_arrow);
		if (nextArrowView != null) {
			nextArrowView.setBackgroundDrawable(_nextArrowDrawable);
		}
		customizableViewItem.setContentView(originalView);

		// When any background drawables are configured, the row background is set to the
		// configured default contents background color, with white as the fallback.
		if ((_backgroundDrawables != null) && (0 < _backgroundDrawables.length)) {
			int backgroundColor = _configurationManager.getColor("default_contents_text_background_color", Color.WHITE);
			customizableViewItem.setBackgroundColor(backgroundColor);
		}

		return customizableViewItem;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_originalAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		_originalAdapter.unregisterDataSetObserver(observer);
	}
}
