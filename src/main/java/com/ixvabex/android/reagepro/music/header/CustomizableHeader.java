/*
 * Common contract for header fragments: set the title as an image or as text, and turn social
 * sharing on or off.
 */
package com.ixvabex.android.reagepro.music.header;

import android.graphics.drawable.Drawable;

public interface CustomizableHeader {
    public void setTitleDrawable(Drawable drawble);
    public void setTitleText(String text);
    public void setSocialShareEnabled(String text, String url);
    public void disableSocialShare();
}
