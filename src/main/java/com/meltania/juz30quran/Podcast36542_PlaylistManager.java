/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the loaded playlist with track data from string-array resources, and saving a playlist
 * to a file. Results go out as local broadcasts. Each step's status is kept both in a volatile
 * field and in shared preferences, so other components can poll it through the static helpers at
 * the bottom. The current playlist sits in a static field: expand and save read it, and a
 * successful load or expand replaces it. Cancel requests are handled in onStartCommand on the main
 * thread, which marks the active loader or expander so the worker can stop.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36542_PlaylistManager extends IntentService {
	
	/**
	 * Only action and broadcast names are built from this prefix. The extras use a different
	 * literal prefix, so receivers must match on the constants rather than rebuilding names from
	 * getPrefix().
	 */
	private static final String PREFIX = "com.meltania.juz30quran.Podcast36542.PlaylistManager.";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED 
		= PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 
		= PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String SHARED_PREFS_NAME = "com.meltania.juz30quran.Podcast36542.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * broadcastError copies this field into EXTRA_STATUS, so every path calls setStatus before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static so the playlist outlives this service instance, which IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * loader and expander are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast36542_PlaylistManager() {
		super("Podcast36542_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Halt a busy loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {	
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel takes effect at once
			// instead of waiting behind the running job. The intent is still passed to super and
			// queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600000 = 86,400,000 ms (one day) applies only when the
				// extra is absent. createLoadIntent sends 0, which turns off the age check in
				// loadPlaylist.
				final long maxAgeMs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
				Playlist playlist = null;
				// A null or empty filename ends the load with ERROR_LOADING and an error
				// broadcast.
				if (!"".equals(filename) && filename != null) {
					playlist = loadPlaylist(filename, maxAgeMs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// This check runs after loading because a cancel can arrive from the main thread
				// while load() is still running.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
					return;
				} else if (playlist == null) {
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				} else {
					
					if (playlist != null) {
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous one.
						loadedPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist.PlaylistExpander expander = null;
				Playlist playlist = null;
				// Takes a snapshot of the static field so a concurrent setLoadedPlaylist cannot
				// change the source partway through the expansion.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Each resource ID defaults to 0 when missing, so callers must supply all four
					// arrays.
					final int filesRId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs a non-empty filename and the flag set. A null filename still
					// passes this test, and savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)?
									true : false;
							
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {								
							// The expander is stored in the field as well as the local variable so
							// that onStartCommand and onDestroy can cancel it.
							this.expander = expander = 
									new Playlist.PlaylistExpander(sourcePlaylist.id, 
											sourcePlaylist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesRId);
								String[] titles = resources.getStringArray(titlesRId);
								String[] descriptions = 
										resources.getStringArray(descriptionsRId);
								String[] trackTypes = resources.getStringArray(trackTypesRId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.link = sourcePlaylist.link;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the null result, so an expansion cut short is
					// reported as CANCELLED_EXPANDING rather than as an error.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before loadedPlaylist is replaced
						// by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);						
						}
						// The save writes the new expanded playlist and sends its own SAVED or
						// ERROR broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}						
				} else {
					// With no playlist loaded there is nothing to expand, so the error broadcast
					// carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently in the static field; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} 
		}
	}
	
	/**
	 * Returns a playlist only if the loader finishes without cancellation or failure and the data
	 * is within the age limit; otherwise it returns null and records the reason in the status.
	 * nowMs is taken before load() so the time spent reading does not count toward the age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = 
				this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long nowMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;						
				} 
				final long timestampMs = loader.timestamp;
				final long lastReadAgeMs = nowMs - timestampMs;
				// Example: with maxAgeMs 86,400,000 and a timestamp 90,000,000 ms old,
				// lastReadAgeMs exceeds the limit and the result is STALE with no playlist. A
				// timestamp in the future gives a negative age and is also STALE. A maxAgeMs of 0
				// or less skips the check.
				if (maxAgeMs > 0 && (lastReadAgeMs < 0 || 
						(lastReadAgeMs > maxAgeMs))) {
					setStatus(PlaylistStatus.STALE);							
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist and
					// broadcasts LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// for NOT_FOUND to be told apart from other read errors.
	        	setStatus(PlaylistStatus.NOT_FOUND);				
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	/**
	 * The loader is stored in this.loader so the SAVING guard in onDestroy applies to it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			final Playlist.PlaylistLoader loader = 
					this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);					
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}
	}
	
	/**
	 * The field is updated first, then preferences, and commit() writes synchronously. Once this
	 * returns, readStatus from another component sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void saveStatus(final String prefName, final PlaylistStatus status) {
		final SharedPreferences settings = 
				getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		final SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(prefName, status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = 
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so any readable saved file is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Podcast36542_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	/**
	 * Filename and ID are added only when non-null, so receivers must check whether each extra is
	 * present.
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
	
	
	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast36542_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * These helpers read preferences rather than the instance field, so callers can check progress
	 * without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING ? true : false;
	}
}
