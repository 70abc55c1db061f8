package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * The menu's items, "items[i]" of the menu configuration, in order. An item names its action in
 * "menu_item_action" and is drawn from "menu_item_background", "menu_item_icon" and
 * "menu_item_text" (each with "_on"/"_off" variants for the selected and plain state, as
 * ConfigurationManager's state lists read them). A new adapter starts selected on the activity's
 * current action, so the grid opened from the bar shows the same selection as the bar.
 */
public class MenuItemAdapter extends BaseAdapter {
	// Activated rather than selected: a GridView resets its rows' selected state itself.
	private static final int[] SELECTED_STATE = new int[]{ android.R.attr.state_activated };

	private final BaseActivity _activity;
	private final int _itemLayout;
	private final List<Bundle> _items = new ArrayList<Bundle>();
	private int _selection;

	public MenuItemAdapter(BaseActivity activity, int itemLayout, Bundle menuArguments) {
		_activity = activity;
		_itemLayout = itemLayout;

		Bundle item;
		for (int i = 0; (item = menuArguments.getBundle(JSONConverter.parseArrayKey("items", i))) != null; i++) {
			_items.add(item);
		}
		_selection = getPosition(activity.currentAction());
	}

	public void setSelection(int index) {
		_selection = index;
		notifyDataSetChanged();
	}

	/**
	 * -1 when no item names the action.
	 */
	public int getPosition(String action) {
		for (int i = 0; i < _items.size(); i++) {
			if (_items.get(i).getString("menu_item_action", "").equals(action)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * null while nothing is selected.
	 */
	public String getSelectedAction() {
		return (_selection >= 0 && _selection < _items.size()) ? _items.get(_selection).getString("menu_item_action") : null;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(_activity).inflate(_itemLayout, parent, false);
		ConfigurationManager config = ConfigurationManager.getInstance(_activity);
		Bundle item = _items.get(position);
		final String action = item.getString("menu_item_action");

		view.findViewById(R.id.menu_item_background).setBackgroundDrawable(
				config.getStateListDrawable(item, "menu_item_background", SELECTED_STATE));
		((ImageView)view.findViewById(R.id.menu_item_icon)).setImageDrawable(
				config.getStateListDrawable(item, "menu_item_icon", SELECTED_STATE));
		TextView text = (TextView)view.findViewById(R.id.menu_item_text);
		text.setText(item.getString("menu_item_text"));
		text.setTextColor(config.getColorStateList(item, "menu_item_text",
				config.getColor("default_menu_text_color", Color.WHITE), SELECTED_STATE));

		// Activating the row activates its children, which switches their state lists.
		view.setActivated(position == _selection);

		// While the grid menu is open, this closes it and the action runs once it has gone
		// (ListMenuListFragment.popBackAndExitMenu replays it).
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_activity.fireAction(action, true, true);
			}
		});
		return view;
	}
}
