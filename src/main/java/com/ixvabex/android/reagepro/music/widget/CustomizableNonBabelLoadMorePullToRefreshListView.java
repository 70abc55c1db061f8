/*
 * A load-more pull-to-refresh list that hands adapters straight to the inner ListView, so rows are
 * not wrapped in CustomizableListItemAdapter.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * プルリフレッシュでロード可能なリストビュー<br>
 * <br>
 * ＜特徴＞<br>
 * -setAdapter()でアダプターを設定しても、Babelviewで囲まない仕様に変更
 *
 */
public class CustomizableNonBabelLoadMorePullToRefreshListView extends CustomizableLoadMorePullToRefreshListView {

	public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public CustomizableNonBabelLoadMorePullToRefreshListView(Context context) {
		super(context);
	}

	/**
	 * Overrides the parent's wrapping setAdapter; the footer and scroll listener set up by the
	 * load-more parent stay on the inner ListView.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
	    //Babelviewで囲むことはしない
	    getRefreshableView().setAdapter(adapter);
	}

}
