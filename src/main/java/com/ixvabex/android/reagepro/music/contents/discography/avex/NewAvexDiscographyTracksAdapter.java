/*
 * Adapts a list of Music tracks for a list view, with one inflated row per track and a reused view
 * holder. Each row shows "music/artist", or just the music name, and always hides the trial icon.
 * The next arrow shows only when the track has a trial id or at least one download store.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask.Music;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class NewAvexDiscographyTracksAdapter extends BaseAdapter {

	private Context mContext;

	private List<Music> mTracks = new ArrayList<Music>();
	private int mTextColor;

	public NewAvexDiscographyTracksAdapter(Context context, List<Music> tracks, int textColor) {

		mContext = context;

		// The list is kept by reference, so later changes the caller makes to it show up on the
		// next redraw.
		mTracks = tracks;
		mTextColor = textColor;
	}

	public int getCount() {

		return mTracks.size();
	}

	/**
	 * Swaps the backing list without notifying observers; the list view picks up the change once
	 * notifyDataSetChanged is called.
	 */
	public void setItems(List<Music> items) {
		mTracks = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		ViewHolder holder;
		// A null convertView means a fresh row: it is inflated and its child views are cached in a
		// holder stored as the tag. Recycled rows reuse that holder.
		if ( view == null ) {

			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.contents_avex_new_discography_track_list_item, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.trial = (ImageView) view.findViewById(R.id.trial);
			holder.nextArrow = (ImageView) view.findViewById(R.id.customizable_list_item_next_arrow);

			// The text color is applied only at inflation; recycled rows keep it because every row
			// uses the same color.
			holder.title.setTextColor(mTextColor);

			view.setTag(holder);
		} else {

			holder = (ViewHolder) view.getTag();
		}

		Music track = mTracks.get(position);
		
		// For example, music "Song" with artist "Band" shows "Song/Band"; a null or empty artist
		// shows "Song" alone.
		if ( !TextUtils.isEmpty( track.getArtistName() ) ) {//アーティスト情報があった場合

			holder.title.setText( track.getMusicName() + "/" + track.getArtistName() );
		}
		else {

			holder.title.setText( track.getMusicName() );
		}
		
		// Hidden on every row, whatever hasTrial returns.
		holder.trial.setVisibility(View.GONE);
		holder.nextArrow.setVisibility(hasNext(track) ? View.VISIBLE : View.GONE);

		return view;
	}

	public Object getItem(int position) {

		return mTracks.get(position);
	}

	public long getItemId(int position) {

		// The row position doubles as its id, so ids do not stay with a track when the list
		// changes.
		return position;
	}

	private static boolean hasTrial( Music track ) {
		
		return !TextUtils.isEmpty( track.getTrial() );
	}
	
	private static boolean hasNext( Music track ) {

		return hasTrial(track) || hasDownloadStore(track);
	}

	/**
	 * True when the first inner array of the download-store array is non-empty. The track must
	 * return a non-null array with at least one row.
	 */
	private static boolean hasDownloadStore( Music track ) {

		String[][] downloadStoreArray = track.getDownloadStoreArray();
		return downloadStoreArray[0].length > 0;
	}

	private class ViewHolder {

		TextView title;
		ImageView trial;
		ImageView nextArrow;
	}
}
