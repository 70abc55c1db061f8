/*
 * Shows a list of group profile items, one row per item, with each row's text set to the item's
 * name. A row is inflated once and keeps a ViewHolder as its tag, so recycled rows reuse the views
 * found at inflation. After the text is set, the row is passed to the base class's
 * applyCustomListStyle and setUpDivider, keyed by the item's name, together with the adapter's
 * background color.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData.AvexGroupProfileItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class AvexGroupProfileAdapter extends GroupListBaseAdapter {
	private Context mContext;
	private int mBgColor;
	private int mTextColor;
	/**
	 * The constructors replace this initial list with the caller's list, which is kept as given
	 * and not copied; getCount, getItem and getView read it directly, so it must not be null.
	 */
	private List<AvexGroupProfileItem> mItems = new ArrayList<AvexGroupProfileItem>();
	
	public AvexGroupProfileAdapter(Context context,	List<AvexGroupProfileItem> items, int textColor, int bgColor,
			CustomListStyle[] customLists) {
		this.mContext = context;
		this.mItems = items;
		this.mTextColor = textColor;
		mBgColor = bgColor;
		_customLists = customLists;
	}	

	/**
	 * Same as the other constructor, except that applyCustomListStyle always receives 0 as the
	 * background color.
	 */
	public AvexGroupProfileAdapter(Context context,	List<AvexGroupProfileItem> items, int textColor,
			CustomListStyle[] customLists) {
		this.mContext = context;
		this.mItems = items;
		this.mTextColor = textColor;
		mBgColor = 0;
		_customLists = customLists;
	}	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	/**
	 * The new list takes effect for every later getCount and getView call; rows already on screen
	 * are not rebound here.
	 */
	public void setItems (List<AvexGroupProfileItem> item) {
		mItems = item;
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an id only identifies an item for the current list order.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		TextView groupName;
		ImageView groupIcon;
		View listRow = convertView;
		// Text colors are set only when a row is inflated; a recycled row still shows the right
		// color because mTextColor never changes after construction.
		if (listRow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			listRow = inflater.inflate(R.layout.contents_generic_icon_label_group_info_item,
					parent, false);
			textView = (TextView) listRow.findViewById(R.id.text);
			groupIcon = (ImageView) listRow.findViewById(R.id.custom_list_image);
			groupName = (TextView) listRow.findViewById(R.id.custom_list_label);
			textView.setTextColor(mTextColor);
			groupName.setTextColor(mTextColor);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = textView;
			viewHolder.groupIcon = groupIcon;
			viewHolder.groupName = groupName;
			listRow.setTag(viewHolder);
		} else {
			ViewHolder viewHolder = (ViewHolder) listRow.getTag();
			textView = viewHolder.text;
		}
		AvexGroupProfileItem item = mItems.get(position);
		textView.setText(item.getName());
		
		// The holder is read back from the row's tag on both branches, so a recycled row is styled
		// using the views cached when it was first inflated.
		applyCustomListStyle(mContext,item.getName(), (ViewHolder) listRow.getTag(), listRow, mBgColor);
		View divider = listRow.findViewById(R.id.divider_Line_blog_label);
		View content = listRow.findViewById(R.id.custom_list_container);
		setUpDivider(item.getName(), divider, content, mContext);
		return listRow;
	}
	
	
}
