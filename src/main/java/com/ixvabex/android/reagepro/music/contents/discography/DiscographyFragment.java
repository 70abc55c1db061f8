/*
 * Builds a tabbed discography screen whose tabs come from a configuration Bundle.
 * onActivityCreated reads style values into fields, then walks the numbered item bundles and adds
 * one tab for each. Each tab's content factory picks an album list, a track list or an empty view
 * from the item's type string. Album rows open a detail fragment, and track rows open a pager on
 * the track's album; both hand the new fragment, with this fragment's arguments, to the hosting
 * BaseActivity. The pager adapter styles each page from the fields read in onActivityCreated, so
 * those must be set before any page view is made, and the selected tab index is saved in onPause
 * and reapplied on resume.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.garvebex.SPA000414.R;

/**
 * ディスコグラフィーを表示する Fragment。
 */
public class DiscographyFragment extends CustomizableTabFragment {

    /**
     * Index of the selected tab, held only in this instance and not in saved state; written in
     * onPause and passed to showTab in onActivityCreated and onResume.
     */
    private int _currentTab = 0;

    /**
     * Style values for album pager pages, filled from configuration in onActivityCreated and read
     * by AlbumPagerAdapter.newView; until then the drawables and strings are null and the colors
     * 0.
     */
    private Drawable _albumPagerHeaderBackground;
    private Drawable _albumPagerTracksBackground;
    private int _albumPagerTracksTextColor;
    private String _albumPagerTracksText;
    private Drawable _albumPagerDescriptionBackground;
    private int _albumPagerDescriptionTextColor;
    private String _albumPagerDescriptionText;
    private Drawable _albumPagerDescriptionContentBackground;

    /**
     * Album adapter bound to a pager item layout; the id/type constructors build a fresh MusicData
     * from the activity, while the copy constructors reuse an existing album adapter with a
     * different layout.
     */
    public class AlbumPagerAdapter extends MusicAlbumsAdapter {
        AlbumPagerAdapter(long id, int type) {
        	super(DiscographyFragment.this, new MusicData(getActivity()), R.layout.contents_discography_album_pager_item, true, id, type, null);
        }

        protected AlbumPagerAdapter(long id, int layoutId, int type) {
            super(DiscographyFragment.this, new MusicData(getActivity()), layoutId, true, id, type, null);
        }

        AlbumPagerAdapter(MusicAlbumsAdapter src) {
        	super(src, R.layout.contents_discography_album_pager_item, true);
        }

        protected AlbumPagerAdapter(MusicAlbumsAdapter src, int layoutId) {
            super(src, layoutId, true);
        }

        /**
         * 設定を反映したビューのインスタンスを生成します
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The base adapter inflates the row; every lookup below assumes the chosen layout
            // holds that id, since a missing one makes findViewById return null and the call on it
            // throw.
            View view = super.newView(context, cursor, parent);

            // フレーム設定追加
            CustomizableBabelView trackFrame = (CustomizableBabelView)
                    view.findViewById(R.id.discography_tracks_frame);
            // Both frames take the fragment's own arguments, so every page shares one style
            // configuration rather than a per-item one.
            trackFrame.setConfiguration(getArguments());

            TextView tracks = (TextView) view.findViewById(R.id.discography_tracks);
            tracks.setBackgroundDrawable(_albumPagerTracksBackground);
            tracks.setText(_albumPagerTracksText);
            tracks.setTextColor(_albumPagerTracksTextColor);

            // フレーム設定追加
            CustomizableBabelView descFrame = (CustomizableBabelView)
                    view.findViewById(R.id.discography_description_frame);
            descFrame.setConfiguration(getArguments());

            TextView desc = (TextView) view.findViewById(R.id.discography_description);
            desc.setBackgroundDrawable(_albumPagerDescriptionBackground);
            desc.setText(_albumPagerDescriptionText);
            desc.setTextColor(_albumPagerDescriptionTextColor);

            View header = view.findViewById(R.id.discography_header);
            header.setBackgroundDrawable(_albumPagerHeaderBackground);

            View desc_content = view.findViewById(R.id.music_album_description);
            desc_content.setBackgroundDrawable(_albumPagerDescriptionContentBackground);

            return view;
        }
    }

    /**
     * Override point for subclasses that need a different pager adapter; by default it wraps the
     * given album adapter in the pager item layout.
     */
    protected AlbumPagerAdapter createAlbumPagerAdapter(MusicAlbumsAdapter adapter) {
        return new AlbumPagerAdapter(adapter);
    }

    /**
     * Base for tab contents: a pull-to-refresh list configured from the fragment arguments, which
     * keeps its own reference to the adapter it was given.
     */
    private class ContentsView extends CustomizableLoadMorePullToRefreshListView {
        private final ListAdapter _adapter;

        public ContentsView(ListAdapter adapter) {
            super(getActivity());

            _adapter = adapter;
            setConfiguration(getArguments());
            setAdapter(adapter);
        }

        /**
         * Returns the adapter stored by the constructor, so callers get the cursor adapter that
         * was passed in.
         */
        public ListAdapter getAdapter() {
            return _adapter;
        }
    }

    /**
     * Album tab; the int type goes straight to createMusicAlbumsAdapter and chooses which albums
     * are listed, and the one-argument constructor uses the album list row layout.
     */
    public class AlbumListView extends ContentsView {
        AlbumListView(int type) {
            this(R.layout.contents_discography_album_list_item, type);
        }

        protected AlbumListView(int layoutId, int type) {
            // createMusicAlbumsAdapter is called during this constructor, so an override runs
            // while the list view is still being built.
            super(createMusicAlbumsAdapter(layoutId, false, -1, type, null));

            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Example: with 10 album rows and one footer the count is 11, so positions 10
                    // and above return early and rows 0 to 9 go on.
                    ListView lv = (ListView) getRefreshableView();
                    // The load-more footer row comes after the adapter items.
                    if (position >= lv.getCount() - lv.getFooterViewsCount()) {
                        return;
                    }
                    Cursor c = (Cursor) lv.getAdapter().getItem(position);

                    // The album id comes from the cursor row, while title and label are read back
                    // from the row's visible TextViews, so they are exactly what the list shows.
                    long albumId = c.getLong(c.getColumnIndex(MusicData.AlbumField._id.getName()));
                    String title = ((TextView) view.findViewById(R.id.music_album_name)).getText().toString();
                    String label = ((TextView) view.findViewById(R.id.custom_list_label)).getText().toString();

                    // The detail page receives this fragment's arguments as its configuration and
                    // replaces the current content; the cast requires the host to be a
                    // BaseActivity.
                    DiscographyDetailFragment fragment = onCreateDiscographyDetailFragment(albumId, title, label, getArguments());
                    ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
                }
            });
        }

        /**
         * Override point to supply another detail fragment; the default builds one with a fresh
         * MusicData from the view's context.
         */
        protected DiscographyDetailFragment onCreateDiscographyDetailFragment(
                long albumId, String title, String label, Bundle configuration) {
            return DiscographyDetailFragment.newFragment(
                    albumId, title, label, new MusicData(getContext()), configuration);
        }
    }

    protected AlbumListView createAlbumListView(int type) {
        return new AlbumListView(type);
    }

    protected MusicAlbumsAdapter createMusicAlbumsAdapter(int layoutId, boolean pager, long id, int type, String limit) {
    	return new MusicAlbumsAdapter(DiscographyFragment.this, new MusicData(getActivity()), layoutId, false, -1, type, null);
    }


    /**
     * Track tab: a track list with pull-to-refresh turned off, where tapping a track opens the
     * album pager on that track's album.
     */
    protected class TrackListView extends ContentsView {
        public TrackListView() {
            super(new MusicTracksAdapter(DiscographyFragment.this, R.layout.contents_discography_track_list_item, -1, null));

            setMode(PullToRefreshBase.Mode.DISABLED);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    ListView lv = (ListView) getRefreshableView();
                    // Same footer guard as the album list, so a tap on the load-more row never
                    // reads the cursor.
                    if (pos >= lv.getCount() - lv.getFooterViewsCount()) {
                        return;
                    }
                    Cursor c = (Cursor) lv.getAdapter().getItem(pos);

                    // push content
                    long albumId = c.getLong(
                            c.getColumnIndex(MusicData.TrackField.album_id.getName()));
                    DiscographyAlbumPagerFragment fragment = new DiscographyAlbumPagerFragment();
                    fragment.setArguments(getArguments());

                    MusicAlbumsAdapter adapter = new AlbumPagerAdapter(albumId, 0xFF);
                    fragment.setAdapter(null, adapter);
                    ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
                }
            });
        }
    }

    protected TrackListView createTrackListView() {
        return new TrackListView();
    }

    /**
     * The style fields filled here are read later when pager pages are built, so this must run
     * before any page view is created.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        Bundle arguments = getArguments();


        _albumPagerHeaderBackground = config.getDrawable(arguments,
                "contents_discography_header_background");
        _albumPagerTracksBackground = config.getDrawable(arguments,
                "contents_discography_tracks_background");
        _albumPagerTracksTextColor = config.getColor(arguments,
                "contents_discography_tracks_text_color", 0xFF000000);
        _albumPagerTracksText = config.getString(arguments,
                "contents_discography_tracks_text", "Tracks");
        _albumPagerDescriptionBackground = config.getDrawable(arguments,
                "contents_discography_description_background");
        _albumPagerDescriptionTextColor = config.getColor(arguments,
                "contents_discography_description_text_color", 0xFF000000);
        _albumPagerDescriptionText = config.getString(arguments,
                "contents_discography_description_text", "About");
        _albumPagerDescriptionContentBackground = config.getDrawable(arguments,
                "contents_discography_description_content_background");

        // Reads item bundles in index order until the first missing one, so count ends as the
        // number of tabs added; a gap ends the list, e.g. items 0, 1 and 3 give two tabs and count
        // 2.
        int count = 0;
        for (; ; ++count) {
            String itemKey = JSONConverter.parseArrayKey("items", count);
            final Bundle itemConfig = arguments.getBundle(itemKey);
            if (itemConfig == null) {
                break;
            }

            TabIndicatorView tabIndicator = new TabIndicatorView(getActivity());
            tabIndicator.setConfiguration(itemConfig);

            // Content is built lazily when the tab host asks the factory for it; itemConfig is
            // captured as a final per iteration, so each tab reads its own item.
            addTab(tabIndicator, new TabHost.TabContentFactory() {
                public View createTabContent(String tag) {
                    // Type strings map to album list types as album 2, single 1, video 16 and
                    // other 32; track gives the track list, and a missing or unknown type gives an
                    // empty View.
                    String type = itemConfig.getString("contents_discography_item_type");

                    if (type != null && type.equals("album")) {
                        return createAlbumListView(2);
                    } else if (type != null && type.equals("single")) {
                        return createAlbumListView(1);
                    } else if (type != null && type.equals("track")) {
                        return createTrackListView();
                    } else if (type != null && type.equals("video")) {
                        return createAlbumListView(16);
                    } else if (type != null && type.equals("other")) {
                        return createAlbumListView(32);
                    }

                    return new View(getActivity());
                 }
            });
        }

        // With exactly one item, count is 1 and its content shows with no tab bar; zero items also
        // hides the bar.
        if (count < 2) {
            /* Hide TabContainer if fewer than two tabs are supplied */
            setTabVisibility(false);
        }

        showTab(_currentTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reselects the tab remembered in onPause when the fragment comes back.
        showTab(_currentTab);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Captured on the way out so the next onResume can reselect the same tab.
        _currentTab = getCurrentTab();
    }
}
