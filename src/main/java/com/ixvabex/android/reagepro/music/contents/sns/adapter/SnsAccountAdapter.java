/*
 * Backs a grouped list of social account rows. Each Bundle passed to addAccount becomes one
 * AccountInfo row. getView inflates the given layout, fills the row's icon and text, and passes
 * the row's keyword to the inherited applyCustomListStyle and setUpDivider, which draw the group
 * header and divider. The row list is the only state shared between addAccount, clearAllAccounts
 * and the list callbacks. Neither mutator notifies the list, so refreshing the view is left to the
 * caller.
 */
package com.ixvabex.android.reagepro.music.contents.sns.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class SnsAccountAdapter extends GroupListBaseAdapter {
    /**
     * Rows in display order; getCount is its size and getView indexes it directly by position, and
     * duplicate Bundles become separate rows.
     */
    private List<AccountInfo> _accountInfos = new ArrayList<AccountInfo>();
    private BaseActivity _baseActivity;
    /**
     * Layout inflated for each new row; it must contain the icon, text and custom_list_label
     * views, since getView dereferences them right after lookup.
     */
    private int _layout;
    private int _textColor;
    /**
     * Background colour handed to applyCustomListStyle; the four-argument constructor sets it to
     * 0.
     */
    private int _bgColor;

    /**
     * _customLists is not declared in this class and comes from GroupListBaseAdapter.
     */
    public SnsAccountAdapter(BaseActivity baseActivity,
                             int layout,
                             int textColor,
                             int selectedBgColor,
                             ConfigurationManager.CustomListStyle[] customLists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = selectedBgColor;
        _customLists = customLists;
    }

    public SnsAccountAdapter(BaseActivity baseActivity,
                             int layout,
                             int textColor,
                             ConfigurationManager.CustomListStyle[] customLists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = 0;
        _customLists = customLists;
    }

    /**
     * Copies four strings out of the Bundle into a new row; a missing key leaves that field null,
     * and icon is not set here, so the row's image view receives a null drawable.
     */
    public void addAccount(Bundle config) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.text =
                config.getString("contents_sns_item_text");
        accountInfo.url =
                config.getString("contents_sns_item_url");
        accountInfo.dataSource =
                config.getString("data_source");
        accountInfo.keyword =
                config.getString("keyword");

        _accountInfos.add(accountInfo);
    }

    public void clearAllAccounts() {
        _accountInfos.clear();
    }

    @Override
    public int getCount() {
        return _accountInfos.size();
    }

    /**
     * Returns null for every position, so row data cannot be fetched through getItem; getItemId
     * just echoes the position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new view is inflated and its children cached in a ViewHolder tag only when nothing is
        // recycled; a recycled view reuses its tag, so the text colours set here carry over.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) _baseActivity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the returned view to parent itself.
            convertView =
                    inflater.inflate(_layout, parent, false);
            holder = new ViewHolder();
            holder.icon =
                    (ImageView) convertView.findViewById(R.id.icon);
            holder.text =
                    (TextView) convertView.findViewById(R.id.text);
            holder.groupIcon =
                    (ImageView) convertView.findViewById(R.id.custom_list_image);
            holder.groupName =
                    (TextView) convertView.findViewById(R.id.custom_list_label);
            holder.text.setTextColor(_textColor);
            holder.groupName.setTextColor(_textColor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon and text are reset from the row on every call, since a recycled view still shows
        // the previous row's content.
        AccountInfo info = _accountInfos.get(position);
        holder.icon.setImageDrawable(info.icon);
        holder.text.setText(info.text);

        applyCustomListStyle(_baseActivity, info.keyword, holder, convertView, _bgColor);
        // The divider id here is divider_Line_blog_label, unlike the service adapter's
        // label_divider, so the layout passed in must use this id.
        setUpDivider(info.keyword, convertView.findViewById(R.id.divider_Line_blog_label), convertView.findViewById(R.id.custom_list_container), _baseActivity);
        
        return convertView;
    }

    class AccountInfo {
        Drawable icon;

        String text;

        String url;

        String dataSource;

        String keyword;
    }
}
