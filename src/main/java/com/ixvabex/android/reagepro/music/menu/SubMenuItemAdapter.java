/*
 * Turns the list of strings handed in into clickable sub menu rows, each showing its text in the
 * configured default menu text color. A tap forwards the row's index to the target fragment only
 * if that fragment implements ContainSubmenu, then asks the owning ListMenuSubFragment to close
 * the sub menu. The target is told first, so its reaction runs before closing starts.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * Rows of the sub menu: the texts the content gave through ListMenuFragment.setSubMenuContent. A
 * tap hands the row's position to that content (when it takes sub menu picks) and closes the sub
 * menu. No list gives no rows.
 */
public class SubMenuItemAdapter extends BaseAdapter {
	private final BaseActivity _activity;
	private final int _itemLayout;
	private final ListMenuSubFragment _owner;
	private final List<String> _items;
	private final Fragment _target;

	public SubMenuItemAdapter(BaseActivity activity, int itemLayout, Bundle menuArguments,
			ListMenuSubFragment owner, List<String> items, Fragment target) {
		_activity = activity;
		_itemLayout = itemLayout;
		_owner = owner;
		_items = items;
		_target = target;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return _items != null ? _items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * position is final because the click listener captures it and reports that index.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; text, color and click listener are all set again, so nothing
		// from the row's previous position remains.
		View view = convertView != null ? convertView : LayoutInflater.from(_activity).inflate(_itemLayout, parent, false);
		TextView text = (TextView)view.findViewById(R.id.sub_menu_item_text);
		text.setText(_items.get(position));
		text.setTextColor(ConfigurationManager.getInstance(_activity).getColor("default_menu_text_color", Color.WHITE));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A target that is null or lacks ContainSubmenu gets nothing, but the sub menu
				// still closes.
				if (_target instanceof ContainSubmenu) {
					((ContainSubmenu)_target).subMenuItemClick(position);
				}
				_owner.closeSubMenu();
			}
		});
		return view;
	}
}
