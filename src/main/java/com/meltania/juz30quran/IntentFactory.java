package com.meltania.juz30quran;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents the screens start: sharing the app, writing an email, and the links of the HTML pages. */
public final class IntentFactory {
	private IntentFactory() {
	}

	public static Intent createShareIntent(Context context) {
		String appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, appName);
		send.putExtra(Intent.EXTRA_TEXT,
				appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}

	public static void startEmail(Context context, String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}

	/** An sms or smsto link's compose intent; a "body" query becomes the message text. */
	public static Intent createIntent(Uri uri, String scheme) {
		String recipient = uri.getSchemeSpecificPart();
		int query = recipient.indexOf('?');
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts(scheme, query < 0 ? recipient : recipient.substring(0, query), null));
		if (query >= 0) {
			intent.putExtra("sms_body", Uri.parse(recipient.substring(query)).getQueryParameter("body"));
		}
		return intent;
	}

	/**
	 * Opens the app's own link "andromo://Screen/page": the listed screen Screen, showing its page
	 * "/page" if one is given. False if the link names no listed screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		String screen = activity.getPackageName() + "." + uri.getHost();
		if (AppUtils.getActivityIndex(activity, screen) == -1) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, screen);
		if (uri.getPath() != null && uri.getPath().length() > 0) {
			intent.putExtra("com.meltania.juz30quran.NAVIGATION_PAGE", uri.getPath());
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
