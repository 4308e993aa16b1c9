/*
 * Runnable that dismisses dialog 3 on Audio114299 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Audio114299TrackInfoErrorTask implements Runnable {
	final Audio114299 audio;

	Audio114299TrackInfoErrorTask(Audio114299 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
