/*
 * A frame that holds an image with a small spinner centred over it. setUrl clears the image, shows
 * the spinner and asks UrlImageProvider for the picture. The shared callback hides the spinner
 * once an image is provided, and until then the spinner stays visible.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class UrlImageView extends FrameLayout {

    private ImageView mImageView;
    private ProgressBar mProgressBar;

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeSubViews(context);
    }

    public void setUrl(String url) {
        // The image is cleared first so the previous picture is not shown while the new one loads.
        // On a cache hit, the callback runs inside request and hides the spinner at once.
        mImageView.setImageDrawable(null);
        mProgressBar.setVisibility(View.VISIBLE);
        UrlImageProvider.request(mImageView, url, mCallback);
    }

    /**
     * One instance serves every request made by this view.
     */
    private final UrlImageProvider.ImageProvideCallback mCallback = new UrlImageProvider.ImageProvideCallback() {
        @Override
        public void onImageProvided() {
            mProgressBar.setVisibility(View.GONE);
        }
    };

    private void initializeSubViews(Context context) {
        mImageView = new ImageView(context);
        // The spinner is added after the image, so it draws on top.
        addView(mImageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        addView(mProgressBar, params);
    }
}
