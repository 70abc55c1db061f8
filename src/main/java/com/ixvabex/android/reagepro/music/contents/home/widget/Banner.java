package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.os.Bundle;

/**
 * One banner of the new home screen: an image loaded from a URL, a title shown over it, and the
 * URL that a tap opens.
 */
public class Banner {
    private final String mImageUrl;
    private final String mUrl;
    private final String mTitle;

    public Banner(String imageUrl, String url, String title) {
        mImageUrl = imageUrl;
        mUrl = url;
        mTitle = title;
    }

    /**
     * Reads one `images[i]` item of the action's arguments.
     */
    public static Banner fromConfig(Bundle item) {
        return new Banner(item.getString("contents_home_banner_image_url"),
                item.getString("contents_home_banner_url"),
                item.getString("contents_home_banner_title"));
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }
}
