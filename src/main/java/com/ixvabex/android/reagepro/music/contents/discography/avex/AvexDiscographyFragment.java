/*
 * Shows a discography as scrollable album lists, one per album type, plus pager pages that list
 * each album's tracks, by filling in the hooks of DiscographyFragment. Each list pages through
 * local album data LIMIT rows at a time by swapping in one larger cursor, not by appending rows. A
 * pull-to-refresh, or an empty list when it is created, starts an UpdateTask that clears cached
 * images for that type, downloads the disc list from the data source's feed URL and then ends the
 * refresh. Tasks are kept per type so that a new one cancels the old one, and onDestroy cancels
 * them all. Tapping a track that has a store number, a download store number or a trial opens a
 * track fragment through the hosting BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyFragment;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicTracksAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class AvexDiscographyFragment extends DiscographyFragment {
    private class AvexAlbumPagerAdapter extends AlbumPagerAdapter {
        /**
         * The pattern gives a zero-padded year.month.day string, and the fixed Locale.JAPAN keeps
         * the output the same whatever the device locale is.
         */
        private final SimpleDateFormat _formatReleaseDate = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

        AvexAlbumPagerAdapter(long num, int type) {
            super(num, R.layout.contents_avex_discography_album_pager_item, type);
        }

        AvexAlbumPagerAdapter(MusicAlbumsAdapter adapter) {
            super(adapter, R.layout.contents_avex_discography_album_pager_item);
        }

        @Override
        protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long num, String store) {
            return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, num, store);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View v = super.newView(context, cursor, viewGroup);
            // The click listener is attached here, in newView, so each pager page's track list
            // gets it once, when its view is inflated.
            final CustomizableWrapContentListView list = (CustomizableWrapContentListView)v.findViewById(R.id.music_album_tracks);
            list.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup viewGroup, View view, int pos) {
                    Cursor track = (Cursor)list.getAdapter().getItem(pos);
                    AvexDiscographyTrackFragment trackFragment = new AvexDiscographyTrackFragment();
                    int trackStoreNum = track.getInt(track.getColumnIndex(MusicData.TrackField.store_num.name()));
                    int downloadStoreNum = track.getInt(track.getColumnIndex(MusicData.TrackField.download_store_num.name()));
                    final String trial = track.getString(track.getColumnIndex(MusicData.TrackField.trial.name()));
                    // A track with no positive store number, no positive download store number and
                    // an empty or null trial has nothing to open, so the click is ignored.
                    if (trackStoreNum <= 0 && downloadStoreNum <= 0 && (trial == null || trial.length() == 0))
                        return;

                    Bundle extras = AvexDiscographyFragment.this.getArguments(); // reuse the parent arguments
                    extras.putLong("_track_id", track.getLong(track.getColumnIndex(MusicData.TrackField._id.name())));
                    extras.putString("_track_name", track.getString(track.getColumnIndex(MusicData.TrackField.name.name())));
                    extras.putInt("_track_store_num", trackStoreNum);
                    extras.putInt("_track_download_store_num", downloadStoreNum);
                    extras.putString("_track_trial", trial);
                    // The track keys are written into the bundle returned by this fragment's
                    // getArguments, so the track fragment also receives every original argument,
                    // such as data_source.
                    trackFragment.setArguments(extras);
                    BaseActivity act = ((BaseActivity)AvexDiscographyFragment.this.getActivity());
                    act.setContent(trackFragment, BaseActivity.DEFAULT_COMPONENTS);
                }
            });
            return v;
        }

        @Override
        protected String formatReleaseDate(Date date) {
            // The formatted date gets the suffix " in stores", giving for example "yyyy.MM.dd in
            // stores" with real digits in place of the letters.
            return _formatReleaseDate.format(date) + " in stores";
        }

        @Override
        protected void showBuyDialog(Context context, long number, String label) {
            // The buy event is sent to the tracker before the dialog opens, so it is counted even
            // if the user then closes the dialog.
            Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, label);
            AvexDiscographyStoreDialog.showAlbumBuyDialog(context, number, label);
        }

        @Override
        protected void showDownloadDialog(Context context, long number, String label) {
            Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, label);
            AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, number, label);
        }
    }

    private class AvexAlbumListView extends AlbumListView {

        /**
         * LIMIT is the page size. createMusicAlbumsAdapter uses it for the first query, and each
         * load-more asks for whole multiples of it.
         */
        public static final int LIMIT = 20;
        private int mPage = 1;
        /**
         * mCurrentCount starts at LIMIT on the assumption that the first query filled a whole
         * page, so a first load-more that returns no more than 20 rows ends paging.
         */
        private int mCurrentCount = LIMIT;
        /**
         * mHasNext is cleared when a load-more brings no new rows and set again only by
         * pull-to-refresh.
         */
        private boolean mHasNext = true;

        AvexAlbumListView(final int type) {
            super(R.layout.contents_avex_discography_album_list_item, type);
            this.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if ( mHasNext ) {
                        new AsyncTask<Void, Void, Cursor>() {
                            @Override
                            protected Cursor doInBackground(Void... voids) {
                                // This asks for every row up to the next page from offset 0, not
                                // just the next 20. With mPage at 1 it requests 40 rows and
                                // replaces the adapter's cursor with them.
                                return ((AvexMusicAlbumsAdapter)AvexAlbumListView.this.getAdapter()).newCursor(type, (mPage + 1) * LIMIT, 0);
                            }
                            @Override
                            protected void onPostExecute(Cursor cursor) {
                                // The adapter is swapped to null first to get the old cursor, and
                                // then to the new one. The old cursor is closed only after that,
                                // and only if it differs from the new one, so the adapter never
                                // holds a closed cursor.
                                Cursor oldCursor = ((AvexMusicAlbumsAdapter)AvexAlbumListView.this.getAdapter()).swapCursor(null);
                                ((AvexMusicAlbumsAdapter)AvexAlbumListView.this.getAdapter()).swapCursor(cursor);
                                if (oldCursor != null && oldCursor != cursor)
                                    oldCursor.close();
                                int count = cursor.getCount();
                                // The list can only grow, so a count no larger than the last one
                                // means the source has no more rows. Loading then stops until a
                                // pull-to-refresh.
                                // For example, if 40 rows are asked for and 33 come back,
                                // mCurrentCount becomes 33; asking for 60 and still getting 33
                                // ends paging.
                                if (count <= mCurrentCount)
                                    mHasNext = false;
                                else {
                                    mCurrentCount = count;
                                    mPage++;
                                }
                                AvexAlbumListView.this.onLoadMoreComplete();
                            }
                            @Override
                            protected void onCancelled() {
                                // A cancelled load still has to end the load-more state, or the
                                // list's footer indicator would stay on.
                                AvexAlbumListView.this.onLoadMoreComplete();
                            }
                        }.execute();
                    }
                    else
                        AvexAlbumListView.this.onLoadMoreComplete();
                }
            });
        }

        @Override
        protected DiscographyDetailFragment onCreateDiscographyDetailFragment(long num, String label, String type, Bundle args) {
            return AvexDiscographyDetailFragment.newFragment(num, label, type, AvexMusicData.getInstance(getContext()), args);
        }
    }

    private class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private AvexAlbumListView mListView;
        private DataSourceManager.AvexMusicDataSourceInfo mDataSource;
        private int mType;

        UpdateTask(Context context, AvexAlbumListView listView, DataSourceManager.AvexMusicDataSourceInfo dataSource, int type) {
            this.mContext = context;
            this.mListView = listView;
            this.mDataSource = dataSource;
            this.mType = type;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The cancellation checks between steps let a task replaced by runUpdateTask or
            // stopped in onDestroy skip the image clearing and the download.
            if ( this.isCancelled() ) return 0;

            // clear cached images.
            AvexMusicData.getInstance(this.mContext).clearAllImage(this.mType);

            if ( this.isCancelled() ) return 0;

            // get discography list
            AvexDiscListDownloadTask task = new AvexDiscListDownloadTask(
                    this.mContext
                    , AvexMusicData.getDownloadSiteNames(this.mContext)
            );
            // The download task runs here on this background thread and returns an Integer, which
            // becomes this task's result. onPostExecute does not use it.
            return task.execute(this.mDataSource.getFeedUrl());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // After cancel, AsyncTask calls onCancelled instead of this method, so an older task
            // that was replaced never ends the refresh of the newer one. The detach check avoids
            // touching a list whose fragment has left its activity.
            if ( this.isCancelled() || AvexDiscographyFragment.this.isDetached() ) return;
            this.mListView.onRefreshComplete();
        }
    }

    /**
     * mUpdateTasks is keyed by album type. runUpdateTask keeps only the latest task for each type,
     * and the map is never cleared.
     */
    private SparseArray<UpdateTask> mUpdateTasks = new SparseArray<UpdateTask>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mUpdateTasks != null ) {
            for(int i = 0; i < mUpdateTasks.size(); i++) {
                int key = mUpdateTasks.keyAt(i);
                UpdateTask task = mUpdateTasks.get(key);
                if ( task != null )
                    task.cancel(false);
            }
        }
    }

    @Override
    protected AlbumListView createAlbumListView(final int type) {
        final AvexAlbumListView listView = new AvexAlbumListView(type);
        // The data source is looked up by the "data_source" argument and cast to the Avex info
        // type, so a source of any other type makes this cast fail.
        final DataSourceManager.AvexMusicDataSourceInfo info
                = (DataSourceManager.AvexMusicDataSourceInfo)DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh allows paging again. mPage and mCurrentCount are left as they were.
                listView.mHasNext = true;
                runUpdateTask(getActivity(), listView, info, type);
            }
        });
        // An empty adapter means nothing is stored locally for this type yet, so the refresh
        // indicator is shown and the download starts without waiting for a pull.
        if ( listView.getAdapter().getCount() == 0 ) {
            listView.setRefreshing();
            runUpdateTask(this.getActivity(), listView, info, type);
        }

        return listView;
    }

    @Override
    protected MusicAlbumsAdapter createMusicAlbumsAdapter(int layout, boolean isDetail, long id, int type, String store) {
        // Every album list starts with LIMIT rows from offset 0, which matches the initial
        // mCurrentCount of AvexAlbumListView.
        return new AvexMusicAlbumsAdapter(this, layout, false, -1L, type, null, AvexAlbumListView.LIMIT, 0);
    }

    @Override
    protected AlbumPagerAdapter createAlbumPagerAdapter(MusicAlbumsAdapter adapter) {
        return new AvexAlbumPagerAdapter(adapter);
    }

    private void runUpdateTask(Context context, AvexAlbumListView listView, DataSourceManager.AvexMusicDataSourceInfo source, int type) {
        // Cancelling the running task for the same type first means two downloads for one type do
        // not both end the same list's refresh.
        if ( this.mUpdateTasks.get(type) != null ) {
            this.mUpdateTasks.get(type).cancel(false);
        }
        UpdateTask task = new UpdateTask(context, listView, source, type);
        task.execute();
        // The new task replaces the old one in the map after it starts, so onDestroy can find and
        // cancel it.
        this.mUpdateTasks.put(type, task);
    }
}
