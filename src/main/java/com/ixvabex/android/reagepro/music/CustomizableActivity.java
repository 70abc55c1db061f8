package com.ixvabex.android.reagepro.music;

import android.graphics.drawable.Drawable;

/**
 * Host of customizable content screens: the content background and overlay behind the fragment,
 * and the header's social share.
 */
public interface CustomizableActivity {
	public void setContentsBackground(Drawable background);
	public void setContentsBackground(Drawable background, boolean fitHorizontal);
	public void setContentsBackgroundOverlay(Drawable background);
	public void setSocialShareEnabled(String message, String url);
	public void disableSocialShare();
}
