/*
 * Album detail page that looks up its album row when the view is created, starts the album's store
 * link, and launches a background task. That task fetches the disc detail and playlist from URLs
 * built from the data source feed and the album code, then reloads the page when it finishes. A
 * progress dialog appears only when the stored row lacks store counts or tracks, and onDestroy
 * cancels the task and closes that dialog. It also supplies its own track adapter, a dotted
 * release-date format, tracked buy and download dialogs, and a track click that opens a track page
 * when the track can be bought, downloaded or previewed.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicTracksAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

/**
 * Avex版 ディスコグラフィー詳細ページ
 */
public class AvexDiscographyDetailFragment extends DiscographyDetailFragment {

	/**
	 * Formats as a four-digit year, month and day separated by dots, with month and day
	 * zero-padded to two digits.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Task started by onCreateView when the album row exists; kept so onDestroy can cancel it and
	 * close its dialog.
	 */
	private AdditionalDataDonwloadTask mDownloadTask;

	/**
	 * 新しいインスタンスを生成します。
	 *
	 * @param albumId アルバムID
	 * @param title アルバムのタイトル
	 * @param label アルバムのレーベル
	 * @param data {@link MusicData} のインスタンス
	 * @return 生成された {@link AvexDiscographyDetailFragment} のインスタンス
	 */
	public static AvexDiscographyDetailFragment newFragment(
			long albumId, String title, String label, MusicData data, Bundle fragmentArgs) {
		AvexDiscographyDetailFragment fragment = new AvexDiscographyDetailFragment();
		fragment.setMusicData(data);

		// These keys go into the caller's Bundle object itself, which then becomes the new
		// fragment's arguments, so the caller's Bundle carries them too.
		fragmentArgs.putLong("_album_id", albumId);
		fragmentArgs.putString("_title_override", title);
		fragmentArgs.putString("_custom_label", label);

		fragment.setArguments(fragmentArgs);
		return fragment;
	}

	private void initAlbumStoreLink(long albumId) {
		getMusicData().initAlbumStoreLink(albumId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent view is built first; the album lookup below only adds background work and
		// returns that same view.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		Cursor albumCursor = null;

		try {
			albumCursor = queryAlbum();
			// An empty cursor starts no task, so mDownloadTask stays null and no reload happens.
			if (albumCursor.moveToFirst()) {
				initAlbumStoreLink(albumCursor.getLong(albumCursor.getColumnIndex(MusicData.AlbumField._id.name())));

				// The source name comes from the "data_source" argument; the cast requires that
				// source's info to be the subclass that has a feed URL.
				DataSourceManager.AvexMusicDataSourceInfo avexDataSourceInfo = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));

				String code = albumCursor.getString(albumCursor.getColumnIndex(MusicData.AlbumField.code.name()));
	            // The detail URL swaps the list file name for a per-disc file, e.g. a feed ending
	            // in disc_list.xml with code X12 ends in disc/X12.xml; a feed without that name is
	            // left unchanged.
	            String discDetailUrl = avexDataSourceInfo.getFeedUrl().replace("disc_list.xml", "disc/" + code + ".xml");
	            String playlistUrl = Util.createMusicURL(avexDataSourceInfo.getFeedUrl(), code);

	            // The dialog flag is read from the row before the cursor closes; parameters go in
	            // the order code, detail URL, playlist URL, which doInBackground reads as params
	            // 0, 1 and 2.
	            mDownloadTask = new AdditionalDataDonwloadTask(isAdditionalDataMissing(albumCursor));
	            mDownloadTask.execute(new String[] {code, discDetailUrl, playlistUrl});
			}
			
		} finally {
			// Closed in finally so the cursor is released whether or not the lookup or the task
			// start throws.
			if(albumCursor != null) {
				albumCursor.close();
			}
		}
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mDownloadTask != null) {
			// cancel(false) does not interrupt doInBackground, and a cancelled AsyncTask skips
			// onPostExecute, so the dialog that method would have closed is dismissed here.
			mDownloadTask.cancel(false);
			if (mDownloadTask.mProgressDialog != null && mDownloadTask.mProgressDialog.isShowing()) {
				mDownloadTask.mProgressDialog.dismiss();
			}
			mDownloadTask = null;
		}
	}

	/**
	 * アルバムの追加データが不足しているかをチェックする。<br>
	 * ストア数とダウンロードストア数が共に0、またはトラック数が0の場合に不足とみなす。
	 *
	 * @param cursor DBから取得したディスコグラフィーのカーソル
	 * @return 追加データの取得が必要な時はtrue
	 */
	private boolean isAdditionalDataMissing(Cursor cursor) {
		// Example: store 0, download store 0 and tracks 12 give true; store 3 and tracks 0 give
		// true; store 0, download store 2 and tracks 5 give false.
		int storeNum = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.store_num.name()));
		int dsStoreNum = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.download_store_num.name()));
		int trackNum = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.track_num.name()));

		return (storeNum == 0 && dsStoreNum == 0) || (trackNum == 0);
	}

	@Override
	protected MusicTracksAdapter createMusicTracksAdapter(
			Fragment fragment, long albumId, String orderBy) {
		// Supplies the track adapter and row layout used by this page in place of the parent's.
		return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, albumId, orderBy);
	}

	@Override
	protected String formatReleaseDate(Date date) {
		return FORMAT_RELEASE_DATE.format(date);
	}


	@Override
	protected void showBuyDialog(Context context, long albumId, String name) {
		// The event is recorded with the album name before the store dialog opens; the download
		// dialog below does the same with the download event.
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, name);
		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, name);
	}

	@Override
	protected void showDownloadDialog(Context context, long albumId, String name) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, name);
		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, name);
	}

	@Override
	protected void onTrackItemClick(CustomizableWrapContentListView parent, View v, int position) {
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

		// initialize fragment and related argument
		AvexDiscographyTrackFragment fragment = new AvexDiscographyTrackFragment();
		// A track opens its page only when a store count is positive or a non-empty trial string
		// exists; otherwise the click does nothing.
		int storeNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.store_num.name()));
		int dsStoreNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.download_store_num.name()));
		String trial = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.trial.name()));

		if (storeNum > 0 || dsStoreNum > 0 || (trial != null && trial.length() != 0)) {
			// The keys are written into this fragment's own arguments Bundle, which then also
			// becomes the track fragment's arguments, so both hold the same object and the last
			// clicked track's values.
			Bundle bundle = getArguments();
			bundle.putLong("_track_id", cursor.getLong(cursor.getColumnIndex(MusicData.TrackField._id.name())));
			bundle.putString("_track_name", cursor.getString(cursor.getColumnIndex(MusicData.TrackField.name.name())));
			bundle.putInt("_track_store_num", storeNum);
			bundle.putInt("_track_download_store_num", dsStoreNum);
			bundle.putString("_track_trial", trial);

			fragment.setArguments(bundle);

			((BaseActivity) this.getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	/**
	 * Runs the extra downloads off the main thread and reloads the page once they finish, unless
	 * the task was cancelled or the fragment was detached.
	 */
	private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog mProgressDialog = null;
		private boolean mIsShowProgressDialog = true;

		AdditionalDataDonwloadTask(boolean isShowProgressDialog) {
			mIsShowProgressDialog = isShowProgressDialog;
		}

		@Override
		protected void onPreExecute() {
			if (mIsShowProgressDialog) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Loading...");
				// Cancelling the dialog cancels the task too, so onPostExecute and its reload are
				// skipped.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(false);
						dialog.dismiss();
					}
				});

				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// Cancellation is checked before each step, and the music list download starts only if
			// no cancel came after the disc detail step; both downloads use the album code in
			// params 0.
			if (!isCancelled()) {
				AvexDiscDetailDownloadTask discDetailTask = new AvexDiscDetailDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
				discDetailTask.execute(params[0], params[1]);

				if (!isCancelled()) {
					AvexMusicListDownloadTask musicListTask = new AvexMusicListDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
					musicListTask.execute(params[0], params[2]);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// Skips the reload when the task was cancelled from the dialog or the fragment has
			// been detached.
			if (!isCancelled() && !isDetached()) {
				reloadData();
			}
		}
	}

}
