/*
 * Lists genres from the "items" entries of the arguments, and opening a genre shows an album
 * fragment with that genre's data source. A pull to refresh runs a background task. Online, it
 * downloads the configuration and parses this fragment's arguments from it; offline, it reuses the
 * current arguments. Every display goes through showLinkList, which keeps one adapter, clears it
 * and refills it from the argument Bundle that ActionManager returns for this fragment.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

/**
 * 新avexレーベル商品情報
 *
 */
public class NewAvexDiscographyFragment extends CustomizablePullToRefreshListFragment {

    /**
     * ジャンルアダプター
     */
    private NewAvexDiscographyGenreAdapter mAdapter = null;

    /**
     * テキストカラー
     */
    private int mTextColor;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configurationManager
                = ConfigurationManager.getInstance(getActivity());

        final Bundle arguments = getArguments();

        // フォントカラー
        mTextColor = configurationManager.getColor(arguments, "text_color", Color.BLACK);

        final PullToRefreshListView listView = getPullToRefreshListView();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The activity is captured when the refresh starts so the background thread does
                // not call getActivity itself.
                final BaseActivity activity = (BaseActivity) getActivity();
                new AsyncTask<Void, Void, Bundle>() {

                    @Override
                    protected Bundle doInBackground(Void... params) {
                        Bundle newArgument = null;
                        if (Util.isNetworkConnected(activity)) {
                            String configuration =
                                    ConfigurationManager.getInstance(activity).
                                        downloadConfiguration();
                            ActionManager actionManager = ActionManager.getInstance(activity);
                            newArgument = actionManager.parseActionArg(activity, configuration,
                                    NewAvexDiscographyFragment.this);
                        } else {
                            // Offline, the refresh just redisplays the current arguments.
                            newArgument = arguments;
                        }
                        return newArgument;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        // The refresh indicator is stopped first so it never stays spinning, even
                        // when the fragment has lost its activity and the redraw is skipped.
                        listView.onRefreshComplete();
                        if (getActivity() == null) {
                            return;
                        }

                        showLinkList(result);
                    }

                }.execute((Void)null);
            }
        });

        // Shows the initial list from the arguments without waiting for a refresh.
        showLinkList(arguments);
    }

    /**
     * 設定のitemsからジャンル一覧を表示する
     *
     * @param arguments 表示に使う引数
     */
    private void showLinkList(Bundle arguments) {
        // The adapter is created and attached once; later calls reuse it and only replace its
        // entries.
        if (mAdapter == null) {
            mAdapter = new NewAvexDiscographyGenreAdapter(
                    (BaseActivity)getActivity(),
                    R.layout.contents_generic_icon_label_group_info_item,
                    mTextColor);
            setListAdapter(mAdapter);
        }
        mAdapter.clearAllGenre();

        // The Bundle actually read is whatever ActionManager caches for this fragment and the
        // given arguments, not necessarily the given Bundle itself.
        Bundle latestArgument = ActionManager.getInstance(getActivity()).
                getCachedArgument(this, arguments);

        int index = 0;
        // Reads the "items" entries in index order (0, 1, 2, ...) until one is missing. Entries 0,
        // 1 and 3 would show only 0 and 1.
        while (true) {
            String itemKey = JSONConverter.parseArrayKey("items", index++);
            Bundle itemArgument = latestArgument.getBundle(itemKey);
            if (itemArgument == null) {
                break;
            }

            mAdapter.addGenre(itemArgument);
        }

        // The adapter's add and clear methods do not notify the list, so this single call redraws
        // all the rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        NewAvexDiscographyAlbumFragment createdFragment
                = new NewAvexDiscographyAlbumFragment();

        // The adapter index is position minus one, so list position 1 maps to the first genre;
        // this relies on one header row before the genres.
        NewAvexDiscographyGenreAdapter.GenreInfo genre =
                (NewAvexDiscographyGenreAdapter.GenreInfo)mAdapter.getItem(position - 1);

        // The shared arguments Bundle is changed in place, so this fragment's arguments also keep
        // the last chosen data source.
        Bundle arguments = getArguments();
        arguments.putString("_data_source", genre.dataSource);
        createdFragment.setArguments(arguments);

        ((BaseActivity)getActivity()).setContent(createdFragment);
    }

}
