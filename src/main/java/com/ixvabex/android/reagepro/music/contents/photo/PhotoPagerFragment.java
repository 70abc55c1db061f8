/*
 * Pages through the photos of an RSS feed by pairing a thumbnail adapter with an item adapter
 * cloned from it and handing both to CustomizablePagerFragment.setAdapter. The thumbnail adapter
 * is either passed to the constructor or, when none is given, built in onCreate from the
 * "data_source" and "data_rss_category" arguments. Teardown disposes the cloned item adapter and a
 * thumbnail adapter built here, with false in onDestroyView and true in onDestroy, but never
 * disposes a thumbnail adapter passed in. removeCustomListKeyword strips a custom list keyword
 * from a title.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.os.Bundle;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePagerFragment;

import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class PhotoPagerFragment extends CustomizablePagerFragment{

    /**
     * Null when the no-argument constructor is used; compared against _thumbnailAdapter at
     * teardown to skip disposing an adapter passed in.
     */
    private final RssAdapter _originalThumbnailAdapter;
    private RssAdapter _thumbnailAdapter;
    private RssAdapter _itemAdapter;

    public PhotoPagerFragment() {
        super();
        _originalThumbnailAdapter = null;
    }

    public PhotoPagerFragment(RssAdapter thumbnailAdapter) {
        super();
        _originalThumbnailAdapter = thumbnailAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An adapter is built from the arguments only when none was passed in; category stays null
        // if "data_rss_category" is absent.
        if (_originalThumbnailAdapter == null) {
            String dataSource = getArguments().
                    getString("data_source");
            if (dataSource != null) {
                DataSourceManager.DataSourceInfo dataSourceInfo = DataSourceManager.getInstance(getActivity()).
                        getDataSourceInfo(dataSource);
                if (dataSourceInfo instanceof DataSourceManager.RssDataSourceInfo) {
                    String category = getArguments().
                            getString("data_rss_category");
                    _thumbnailAdapter = new PhotoAdapter(getActivity(), R.layout.contents_photo_thumbnail_tile_item,
                            ((DataSourceManager.RssDataSourceInfo)dataSourceInfo).getFeedUrls(), category, this);
                }
            }
        } else {
            _thumbnailAdapter = _originalThumbnailAdapter;
        }

        if (_thumbnailAdapter != null) {
            // The item adapter is always created here from the thumbnail adapter, so teardown
            // disposes it without condition.
            _itemAdapter =
                    _thumbnailAdapter.getCloneAdapter(R.layout.contents_photo_viewer_items, null, null, this);
            setAdapter(_thumbnailAdapter, _itemAdapter);
        }
    }

    public String removeCustomListKeyword(String origTitle) {
        if (origTitle != null) {
            ConfigurationManager.CustomListStyle[] customLists =
                    ConfigurationManager.parseCustomLists(getActivity(), getArguments());
            // The first keyword found in the title wins, and every literal occurrence of it is
            // removed; e.g. "Tour [A] photos [A]" with keyword "[A]" becomes "Tour  photos ",
            // since Pattern.quote makes the brackets literal and spaces are kept.
            for (ConfigurationManager.CustomListStyle customListStyle : customLists) {
                String keyword = customListStyle.getKeyword();
                int index = origTitle.indexOf(keyword);
                if (index != -1) {
                    String title = origTitle.replaceAll(Pattern.quote(keyword), "");
                    return title;
                }
            }
        }

        // A null title, or one containing no keyword, is returned unchanged.
        return origTitle;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A thumbnail adapter passed to the constructor is never disposed; only one built in
        // onCreate is.
        if (_thumbnailAdapter != null && _thumbnailAdapter != _originalThumbnailAdapter) {
            _thumbnailAdapter.dispose(false);
        }
        if (_itemAdapter != null) {
            _itemAdapter.dispose(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same ownership rule as onDestroyView, now passing true to dispose.
        if (_thumbnailAdapter != null && _thumbnailAdapter != _originalThumbnailAdapter) {
            _thumbnailAdapter.dispose(true);
        }
        if (_itemAdapter != null) {
            _itemAdapter.dispose(true);
        }
    }

}
