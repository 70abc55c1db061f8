/*
 * Builds the store screen as a row of tabs read from the fragment arguments. Each numbered items
 * entry becomes a tab button configured from its own Bundle. The tab's content is created lazily
 * by a factory that picks a track list, an album list or a video list from the entry's type. Every
 * list receives the same store key, which is taken from the arguments or else defaults to all. The
 * tab bar is hidden when there are fewer than two entries, and the first tab is shown only after
 * all tabs are added.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.garvebex.SPA000414.R;

public class StoreFragment extends CustomizableTabFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dereferenced at once, so the fragment must be created with an arguments Bundle.
        Bundle configuration = getArguments();

        //storeの呼び出し箇所を特定するキー
        final String storeKey;
        // An absent key falls back to "all".
        if (configuration.getString("contents_store_key") != null) {
            storeKey = configuration.getString("contents_store_key");
        } else {
            storeKey = "all";
        }

        //Load Buttons
        int buttonIndex = 0;
        // No upper bound: keys for indices 0, 1, 2 and so on come from JSONConverter.parseArrayKey
        // until the first index with no Bundle, so a gap at index 2 ends the loop and any later
        // entries are ignored.
        for (int i = 0; ; i++) {
            String key = JSONConverter.parseArrayKey("items", i);
            final Bundle itemConf = configuration.getBundle(key);

            if (itemConf == null) {
                break;
            } else {
                // ボタンの追加
                TabIndicatorView button = new TabIndicatorView(getActivity());
                button.setConfiguration(itemConf);

                // The factory captures this entry's itemConf and the shared storeKey, so each tab
                // builds its own list when TabHost asks for its content.
                addTab(button, new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        // The type is compared case-sensitively; a missing or unknown type yields
                        // an empty plain View.
                        String type = itemConf.getString("contents_store_item_type");

                        if ((type != null) && (type.equals("track"))) {
                            return new ContentsView(
                                    getActivity(),
                                    new MusicTracksAdapter(
                                            StoreFragment.this,
                                            R.layout.contents_store_track_list_item,
                                            -1L,
                                            storeKey));
                        } else if ((type != null) && (type.equals("album"))) {
                            // Album and video tabs share the adapter, layout and arguments, and
                            // differ only in the 15 or 16 passed to MusicAlbumsAdapter.
                            return new ContentsView(
                                    getActivity(),
                                    new MusicAlbumsAdapter(
                                            StoreFragment.this,
                                            new MusicData(getActivity()),
                                            R.layout.contents_store_album_list_item,
                                            false,
                                            -1L,
                                            15,
                                            storeKey));
                        } else if ((type != null) && (type.equals("video"))) {
                            return new ContentsView(
                                    getActivity(),
                                    new MusicAlbumsAdapter(
                                            StoreFragment.this,
                                            new MusicData(getActivity()),
                                            R.layout.contents_store_album_list_item,
                                            false,
                                            -1L,
                                            16,
                                            storeKey));
                        } else {
                            return new View(getActivity());
                        }
                    }
                });

                buttonIndex++;
            }
        }

        // With zero or one entry, the tab bar is hidden and only the content remains.
        if (buttonIndex < 2) {
            setTabVisibility(false);
        }

        showTab(0);
    }

    /**
     * List view whose configuration comes from the whole fragment arguments, not the tab's own
     * entry, so every tab's list takes the same styling.
     */
    private class ContentsView extends CustomizableListView {
        public ContentsView(Context context, ListAdapter adapter) {
            super(context);

            setConfiguration(StoreFragment.this.getArguments());
            setAdapter(adapter);
        }
    }
}
