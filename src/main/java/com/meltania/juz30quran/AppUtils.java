package com.meltania.juz30quran;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/** Lookups in the app's list of screens, and the options items every screen shares. */
public final class AppUtils {
	private AppUtils() {
	}

	/** Position of the screen with the given full class name in activity_000_classes, or -1. */
	public static int getActivityIndex(Context context, String fullClassName) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		String prefix = context.getPackageName() + ".";
		for (int i = 0; i < classes.length; i++) {
			if (fullClassName.equals(prefix + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Title of the screen at the index, or the app's label for -1 or an index out of range. */
	public static String getActivityName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
					context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/** Handles the items that no screen handles itself: Up closes the screen. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
