package com.SoldeDex.andapps17;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout that draws a scrim over the areas covered by the current system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	// A callback interface that can be registered for inset changes.
	public interface OnInsetsCallback {
	}

	// The insets last received from the system windows.
	private Rect insets;

	// Reusable bounds for drawing each edge of the scrim.
	private Rect scrimBounds = new Rect();

	// The drawable to use as the actual scrim.
	private Drawable scrim;

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	// Read in attributes from our layout and get our TypedArray of attrs.
	private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// get our TypedArray of attrs for this layout
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if(array == null) return;
		// set the `scrim` drawable property to be the value get from the TypedArray
		scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();
		// Skip drawing until fitSystemWindows provides insets; without this the draw method would
		// run for no purpose.
		setWillNotDraw(true);
	}
	
	@Override public void draw (Canvas canvas) {
		super.draw(canvas);
		final int w = getWidth();
		final int h = getHeight();

		if(insets != null && scrim != null) {
			// The scrim is drawn in view coordinates shifted by the scroll offset, so it stays
			// fixed over the window edges while the content scrolls.
			final int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// top
			scrimBounds.set(0, 0, w, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// bottom
			scrimBounds.set(0, h - insets.bottom, w, h);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// left
			scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// right
			scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);

		}
	}

	// Keeps a copy of the system window insets and schedules a redraw of the scrim.
	@Override protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied because the caller may reuse the Rect it passes in.
		this.insets = new Rect(insets);
		// Drawing is turned on only if a scrim exists.
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so child views do not receive them.
		return true;
	}

	// Set this view as the callback of the scrim drawable.
	// Callback is used for invalidating the view.
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(scrim != null) scrim.setCallback(this);
	}

	// The opposite of the onAttachedToWindow.
	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(scrim != null) scrim.setCallback(null);
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
}
