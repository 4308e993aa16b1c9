/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. It also writes a PlaylistStatus name to private
 * shared preferences, so other components can query progress through the static read helpers. A
 * load reads a file through Playlist.PlaylistLoader, checks the file's age and, if the file is
 * accepted, makes it the process-wide current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, and can save the result afterwards. Cancel is
 * handled on the main thread in onStartCommand so it can flag the worker's running loader or
 * expander, which is why those fields are volatile.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents handed to onHandleIntent are processed one at a time in arrival order, so a load, expand
 * and save never overlap within one instance.
 */
public class Podcast36539_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.meltania.juz30quran.Podcast36539.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.meltania.juz30quran.PlaylistManager.";

	/**
	 * Default age limit used when a load intent lacks EXTRA_MAX_AGE_MILLISECS; the int product
	 * 86,400,000 fits below 2^31, so it does not overflow before widening to long.
	 */
	private static final long MAX_AGE_MILLISECS = 1000*60*60*24; // 24 hours

	// Actions

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Extras

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each of these carries the id of a string-array resource read during an expand; a missing
	 * extra gives 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Broadcasts

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Members

	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last value passed to setStatus and is reported in not-loaded and error
	 * broadcasts; onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread and read on the worker; nothing here resets it to false, so it
	 * stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Also replaced by savePlaylist, so it can refer either to a loader that reads a file or to
	 * one that writes a file.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander expandingTask;

	private static final String PREFS_NAME = "com.meltania.juz30quran.Podcast36539.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// Lifecycle

	public Podcast36539_PlaylistManager() {
		super(Podcast36539_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because the queue would only deliver
			// CANCEL after the running job had already finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandingTask != null) {
					expandingTask.cancel();
				}

				// After this stop request, onDestroy cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not mark a file
		// write as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandingTask != null) {
			if (expandingTask.isPending() || expandingTask.isRunning()) {
				expandingTask.cancel();
			}
		}
		super.onDestroy();
	}

	// Methods for clients

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36539_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, which accepts a file of
		// any age.
		final long maxAgeMillis = 0; // won't mind if stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return(intent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return(status);
	}

	/**
	 * These helpers read the persisted value, so they report the last status written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean isExpanding = false;

		final PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}

		return(isExpanding);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;

		final PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}

		return(isLoadingOrExpanding);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;

		final PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}

		return(isSavingOrExpanding);
	}

	// IntentService implementation

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If the extra is missing, this falls back to the 24-hour MAX_AGE_MILLISECS limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// late still reports CANCELLED_LOADING, and currentPlaylist is not replaced.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expandingTask != null && expandingTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					}
					else {
						// EXTRA_STATUS carries whatever status loadPlaylist left behind, for
						// example STALE or NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static current playlist once, so a later replacement does not affect
				// this expand.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;

				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandingTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandingTask != null) {
								// The four arrays are passed to expand in this fixed order: files,
								// titles, descriptions, track types.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandingTask.link = playlist.link;
								expandingTask.author = playlist.author;
								expandingTask.description = playlist.description;
								expandingTask.imageUrl = playlist.imageUrl;
								expanded = expandingTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel takes precedence over any result, so a playlist built just before
					// the cancel is thrown away.
					if (expandingTask != null && expandingTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// This receives the expanded playlist.
							// broadcastExpanded() then makes it current.
							AudioService.onPlaylistExpanded(expanded);

							broadcastExpanded(expanded);

							// Saving runs after the expanded broadcast, so listeners receive
							// EXPANDED before SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do - handled in onStartCommand()
			}
		}
	}

	/**
	 * Sets the in-memory field and the persisted copy together, so the broadcasts and readStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * recent enough; in every other case it returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		PlaylistStatus failState = PlaylistStatus.ERROR_LOADING;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time the read takes does not count
				// toward the file's age.
				final long before = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, with before = 1,000,000 and timestamp = 400,000, age is
					// 600,000, which is within the 86,400,000 default, so the file is FRESH. A
					// timestamp later than before gives a negative age, which is STALE unless
					// maxAgeMillis <= 0.
					final long age = before - playlistLoader.timestamp;

					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Returning here skips setStatus(failState), which only runs after an exception.
				return(playlist);
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it and needs its own status.
				failState = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}

			setStatus(failState);
		}

		return(playlist);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader lets a CANCEL during the save reach the writing loader, and
			// onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty filename, and a failed write; all three report
		// ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is assigned before the broadcast goes out, so receivers calling
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Both the filename and the playlist id are optional; each is added only when non-null, so
	 * receivers must test for their presence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and the following broadcast is sent.
				editor.commit();
			}
		}
	}
}
