package com.meltania.juz30quran;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents the screens start: sharing the app and writing an email. */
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
}
