/*
 * Keeps an in-memory list of genre entries, each holding a display text and a data source read
 * from an item Bundle. Each entry is shown as one text row inflated from the given layout and
 * tinted with the given color. Rows are recycled through a ViewHolder stored as the view tag.
 * addGenre and clearAllGenre change the list without notifying, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * ジャンル情報を一覧表示するListView用アダプター
 *
 */
public class NewAvexDiscographyGenreAdapter extends BaseAdapter {

    /**
     * text is what the row shows; dataSource is what NewAvexDiscographyFragment passes on when a
     * genre is opened.
     */
    class GenreInfo {
        String text;
        String dataSource;
    }

    private List<GenreInfo> _genreInfos = new ArrayList<GenreInfo>();

    private BaseActivity _baseActivity;
    private int _layout;
    private int _textColor;

    /**
     * Constructor.
     *
     * @param baseActivity ベースアクティビティ
     * @param layout 各アイテムのレイアウト
     * @param textColor テキストカラー
     */
    public NewAvexDiscographyGenreAdapter(final BaseActivity baseActivity, int layout,
            int textColor) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
    }

    /**
     * ジャンルを追加する
     *
     * @param itemArgument アイテム引数
     */
    public void addGenre(Bundle itemArgument) {
        GenreInfo info = new GenreInfo();
        // A missing key leaves the field null, which shows as an empty row rather than failing.
        info.text = itemArgument.getString("contents_discography_item_text");
        info.dataSource = itemArgument.getString("data_source");
        _genreInfos.add(info);
    }
    
    /**
     * ジャンルを全て削除する
     */
    public void clearAllGenre() {
        _genreInfos.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return _genreInfos.size(); 
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(final int position) {
        // Positions outside 0 to getCount()-1 throw an IndexOutOfBoundsException from the list.
        return _genreInfos.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(final int position) {
        // The id is just the position, so ids are not stable across clear and refill.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        
        ViewHolder viewHolder = null;
        View view = convertView;

        if (view == null) {
            /* 再利用できる View が無いため、 */
            /* LayoutInflater にて View を構築する */
            LayoutInflater inflater = (LayoutInflater)_baseActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching gives the row the parent's layout
            // parameters; the ListView attaches it itself.
            view = inflater.inflate(_layout, parent, false);

            /* ViewHolderを作成し、タグとしてViewにセットする */
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView)view.findViewById(R.id.text);

            // The color is set only when a row is created, since it is fixed for the adapter's
            // lifetime and recycled rows already carry it.
            viewHolder.text.setTextColor(_textColor);
            
            view.setTag(viewHolder);
        } else {
            /* ViewHolderを取り出す */
            viewHolder = (ViewHolder)view.getTag();
        }

        // Recycled rows get their text overwritten here, so no previous genre's text remains.
        GenreInfo genreInfo = _genreInfos.get(position);
        viewHolder.text.setText(genreInfo.text);
        
        return view;
    }

    /**
     * ViewHolderの定義
     * ListView内の各Viewキャッシュ
     *
     */
    private static class ViewHolder {
        public TextView text;
    }
}
