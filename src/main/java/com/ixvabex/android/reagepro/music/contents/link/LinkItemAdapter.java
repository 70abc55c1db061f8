/*
 * Renders link rows for LinkFragment from LinkInfo records built out of item Bundles. The fragment
 * clears the list, calls addLink once per item and then notifies; getView binds the icon and text,
 * applies the keyword-based custom list style and divider inherited from GroupListBaseAdapter, and
 * installs a click listener. A click opens the link's URL and tracks a page view, or, when no URL
 * is set, fires the link's action through BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.link;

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
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class LinkItemAdapter extends GroupListBaseAdapter {

    /**
     * Row order follows the order of addLink calls; getLinkInfo hands out this same list object.
     */
    private List<LinkInfo> _linkInfos = new ArrayList<LinkInfo>();
    private BaseActivity _baseActivity = null;
    private int _layout;
    private int _textColor;
    private int _bgColor;

    public LinkItemAdapter(BaseActivity baseActivity, int layout, int textColor, int bgColor, ConfigurationManager.CustomListStyle[] customLists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = bgColor;

        // Stored in the inherited field, since this class declares none of that name.
        _customLists = customLists;
    }

    public LinkItemAdapter(BaseActivity baseActivity, int layout, int textColor,
            ConfigurationManager.CustomListStyle[] customLists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        // This constructor has no background color parameter, so 0 is what later reaches
        // applyCustomListStyle.
        _bgColor = 0;

        _customLists = customLists;
    }

    /*
     * Actionから渡されるフォーマット（以下） {"items":[{"contents_link_item_icon":"アイコン画像",
     * "contents_link_item_text":"テキスト上に表示される文字列",
     * "contents_link_item_url":"リンク先URL"},
     * ...... ]}
     */
    public void addLink(Bundle link) {
        // Any key missing from the item Bundle leaves the matching field null, because
        // Bundle.getString returns null for absent keys.
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.icon = ConfigurationManager.getInstance(_baseActivity).
                getDrawable(link, "contents_link_item_icon");
        linkInfo.text = link.getString("contents_link_item_text");
        linkInfo.url = link.getString("contents_link_item_url");
        // The action is only used by the click listener when the URL is null; the keyword selects
        // the custom list style and divider in getView.
        linkInfo.action = link.getString("contents_link_item_action");
        linkInfo.keyword = link.getString("keyword");
        _linkInfos.add(linkInfo);
    }

    public void clearAllLinks() {
        // Only empties the list; the caller must call notifyDataSetChanged afterwards, as
        // showLinkList does.
        _linkInfos.clear();
    }

    public List<LinkInfo> getLinkInfo() {
        return _linkInfos;
    }

    @Override
    public int getCount() {
        return _linkInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New rows look their views up once and keep them in a ViewHolder stored as the view's
        // tag; text colors are set only here because they are the same for every row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _baseActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(_layout, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            holder.text = (TextView) convertView.findViewById(R.id.text);

            holder.groupIcon = (ImageView) convertView.findViewById(R.id.custom_list_image);
            holder.groupName = (TextView) convertView.findViewById(R.id.custom_list_label);

            holder.text.setTextColor(_textColor);
            holder.groupName.setTextColor(_textColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listener created below can capture the entry for this position.
        final LinkInfo linkInfo = _linkInfos.get(position);
        holder.icon.setImageDrawable(linkInfo.icon);
        holder.text.setText(linkInfo.text);

        // Style and divider are applied on every bind, not only at inflation, so a recycled row
        // takes on the current item's keyword.
        applyCustomListStyle(_baseActivity, linkInfo.keyword, holder, convertView, _bgColor);
        setUpDivider(linkInfo.keyword, convertView.findViewById(R.id.divider_Line_blog_label), convertView.findViewById(R.id.custom_list_container), _baseActivity);

        // Setting a new listener on each bind replaces the one left on a recycled row; when both
        // url and action are null the click does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (linkInfo.url != null) {
                    Util.handleUrlOpen(_baseActivity, linkInfo.url, _baseActivity.getTitleText());
                    Tracker.getSession().trackPageView(linkInfo.url, "Link_Android");
                } else if (linkInfo.action != null) {
                    _baseActivity.fireAction(linkInfo.action, false);
                }
            }

        });

        return convertView;
    }

    /**
     * One record per link, filled in addLink and read in getView and by LinkFragment.onResume.
     */
    class LinkInfo {

        Drawable icon;
        String text;
        String url;
        String action;
        String keyword;
    }

}
