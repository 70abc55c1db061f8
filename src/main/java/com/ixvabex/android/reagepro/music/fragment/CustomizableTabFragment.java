/*
 * Hosts a row of tabs over swipeable pages and styles it from configuration values looked up in
 * the fragment's arguments. onCreateView inflates the layout, sets the background color, overlay
 * and tab alignment, and decides whether tabs stretch to the parent width. Subclasses then call
 * addTab, which reads that decision, so tabs are added only after onCreateView. showTab and
 * getCurrentTab pass straight through to the tab host.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvabex.android.lib.widget.PagerTabHost;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.garvebex.SPA000414.R;

public abstract class CustomizableTabFragment extends CustomizableFragment {
    private PagerTabHost _tabHost;
    private View _viewBackground;
    private View _viewBackgroundOverlay;
    private TabWidget _viewTabs;
    /**
     * Set during onCreateView when tab_position is "fill"; addTab applies it to each indicator
     * added afterwards.
     */
    private boolean _fitToParentWidth = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        _viewBackground = view.findViewById(R.id.tab_background);
        _viewBackgroundOverlay = view.findViewById(R.id.tab_background_overlay);
        _viewTabs = (TabWidget) view.findViewById(android.R.id.tabs);
        _tabHost = (PagerTabHost) view.findViewById(android.R.id.tabhost);
        // TabHost needs setup before addTab so that its tab widget and content area are wired.
        _tabHost.setup();

        ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
        Bundle args = getArguments();

        _viewBackground.setBackgroundColor(manager.getColor(args, "tab_background_color", 0));
        Drawable overlay = manager.getDrawable(args, "tab_background_overlay");
        // A drawable with no intrinsic height, such as a plain color that reports -1, gives the
        // overlay no height of its own, so top padding of the default tab height keeps it visible.
        if (overlay.getIntrinsicHeight() <= 0) {
            _viewBackgroundOverlay.setPadding(
                    0, getResources().getDimensionPixelSize(R.dimen.default_tab_height), 0, 0);
        }
        _viewBackgroundOverlay.setBackgroundDrawable(overlay);

        // The default "fill" stretches tabs and leaves gravity alone; any other value is read
        // again as a gravity, centered by default.
        String position = manager.getString(args, "tab_position", "fill");
        if (position.equals("fill")) {
            _fitToParentWidth = true;
        } else {
            _viewTabs.setGravity(manager.getGravity(args, "tab_position", Gravity.CENTER));
        }
        _tabHost.setOnTouchListener(_tabHost.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name")));
        return view;
    }

    public void addTab(TabIndicatorView v, TabHost.TabContentFactory c) {
        if (_fitToParentWidth) {
            v.setFitToParentWidth();
        }
        // The tag is the host's child view count as text; tabs are selected by index through
        // showTab and getCurrentTab, not by this tag.
        _tabHost.addTab(Integer.toString(_tabHost.getChildCount()), v, c);
    }

    public void showTab(int index) {
        _tabHost.setCurrentTab(index);
    }

    public void setTabVisibility(boolean visible) {
        if (visible) {
            _viewBackground.setVisibility(View.VISIBLE);
        } else {
            _viewBackground.setVisibility(View.GONE);
        }
    }

    public int getCurrentTab() {
        return _tabHost.getCurrentTab();
    }
}
