package com.ixvabex.android.reagepro.music.menu;

/**
 * Content that handles the menu bar's share button (ListMenuFragment.setShareMenuContent).
 */
public interface ContainShare {
	public void shareClick(ListMenuFragment.ShareType type);
}
