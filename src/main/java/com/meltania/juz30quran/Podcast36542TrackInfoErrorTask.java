/*
 * Runnable for a failed track-info lookup on Podcast36542. It removes dialog id 3, then shows a
 * long toast with the unable_to_get_track_info message, using the owner as the Context.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

   final  class Podcast36542TrackInfoErrorTask implements Runnable {
		//
		// Variables
		//
	    final Podcast36542 owner;

		//
		// Implemented interface methods
		//
	    @Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		//
		// Constructor
		//
	    Podcast36542TrackInfoErrorTask(Podcast36542 podcast2) {
			owner = podcast2;
		}
	}
