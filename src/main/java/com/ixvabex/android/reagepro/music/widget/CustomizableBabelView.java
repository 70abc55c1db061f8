/*
 * Extends BabelView so that its top light and bottom shadow drawables can be taken from a
 * configuration Bundle through ConfigurationManager.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;

import com.ixvabex.android.lib.widget.BabelView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

public class CustomizableBabelView extends BabelView {

	public CustomizableBabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomizableBabelView(Context context) {
		super(context);
	}

	public void setConfiguration(Bundle configuration) {
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getContext());

		// A missing "babel_top" entry yields null, which keeps the drawable BabelView already has;
		// "babel_bottom" below works the same way.
		Drawable drawable = configurationManager.getDrawable(configuration, "babel_top", null);
		if (drawable != null) {
			setTopLight(drawable);
		}

		drawable = configurationManager.getDrawable(configuration, "babel_bottom", null);
		if (drawable != null) {
			setBottomShadow(drawable);
		}
	}
}
