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
 * <code>IntentService</code> that loads, expands and saves
 * <code>Playlist</code>s and reports the results through local
 * broadcasts.
 */
public class Audio114319_PlaylistManager extends IntentService {

	/**
	 * Static, so every caller in the process shares it and it outlives the service; it is replaced
	 * only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader, expander, cancelled and status fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.meltania.juz30quran.Audio114319.PlaylistManager.";

	private static final String BROADCAST_PREFIX = "com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.";

	/** file name (<code>String</code>) of the playlist to load or save */
	public static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";

	/**
	 * resource ID (<code>Integer</code>) of the string array of track
	 * files used for expansion
	 */
	public static final String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * resource ID (<code>Integer</code>) of the string array of track
	 * titles used for expansion
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * resource ID (<code>Integer</code>) of the string array of track
	 * descriptions used for expansion
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * resource ID (<code>Integer</code>) of the string array of track
	 * types used for expansion
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * maximum <code>Long</code> age in milliseconds of a saved playlist
	 * that may still be loaded; 0 or less accepts any age
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * <code>Boolean</code> indicating whether to save a
	 * <code>Playlist</code> after expanding it
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** name of the current <code>PlaylistStatus</code> */
	public static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";

	/** playlist identifier String */
	public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * used by a <code>Context</code> to ask the service to load a
	 * <code>Playlist</code> <li>requires the data source file name</li>
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * used by a <code>Context</code> to ask the service to expand the
	 * current <code>Playlist</code> of this application instance
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * used by a <code>Context</code> to ask the service to save the
	 * current <code>Playlist</code> of this application instance <li>
	 * requires the data destination file name</li>
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * used by a <code>Context</code> to ask the service to cancel
	 * loading or expanding the current <code>Playlist</code> of this
	 * application instance
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * broadcast by a <code>PlaylistManager</code> when it successfully
	 * loads a playlist <li>contains the data source
	 * <code>FILENAME</code> and the <code>PLAYLIST_ID</code></li>
	 * <li>receivers should retrieve the loaded <code>Playlist</code>
	 * with <code>Audio114319_PlaylistManager.getCurrentPlaylist()</code></li>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * broadcast by a <code>PlaylistManager</code> when it fails to load
	 * a playlist <li>
	 * contains <code>STATUS</code> identifier that was set appropriate
	 * to the load operation</li>
	 * <li>contains the data source <code>FILENAME</code></li>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * broadcast by a <code>PlaylistManager</code> when it successfully
	 * expands a playlist <li>contains the <code>PLAYLIST_ID</code> of
	 * the expanded playlist</li>
	 * <li>receivers should retrieve the expanded
	 * <code>Playlist</code> with
	 * <code>Audio114319_PlaylistManager.getCurrentPlaylist()</code></li>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * broadcast by a <code>PlaylistManager</code> when it successfully
	 * saves a playlist <li>contains the data destination
	 * <code>FILENAME</code></li>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * broadcast by a <code>PlaylistManager</code> when it fails in an
	 * attempt to load, expand or save a <code>Playlist</code>
	 * <li>
	 * contains <code>STATUS</code> identifier that was set appropriate
	 * to the failed operation</li>
	 * <li>contains the <code>FILENAME</code> and/or
	 * <code>PLAYLIST_ID</code>, <em>if any</em></li>
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * @return <code>PlaylistManager.ACTION_PREFIX</code>
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @return handle to the current <code>Playlist</code> in memory of
	 *         the service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return an <code>Intent</code> asking the service to load the
	 *         named playlist regardless of its age
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio114319_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, since loadPlaylist compares ages only when the limit is above
		// 0; without this extra the one-day default in onHandleIntent would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @param ctx
	 *            a <code>ContextWrapper</code>, possibly a running
	 *            instance of <code>PlaylistManager</code>
	 * @return the <code>PlaylistStatus</code> marker stored in the
	 *         playlist's shared preferences file
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.meltania.juz30quran.Audio114319.PlaylistManager",
				Context.MODE_PRIVATE);
		// The status is read from shared preferences so other components can query it without a
		// handle to the service; valueOf throws IllegalArgumentException if the stored name is not
		// a PlaylistStatus constant.
		return (prefs != null && prefs.contains("STATUS")) ? (PlaylistStatus.valueOf(prefs
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()))) : defaultStatus;
	}

	/**
	 * @param ctx
	 *            a <code>ContextWrapper</code>, possibly a running
	 *            instance of <code>PlaylistManager</code>
	 * @return <code>true</code> if the <code>PlaylistStatus</code> is
	 *         currently <code>EXPANDING</code>, otherwise
	 *         <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (loadStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param ctx
	 *            a <code>ContextWrapper</code>, possibly a running
	 *            instance of <code>PlaylistManager</code>
	 * @return <code>true</code> if the <code>PlaylistStatus</code> is
	 *         currently <code>LOADING</code> or <code>EXPANDING</code>,
	 *         otherwise <code>false</code>
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		// EXPANDING reports true here and in isSaving, since an expansion can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param ctx
	 *            a <code>ContextWrapper</code>, possibly a running
	 *            instance of <code>PlaylistManager</code>
	 * @return <code>true</code> if the <code>PlaylistStatus</code> is
	 *         currently <code>SAVING</code> or <code>EXPANDING</code>,
	 *         otherwise <code>false</code>
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio114319_PlaylistManager() {
		super("Audio114319_PlaylistManager");
	}

	/**
	 * set up things that are expensive to re-create with each call to
	 * <code>onHandleIntent</code>
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * stop any load or expansion still running, but let a save finish
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader still loading or saving is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whether it is running or pending.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * handles load, expand and save requests on the worker thread
	 * @param intent
	 *            <code>Intent</code>, as obtained from
	 *            <code>startService(Context, Intent)</code>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may pass a null intent; nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio114319_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is set before the extras are checked, so pollers see it for the whole
				// request, including the error paths.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(Audio114319_PlaylistManager.EXTRA_FILENAME);

				// defaults to one day
				long maxAgeMillisecs = intent
						.getLongExtra(Audio114319_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				// A missing or empty file name goes out as BROADCAST_ERROR, not as
				// BROADCAST_PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					/**
					 * perform the file I/O
					 */
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the I/O returns and wins over a loaded
					// playlist, which is then dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {

						/**
						 * publish the loaded playlist and announce it
						 */
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio114319_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without an exception.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio114319_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (Audio114319_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static, so a concurrent setCurrentPlaylist cannot swap the
				// playlist during the expansion.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					/**
					 * collect parameters for the expansion
					 */
					String oldPlaylistId = oldPlaylist.id;

					// Each of the four resource IDs must be supplied; the default 0 is not a valid
					// resource ID, and getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							Audio114319_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio114319_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio114319_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							Audio114319_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(Audio114319_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveWhenExpanded = (!"".equals(filename)
							&& intent.getBooleanExtra(
									Audio114319_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;

					/**
					 * perform the expansion
					 */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							/**
							 * build the expanded playlist from the
							 * resource arrays, keeping the old
							 * playlist's attributes
							 */
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the old playlist's image, link,
								// description and author.
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.link = oldPlaylist.link;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					/**
					 * broadcast result
					 */
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before
						// currentPlaylist changes.
						AudioService.onPlaylistExpanded(newPlaylist);

						/**
						 * publish the expanded playlist and announce it
						 */
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio114319_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the broadcast, so the final status is the save's:
						// SAVED or ERROR_SAVING.
						if (saveWhenExpanded)
							savePlaylist(newPlaylist, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio114319_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				/**
				 * perform the save and broadcast the result
				 */
				savePlaylist(currentPlaylist, intent
						.getStringExtra(Audio114319_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio114319_PlaylistManager.ACTION_CANCEL.equals(action)) {
				/**
				 * cancellation is handled in onStartCommand(); do
				 * nothing here
				 */
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		// A new loader replaces the field each time, so a cancel reaches the most recent one.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before opening, so time spent opening the file does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					/**
					 * cancelled or failed: return null
					 */
				} else {
					// Example: limit 86400000 and saved 25 hours ago gives age 90000000 > limit,
					// so STALE; a negative age, from a saved time in the future, is also STALE.
					long age = now - loader.timestamp;

					/**
					 * return null if playlist is too stale
					 */
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.createPlaylist(this);

						// FRESH is set only after read returns; if read throws an IOException the
						// status becomes ERROR_LOADING.
						setStatus(PlaylistStatus.FRESH);

						/**
						 * hand the loaded playlist to AudioService
						 */
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}

			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so its catch must come first or
				// NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return newPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are kept in step; commit writes synchronously, so
		// loadStatus elsewhere sees the new value at once.
		saveStatus("STATUS", status);
	}

	/**
	 * handles cancel requests at once, before they reach the queue of
	 * the worker thread
	 * @param intent
	 * @param flags
	 * @param startId
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 *      int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio114319_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it takes effect
				// while the worker is busy.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued; onHandleIntent ignores
				// it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null name or empty name gives ERROR_SAVING and BROADCAST_ERROR.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field now holds a saving loader, which a later cancel request marks as
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * announce a successful save
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio114319_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Audio114319_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @param key
	 *            preferences key
	 * @param status
	 *            a <code>PlaylistStatus</code> marker to store in the
	 *            playlist's shared preferences file
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.meltania.juz30quran.Audio114319.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/** broadcast an intent with error information */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio114319_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always included; the file name and playlist ID are included only when
		// non-null.
		broadcast.putExtra(Audio114319_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(Audio114319_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio114319_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

}
