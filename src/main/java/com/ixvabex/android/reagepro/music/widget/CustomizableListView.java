/*
 * A ListView that wraps every adapter in CustomizableListItemAdapter using the stored Bundle. Call
 * setConfiguration before setAdapter; the wrapper captures whatever configuration is stored at the
 * time setAdapter is called.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomizableListView extends ListView {
	private Bundle _configuration;

	public CustomizableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomizableListView(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		CustomizableListItemAdapter wrapAdapter = new CustomizableListItemAdapter(getContext(), _configuration, adapter);
		super.setAdapter(wrapAdapter);
	}

	public void setConfiguration(Bundle configuration) {
		_configuration = configuration;

		CustomizableListViewHelper.setListViewConfiguration(this, _configuration);
	}
}
