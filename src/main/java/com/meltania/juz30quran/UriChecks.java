package com.meltania.juz30quran;

import android.net.Uri;

/** Tests and display text for the links that the HTML screens' pages open. */
public final class UriChecks {
	/** The scheme of the app's own links, which open one of its screens. */
	private static final String APP_SCHEME = "andromo";
	private static final int DISPLAY_LENGTH = 64;

	private UriChecks() {
	}

	/** Whether the link is one of the app's own. */
	public static boolean isAppUri(Uri uri) {
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** A tel: Uri for the dialer with the link's number ("tel://123" gives "tel:123"). */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}

	/** Whether the WebView loads the link itself rather than handing it to another app. */
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return scheme == null || scheme.matches("(?i)https?|file|about|data|javascript");
	}

	/** The link as a toast shows it. */
	public static String getDisplayString(Uri uri) {
		return uri.toString();
	}

	/** Shortens long display text to its head and an ellipsis. */
	public static String formatForDisplay(String text) {
		if (text.length() <= DISPLAY_LENGTH) {
			return text;
		}
		return text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}
}
