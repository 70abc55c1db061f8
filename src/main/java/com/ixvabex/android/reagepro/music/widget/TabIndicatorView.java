/*
 * A tab indicator inflated from the tab_indicator layout, holding a background view and a label.
 * setConfiguration styles both from a configuration Bundle through ConfigurationManager, using
 * selected-state lists. setConfiguration must run before setFitToParentWidth, because it sets
 * _layoutHeight, which is 0 until then.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

public class TabIndicatorView extends FrameLayout {
	
	private View     _viewBackground;
	private TextView _viewText;
	
	/**
	 * The height mode chosen in setConfiguration and reused by setFitToParentWidth.
	 */
	private int _layoutHeight;
	
	public TabIndicatorView(Context context) {
		super(context);

		// Wraps its content until setFitToParentWidth replaces these params.
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab_indicator, this);
		
		_viewBackground = findViewById(R.id.tab_indicator_background);
		_viewText       = (TextView)findViewById(R.id.tab_indicator_text);
	}
	
	public void setConfiguration(Bundle configuration) {
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getContext());

		Drawable background = configurationManager.getStateListDrawable(configuration, "tab_item_indicator_background", new int[]{ android.R.attr.state_selected });
		_viewBackground.setBackgroundDrawable(background);
		// A drawable with its own height makes the background wrap to it; for example, an image 8
		// px tall gives WRAP_CONTENT. A drawable reporting 0 or -1, such as a plain ColorDrawable,
		// instead stretches to the tab's full height.
		if (background.getIntrinsicHeight() > 0) {
			_layoutHeight = LayoutParams.WRAP_CONTENT;
		} else {
			_layoutHeight = LayoutParams.MATCH_PARENT;
		}
		_viewBackground.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, _layoutHeight));
		_viewText.setText(configuration.getString("tab_item_indicator_text"));
		// Color.BLACK is the fallback colour passed to ConfigurationManager.
		_viewText.setTextColor(configurationManager.getColorStateList(configuration, "tab_item_indicator_text", Color.BLACK, new int[]{ android.R.attr.state_selected }));
	}
	
	public void setFitToParentWidth() {
		// Width 0 with weight 1 shares the row's spare width among equally weighted siblings. For
		// example, three such tabs in a 300 px horizontal row get 100 px each.
		setLayoutParams(new LinearLayout.LayoutParams(0, _layoutHeight, 1));
		_viewBackground.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, _layoutHeight));
	}
	
}
