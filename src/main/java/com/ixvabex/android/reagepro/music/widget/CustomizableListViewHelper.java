/*
 * Applies shared list styling: a transparent cache hint and the app's selector drawn above items.
 * The divider comes from the configuration Bundle or, when no Bundle is given, from the default
 * divider entry.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

public class CustomizableListViewHelper {
	public static void setListViewConfiguration(ListView listView, Bundle configuration) {
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(R.drawable.list_item_selector);
		listView.setDrawSelectorOnTop(true);

		Drawable dividerDrawable;
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(listView.getContext());
		if (configuration != null) {
			dividerDrawable = configurationManager.getDrawable(configuration, "list_divider", null);
		} else {
			dividerDrawable = configurationManager.getDrawable("default_list_divider", null);
		}

		if (dividerDrawable != null) {
			listView.setDivider(dividerDrawable);
			// A drawable with no intrinsic height, such as a plain color that reports -1, gets a
			// 1px divider. With no divider drawable at all, the height is 0.
			if (dividerDrawable.getIntrinsicHeight() > 0) {
				listView.setDividerHeight(dividerDrawable.getIntrinsicHeight());
			} else {
				listView.setDividerHeight(1);
			}
		} else {
			listView.setDividerHeight(0);
		}
	}
}
