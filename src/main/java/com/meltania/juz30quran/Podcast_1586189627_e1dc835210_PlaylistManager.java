/*
 * Runs playlist work on IntentService's single worker thread: loading a playlist file under an age
 * limit, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can check progress without a service instance. Each outcome
 * is reported as a local broadcast that carries that status. The static currentPlaylist is shared
 * state: load and expand results replace it, while expand and save read it. Cancel intents are
 * caught in onStartCommand on the main thread, which marks the loader and expander cancelled and
 * sets a flag that the worker checks after loading and before expanding.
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

public class Podcast_1586189627_e1dc835210_PlaylistManager extends IntentService {
	
	/**
	 * Names are built from getPrefix(), which is public, so the same strings can be rebuilt
	 * outside this class; the extra keys below are plain literals instead.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS =
			"com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_KEY_FILES_RES_ID =
			"com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_KEY_TITLES_RES_ID =
			"com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
			"com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID =
			"com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
			"com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_KEY_FILENAME =
			"com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_KEY_PLAYLIST_ID =
			"com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_KEY_STATUS =
			"com.meltania.juz30quran.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding the last status under STATUS_PREFS_STATUS; saveStatus writes it and
	 * readStatus reads it.
	 */
	private static final String STATUS_PREFS_NAME =
			"com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager";
	
	private static final String STATUS_PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy, on the main thread, read them to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last stored status; every broadcast that sends EXTRA_KEY_STATUS takes the value
	 * from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the 24-hour
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast_1586189627_e1dc835210_PlaylistManager.class);
		result.putExtra(EXTRA_KEY_FILENAME, filename);
		result.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	public Podcast_1586189627_e1dc835210_PlaylistManager() {
		super("Podcast_1586189627_e1dc835210_PlaylistManager");
	}
	
	/**
	 * Updates the field and persists the same value, so readers of the field and readers of the
	 * preferences agree.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus(STATUS_PREFS_STATUS, status);
	}
	
	private void saveStatus(final String prefsKey, final PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit() writes synchronously on the calling thread, so the status is stored
				// before the next step or broadcast runs.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_STATUS)) {
			// The stored string is a constant name written by saveStatus; a name that matches no
			// PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
			result = Enum.valueOf(PlaylistStatus.class,
					prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Skipped while saving, so a loader created for a save is not marked cancelled; only
		// pending or running work is flagged.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent aIntent, int flags, int startId) {
		
		if (aIntent != null) {
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy with an earlier intent; the cancel intent still goes to
			// super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(aIntent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(aIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(EXTRA_KEY_FILENAME);
				// 86400000 ms is 24 hours, the age limit used when the intent carries no max age.
				final long maxAge = aIntent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation from any of the three sources wins over a loaded result and
				// overwrites the status loadPlaylist set, such as FRESH.
				if (cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// A null playlist means the file was stale, missing or unreadable, or the
					// loader stopped; the status extra tells which, for example STALE for a
					// 30-hour-old file under the 24-hour default.
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_KEY_STATUS, status.name());
					intent.putExtra(EXTRA_KEY_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					Playlist playlist = null;
					// Captured before expanding, so error broadcasts name the playlist that was
					// being expanded even if currentPlaylist is replaced meanwhile.
					final String originalPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed to expand together.
					final int filesResId = aIntent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					final int titlesResId = aIntent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = aIntent.getIntExtra(
							EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = aIntent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID,
							0);
					final String filename = aIntent.getStringExtra(EXTRA_KEY_FILENAME);
					// An empty filename turns off the follow-up save whatever the flag says.
					final boolean saveAfterExpanding = !"".equals(filename) && aIntent
							.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources r;
						if (currentPlaylist != null && (r = getResources()) != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, so only the tracks come from the resources.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander
										.expand(r.getStringArray(filesResId),
												r.getStringArray(titlesResId),
												r.getStringArray(descriptionsResId),
												r.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					// Checked after expand returns, because a cancel from the main thread can
					// arrive while expansion runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast; a requested save then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// Expanding needs a current playlist, so with none there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = aIntent.getStringExtra(EXTRA_KEY_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long playlistWriteTimeMillis;
				// now is taken before load, so time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlistWriteTimeMillis = loader.timestamp;
					long playlistAge = now - playlistWriteTimeMillis;
					// A maxAge of 0 or less accepts any age; otherwise the age must lie between 0
					// and maxAge inclusive, so a timestamp in the future also counts as stale.
					// Example: maxAge 86400000 and age 90000000 take the STALE branch and result
					// stays null.
					if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		// Filename and playlist id are added only when known, so receivers must allow either extra
		// to be absent.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with one wrapping the playlist, so onDestroy and cancel intents now
			// see this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
		// see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any ContextWrapper
	 * without a service instance; the two helpers below do the same.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		
		final PlaylistStatus currentStatus = readStatus(aContextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		
		final PlaylistStatus currentStatus = readStatus(aContextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper aContextWrapper) {
		
		final PlaylistStatus currentStatus = readStatus(aContextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		
		return "com.meltania.juz30quran.Podcast_1586189627_e1dc835210.PlaylistManager.";
	}
}
