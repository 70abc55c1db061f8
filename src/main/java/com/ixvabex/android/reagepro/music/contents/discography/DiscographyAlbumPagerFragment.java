/*
 * Configures the base pager to answer true from isFireActionOnSameAction, so the base class's
 * handling of a repeated action applies. Its lifecycle override only calls through to the base.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

import android.os.Bundle;

import com.ixvabex.android.reagepro.music.fragment.CustomizablePagerFragment;

public class DiscographyAlbumPagerFragment extends CustomizablePagerFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}	
}
