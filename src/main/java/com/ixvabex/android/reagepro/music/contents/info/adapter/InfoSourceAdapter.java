/*
 * Turns the entries of an action's "items" array, added one bundle at a time, into rows inflated
 * from a caller-given layout. getView reuses rows through a ViewHolder. It sets the label text,
 * then passes the source's keyword to the base class's custom-list styling and divider setup. Text
 * color is applied once, when a row is inflated. The background color goes to the styling on every
 * bind.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * インフォメーションのソース一覧アダプタ
 *
 * One row per added "items" entry, labelled with its tab_item_indicator_text. Rows set no click
 * listener: the list fragment opens the tapped entry by position.
 */
public class InfoSourceAdapter extends GroupListBaseAdapter {

    private List<SourceInfo> _sourceInfos = new ArrayList<SourceInfo>();
    private BaseActivity _baseActivity = null;
    private int _layout;
    private int _textColor;
    private int _bgColor;

    public InfoSourceAdapter(BaseActivity baseActivity, int layout, int textColor, int bgColor, ConfigurationManager.CustomListStyle[] customLists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = bgColor;

        // Stored in the base class field that the inherited custom-list helpers use.
        _customLists = customLists;
    }

    public InfoSourceAdapter(BaseActivity baseActivity, int layout, int textColor,
            ConfigurationManager.CustomListStyle[] customLists) {
        // This overload passes 0 as the background color.
        this(baseActivity, layout, textColor, 0, customLists);
    }

    /*
     * Actionから渡されるフォーマット（以下） {"items":[{"data_source":"データソース名",
     * "tab_item_indicator_text":"表示される文字列", "keyword":"カスタムリストのキーワード"},
     * ...... ]}
     */
    public void addSource(Bundle source) {
        SourceInfo sourceInfo = new SourceInfo();
        // A bundle without these keys leaves the fields null; the keyword is optional for rows
        // without a custom list.
        sourceInfo.text = source.getString("tab_item_indicator_text");
        sourceInfo.keyword = source.getString("keyword");
        _sourceInfos.add(sourceInfo);
    }

    public void clearAllLinks() {
        // No observer is notified here; the list changes on screen only when the caller notifies.
        _sourceInfos.clear();
    }

    @Override
    public int getCount() {
        return _sourceInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no item object for any position; callers work from the position, which
        // getItemId returns as the id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _baseActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The row is inflated against the parent for its layout params but not attached, as
            // AdapterView requires.
            convertView = inflater.inflate(_layout, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            holder.text = (TextView) convertView.findViewById(R.id.text);

            holder.groupIcon = (ImageView) convertView.findViewById(R.id.custom_list_image);
            holder.groupName = (TextView) convertView.findViewById(R.id.custom_list_label);

            // Both colors are fixed per adapter, so setting them at inflation is enough for a
            // reused row.
            holder.text.setTextColor(_textColor);
            holder.groupName.setTextColor(_textColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SourceInfo sourceInfo = _sourceInfos.get(position);
        holder.text.setText(sourceInfo.text);

        // The keyword is matched on every bind, because a recycled row may have carried another
        // source's style.
        applyCustomListStyle(_baseActivity, sourceInfo.keyword, holder, convertView, _bgColor);
        setUpDivider(sourceInfo.keyword, convertView.findViewById(R.id.divider_Line_blog_label), convertView.findViewById(R.id.custom_list_container), _baseActivity);

        return convertView;
    }

    class SourceInfo {

        String text;
        String keyword;
    }

}
