package com.ixvabex.android.reagepro.music.drawable;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pager adapter with one page per entry of a LinkableDrawableList. Every instantiateItem builds a
 * new view: a looping pager can show the same entry at two positions at once.
 */
public class DrawablePagerAdapter extends PagerAdapter {
    private final LinkableDrawableList _list;
    private final boolean _banner;

    /**
     * @param banner true for the banner form of the images (LinkableDrawableList.createImageViewBanner)
     */
    public DrawablePagerAdapter(LinkableDrawableList list, boolean banner) {
        _list = list;
        _banner = banner;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object instantiateItem(View pager, int position) {
        View page = _banner ? _list.createImageViewBanner(position) : _list.createImageView(position);
        ((ViewPager) pager).addView(page);
        return page;
    }

    @Override
    public void destroyItem(View pager, int position, Object page) {
        ((ViewPager) pager).removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
