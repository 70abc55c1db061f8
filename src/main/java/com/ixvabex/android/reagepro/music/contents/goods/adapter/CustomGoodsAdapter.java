/*
 * Binds a page of goods rows into a list through GoodsAdapter, using the layout
 * contents_goods_item and a dotted date format. The constructor resolves the thumbnails, text
 * colors and keyword-based custom list styles from the Bundle and ConfigurationManager.
 * bindFieldView intercepts views by ID. When a title contains a style's keyword, the keyword is
 * removed from the title, the row is colored, and a label and an image are shown. The label, the
 * custom image and matched titles return true without calling super. All other views delegate to
 * GoodsAdapter.bindFieldView, and styles are looked up through a per-title cache.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.data.goods.GoodsAdapter;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

/**
 * 商品リストのカスタムアダプタです。
 */
public class CustomGoodsAdapter extends GoodsAdapter {
    /** 年月日フォーマットです。 */
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    /** デフォルトのサムネイル */
    private Drawable _defaultThumbnail;

    /** デフォルトのローディング画像 */
    private Drawable _defaultLoadingThumbnail;

    /** 右矢印画像 */
    private Drawable _nextArrow;

    /** 名称テキスト色 */
    private int _nameTextColor;

    /** ラベルテキスト色 */
    private int _labelTextColor;

    /** 発売日テキスト色 */
    private int _releaseDateTextColor;

    /** 価格テキスト色 */
    private int _priceTextColor;

    /** カスタムリスト */
    private CustomListStyle[] _customLists;

    /** カスタムリスト行スタイルマップ（キー：タイトル） */
    private Map<String, CustomListStyle> _customListRows = new HashMap<String, CustomListStyle>();

    /**
     * The rows come from goodsData.select(limit, offset), so each adapter shows a single page.
     */
    public CustomGoodsAdapter(Context context, GoodsData goodsData, Bundle argument, int limit, int offset) {
        super(context, goodsData, goodsData.select(limit, offset), R.layout.contents_goods_item, _dateFormat);

        // ConfigurationManagerの取得
        ConfigurationManager manager = ConfigurationManager.getInstance(context);

        // デフォルトのサムネイル画像の取得
        if (argument.getString("default_thumbnail") == null || "".equals(argument.getString("default_thumbnail"))) {
            // A missing or empty default_thumbnail argument falls back to the built-in no-image
            // drawable.
            _defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);

        } else {
            _defaultThumbnail = manager.getDrawable(argument, "default_thumbnail", null);

            // A configured thumbnail is used only if it is a BitmapDrawable. Anything else gets
            // the built-in drawable.
            if (_defaultThumbnail == null || !(_defaultThumbnail instanceof BitmapDrawable)) {
                _defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
            }
        }

        _defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

        // 色情報の取得
        int defaultColor = manager.getColor("text_color", Color.BLACK);

        // 右矢印画像、各テキスト色、カスタムリストの取得
        _nextArrow = manager.getDrawable(argument, "list_item_next_arrow");
        // The name uses the sub text color, while the label, release date and price use the main
        // text color. Each falls back to text_color, and then to black.
        _nameTextColor = manager.getColor("default_contents_sub_text_color", defaultColor);
        _labelTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
        _releaseDateTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
        _priceTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
        // The parsed styles are searched in array order by searchCustomListRow.
        _customLists = ConfigurationManager.parseCustomLists(context, argument);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@link R.id#customizable_list_item_next_arrow}：右矢印画像<br />
     * {@link R.id#goods_title}：名称<br />
     * {@link R.id#goods_releaseDate}：発売日<br />
     * {@link R.id#goods_price}：価格<br />
     * {@link R.id#custom_list_label}：カスタムリスト用ラベル<br />
     * {@link R.id#custom_list_image}：カスタムリスト用画像<br />
     */
    @Override
    public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
        // カスタマイズ対象別の処理
        switch (view.getId()) {
            // The arrow view is then passed on to super.bindFieldView as well.
            case R.id.customizable_list_item_next_arrow: {
                // 右矢印画像
                ((ImageView) view).setImageDrawable(_nextArrow);
                break;
            }

            // The row style depends on which custom list keyword, if any, appears in the title.
            case R.id.goods_title: {
                // 名称
                ((TextView) view).setTextColor(_nameTextColor);

                // 一致するカスタムリスト行情報の取得
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));

                // Pattern.quote makes the keyword match literally. With title "Tee [NEW]" and
                // keyword "[NEW]", the row shows "Tee ".
                if (style != null) {
                    // 一致したキーワードは表示しない
                    ((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(style.getKeyword()), ""));

                    // A background color of 0 counts as unset. The view two levels above the title
                    // is the one colored.
                    if (style.getBackgroundColor() != 0) {
                        ((ViewGroup) (view.getParent().getParent())).setBackgroundColor(style.getBackgroundColor());

                    } else {
                        ((ViewGroup) (view.getParent().getParent())).setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Returns true without calling super, so the base class never sees this view
                    // and the stripped title set here is the one shown.
                    return true;
                }

                // カスタムリストで発見されなければ背景色を透過に変更
                ((ViewGroup) (view.getParent().getParent())).setBackgroundColor(Color.TRANSPARENT);
                break;
            }

            case R.id.goods_releaseDate: {
                // 発売日
                ((TextView) view).setTextColor(_releaseDateTextColor);
                break;
            }

            case R.id.goods_price: {
                // 価格
                ((TextView) view).setTextColor(_priceTextColor);
                break;
            }

            // The label is looked up from this view's own column, using the same keyword search as
            // the title.
            case R.id.custom_list_label: {
                // ラベル
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));

                if (style != null) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setTextColor(_labelTextColor);
                    ((TextView) view).setText(style.getLabel());

                } else {
                    view.setVisibility(View.GONE);
                }

                // Handled here in both cases, so super is never called for the label.
                return true;
            }

            // Shown only when a style matches and that style has an image.
            case R.id.custom_list_image: {
                // 画像
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));

                if (style != null && style.getImage() != null) {
                    view.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(style.getImage()));

                } else {
                    view.setVisibility(View.GONE);
                }

                return true;
            }
        }

        // Views not listed above, and the title, date, price and arrow after their colors are set,
        // get the default binding.
        return super.bindFieldView(view, cursor, columnIndex);
    }

    /*
     * (非 Javadoc)
     * @see com.ixvabex.android.reagepro.music.data.goods.GoodsAdapter#getDefaultThumbnailDrawable()
     */
    @Override
    protected Drawable getDefaultThumbnailDrawable() {
        // Used by GoodsAdapter in place of its own default.
        return _defaultThumbnail;
    }

    /*
     * (非 Javadoc)
     * @see com.ixvabex.android.reagepro.music.data.goods.GoodsAdapter#getDefaultLoadingDrawable()
     */
    @Override
    protected Drawable getDefaultLoadingDrawable() {
        // Loaded once in the constructor and returned on every call.
        return _defaultLoadingThumbnail;
    }

    /**
     * 一致するカスタムリスト行情報を探索して取得します。
     * 一致した項目はマップにキャッシュされます。
     * @param title 商品タイトル
     * @return 一致したカスタムリスト行情報
     */
    private CustomListStyle searchCustomListRow(String title) {
        // Only matches are cached, so a title with no match rescans all styles at each bind. The
        // first style in array order wins: with keywords "A" then "AB", the title "AB shirt"
        // matches "A".
        if (!_customListRows.containsKey(title)) {
            for (int i = 0; i < _customLists.length; i++) {
                if (title.contains(_customLists[i].getKeyword())) {
                    _customListRows.put(title, _customLists[i]);
                    return _customLists[i];
                }
            }

        } else {
            // A cached match is returned without checking the title against the styles again.
            return _customListRows.get(title);
        }

        // Returns null when no keyword occurs in the title.
        return null;
    }
}
