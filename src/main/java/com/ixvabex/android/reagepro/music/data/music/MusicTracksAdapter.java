/*
 * Binds the tracks of one album to list rows, reading them as a cursor from MusicData for a given
 * album id and store. Text colours and the buy-button image come from ConfigurationManager, keyed
 * by the fragment's arguments. newView inflates the row layout and caches its child views in a
 * ViewHolder tag. bindView fills those views from the cursor row, cycling colours by row position
 * and showing a buy button only for tracks with a positive store count. getCloneAdapter yields a
 * second adapter over the same cursor and colours but with another row layout.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;

import jp.co.garvebex.SPA000414.R;

public class MusicTracksAdapter extends CursorAdapter {
	private final Fragment _fragment;
	private final int _layout;
	/**
	 * Each colour array is read with text_color (black when unset) passed as its default. Arrays
	 * are indexed by row position modulo their length, so each must hold at least one entry.
	 */
	private final Integer[] _indexTextColor;
	private final Integer[] _nameTextColor;
	private final Integer[] _descriptionTextColor;
	
	public MusicTracksAdapter(Fragment fragment, int layout, long albumId, String store) {
		super(fragment.getActivity(), new MusicData(fragment.getActivity()).selectTracks(albumId, store), 0);
		
		_fragment = fragment;
		_layout = layout;
		
		final ConfigurationManager cm = ConfigurationManager.getInstance(fragment.getActivity());
		final Bundle args = fragment.getArguments();
		
		final int textColor = cm.getColor(args, "text_color", Color.BLACK);
		_indexTextColor = cm.getColors(args, "track_index_text_color", textColor);
		_nameTextColor = cm.getColors(args, "track_name_text_color", textColor);
		_descriptionTextColor = cm.getColors(args, "track_description_text_color", textColor);
	}
	
	/**
	 * Shares the source's cursor and colour arrays rather than querying again. Both adapters
	 * therefore read the same rows, and any move of that cursor is seen by both.
	 */
	protected MusicTracksAdapter(MusicTracksAdapter src, int layout) {
		super(src._fragment.getActivity(), src.getCursor(), 0);

		_fragment = src._fragment;
		_layout = layout;
		_indexTextColor = src._indexTextColor;
		_nameTextColor = src._nameTextColor;
		_descriptionTextColor = src._descriptionTextColor;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(_layout, parent, false);
        final ViewHolder holder = createViewHolder();
        
        // A lookup returns null when the layout lacks that view. bindView checks every field for
        // null, so a layout may omit any of them.
        holder.viewIndex = (TextView) view.findViewById(R.id.music_track_index);
        holder.viewName = (TextView) view.findViewById(R.id.music_track_name);
        holder.viewDescription = (TextView) view.findViewById(R.id.music_track_description);
        holder.buttonBuy = (ImageButton) view.findViewById(R.id.music_track_buy_button);
     
        if (holder.buttonBuy != null) {
    		final ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
    		final Bundle aurgs = _fragment.getArguments();
    		// The buy image is a state-list drawable whose pressed state is configured under the
    		// track_buy_button key.
    		final Drawable imageButtonBuy = cm.getStateListDrawable(aurgs, "track_buy_button",
    				new int[]{android.R.attr.state_pressed});
        	holder.buttonBuy.setImageDrawable(imageButtonBuy);
        }
        
        view.setTag(holder);
        
        return view;
	}
	
	/**
	 * Subclasses can override this to return a ViewHolder subclass with extra views; newView then
	 * fills the four base fields on it.
	 */
	protected ViewHolder createViewHolder() {
		return new ViewHolder();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder holder = (ViewHolder)view.getTag();
		// Position is zero-based, so the first row shows "1.". With three index colours, position
		// 4 takes colour 4 % 3 = 1, the second one.
		final int cursor_position = cursor.getPosition();

		if (holder.viewIndex != null) {
			holder.viewIndex.setText(Integer.toString(cursor_position + 1) + ".");
			holder.viewIndex.setTextColor(_indexTextColor[cursor_position % _indexTextColor.length]);
		}
		
		// Views are filled by matching cursor column names against MusicData.TrackField names. If
		// a column is absent from the cursor, its view keeps whatever a recycled row last showed.
		for (int index = 0; index < cursor.getColumnCount(); index++) {
			final String columnName = cursor.getColumnName(index);
			if (holder.viewName != null && columnName.equals(MusicData.TrackField.name.getName())) {
				holder.viewName.setText(cursor.getString(index));
				holder.viewName.setTextColor(_nameTextColor[cursor_position % _nameTextColor.length]);
			} else if (holder.viewDescription != null && columnName.equals(MusicData.TrackField.description.getName())) {
				holder.viewDescription.setText(cursor.getString(index));
				holder.viewDescription.setTextColor(_descriptionTextColor[cursor_position % _descriptionTextColor.length]);
			} else if (holder.buttonBuy != null && columnName.equals(MusicData.TrackField.store_num.getName())) {
				// A positive store count shows the button. The id and name are read now and
				// captured by a new listener on every bind, so a recycled row never opens the
				// previous track's dialog.
				if (cursor.getInt(index) > 0) {
					final long trackId = cursor.getLong(cursor.getColumnIndex(MusicData.TrackField._id.getName()));
					final String trackName = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.name.getName()));
					
					holder.buttonBuy.setVisibility(View.VISIBLE);
					holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							BuyDialog.ShowByTrack(_fragment.getActivity(), trackId, trackName);
						}
					});
				} else {
					// GONE rather than INVISIBLE, so the row layout reclaims the button's space.
					holder.buttonBuy.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public final Object getItem(int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}
	
	public final MusicTracksAdapter getCloneAdapter(int layout) {
		return new MusicTracksAdapter(this, layout);
	}
	
	protected class ViewHolder {
		TextView viewIndex;
		TextView viewName;
		TextView viewDescription;
		ImageButton buttonBuy;
    }
}
