/*
 * Runs when track info can't be fetched: it closes the progress dialog (id 3) and shows a long
 * toast saying so.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class Audio114331TrackInfoErrorTask implements Runnable {

	final Audio114331 audio;
	
	Audio114331TrackInfoErrorTask(Audio114331 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// close the progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
