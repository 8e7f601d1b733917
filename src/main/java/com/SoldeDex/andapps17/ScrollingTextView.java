/*
 * Presents a TextView that always reports itself as focused, so marquee text keeps scrolling.
 * Focus and window-focus changes reach TextView only when focus is gained.
 */
package com.SoldeDex.andapps17;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *
 * TextView that appears to be always focused and therefore able to scroll marquee text.
 *
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
		super(context);
	}
    
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losses never reach TextView.onFocusChanged, so it never gets a loss that would stop the
		// marquee.
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) super.onWindowFocusChanged(focused);
	}

}
