/*
 * TextView that always reports itself focused and ignores focus-loss events, so behaviour that
 * depends on focus, such as marquee scrolling, keeps running.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains are passed on; a loss never reaches TextView, which would otherwise
		// treat the view as unfocused.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
	
	@Override
	public boolean isFocused() {
		// Constant true, whatever the real focus state is.
		return true;
	}
}
