/*
 * Adds pressed feedback to an ImageView: each time its drawable state changes, a colour filter is
 * set while the view is pressed and cleared otherwise.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * Image view that darkens its image while it is pressed.
 */
public class PressableImageView extends ImageView {
	private static final int PRESSED_COLOR = 0x66000000;

	public PressableImageView(Context context) {
		super(context);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isPressed()) {
			// SRC_ATOP draws the colour only over the image's drawn pixels, so its transparent
			// areas stay clear.
			setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
		} else {
			clearColorFilter();
		}
	}
}
