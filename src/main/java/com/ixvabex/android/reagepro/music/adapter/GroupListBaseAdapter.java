/*
 * Restyles group-list rows according to a custom list style whose keyword appears in the row's
 * title. Subclasses supply the candidate styles in _customLists. Title-to-style matches are
 * remembered in _customListRows. applyCustomListStyle and setUpDivider both resolve the style
 * through searchCustomListRow before changing views.
 */
package com.ixvabex.android.reagepro.music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public abstract class GroupListBaseAdapter extends BaseAdapter {

    /**
     * Candidate styles, scanned in array order so the first keyword found in a title wins; it must
     * be assigned by the subclass before any lookup with a non-null title.
     */
    protected ConfigurationManager.CustomListStyle [] _customLists;
    
    /**
     * Remembers only successful matches, so a title that matched no style is scanned again on
     * every call.
     */
    protected Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();


    /**
     * デフォルトのスタイルを適用
     *
     * @param context
     * @param content_title
     * @param holder
     * @param convertView
     */
    protected void applyCustomListStyle(Context context, String content_title, ViewHolder holder, View convertView){
        // A default background of 0 is fully transparent as an ARGB color.
        applyCustomListStyle(context, content_title, holder, convertView, 0);
    }

    /**
     * Label, icon, title text and background are each handled on their own, so a style may set any
     * subset of them. The keyword removal reads holder.text's current text, so the row text must
     * be filled in before this call.
     */
    protected void applyCustomListStyle(Context context, String content_title, ViewHolder holder, View convertView, int defaultBgColor) {
        //カスタマイズ設定によって必要な部分のデザインを変更
        ConfigurationManager.CustomListStyle customListStyle = searchCustomListRow(content_title);
        
        if(customListStyle != null && customListStyle.getLabel() != null){
            holder.groupName.setText(customListStyle.getLabel());
            holder.groupName.setTextColor(ConfigurationManager.getInstance(context).getColor("default_contents_main_text_color", Color.BLACK));
            holder.groupName.setVisibility(View.VISIBLE);
        } else {
            holder.groupName.setVisibility(View.GONE);
        }
        
        if(customListStyle != null && customListStyle.getImage() != null){
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ConfigurationManager.getInstance(context).loadDrawable(customListStyle.getImage());
            // The icon is resized to the content_lable_image_height dimension, and the view width
            // is then set to the bitmap width so the icon box matches the scaled image.
            Bitmap bitmap = Util.getResizedBitmap(bitmapDrawable.getBitmap(), (int) context.getResources().getDimension(R.dimen.content_lable_image_height));
            holder.groupIcon.setImageBitmap(bitmap);
            ViewGroup.LayoutParams params = holder.groupIcon.getLayoutParams();
            params.width = bitmap.getWidth();
            holder.groupIcon.setLayoutParams(params);
            holder.groupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.groupIcon.setVisibility(View.GONE);
        }
        
        if(customListStyle != null && customListStyle.getKeyword() != null){
            // Removes every occurrence of the keyword; for example, keyword "[live]" on text
            // "[live]Song" leaves "Song".
            String cutTitle = holder.text.getText().toString().replace(customListStyle.getKeyword(), "");
            holder.text.setText(cutTitle);
        }
        
        // A background color of 0 counts as unset and falls back to defaultBgColor, so a style
        // cannot ask for a fully transparent row on its own.
        if(customListStyle != null && customListStyle.getBackgroundColor() != 0x00){
            convertView.setBackgroundColor(customListStyle.getBackgroundColor());
        } else {
            convertView.setBackgroundColor(defaultBgColor);
        }
    }
    
    private ConfigurationManager.CustomListStyle searchCustomListRow(String content_title){
        // A null title never matches and is never cached.
        if(content_title == null) return null;
        if(!_customListRows.containsKey(content_title)){
            for (int i = 0; i < _customLists.length; i++) {
                // Substring test; for example, a title "Pop Hits" matches a style whose keyword is
                // "Pop".
                if(content_title.contains(_customLists[i].getKeyword())){
                    _customListRows.put(content_title, _customLists[i]);
                    return _customLists[i];
                }
            }
        } else {
            return _customListRows.get(content_title);
        }
        return null;
    }
    /**
     * ListHeaderのdivider色を変更
     *
     * @param headerTitle
     * @param divider
     */
    protected void setUpDivider(String headerTitle, View divider, View view, Context context) {
        
        // Both views are hidden when the header title matches no style, and shown with the
        // configured base background color on the divider when it does.
        ConfigurationManager.CustomListStyle customListStyle = searchCustomListRow(headerTitle);
        if (customListStyle == null) {
            view.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            //背景色の変更
            divider.setBackgroundColor(ConfigurationManager.getInstance(context).getColor("default_contents_base_background_color", Color.WHITE));
        }
    }

    public class ViewHolder {
        public TextView groupName;
        public TextView text;
        public ImageView viewNextArrow;
        public ImageView icon;
        public ImageView groupIcon;
    }
}
