/*
 * Supplies banner pages to a pager: each page is inflated from a layout, shows the banner's image
 * from its URL and its title in the configured colour, and reports a click anywhere on the page to
 * the page-click listener with that banner. After each layout pass, a global-layout listener
 * shortens the title. That listener is kept in the title view's tag so destroyItem can find and
 * detach it when the page is removed. Banners come from a list the adapter holds, either replaced
 * whole by setBanners or changed in place by clearBanners and addBanner.
 */
package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class BannerAdapter extends PagerAdapter {

    private static final int TITLE_MAX_LINES = 8;

    private List<Banner> mBanners = new ArrayList<Banner>();
    private BannerPager.OnPageClickListener mListener;
    private int mTextColor;

    public BannerAdapter(int titleColor) {
        mTextColor = titleColor;
    }

    @Override
    public int getCount() {
        // A null list, which setBanners accepts, counts as zero pages.
        return mBanners != null ? mBanners.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = null;
        if (mBanners != null) {
            final Banner banner = mBanners.get(position);
            view = (ViewGroup) View.inflate(container.getContext(), R.layout.banner, null);

            UrlImageView imageView = (UrlImageView)view.findViewById(R.id.image);
            imageView.setUrl(banner.getImageUrl());

            final TextView titleTextView = (TextView)view.findViewById(R.id.title);
            titleTextView.setText(banner.getTitle());
            titleTextView.setTextColor(mTextColor);
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setMultilineEllipsize(titleTextView, TITLE_MAX_LINES, TextUtils.TruncateAt.END);
                }
            };
            titleTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            // The tag is the only reference kept to this listener; destroyItem reads it back to
            // unregister it.
            titleTextView.setTag(layoutListener);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after this page was created
                    // still receives its clicks.
                    if (mListener != null) {
                        mListener.onPageClick(banner);
                    }
                }
            });
            // The page is inflated without a parent, so it is added to the container here, and the
            // same view is returned as the key that isViewFromObject compares.
            container.addView(view);
        }
        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        TextView titleTextView = (TextView) ((View) object).findViewById(R.id.title);
        titleTextView.getViewTreeObserver().removeGlobalOnLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) titleTextView.getTag());
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    public void setBanners(List<Banner> banners) {
        // The list is kept by reference, not copied, so clearBanners and addBanner later act on
        // the caller's list.
        mBanners = banners;
        notifyDataSetChanged();
    }

    public void clearBanners() {
        mBanners.clear();
    }

    public void addBanner(Banner banner) {
        mBanners.add(banner);
    }

    public void setOnPageClickListener(BannerPager.OnPageClickListener listner) {
        this.mListener = listner;
    }

    // Truncates the text so it fits into the width of the first maxLines lines
    public static void setMultilineEllipsize(TextView textView, int maxLines, TextUtils.TruncateAt where) {
        // Acts only when the text wraps past maxLines. The widths of the first maxLines lines are
        // summed, and the whole text is ellipsized to fit that single width; lines of 100, 120 and
        // 90 pixels give 310.
        if (maxLines < textView.getLineCount()) {
            float availableWidth = 0;
            for (int index = 0; index < maxLines; index++) {
                availableWidth += textView.getLayout().getLineMax(index);
            }
            CharSequence ellipsedText = TextUtils.ellipsize(textView.getText(), textView.getPaint(), availableWidth, where);
            textView.setText(ellipsedText);
        }
    }
}
