package com.ixvabex.android.reagepro.music.drawable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter with one image view per entry of a LinkableDrawableList. Each call builds a new
 * view, whose click opens the entry's link or action.
 */
public class DrawableAdapter extends BaseAdapter {
    private final LinkableDrawableList _list;

    public DrawableAdapter(LinkableDrawableList list) {
        _list = list;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _list.createImageView(position);
    }

    /**
     * Like getView, but the banner form: pressable, sized to the image's aspect ratio.
     */
    public View getViewBanner(int position, View convertView, ViewGroup parent) {
        return _list.createImageViewBanner(position);
    }
}
