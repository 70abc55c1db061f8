/*
 * Base fragment for menus: once the activity exists it sizes the menu background and builds a
 * MenuItemAdapter, then offers selection by index or by action string through that adapter. Until
 * onActivityCreated has run, the setSelection calls do nothing and getSelectedAction returns null.
 * Subclasses supply the item layout through the constructor and a fallback height through
 * getDefaultHeight.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.garvebex.SPA000414.R;

public abstract class AbstructMenuFragment extends Fragment {
	private int _itemLayout;
	private MenuItemAdapter _itemAdapter;
	
	/**
	 * Package-private, so only subclasses in this package can construct it; the layout id is held
	 * until onActivityCreated hands it to the adapter.
	 */
	AbstructMenuFragment(int itemLayout) {
		_itemLayout = itemLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		Bundle arguments = getArguments();
		
		view.findViewById(R.id.menu_background);
		
		View listViewLayout = view.findViewById(R.id.menu_background_new_menu);
		
		if(listViewLayout != null){
			Drawable overlayBg=config.getDrawable(arguments, "menu_background_overlay");
			int imageHeight = overlayBg.getIntrinsicHeight();

			// Without an overlay image height, fall back to the default menu height
			if(imageHeight <= 0){
				listViewLayout.setMinimumHeight(getDefaultHeight());
			}
		}
		
		// The adapter is created last, after the view sizing; every accessor checks it for null.
		_itemAdapter = new MenuItemAdapter((BaseActivity)getActivity(), _itemLayout, arguments);
	}
	
	public void setSelection(int index) {
		if (_itemAdapter != null) {
			_itemAdapter.setSelection(index);
		}
	}
	
	/**
	 * The action is mapped to a position by the adapter, and a negative position (action not
	 * present) leaves the selection as it was. It calls the overridable setSelection(int), so
	 * subclass overrides also apply to lookups by action.
	 */
	public final void setSelection(String action) {
		if (_itemAdapter != null) {
			int index = _itemAdapter.getPosition(action);
			
			if (index >= 0) {
				setSelection(index);
			}
		}
	}
	
	public final String getSelectedAction() {
		return _itemAdapter != null ? _itemAdapter.getSelectedAction() : null;
	}
	
	protected final MenuItemAdapter getItemAdapter() { return _itemAdapter; }
	
	/**
	 * Pixel height set as the minimum height of the new-menu background when the overlay drawable
	 * reports an intrinsic height of zero or less.
	 */
	protected abstract int getDefaultHeight();
}
