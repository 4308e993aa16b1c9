/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a playlist file,
 * rejects it as stale when it is older than the requested maximum age, and keeps the result in a
 * static field. An expand builds a new playlist from that loaded one plus four string-array
 * resources, replaces the static field with it, and may then save it. Each status change goes
 * through setStatus, which sets a volatile field and writes the value to shared preferences, where
 * the static query methods read it. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag a loader or expander that the worker thread is still running.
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

public class Podcast36541_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances and with callers of getLoadedPlaylist;
	 * ACTION_EXPAND and ACTION_SAVE both read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; cancel and onDestroy mark the current one CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public final static String PREFS_PREFIX = "com.meltania.juz30quran.Podcast36541.PlaylistManager.";
	public final static String STATUS = "STATUS";
	public final static String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";
	public final static String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
	public final static String ACTION_LOAD = PREFS_PREFIX + "action.LOAD"; 
	public final static String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	public final static String ACTION_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR = PREFS_PREFIX + "broadcast.ERROR";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS"; 
	public final static String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Create an intent that initiates asynchronous loading of a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// only runs when the age limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The current time is taken before the file is read. With a limit of 86400000 ms
				// (24 hours) and a file timestamp 1000 ms before now, the age is 1000 and the
				// playlist counts as fresh. A timestamp in the future gives a negative age and is
				// treated as stale.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long age = now - fileHandler.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						// A stale file returns null, leaving STALE as the status that the
						// NOT_LOADED broadcast reports.
						return playlist;					
					}
					playlist = fileHandler.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	} 
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read EXTRA_STATUS to learn which failure or cancellation caused the error. The
		// filename and id extras are added only when they are known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void saveStatus(String preferenceKey, PlaylistStatus value) {
		// The file name must match the one used in readStatus. Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = getSharedPreferences("com.meltania.juz30quran.Podcast36541.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, value.name());		
				// commit writes synchronously, so the stored status is current as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	// Return the current 'status' of the Playlist Manager
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.meltania.juz30quran.Podcast36541.PlaylistManager", 0);
		if (preferences != null && preferences.contains(STATUS)) { 
			// valueOf throws if the stored name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;	
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		// This is reached on invalid input or after an IOException. A successful save returns
		// before it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static public String getPrefsPrefix() {
		return PREFS_PREFIX;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the status stored in preferences, not the instance field, so any
	 * ContextWrapper can call them without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public Podcast36541_PlaylistManager() {
		super("Podcast36541_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time, so a queued CANCEL would only run after the
		// current job ends. Checking for it here, on the main thread, lets it flag the running
		// loader or expander right away.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();	
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left untouched, so destroying the service
		// does not mark the save CANCELLED.
		if (status != PlaylistStatus.SAVING) {			
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);		
				// If no age is supplied, the default limit is 86400000 ms (24 hours). Intents
				// built by createLoadIntent always pass 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancellation signal overrides the result, so a playlist that finished
					// loading is still reported as CANCELLED_LOADING.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers that
								// call getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);	
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is whatever loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);	
						}
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local variable hides the static field of the same name, which is why the
				// field is written through the class name further down.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					// A missing extra yields 0. The four arrays are passed together to the
					// expander, so all four ids are expected to name string-array resources.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still reads the extra,
					// and if it is true, savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null && (resources = getResources()) != null) {
						this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.author = loadedPlaylist.author;
							expander.link = loadedPlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after expand returns, so a cancel that arrives during expansion is
					// reported as CANCELLED_EXPANDING even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist. The static field is replaced just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast36541_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);	
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// listeners may receive PLAYLIST_SAVED or ERROR later.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist has been loaded, so the error broadcast carries neither a
					// filename nor a playlist id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever playlist is in the static field, which is the last one
				// loaded or expanded. If none exists, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
