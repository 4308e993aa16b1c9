package com.meltania.juz30quran;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours for the player controls, taken from the toolbar's theme. */
public final class ThemeUtils {
	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

	private ThemeUtils() {
	}

	/** Resource id the theme attribute points to, or 0 if it is unresolved. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) {
		return getColorAttr(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
	}

	/** The theme's secondary text colour, for controls in their "off" state. */
	public static int getDimmedColor(Context themed, int fallback) {
		return getColorAttr(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** Colour value of an attribute in the context's theme. */
	public static int getAttrColor(Context context, int attr) {
		return getColorAttr(context, attr, 0);
	}

	private static int getColorAttr(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			ColorStateList list = a.getColorStateList(0);
			return list != null ? list.getDefaultColor() : fallback;
		} finally {
			a.recycle();
		}
	}
}
