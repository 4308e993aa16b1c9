/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field for broadcast extras and commits it to private SharedPreferences,
 * where the static status helpers read it from other components. The shared playlist sits in a
 * static field: a load sets it, an expand rebuilds it from four string-array resources and
 * replaces it, and a save writes it to a file. A CANCEL intent is acted on in onStartCommand,
 * which flags the service and cancels the live loader or expander.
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

public class Audio114299_PlaylistManager extends IntentService {
	/**
	 * The broadcast helpers read this, so setStatus must run before each error or not-loaded
	 * broadcast to give receivers the right reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader; // volatile helps get fresh values
	// if set by another thread

	private volatile Playlist.PlaylistExpander expandingTask; // volatile helps get fresh
														// values if set by
														// another thread

	private static Playlist currentPlaylist = null;

	/**
	 * Assigned in onCreate, which the service runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Nothing in this class resets it, so once set it holds for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled; // set to true when a cancel request
										// arrives for loading or expanding

	/**
	 * Creates an intent that loads a playlist from a file without any age
	 * limit
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A zero maximum age disables the freshness check because loadPlaylist compares ages only
		// when the limit is positive; an intent built without this extra gets TWENTY_FOUR_HOURS
		// instead.
		final Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio114299_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * 86,400,000 ms, the default age limit for load intents that carry no maximum-age extra.
	 */
	protected static final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;
    public Audio114299_PlaylistManager() {
		super("Audio114299_PlaylistManager");
	}

	private static final String LAST_STATUS = "STATUS";

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; saveStatus writes an enum name(), which valueOf maps
	 * back, while any other text would make valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// look in SharedPreferences to see what the status _was_
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(LAST_STATUS))
			status = PlaylistStatus
					.valueOf(prefs.getString(LAST_STATUS, status.name()));
		return status;

	}

	static final boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads playlist from a file
	 * 
	 * @param filename
	 *            filename of playlist
	 * @param maxAgeMillis
	 *            maximum age allowed for file, no limit if not positive
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while the
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return p;
        PlaylistStatus exStatus = PlaylistStatus.UNKNOWN;
		try {
            // Age is this clock reading minus loader.timestamp; with a 24-hour limit, a timestamp
            // 25 hours old gives 90,000,000 ms, so the result is STALE and null, and a future
            // timestamp's negative age counts as stale too.
            long curMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null without changing the status, which the
			// caller left at LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return p;
			long ageMillis = curMillis - loader.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				this.setStatus(PlaylistStatus.STALE);
				return p;
			}
			// FRESH is recorded and AudioService notified here, before onHandleIntent checks for
			// cancellation and broadcasts.
			p = loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			exStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
            exStatus = PlaylistStatus.ERROR_LOADING;
		}
        // UNKNOWN here means no exception occurred, so statuses set on the normal path are left
        // alone.
        if (!PlaylistStatus.UNKNOWN.equals(exStatus)) {
            this.setStatus(exStatus);
        }
		return p;
	}

	/**
	 * The commit is synchronous, so the status is stored before the next broadcast or step.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// also persist the status so it can be read later
		saveStatus(LAST_STATUS, s);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static final String ACTION_PREFIX = "com.meltania.juz30quran.Audio114299.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static final String ACTION_LOAD = "com.meltania.juz30quran.Audio114299.PlaylistManager.action.LOAD";

	static final String ACTION_SAVE = "com.meltania.juz30quran.Audio114299.PlaylistManager.action.SAVE";

	static final String ACTION_EXPAND = "com.meltania.juz30quran.Audio114299.PlaylistManager.action.EXPAND";

	static final String ACTION_CANCEL = "com.meltania.juz30quran.Audio114299.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES = "com.meltania.juz30quran.Audio114299.PlaylistManager";

	// for loading
	private static final String BROADCAST_PLAYLIST_LOADED = "com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// for expanding
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// for saving
	private static final String BROADCAST_PLAYLIST_SAVED = "com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meltania.juz30quran.Audio114299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Null or empty arguments report ERROR_SAVING without writing; otherwise the status goes
	 * SAVING, then SAVED or ERROR_SAVING, and each path ends in a broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Holding the saving loader in the field lets onStartCommand flag it, while onDestroy
		// leaves it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			if (false) throw new IOException();
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}

	/**
	 * Receivers learn the cause from EXTRA_STATUS, such as ERROR_LOADING or CANCELLED_EXPANDING;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
	final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sent when loadPlaylist returns null without a cancel; the status extra is then STALE,
	 * NOT_FOUND, ERROR_LOADING, or LOADING for a failed load.
	 */
	private void broadcastNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loads still running at shutdown are cancelled, but a loader used for saving is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandingTask != null && (expandingTask.isPending() || expandingTask.isRunning())) {
			expandingTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisting LOADING first keeps isLoadingOrExpanding true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// if cancelled or either task cancelled
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expandingTask != null && expandingTask.isCancelled())) {
				// A cancel that arrived during the load replaces whatever loadPlaylist recorded,
				// FRESH included.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				broadcastNotLoaded(filename);
				return;
			}
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist sees the new one.
				setCurrentPlaylist(playlist);
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the playlist already loaded; without one it reports
			// ERROR_EXPANDING with no filename or id.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each id falls back to 0 when its extra is missing, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must send all
			// four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes this test; the later save then reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources resources = null;
			Playlist expandedPlaylist = null;
			// if cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				resources = getResources();

				if (resources != null) {
					expandingTask = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);

					if (expandingTask != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expandingTask.description = playlist.description;
						expandingTask.author = playlist.author;
						expandingTask.imageUrl = playlist.imageUrl;
						expandingTask.link = playlist.link;

						expandedPlaylist = expandingTask.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// if Task was cancelled
			if (expandingTask != null && expandingTask.isCancelled()) {
				// A cancel during expansion discards the built playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// On success the order is: EXPANDED recorded, AudioService notified, static
				// playlist replaced, broadcast sent, then the optional save, which moves the
				// status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again unless it rejects its inputs, in which case the
			// status ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so cancellation reaches live
		// work through the volatile flag, the loader's state and the expander's cancel; the intent
		// still goes to super, which queues it, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // should get noticed when it checks if loaded or
								// expanded
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandingTask != null) {
				expandingTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
