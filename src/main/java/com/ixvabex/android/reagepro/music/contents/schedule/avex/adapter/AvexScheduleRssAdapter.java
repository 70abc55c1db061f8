/*
 * Binds schedule feed items to list rows, reusing the parent RSS adapter for most fields and
 * overriding three things: the category text, the visibility of the next arrow, and the date
 * source. Both constructors pick the row layout from the app's custom-list setting and load a
 * title text color list from the configuration bundle. The category text shows the display name of
 * the item's first category other than ALL, colored per row from that list. The next arrow shows
 * only when the item has a description or its title is cut off, which is decided after layout.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import jp.co.garvebex.SPA000414.R;

/**
 * CustomRssAdapter Schedule用カスタムフィードアダプタクラス
 * 変更点
 * 1. カテゴリ部分をスケジュールコンテナのカテゴリを表示する
 * 2. 説明が空でタイトルが省略されていない場合、next表示を行わない
 * 
 */
/**
 *スケジュール(Timetable)用RSSアダプタ
 *
 */
public class AvexScheduleRssAdapter extends CustomRssAdapter {
    /**スケジュールを扱う為のコンフィグクラス*/
    private final AvexScheduleConfiguration _scheduleConfig;
    /**
     * Colors cycled by row position for the category text; read from rss_title_text_color, falling
     * back to text_color, which itself falls back to black.
     */
    private final Integer[] _textColor;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param rssInfo
     *            RSSデータソース情報
     * @param filterCategory
     *            表示すべきコンテナ
     * @param contentsBaseConfig
     *            コンフィグ情報
     * @param limit
     *            取得件数
     * @param offset
     *            取得開始位置
     */
    public AvexScheduleRssAdapter(final Context              context,
                                  final DataSourceManager.RssDataSourceInfo rssInfo,
                                  final String               filterCategory,
                                  final Bundle               contentsBaseConfig,
                                  final int                  limit,
                                  final int                  offset) {
        // The row layout depends on whether custom lists are enabled in the application state, so
        // the same adapter serves both list styles.
        super(context,
              rssInfo,
              filterCategory,
              contentsBaseConfig,
              ( (ApplicationStateManager.getInstance(context).isEnableCustomList()) ?
                  R.layout.contents_avex_schedule_item_custom_list : R.layout.contents_avex_schedule_item),
              limit,
              offset);

        this._scheduleConfig = AvexScheduleConfiguration.getInstance(context, contentsBaseConfig);
        {
            final ConfigurationManager manager = ConfigurationManager.getInstance(context);
            final int                  textcol = manager.getColor(contentsBaseConfig, "text_color", Color.BLACK);
            // getColors returns the list, with textcol as the default when the key is absent; the
            // array needs at least one entry, since binding takes the row position modulo its
            // length.
            this._textColor = manager.getColors(contentsBaseConfig, "rss_title_text_color", textcol);
        }
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param rssInfo
     *            RSSデータソース情報
     * @param contentsBaseConfig
     *            コンフィグ情報
     * @param limit
     *            取得件数
     * @param offset
     *            取得開始位置
     */
    public AvexScheduleRssAdapter(final Context              context,
                                  final DataSourceManager.RssDataSourceInfo rssInfo,
                                  final Bundle               contentsBaseConfig,
                                  final int                  limit,
                                  final int                  offset) {
        // Same as the other constructor, but no category filter is passed to the parent.
        super(context,
              rssInfo,
              contentsBaseConfig,
              ( (ApplicationStateManager.getInstance(context).isEnableCustomList()) ?
                  R.layout.contents_avex_schedule_item_custom_list : R.layout.contents_avex_schedule_item),
              limit,
              offset);

        this._scheduleConfig = AvexScheduleConfiguration.getInstance(context, contentsBaseConfig);
        {
            final ConfigurationManager manager = ConfigurationManager.getInstance(context);
            final int                  textcol = manager.getColor(contentsBaseConfig, "text_color", Color.BLACK);
            this._textColor = manager.getColors(contentsBaseConfig, "rss_title_text_color", textcol);
        }
    }

    @Override
    protected boolean isShowDefaultThumbnail(Cursor cursor, int columnIndex) {
        // Schedule rows never fall back to a default thumbnail image.
        return false;
    }

    /**
     * データを画面に出力する。
     * バインド対象のオブジェクトがrss_categoryまたは
     * customizable_list_item_next_arrowだった場合処理する。
     */
    @Override
    public boolean bindFieldView(final View view,
                                 final Cursor cursor,
                                 final int columnIndex) {
        final boolean result;
        switch (view.getId()) {
            case R.id.rss_category: {
                // 表示するカテゴリは、ALLを除いた最初のカテゴリ。
                String disp_category = null;
                // The shown category is the first one for this item other than "ALL", in cursor
                // order. If the item only has "ALL", the text is cleared.
                final long _id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
                // Fetches all categories linked to this item; the cursor is closed in finally even
                // if reading a name throws.
                final Cursor catCur = this.getRssData().selectCategoryForItem(_id);
                try {
                    for (int i = 0; i < catCur.getCount(); i++) {
                        catCur.moveToPosition(i);
                        final String cat_name = catCur.getString(catCur.getColumnIndex(RssData.CategoryField.name.name()));
                        if ( (cat_name.equals("ALL")) == false) {
                            disp_category = cat_name;
                            break;
                        }
                    }
                } finally {
                    catCur.close();
                }

                // The shown text is the schedule configuration's display mapping. The color cycles
                // by row; with three colors, row 4 uses index 1.
                if (disp_category != null) {
                    ( (TextView)view).setText(this._scheduleConfig.getDispCategory(disp_category));
                } else {
                    ( (TextView)view).setText("");
                }
                // Set text color
                ( (TextView)view).setTextColor(this._textColor[cursor.getPosition() % this._textColor.length]);

                result = true;
                break;
            }
            case R.id.customizable_list_item_next_arrow: {
                // 「＞ボタン」は、説明がある場合かタイトルが省略されている場合に表示する。
                final String desc = cursor.getString(columnIndex);
                // The title view is reached through the RssAdapter.ViewHolder tagged on the
                // arrow's parent, so the arrow must sit directly in the tagged row view. desc is
                // read beforehand because the cursor may point at another row when the callback
                // runs.
                final RssAdapter.ViewHolder viewHolder = (RssAdapter.ViewHolder)( ( (View)view.getParent()).getTag());
                final TextView      textView    = viewHolder.getViewTitle();
                final ViewTreeObserver vto      = textView.getViewTreeObserver();
                // Whether the title is ellipsized is known only after layout, so visibility is
                // decided in a global-layout callback. Each bind adds a listener to the
                // title's observer, which removes itself after its first callback.
                vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Checks ellipsis on line index 1, the title's second line; a nonzero
                            // count means text was cut there, which shows the arrow even with an
                            // empty description.
                            final int ellipsisCount = textView.getLayout().getEllipsisCount(1);
                            if ( ( (desc != null) &&
                                   (desc.length() != 0) ) ||
                                 (ellipsisCount != 0) ) {
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                            // Requests a new layout so the visibility change is applied.
                            view.requestLayout();
                        }
                    }
                );
                result = true;
                break;
            }
            default: {
                // Every other view is bound by the parent adapter.
                result = super.bindFieldView(view, cursor, columnIndex);
                break;
            }
        }
        return (result);
    }

	@Override
	protected long getPubDate(final Cursor cursor) {
		// Replaces the date the parent uses with the item's schedulePubDate column.
		return (cursor.getLong(cursor.getColumnIndex(RssData.Field.schedulePubDate.name())));
	}
}
