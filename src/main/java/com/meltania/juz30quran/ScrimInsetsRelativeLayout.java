/*
 * Relative layout that covers its system-window inset strips with a scrim drawable. Its attributes
 * come from the ScrimInsetsFrameLayout styleable. Insets arrive in fitSystemWindows, which stores
 * a copy, enables drawing only when a drawable exists, and posts a redraw. draw then paints the
 * top, bottom, left and right strips above the children. The drawable's callback is set on attach
 * and cleared on detach.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;

	private Rect insets;
	private Rect tempRect = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		final TypedArray t = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (t == null)
			return;

		// The drawable comes from the styleable's first attribute; if the layout leaves it unset,
		// it is null and draw skips the scrim.
		scrimDrawable = t.getDrawable(0);
		t.recycle();

		// No drawing until fitSystemWindows provides insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the strips on screen edges while content
			// scrolls. Example: a 1080x1920 view with insets top 63, bottom 0 and right 84 gets a
			// top strip over y 0-63, an empty bottom strip, and a right strip over x 996-1080, y
			// 63-1920.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Right
			tempRect.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets =  new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so child views do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets the drawable invalidate this view when its state or animation
			// changes; it is dropped on detach so the drawable releases the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
