/*
 * Lists tweets from a Cursor that TwitterData returns for one query source, and each row view gets
 * a holder built once in newView. bindView walks the cursor's columns by name, lets a subclass
 * claim each field through BindFieldView, and otherwise fills text views, the relative post time
 * and the profile bitmap. It also wires a retweet button that opens a web intent. When the list
 * registers an observer, the adapter subscribes to the same TwitterData, whose change notices
 * requery the cursor and refresh the list.
 */
package com.ixvabex.android.lib.twitter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.garvebex.SPA000414.R;

public class TwitterAdapter extends CursorAdapter {

	private static final int TIME_1SECOND	= 1000;
	private static final int TIME_1MINITE	= 60 * TIME_1SECOND;
	private static final int TIME_1HOUR		= 60 * TIME_1MINITE;
	private static final int TIME_1DAY		= 24 * TIME_1HOUR;

	private final DataSetObserver _dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			// Runs on the main thread, because TwitterData posts each notice through the main
			// Looper.
			getCursor().requery();
			notifyDataSetChanged();
		}
	};

	/**
	 * Is cached on each row view as its tag. The bitmap is kept here so it can be recycled when
	 * the view is reused for another row.
	 */
	private class ViewHolder {

		View		viewText;
		View		viewCreateAt;
		View		viewUserScreenName;
		View		viewUserName;
		View		viewBtnRetweet;
		View		viewUserProfileImage;
		Bitmap		bitmapUserProfileImage;
	}

	private final int layout;
	private final TwitterData _twitterData;

	public TwitterAdapter(Context context, int layout, TwitterQuery twitterQuery) {

		// Selects the whole time range from 0 to Long.MAX_VALUE, so every stored tweet for this
		// source is listed, newest first.
		super(context, TwitterData.getInstance(context, twitterQuery).select(0, Long.MAX_VALUE), 0);
		this.layout = layout;
		// Uses the same per-source-tag cache as the super call, so this is normally the same
		// instance that produced the cursor.
		this._twitterData = TwitterData.getInstance(context, twitterQuery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.viewText             = view.findViewById(R.id.twitter_text);
		holder.viewCreateAt         = view.findViewById(R.id.twitter_create_at);
		holder.viewUserScreenName   = view.findViewById(R.id.twitter_user_screen_name);
		holder.viewUserName         = view.findViewById(R.id.twitter_user_name);
		holder.viewBtnRetweet       = view.findViewById(R.id.twitter_btn_retweet);
		holder.viewUserProfileImage	= view.findViewById(R.id.twitter_user_profile_image);

		view.setTag(holder);

		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder)view.getTag();

		String screenName = null;
		String text = null;
		// Matches columns by name rather than by position, so the column order of the joined query
		// does not matter. A view that is absent from the layout simply skips its field.
		for (int i = 0; i < cursor.getColumnCount(); ++i) {

			String columnName = cursor.getColumnName(i);

			if (null != holder.viewText && columnName.equals(TwitterData.Field.text.getName())) {
				text = cursor.getString(i);
				// A subclass that returns true has fully handled the field, and the default text
				// binding is skipped. The raw text is still captured for the retweet string.
				if (!BindFieldView(holder.viewText, cursor, i)) {
					if (holder.viewText instanceof TextView) {
						((TextView)holder.viewText).setText(cursor.getString(i).replace("\n", ""));
					}
				}
			}
			else if (null != holder.viewCreateAt && columnName.equals(TwitterData.Field.created_at.getName())) {
				if (!BindFieldView(holder.viewCreateAt, cursor, i)) {
					if (holder.viewCreateAt instanceof TextView) {
						// Example: a diff of 90,000 ms is more than one minute, so it shows "1
						// 分前". A diff of exactly 3,600,000 ms is not more than one hour, so it
						// shows "60 分前".
						long diff = System.currentTimeMillis() - cursor.getLong(i);
						if (diff > TIME_1DAY) {
							((TextView)holder.viewCreateAt).setText(String.format("%d 日前", diff / TIME_1DAY));
						} else if (diff > TIME_1HOUR) {
							((TextView)holder.viewCreateAt).setText(String.format("%d 時間前", diff / TIME_1HOUR));
						} else if (diff > TIME_1MINITE) {
							((TextView)holder.viewCreateAt).setText(String.format("%d 分前", diff / TIME_1MINITE));
						} else {
							((TextView)holder.viewCreateAt).setText(String.format("%d 秒前", diff / TIME_1SECOND));
						}
					}
				}
			}
			else if (null != holder.viewUserScreenName && columnName.equals(TwitterData.Field.user_screen_name.getName())) {
				screenName = cursor.getString(i);
				if (!BindFieldView(holder.viewUserScreenName, cursor, i)) {
					if (holder.viewUserScreenName instanceof TextView) {
						((TextView)holder.viewUserScreenName).setText(cursor.getString(i));
					}
				}
			}
			else if (null != holder.viewUserName && columnName.equals(TwitterData.Field.user_name.getName())) {
				if (!BindFieldView(holder.viewUserName, cursor, i)) {
					if (holder.viewUserName instanceof TextView) {
						((TextView)holder.viewUserName).setText(cursor.getString(i));
					}
				}
			}
			else if (null != holder.viewUserProfileImage && columnName.equals(TwitterData.Field.user_profile_image.getName())) {
				if (!BindFieldView(holder.viewUserProfileImage, cursor, i)) {
					if (holder.viewUserProfileImage instanceof ImageView) {

						// Frees the bitmap from the row this recycled view showed before, before
						// decoding the new one.
						if (null != holder.bitmapUserProfileImage) {
							// 画像データ解放
							holder.bitmapUserProfileImage.recycle();
							holder.bitmapUserProfileImage = null;
						}

						byte[] data = cursor.getBlob(i);
						if (null != data) {
							// If decodeByteArray cannot decode the data, it returns null and the
							// image is cleared.
							holder.bitmapUserProfileImage = BitmapFactory.decodeByteArray(data, 0, data.length);
							((ImageView)holder.viewUserProfileImage).setImageBitmap(holder.bitmapUserProfileImage);
						}
						else {
							((ImageView)holder.viewUserProfileImage).setImageBitmap(null);
						}
					}
				}
			}
		}

		// If the screen name or text column was not bound, it shows as "null" in the string.
		// Unlike the displayed text, the text here keeps its newlines.
		final String retweetText = String.format("RT: @%s %s", screenName, text);
		// A listener is set on every bind, so it always carries the current row's text.
		if (null != holder.viewBtnRetweet && holder.viewBtnRetweet instanceof ImageButton) {
			holder.viewBtnRetweet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Intent でツイッター呼出
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/?status=%s", Uri.encode(retweetText))));
					// Opens the status URL with the encoded text, in whatever app handles
					// ACTION_VIEW.
					v.getContext().startActivity(intent);
				}
			});
		}
	}

	/**
	 * Viewとフィールドの紐づけを行う
	 * ※各アプリで独自設定したい場合に呼び出される
	 * @param view
	 * @param cursor
	 * @param fieldIndex
	 * @return すでにフィールドが紐づいている場合trueを返す
	 */
	public boolean BindFieldView(View view, Cursor cursor, final int fieldIndex) {

		// Default: claims no field, so bindView uses its built-in binding for all of them.
		return false;
	}

	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		// Returns the shared cursor moved to the position, so the caller must read it before the
		// next move.
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Each registration adds one more entry for the same inner observer, because the ArrayList
		// keeps duplicates. Each unregister removes one entry.
		_twitterData.registerDataSetObserver(this._dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_twitterData.unregisterDataSetObserver(this._dataSetObserver);
	}

}
