package com.ixvabex.android.reagepro.music.menu;

/**
 * Content that takes the pick of its sub menu (ListMenuFragment.setSubMenuContent); the position
 * is the index in the list it gave.
 */
public interface ContainSubmenu {
	public void subMenuItemClick(int position);
}
