/*
 * Lays out a speech-bubble view as a vertical stack of three parts: a top light strip, one content
 * view, and a bottom shadow strip. Every setter and inflation completion calls reset. Reset
 * removes all children and adds them again in that fixed order, using the current strip heights.
 * The two strip views are created once in init and reused for the life of the view.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;

import java.security.InvalidParameterException;

//
// 吹き出し表示View
//
public class BabelView extends LinearLayout {
	// 上ライトの高さ
	private int _topLightHeight = 1;
	
	// 下シャドウの高さ
	private int _bottomShadowHeight = 1;
	
	// 上ライト
	private View viewTopLight = null;

	// コンテント
	private View viewContents = null;
	
	// 下シャドウ
	private View viewBottomShadow = null;

	public BabelView(Context context) {
		super(context);
		init();
	}

	public BabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Creates the strip views before any setter can run, since every setter calls reset, which
	 * adds them.
	 */
	private void init() {
		setOrientation(VERTICAL);
		
		viewTopLight = new View(getContext());
		viewBottomShadow = new View(getContext());
	}
	
	//
	// 上ライトを設定する
	//
	public void setTopLight(Drawable lightDrawable) {
		if (lightDrawable == null) {
			throw new InvalidParameterException();
		}
		
		viewTopLight.setBackgroundDrawable(lightDrawable);
		// A drawable whose intrinsic height is zero or less, such as a plain colour, keeps the
		// strip height that was already set (1 by default).
		if (lightDrawable.getIntrinsicHeight() > 0) {
			_topLightHeight = lightDrawable.getIntrinsicHeight();
		}
		
		reset();
	}
	
	//
	// 上ライトの高さを設定する
	//
	public void setTopLightHeight(int height) {
		// Only positive heights are allowed, and they replace any height taken from the drawable.
		if (height <= 0) {
			throw new InvalidParameterException();
		}
		
		_topLightHeight = height;
		reset();
	}
	
	//
	// 下シャドウを設定する
	//
	public void setBottomShadow(Drawable shadowDrawable) {
		if (shadowDrawable == null) {
			throw new InvalidParameterException();
		}
		
		viewBottomShadow.setBackgroundDrawable(shadowDrawable);
		if (shadowDrawable.getIntrinsicHeight() > 0) {
			_bottomShadowHeight = shadowDrawable.getIntrinsicHeight();
		}

		reset();
	}
	
	//
	// 下シャドウの高さを設定する
	//
	public void setBottomShadowHeight(int height) {
		if (height <= 0) {
			throw new InvalidParameterException();
		}
		
		_bottomShadowHeight = height;
		reset();
	}
	
	//
	// コンテントを設定する
	//
	public void setContentView(View contentView) {
		if (contentView == null) {
			throw new InvalidParameterException();
		}
		
		// The new content replaces the old one on the next reset, because reset removes every
		// child first.
		viewContents = contentView;
		
		reset();
	}

	//
	// コンテントを返す
	//
	public View getContentView() {
		return viewContents;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// At most one child from XML is allowed. With no child at all, getChildAt returns null, so
		// only the two strips are shown.
		if (getChildCount() > 1) {
			throw new InflateException("multi content view is not supported");
		} else {
			// Takes the inflated child as content. The reset call then re-adds it between the two
			// strips.
			viewContents = getChildAt(0);
			
			reset();
		}
	}

	//
	// 各ビューを含めて再構築する
	//
	private void reset() {
		removeAllViews();
		
		// 上ライト
		addView(viewTopLight, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, _topLightHeight));
		
		if (viewContents != null) {
			// コンテント
			addView(viewContents);
		}
		
		// 下シャドウ
		addView(viewBottomShadow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, _bottomShadowHeight));
	}
	
}
