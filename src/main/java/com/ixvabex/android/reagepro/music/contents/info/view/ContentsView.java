package com.ixvabex.android.reagepro.music.contents.info.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

/**
 * Tab content list of the information screens. The list takes its styling from the action's
 * arguments, which are applied before the adapter is attached.
 */
public class ContentsView extends CustomizableLoadMorePullToRefreshListView {

	public ContentsView(Context context, Bundle configuration, ListAdapter adapter) {
		super(context);

		setConfiguration(configuration);
		setAdapter(adapter);
	}
}
