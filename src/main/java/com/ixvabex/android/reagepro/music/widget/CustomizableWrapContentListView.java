/*
 * A WrapContentListView that wraps adapters in CustomizableListItemAdapter and applies a
 * configured divider. setConfiguration must run before setAdapter for the rows to use the Bundle.
 * Divider choice matches CustomizableListViewHelper, but the selector and cache hint are left
 * unchanged here.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

public class CustomizableWrapContentListView extends WrapContentListView {
	private Bundle _configuration;

	public CustomizableWrapContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomizableWrapContentListView(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		CustomizableListItemAdapter wrapAdapter = new CustomizableListItemAdapter(getContext(), _configuration, adapter);
		super.setAdapter(wrapAdapter);
	}

	public void setConfiguration(Bundle configuration) {
		_configuration = configuration;

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getContext());
		Drawable dividerDrawable;
		// Without a Bundle, the "default_list_divider" entry is used instead of "list_divider".
		if (configuration != null) {
			dividerDrawable = configurationManager.getDrawable(configuration, "list_divider", null);
		} else {
			dividerDrawable = configurationManager.getDrawable("default_list_divider", null);
		}

		if (dividerDrawable != null) {
			this.setDivider(dividerDrawable);
			// Uses the drawable's own height when it has one, otherwise 1px; with no divider the
			// height is 0 and rows sit flush.
			if (dividerDrawable.getIntrinsicHeight() > 0) {
				this.setDividerHeight(dividerDrawable.getIntrinsicHeight());
			} else {
				this.setDividerHeight(1);
			}
		} else {
			this.setDividerHeight(0);
		}
	}
}
