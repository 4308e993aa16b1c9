package com.meltania.juz30quran;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** The Uri that the HTML screens hand to another app's Intent. */
public final class IntentFactory2 {
	private IntentFactory2() {
	}

	/** The Uri for the link's scheme group (the code names the group by an int); it keeps the link. */
	public static Uri buildUri(Uri uri, int group) {
		return uri;
	}

	/** The Uri to open outside: an intent: link's data or browser fallback, else the link with its scheme in lower case. */
	public static Uri normalize(Uri uri) throws URISyntaxException {
		if ("intent".equalsIgnoreCase(uri.getScheme())) {
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			if (intent.getData() != null) {
				return intent.getData();
			}
			String fallback = intent.getStringExtra("browser_fallback_url");
			if (fallback != null) {
				return Uri.parse(fallback);
			}
		}
		return uri.normalizeScheme();
	}
}
