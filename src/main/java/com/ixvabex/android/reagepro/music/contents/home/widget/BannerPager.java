/*
 * A looping view pager for banners that hands a page-click listener down to its BannerAdapter,
 * whose pages report the clicked banner through OnPageClickListener.
 */
package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.ixvabex.android.reagepro.music.widget.LoopViewPager;

public class BannerPager extends LoopViewPager {

    private OnPageClickListener mListener;

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageClickListener(OnPageClickListener listner) {
        this.mListener = listner;
        // Forwarding happens only if a BannerAdapter is already attached, so set the adapter
        // before the listener.
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter)adapter).setOnPageClickListener(mListener);
        }
    }

    public interface OnPageClickListener {
        public void onPageClick(Banner banner);
    }
}
