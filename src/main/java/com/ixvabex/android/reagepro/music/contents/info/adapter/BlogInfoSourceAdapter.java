/*
 * Extends the blog information rows with a divider under the group label. getView lets the base
 * class build the row, then swaps the row's base ViewHolder tag for a BlogViewHolder that also
 * holds the divider. On each bind, the divider is shown exactly when the group name is visible.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import jp.co.garvebex.SPA000414.R;

/**
 * ブログ用インフォメーションアダプタ
 *
 */
public class BlogInfoSourceAdapter extends InfoSourceAdapter {
	private BaseActivity _baseActivity = null;

	public BlogInfoSourceAdapter(BaseActivity baseActivity,
			int textViewResourceId,
			int textColor,
			int backgroundColor,
			ConfigurationManager.CustomListStyle[] customLists) {
		super(baseActivity, textViewResourceId, textColor, backgroundColor, customLists);
		_baseActivity = baseActivity;
	}


	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//基本の設定
		View v = super.getView(position, convertView, parent);

		BlogViewHolder holder = null;
		// Recycled rows already carry a BlogViewHolder, so the divider lookup and coloring happen
		// only the first time a row view is set up.
		Object tag = v.getTag();
		if( tag instanceof BlogViewHolder){
			holder = (BlogViewHolder)tag;
		}else{
			//継承元ViewHolderを拡張したViewHolderを生成
			holder = new BlogViewHolder((GroupListBaseAdapter.ViewHolder)tag);

			//ブログ用の要素を追加し、再度Viewにセット
			holder.labelDivider = v.findViewById(R.id.divider_Line_blog_label);
			ConfigurationManager configurationManager = ConfigurationManager.getInstance(_baseActivity);
			holder.labelDivider.setBackgroundColor(
					configurationManager.getColor("default_contents_base_background_color", Color.WHITE));
			// The new holder replaces the base one as the tag; it is a subclass with the base
			// fields copied, so it can stand in for the base holder.
			v.setTag(holder);
		}

		// The divider follows the group name's visibility on every bind, so rows that hide the
		// group header also hide the divider.
		holder.labelDivider.setVisibility(holder.groupName.getVisibility());

		return v;
	}



	/**
	 * ブログ用 ViewHolder。
	 *
	 */
	class BlogViewHolder extends GroupListBaseAdapter.ViewHolder {
		//ブログの場合のみ追加
		public View labelDivider;

		/**
		 * Copies the five view references from the base holder so the new holder points at the
		 * same views.
		 */
		public BlogViewHolder(GroupListBaseAdapter.ViewHolder vh) {
			//トップレベルのプロパティ
			super();

			//トップレベルのプロパティをコピーし引き継ぐ
			icon = vh.icon;
			text = vh.text;
			groupIcon = vh.groupIcon;
			groupName = vh.groupName;
			viewNextArrow = vh.viewNextArrow;

		}
	}
}
