/*
 * Backs a grouped list of social service rows. addService turns each configuration Bundle into a
 * ServiceInfo row and loads its icon at once through the ConfigurationManager singleton. getView
 * binds that icon and text into a recycled row view, then passes the row's keyword to the
 * inherited applyCustomListStyle and setUpDivider. The row list is the only state shared between
 * addService, clearAllServices and the list callbacks. Neither mutator notifies the list, so
 * refreshing is left to the caller.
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

public class SnsServiceAdapter extends GroupListBaseAdapter {
    /**
     * Rows in display order; position n in getView and getCount maps straight to index n, and
     * duplicates are kept.
     */
    private List<ServiceInfo> _serviceInfos =
            new ArrayList<ServiceInfo>();

    private BaseActivity _baseActivity;
    /**
     * Layout inflated per row; it must hold the icon, text and custom_list_label views that
     * getView dereferences.
     */
    private int _layout;
    private int _textColor;
    /**
     * Background colour for applyCustomListStyle, 0 when the four-argument constructor is used.
     */
    private int _bgColor;

    /**
     * _customLists is not declared in this class and comes from GroupListBaseAdapter.
     */
    public SnsServiceAdapter(BaseActivity baseActivity,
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

    public SnsServiceAdapter(BaseActivity baseActivity,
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
     * The drawable is loaded when the row is added, not while scrolling in getView, so every row
     * keeps its loaded image in memory.
     */
    public void addService(Bundle config) {
        ServiceInfo info = new ServiceInfo();

        String imageName =
                config.getString("contents_sns_service_image");
        // When the image key is absent, loadDrawable is skipped and icon stays null, so the row
        // shows no image.
        if (imageName != null) {
            ConfigurationManager manager =
                    ConfigurationManager.getInstance(_baseActivity);
            info.icon = manager.loadDrawable(imageName);
        }

        // A missing text or keyword key leaves the field null.
        info.text =
                config.getString("contents_sns_service_text");
        info.keyword =
                config.getString("keyword");

        _serviceInfos.add(info);
    }

    public void clearAllServices() {
        _serviceInfos.clear();
    }

    @Override
    public int getCount() {
        return _serviceInfos.size();
    }

    /**
     * Always null; getItemId just returns the position.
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

        // Inflate and cache the child views in a ViewHolder tag only for a fresh view; recycled
        // views reuse the tag, and the text colours set here carry over.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) _baseActivity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the view to parent itself.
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

        // Every bound field is reset per call, because a recycled view still holds the previous
        // row's icon and text.
        ServiceInfo info = _serviceInfos.get(position);

        holder.icon.setImageDrawable(info.icon);
        holder.text.setText(info.text);
        applyCustomListStyle(_baseActivity, info.keyword, holder, convertView, _bgColor);
        // Uses label_divider as the divider id, unlike the account adapter, so the layout must
        // define this id.
        setUpDivider(info.keyword, convertView.findViewById(R.id.label_divider), convertView.findViewById(R.id.custom_list_container), _baseActivity);
        
        return convertView;
    }

    class ServiceInfo {
        Drawable icon;

        String text;

        String keyword;
    }
}
