/*
 * Extends MusicTracksAdapter by adding a next arrow to each track row. The constructor loads the
 * arrow drawable from ConfigurationManager using the fragment's arguments. createViewHolder
 * supplies a holder subclass with an arrow field, and newView lets the base class build the row
 * before it fills that field. The arrow is hidden for tracks with no store, no download store and
 * no trial.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

/**
 * AvexMusicTracksAdapter
 *
 */
public class AvexMusicTracksAdapter extends MusicTracksAdapter 
{
	
	private Drawable _dNextArrow;
	
    public AvexMusicTracksAdapter(Fragment fragment, int layout, long albumId, String store) {
        super(fragment, layout, albumId, store);
        ConfigurationManager cm = ConfigurationManager.getInstance(fragment.getActivity());
        Bundle bundle = fragment.getArguments();
        // With a null default, a configuration without list_item_next_arrow leaves the arrow
        // ImageView with no drawable.
        _dNextArrow = cm.getDrawable(bundle, "list_item_next_arrow", null);
    }
    
	@Override
	protected ViewHolder createViewHolder() {
		// newView casts the row's tag to AvexViewHolder, which relies on the base class tagging
		// rows with the holder made here.
		return new AvexViewHolder();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		
		AvexViewHolder h = (AvexViewHolder)v.getTag();
		h.nextArrow = (ImageView)v.findViewById(R.id.music_track_next_arrow);
		h.nextArrow.setImageDrawable(_dNextArrow);
		
		// Visibility is set only in newView, from the row the view is created for; for example
		// store 0, download 0 and an empty trial make it INVISIBLE, keeping its space, while store
		// 1 leaves it shown.
		int trackStoreNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.store_num.name()));
		int trackDownloadNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.download_store_num.name()));
		String trial = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.trial.name()));
		if ((trackStoreNum <= 0) && (trackDownloadNum <= 0) 
		 && ((trial == null) || (trial.length() == 0))) {
			h.nextArrow.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
	
	private class AvexViewHolder extends ViewHolder {
		ImageView nextArrow;
	}
}
