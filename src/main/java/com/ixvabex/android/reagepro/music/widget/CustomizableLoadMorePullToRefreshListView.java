/*
 * Adds "load more" paging to the pull-to-refresh list. At construction, a footer with a progress
 * bar and a label is appended, and an internal scroll listener is installed. That listener calls
 * the registered OnLoadMoreListener when the user scrolls to the end. mIsLoadingMore blocks
 * further triggers until the caller invokes onLoadMoreComplete. The scroll state is recorded so
 * that loads start only during an active scroll or fling.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.garvebex.SPA000414.R;

public class CustomizableLoadMorePullToRefreshListView extends CustomizablePullToRefreshListView {
	// ロード実行中判定用のフラグ
	private boolean mIsLoadingMore = false;
	private LayoutInflater mInflater;
	private LinearLayout mFooterView;
	private AbsListView.OnScrollListener mOnScrollListener;
	// 現在のスクロール状態を保持しておくフィールド
	private int mCurrentScrollState;
	private OnLoadMoreListener mOnLoadMoreListener;
	private TextView mLabLoadMore;
	private ProgressBar mProgressBarLoadMore;
	
	public CustomizableLoadMorePullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public CustomizableLoadMorePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomizableLoadMorePullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
		init(context);
	}

	public CustomizableLoadMorePullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
		init(context);
	}

	private void init(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the inner ListView as parent so layout params resolve, but not attached,
		// because addFooterView attaches it.
		mFooterView = (LinearLayout)mInflater.inflate(R.layout.load_more_footer, getRefreshableView(), false);

	    mLabLoadMore = (TextView) mFooterView.findViewById(R.id.load_more_lab_view);
	    mProgressBarLoadMore = (ProgressBar) mFooterView.findViewById(R.id.load_more_progressBar);
	    
	    // フッターを追加
		getRefreshableView().addFooterView(mFooterView);

		// Installs the internal listener that drives load-more detection.
		super.setOnScrollListener(new InternalOnScrollListener());
	}

	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		mOnLoadMoreListener = l;
	}

	/**
	 * スクロールがリストの最後の位置にある場合にこのメソッドが呼ばれます。<br>
	 * 設定されたリスナーの {@link OnLoadMoreListener#onLoadMore()} を呼び出します。
	 */
	public void onLoadMore() {
		if (mOnLoadMoreListener != null) {
			// このメソッドでコンテントを取得し、リストの最後にアイテムを追加します。
			mOnLoadMoreListener.onLoadMore();
		}
	}
	
	/**
	 * {@link #onLoadMore()} の実行が完了した場合に呼ばれます。<br>
	 * 現在のフラグはリセットされ、プログレスバーとテキストは非表示になります。<br>
	 * このメソッドは処理の最後に呼ばれるようにして下さい。
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
		mLabLoadMore.setVisibility(View.GONE);
	}
	
	/**
	 * インターフェース。<br>
	 * Load More 実行時に呼び出されます。<br>
	 * このインターフェースを実装し、{@link #setOnLoadMoreListener(OnLoadMoreListener listener)} を実行する事で、Load More を実行可能になります。
	 *
	 */
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
	
	// スクロールを監視し、リストの末尾に達した時に追加読み込みを行う
	private class InternalOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			
			if (mOnLoadMoreListener != null) {
				// When every item fits on screen there is nothing more to scroll to, so the footer
				// stays hidden and no load starts.
				if (visibleItemCount == totalItemCount) {
					mProgressBarLoadMore.setVisibility(View.GONE);
					mLabLoadMore.setVisibility(View.GONE);
				} else {
					// True once the last visible item reaches the end. For example, first 15,
					// visible 6, total 21 gives 21 >= 21. The counts include the footer row added
					// in init.
					boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount);
					// Requiring a non-idle scroll state keeps layout passes, which also call
					// onScroll, from starting a load without the user scrolling.
					if(!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
						mProgressBarLoadMore.setVisibility(View.VISIBLE);
						mLabLoadMore.setVisibility(View.VISIBLE);
						mIsLoadingMore = true; // 多重読み込みを抑制
						onLoadMore();
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Saved before forwarding so that onScroll can tell whether the user is currently
			// scrolling.
			mCurrentScrollState = scrollState;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	}
}
