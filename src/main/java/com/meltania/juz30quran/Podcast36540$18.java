package com.meltania.juz30quran;

import android.widget.Toast;

final class Podcast36540$18 implements Runnable {

	final Podcast36540 this$0;

	Podcast36540$18(final Podcast36540 podcast36540) {
		super();
		this$0 = podcast36540;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
