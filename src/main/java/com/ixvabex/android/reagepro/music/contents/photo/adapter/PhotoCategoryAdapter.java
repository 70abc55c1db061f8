/*
 * Renders one list row per RSS category. newView stores helper views (the pub-date label and the
 * divider) as tags on other views so that bindFieldView can reach them later. bindView walks the
 * cursor's columns and routes each one to bindFieldView, falling back to plain text. It then picks
 * the row thumbnail from the album thumbnail blob, the item thumbnail blob, a missing-image load
 * or the default drawable. Colors come from configured arrays indexed by row position modulo their
 * length. Custom list styles are matched to category names by keyword substring and cached per
 * name.
 */
package com.ixvabex.android.reagepro.music.contents.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.rss.RssCategoryAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class PhotoCategoryAdapter extends RssCategoryAdapter {

	/**
	 * Static, so every instance and the superclass share one formatter; it prints latest
	 * publication dates as year.month.day.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	/**
	 * Day window passed with the latest pubDate to Util.isTimeInDays to decide whether the new
	 * marker is shown.
	 */
	private static final int NEW_DAYS = 6;

	private Context _context;
	private int _dividerColor;
	/**
	 * These color arrays are read at position % length, so colors cycle across rows; with two
	 * colors, rows 0, 2, 4 get the first and rows 1, 3 the second. Each array must hold at least
	 * one entry.
	 */
	private final Integer[] _nameTextColor;
	private final Integer[] _pubDateTextColor;
	private final Integer[] _customListLabelTextColor;
	private final Integer[] _bgColor;
	private final String _pubDateLabel;
	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;
	private ConfigurationManager.CustomListStyle[] _customLists;
	/**
	 * Caches category name to matched style; names that match no style are not stored, so they are
	 * scanned again on every bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	public PhotoCategoryAdapter(Context context, DataSourceManager.RssDataSourceInfo source, Bundle dataSourceConfig) {
		super(context, R.layout.contents_photo_category_item,
					source.getFeedUrls(), _dateFormat);

		_context = context;

		ConfigurationManager configManager = ConfigurationManager
				.getInstance(context);

		// Read from the data source's own config, falling back to black, and used as the fallback
		// for all three text color arrays below.
		int defaultTextColor = configManager.getColor(dataSourceConfig,
				"text_color", Color.BLACK);

		_nameTextColor = configManager
				.getColors("default_contents_sub_text_color", defaultTextColor);
		_pubDateTextColor = configManager
				.getColors("default_contents_sub_text_color", defaultTextColor);

		_customListLabelTextColor = configManager.getColors(
				"default_contents_main_text_color", defaultTextColor);

		_bgColor = configManager.getColors(
				"default_contents_text_background_color", Color.WHITE);
		_dividerColor = configManager
		.getColor("default_contents_base_background_color", Color.WHITE);

		_pubDateLabel = configManager.getString(dataSourceConfig,
				"contents_photo_category_pub_date_label", "");

		_defaultThumbnail = configManager.getDrawable(dataSourceConfig,
				"rss_default_thumbnail");
		_defaultLoadingThumbnail = context.getResources().getDrawable(
				R.drawable.default_rss_loading);
		_customLists = ConfigurationManager
				.parseCustomLists(context, dataSourceConfig);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		// The label is attached as the tag of the pubDate view so the rss_category_latest_pubDate
		// case can color both the same.
		TextView pubDateLabel = (TextView) view.findViewById(R.id.pub_date_label);
		pubDateLabel.setText(_pubDateLabel);
		view.findViewById(R.id.rss_category_latest_pubDate).setTag(pubDateLabel);

		// The divider is attached as the tag of the custom label view so the custom_list_label
		// case can toggle it and reach its grandparent row.
		View labelDivider = view.findViewById(R.id.label_divider);
		labelDivider.setBackgroundColor(_dividerColor);
		ViewHolder vh = (ViewHolder) view.getTag();
		vh.getViewCustomLabel().setTag(labelDivider);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row background cycles through the configured colors by cursor position.
		view.setBackgroundColor(_bgColor[cursor.getPosition() % _bgColor.length]);
		// Becomes true only when an album_thumbnail column is present with a non-null value and
		// the row has a thumbnail view.
		boolean hasAlbumThumbnail = false;

		ViewHolder holder = (ViewHolder)view.getTag();
		for(int i=0; i<cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			// The name column drives three views, because the custom image and custom label both
			// depend on the category name.
			if (holder.viewName != null && columnName.equals(RssData.CategoryField.name.name())) {
				// bindFieldView returns false when neither this class nor the superclass handled
				// the view, so the raw text is set here.
				if (!bindFieldView(holder.viewName, cursor, i)) {
					if (holder.viewName instanceof TextView) {
						((TextView)holder.viewName).setText(cursor.getString(i));
					}
				}

				if (holder.viewCustomImage != null) {
					if (!bindFieldView(holder.viewCustomImage, cursor, i)) {
						holder.viewCustomImage.setVisibility(View.GONE);
					}
				}
				if (holder.viewCustomLabel != null) {
					if (!bindFieldView(holder.viewCustomLabel, cursor, i)) {
						holder.viewCustomLabel.setVisibility(View.GONE);
					}
				}
			} else if (holder.viewLatestTitle != null &&
							columnName.equals(RssData.Field.title.name())) {
				if (!bindFieldView(holder.viewLatestTitle, cursor, i)) {
					if (holder.viewLatestTitle instanceof TextView) {
						((TextView)holder.viewLatestTitle).setText(cursor.getString(i));
					}
				}
			} else if (holder.viewLatestPubDate != null &&
								columnName.equals(RssData.Field.pubDate.name())) {
				if (!bindFieldView(holder.viewLatestPubDate, cursor, i)) {
					if (holder.viewLatestPubDate instanceof TextView) {
						Date pubdate = new Date(cursor.getLong(i));
						((TextView)holder.viewLatestPubDate).setText(_dateFormat.format(pubdate));
					}
				}
				// The same pubDate value drives the new marker, whose visibility is set in the
				// rss_category_new case.
				if (!bindFieldView(holder.viewNew, cursor, i)) {
				}
			} else if (holder.viewCount != null &&
								columnName.equals(RssData.CategoryField.item_count.name())) {
				if (!bindFieldView(holder.viewCount, cursor, i)) {
					if (holder.viewCount instanceof TextView) {
						((TextView)holder.viewCount).setText(cursor.getString(i));
					}
				}
			} else if (holder.viewLatestThumbnail != null &&
																		columnName.equals(RssData.CategoryField.album_thumbnail.name())) {
																	// Only presence is recorded here; decoding waits
																	// until the loop ends so that the guid and the old
																	// bitmap are handled first.
																	if (cursor.isNull(i)) {
																		hasAlbumThumbnail = false;
																	} else {
																		hasAlbumThumbnail = true;
																	}
																}
		}

		// Views are reused across rows, so the previous bitmap is detached before being recycled,
		// which keeps the ImageView from drawing a recycled bitmap.
		if (holder.viewLatestThumbnail instanceof ImageView) {
			String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
			holder.viewLatestThumbnail.setTag(guid);
			holder.viewLatestThumbnail.setVisibility(View.VISIBLE);

			if (holder.bitmapLatestThumbnail != null) {
				((ImageView)holder.viewLatestThumbnail).setImageDrawable(null);
				holder.bitmapLatestThumbnail.recycle();
				holder.bitmapLatestThumbnail = null;
			}
		}

		// The album thumbnail wins: it is decoded and scaled through ThumbnailGenerater to
		// rss_thumbnail_size.
		if (hasAlbumThumbnail) {
			if (holder.bitmapLatestThumbnail != null) {
				holder.bitmapLatestThumbnail.recycle();
				holder.bitmapLatestThumbnail = null;
			}

			byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(RssData.CategoryField.album_thumbnail.name()));
			if (thumbnail != null) {
				int thumbnailSize = _context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size);
				holder.bitmapLatestThumbnail = ThumbnailGenerater.create(
																BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length), thumbnailSize, false, true);
				((ImageView)holder.viewLatestThumbnail).setImageBitmap(holder.bitmapLatestThumbnail);
			} else {
				((ImageView)holder.viewLatestThumbnail).setImageBitmap(null);
			}
		} else 	if (holder.viewLatestThumbnail instanceof ImageView) {
			// Fallback order: the item thumbnail blob, then an image URL handed to onMissingImage,
			// then the default drawable, else the view is hidden.
			String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
			holder.viewLatestThumbnail.setTag(guid);

			if (holder.bitmapLatestThumbnail != null) {
				((ImageView)holder.viewLatestThumbnail).setImageDrawable(null);
				holder.bitmapLatestThumbnail.recycle();
				holder.bitmapLatestThumbnail = null;
			}

			if (!cursor.isNull(cursor.getColumnIndex(RssData.Field.thumbnail.name()))) {
				byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
				if (thumbnail != null) {
					holder.bitmapLatestThumbnail = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
					((ImageView)holder.viewLatestThumbnail).setImageBitmap(holder.bitmapLatestThumbnail);
				} else {
					((ImageView)holder.viewLatestThumbnail).setImageBitmap(null);
				}
			} else {
				String imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
				// An empty thumbnail_url falls back to image_url.
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
				}

				if (!TextUtils.isEmpty(imageUrl)) {
					onMissingImage((ImageView)holder.viewLatestThumbnail, guid);
				} else {
					Drawable defaultDrawable = getDefaultThumbnailDrawable();
					// Only a BitmapDrawable default is shown; a null or other drawable type hides
					// the thumbnail view.
					if (defaultDrawable != null && defaultDrawable instanceof BitmapDrawable) {
						((ImageView)holder.viewLatestThumbnail).setImageDrawable(defaultDrawable);
					} else {
						((ImageView)holder.viewLatestThumbnail).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		// Cases that return true fully bind their view. The pubDate and new cases break so that
		// the superclass also binds them.
		switch(view.getId()) {
		case R.id.rss_category_name:
			((TextView) view).setText(cursor.getString(columnIndex));
			((TextView) view).setTextColor(_nameTextColor[cursor.getPosition() % _nameTextColor.length]);

			// The matched keyword is stripped from the displayed name; Pattern.quote makes it
			// literal, so keyword "★" turns "Live★" into "Live".
			final ConfigurationManager.CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
			if (style != null) {
				((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(style.getKeyword()), ""));
			}

			return true;
		case R.id.custom_list_image:
			final ConfigurationManager.CustomListStyle styles = searchCustomListRow(cursor.getString(columnIndex));

			// The style image is scaled by Util.getResizedBitmap against the label image height,
			// and the view width is set to the resulting bitmap width.
			if (styles != null && styles.getImage() != null) {
				view.setVisibility(View.VISIBLE);
				BitmapDrawable drawable = (BitmapDrawable) ConfigurationManager.getInstance(mContext).loadDrawable(styles.getImage());

				Bitmap bitmap =
					Util.getResizedBitmap(drawable.getBitmap(),
										(int) (mContext.getResources().getDimension(R.dimen.content_lable_image_height)));

				((ImageView) view).setImageBitmap(bitmap);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = bitmap.getWidth();
				view.setLayoutParams(params);
			} else {
				view.setVisibility(View.GONE);
			}

			return true;
		case R.id.custom_list_label:
			final ConfigurationManager.CustomListStyle style2 = searchCustomListRow(cursor.getString(columnIndex));
			// The divider was attached as this view's tag in newView.
			View labelDivider = (View)view.getTag();

			if (style2 != null) {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setTextColor(_customListLabelTextColor[cursor.getPosition() % _customListLabelTextColor.length]);
				((TextView) view).setText(style2.getLabel());
				((ViewGroup)labelDivider.getParent().getParent()).setBackgroundColor(style2.getBackgroundColor());
			} else {
				view.setVisibility(View.GONE);

			}
			// The divider always mirrors the label's visibility, so it is hidden whenever no style
			// matches.
			labelDivider.setVisibility(view.getVisibility());
			return true;
		case R.id.rss_category_latest_pubDate:
			// The date and its label share one per-row color.
			int pubDateColor = _pubDateTextColor[cursor.getPosition() % _pubDateTextColor.length];
			((TextView)view).setTextColor(pubDateColor);
			((TextView)view.getTag()).setTextColor(pubDateColor);
			break;
		case R.id.rss_category_new:
			((TextView) view).setVisibility(	Util.isTimeInDays(cursor.getLong(columnIndex), NEW_DAYS) ?
										View.VISIBLE : View.GONE);
			break;
		}

		// Other ids, and the two cases that break, get the superclass's result.
		return super.bindFieldView(view, cursor, columnIndex);
	}

	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		// Returns the drawable read from rss_default_thumbnail in the constructor; bindView also
		// uses it as its last thumbnail fallback.
		return _defaultThumbnail;
	}

	@Override
	protected Drawable getDefaultLoadingDrawable() {
		// Returns the default_rss_loading resource loaded in the constructor.
		return _defaultLoadingThumbnail;
	}

	/**
	 * The first style in _customLists order whose keyword occurs in the title wins, whatever its
	 * position in the title. With keywords ["Live", "Photo"], "Photo Live" matches "Live". A hit
	 * is cached; a miss returns null.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (!_customListRows.containsKey(title)) {
			for (int i=0; i<_customLists.length; i++) {
				if (title.contains(_customLists[i].getKeyword())) {
					_customListRows.put(title, _customLists[i]);
					return _customLists[i];
				}
			}
		} else {
			return _customListRows.get(title);
		}

		return null;
	}
}
