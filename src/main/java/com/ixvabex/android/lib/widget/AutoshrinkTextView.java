package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text view that lowers its text size until the text fits its width. It never grows
 * the size back: callers set the size again (setTextSize) when they set a new text.
 */
public class AutoshrinkTextView extends TextView {
	/** Smallest text size, in pixels, that shrinking goes down to. */
	private static final float MIN_TEXT_SIZE = 1f;

	public AutoshrinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int available = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		String text = getText().toString();
		if (available <= 0 || text.length() == 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = paint.getTextSize();
		float textWidth = paint.measureText(text);
		if (textWidth <= available) {
			return;
		}
		// Scale by the ratio first, then step down while rounding still leaves it too wide.
		size = Math.max(MIN_TEXT_SIZE, (float) Math.floor(size * available / textWidth));
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
