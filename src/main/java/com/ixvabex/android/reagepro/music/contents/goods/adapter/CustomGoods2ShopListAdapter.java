/*
 * Lists the shop sites for one goods item, using a cursor queried by item ID. newView inflates
 * each row, colors it and gives its shop-name view a click listener. bindView writes the site name
 * into that view and its site URL into the view's tag. A click reads the tag, opens the URL
 * through Util and records a page view with Tracker.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;

import jp.co.garvebex.SPA000414.R;

public class CustomGoods2ShopListAdapter extends CursorAdapter {
    //レイアウトファイルの値を格納
    private int _layout;
    // シーン：フラグメント
    private Fragment _fragment;
    /* テキスト背景色 */
    private int _baseBGColor;
    /* メインテキスト色 */
    private int _textMainColor;
    // ショップ名のTextView
    private TextView _shopName;

    /**
     * An adapter to handle the mapping of a cursor to a ListView.
     *
     * @param fragment The fragment the list is running in.
     * @param layout 表示するレイアウトID
     */
    public CustomGoods2ShopListAdapter(Fragment fragment, int layout, String itemId) {
        // The cursor is queried inside the super call, and flag 0 turns off CursorAdapter's
        // auto-requery and content observer.
        super(fragment.getActivity(),
                AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2ItemSiteList(itemId),
                0);
        _fragment = fragment;
        _layout = layout;
    }

    /**
     * データをViewに設定する時に呼ばれます。
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //行位置を取得
        int position = cursor.getPosition();
        //列数
        //table column count
        int columnCount = cursor.getColumnCount();
        //この行のショップ名のTextView
        TextView shopName = (TextView) view.findViewById(R.id.goods2_item_shop_name);

        // Both columns go to the same TextView: site_name sets the text and site_url sets the tag.
        for (int i = 0; i < columnCount; i++) {
            //カラム名を取得
            String columnName = cursor.getColumnName(i);
            //ショップ名情報
            if (shopName != null) {
                if (columnName.equals("site_name")) {
                    shopName.setText(
                            cursor.getString(cursor.getColumnIndex("site_name")));
                }
                else if(columnName.equals("site_url")) {
                    // The tag is the only place the click listener reads the URL from, so every
                    // row needs a site_url column.
                    shopName.setTag(cursor.getString(cursor.getColumnIndex("site_url")));
                }
            }
        }
    }

    //行のViewを生成するメソッド
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Colors come from ConfigurationManager, with the second argument of getColor as the
        // fallback.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //レイアウトをインフレートします。
        View view = inflater.inflate(_layout, parent, false);
        //各色の初期化
        ConfigurationManager configManager = ConfigurationManager.getInstance(_fragment.getActivity());
        //メインテキスト色
        _textMainColor = configManager.getColor("default_contents_main_text_color", Color.BLACK);
        //基本テキスト背景
        _baseBGColor = configManager.getColor("default_contents_text_background_color", Color.WHITE);

        //ショップ名のViewを取得します。
        _shopName = (TextView) view.findViewById(R.id.goods2_item_shop_name);

        //背景色：基本テキスト背景
        view.setBackgroundColor(_baseBGColor);
        //メインテキスト色：ショップ名
        _shopName.setTextColor(_textMainColor);

        // The listener is attached once per inflated view and reads the tag at click time, so a
        // recycled row opens the URL it was bound to most recently.
        _shopName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // URLを開く
                String url = ((String) ((TextView) v).getTag()).toString();
                // mContext is the context CursorAdapter got from the constructor, which is the
                // fragment's activity, hence the cast to Activity.
                Util.handleUrlOpen((Activity) mContext, url, ((TextView)v).getText().toString());
                // Tracker
                Tracker.getSession().trackPageView(url, "Goods2_Android");
            }
        });
        return view;
    }
}
