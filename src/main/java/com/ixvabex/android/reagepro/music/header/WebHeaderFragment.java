/*
 * Shows the header used over web content: a configurable background, overlay and title text, plus
 * a progress bar. onCreateView finds the views and hides the progress bar, and onActivityCreated
 * styles them from the arguments bundle. It does not implement the shared header interface, though
 * it offers matching title methods.
 */
package com.ixvabex.android.reagepro.music.header;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

public class WebHeaderFragment extends Fragment {
    private View _viewBackground;
    private View _viewBackgroundOverlay;
    private TextView _viewTitleText;
    private ProgressBar _viewProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_header, container, false);
        _viewBackground = view.findViewById(R.id.header_background);
        _viewBackgroundOverlay = view.findViewById(R.id.header_background_overlay);
        _viewTitleText = (TextView) view.findViewById(R.id.header_title_text);
        _viewProgress = (ProgressBar) view.findViewById(R.id.header_progress);
        // Hidden at start; hideProgress later uses INVISIBLE instead, which keeps the bar's space
        // in the layout.
        _viewProgress.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        final ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());

        _viewBackground.setBackgroundColor(manager.getColor(args, "header_background_color", 0));
        Drawable overlay = manager.getDrawable(args, "header_background_overlay");
        // A drawable with no intrinsic height would let the overlay collapse, so the default
        // header height is set as its minimum.
        if (overlay.getIntrinsicHeight() <= 0) {
            _viewBackgroundOverlay.setMinimumHeight(
                    getResources().getDimensionPixelSize(R.dimen.default_header_height));
        }
        _viewBackgroundOverlay.setBackgroundDrawable(overlay);
        _viewTitleText.setTextColor(
                manager.getColor(args, "header_title_text_color", Color.BLACK));
    }

    /**
     * Accepts a drawable but ignores it; titles here are text only.
     */
    public void setTitleDrawable(Drawable drawble) {}

    public void setTitleText(String text) {
        _viewTitleText.setText(text);
    }

    public String getTitleText() {
    	return _viewTitleText.getText().toString();
    }

    /**
     * Applies one visibility value (VISIBLE, INVISIBLE or GONE) to the background, overlay and
     * title together; the progress bar keeps its own state.
     */
    public void setVisiblity(int visiblity) {
        _viewBackgroundOverlay.setVisibility(visiblity);
        _viewBackground.setVisibility(visiblity);
        _viewTitleText.setVisibility(visiblity);
    }

    public void showProgress() {
        _viewProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        _viewProgress.setVisibility(View.INVISIBLE);
    }
}
