package com.meltania.juz30quran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Issue 5 owns this class; this first form holds only what the playlist
 * model and the playlist managers use, so that they compile.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** A playlist manager has read a playlist file. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** A playlist manager has expanded a playlist; it hands on the base playlist. */
	public static void onPlaylistExpanded(Playlist basePlaylist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
