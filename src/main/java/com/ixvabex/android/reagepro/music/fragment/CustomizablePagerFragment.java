/*
 * Shows pages in a tab host: each item of the content adapter becomes one tab, and the thumbnail
 * adapter provides that tab's indicator. Tabs are built only in onActivityCreated, so setAdapter
 * must be called before then. setPosition called earlier stores the index, which is applied once
 * the tabs exist. The thumbnail strip style comes from "pager_thumbnail_style". Whenever the tab
 * changes, the strip is scrolled so the selected thumbnail is visible.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvabex.android.lib.widget.PagerTabHost;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

public abstract class CustomizablePagerFragment extends CustomizableFragment {
    private Adapter _thumbnailAdapter;
    private Adapter _contentAdapter;

    private PagerTabHost _tabHost;
    private TabWidget _tabs;
    private HorizontalScrollView _viewThumbnail;

    /**
     * -1 until setPosition or a tab change stores an index; holds the position to apply when the
     * tab host does not exist yet.
     */
    private int _currentTab = -1;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_fragment,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        View view = getView();

        Bundle args = getArguments();
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

        final String thumbnailStyle = configurationManager.getString(args, "pager_thumbnail_style", "none");
        // "always" inflates a separate always-visible stub; every other value inflates the normal
        // stub, which fades for "tapping" and is hidden otherwise.
        if (thumbnailStyle.equals("always")) {
            ((ViewStub)view.findViewById(R.id.thumbnail_stab_always)).inflate();
            _viewThumbnail = (HorizontalScrollView)view.findViewById(R.id.thumbnail);
        } else {
            ((ViewStub)view.findViewById(R.id.thumbnail_stab)).inflate();
            _viewThumbnail = (HorizontalScrollView)view.findViewById(R.id.thumbnail);
            if (thumbnailStyle.equals("tapping")) {
                final Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_keep_state);
                final Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_keep_state);
                // Only the first fade-out waits 1000 ms; the touch handler resets the offset to 0,
                // so later fade-outs start immediately.
                animFadeOut.setStartOffset(1000);
                _viewThumbnail.startAnimation(animFadeOut);
                view.findViewById(R.id.thumbnail_frame).setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch(event.getAction()) {
                            // Pressing fades the strip in; lifting or cancelling fades it out
                            // again.
                            case MotionEvent.ACTION_DOWN:
                                _viewThumbnail.startAnimation(animFadeIn);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                animFadeOut.setStartOffset(0);
                                _viewThumbnail.startAnimation(animFadeOut);
                                break;
                        }
                        // Returning false leaves the touch unconsumed, so it still reaches the
                        // views underneath.
                        return false;
                    }
                });
            } else {
                // Any other value, including the default "none", keeps the strip's layout space
                // but makes it invisible.
                _viewThumbnail.setVisibility(View.INVISIBLE);
            }
        }

        _tabHost = (PagerTabHost)view.findViewById(android.R.id.tabhost);
        _tabs = (TabWidget)view.findViewById(android.R.id.tabs);

        // setup() runs before any tab is added.
        _tabHost.setup();

        Resources resource = getResources();
        int thumbnailWidth = resource.getDimensionPixelSize(R.dimen.rss_thumbnail_width);
        int thumbnailHeight = resource.getDimensionPixelSize(R.dimen.rss_thumbnail_height);


        if (_contentAdapter != null) {
            for (int i = 0; i < _contentAdapter.getCount(); ++i) {
                // Tabs are tagged with their index, for example "0", "1", "2".
                String tag = Integer.toString(i);
                FrameLayout layout = new FrameLayout(getActivity());
                if (_thumbnailAdapter != null) {
                    View img = _thumbnailAdapter.getView(i, null, null);
                    // Each thumbnail is forced to the rss_thumbnail dimensions, and the overlay
                    // drawable is drawn on top of it.
                    layout.addView(img,new ViewGroup.LayoutParams(thumbnailWidth,thumbnailHeight));

                    layout.setForeground(resource.getDrawable(R.drawable.thumbnail_overlay));
                }

                // A final copy of the loop index is captured by the factory below.
                final int position = i;
                _tabHost.addTab(tag,
                                     layout,
                                     new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            // Content views are created by the content adapter only when the tab
                            // host asks for that tab's content.
                            return _contentAdapter.getView(position,null,null);
                        }
                    });

            }

        }
        // Applies the position stored by setPosition now that the tabs exist.
        _tabHost.setCurrentTab(_currentTab);

        // Registered after the initial setCurrentTab; the posted Runnable below handles the scroll
        // for the initial tab.
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                _currentTab = _tabHost.getCurrentTab();
                scrollThumbnail(_currentTab);
            }
        });

        (new Handler()).post(new Runnable(){
            @Override
            public void run() {
                // Posted so that it runs after this method returns, giving layout a chance to
                // assign thumbnail positions and widths.
                scrollThumbnail(_currentTab);
            }
        });
    }

    public void setAdapter(Adapter thumbnail, Adapter contents) {
        _thumbnailAdapter = thumbnail;
        _contentAdapter = contents;
    }

    /**
     * Before onActivityCreated the tab host is null, so the index is only stored and applied
     * later.
     */
    public void setPosition(int position) {
        if (_tabHost != null) {
            _tabHost.setCurrentTab(position);
        } else {
            _currentTab = position;
        }
    }

    // 選択中のサムネイルが見えるようにスクロールする
    private void scrollThumbnail(int position) {
        // Reads _currentTab rather than the parameter; both callers pass _currentTab.
        View selectThumbnail = _tabs.getChildTabViewAt(_currentTab);
        if (selectThumbnail != null) {
            int viewableLeft = _viewThumbnail.getScrollX();
            int viewableRight = viewableLeft + _viewThumbnail.getWidth();
            // The visible range is scrollX to scrollX + width; with scrollX 100 and width 300, a
            // thumbnail at left 50 scrolls to 50, one ending at 450 scrolls to 150, and one fully
            // inside causes no scroll.
            if (selectThumbnail.getLeft() < viewableLeft) {
                _viewThumbnail.scrollTo(selectThumbnail.getLeft(),0);
            } else if (selectThumbnail.getRight() > viewableRight) {
                _viewThumbnail.scrollTo(selectThumbnail.getRight()-_viewThumbnail.getWidth(),0);
            }
        }
    }

    /**
     * Returns false by default; subclasses may override it.
     */
    public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
        return false;
    }
}
