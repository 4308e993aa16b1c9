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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand so it does not wait in the queue behind the running job. Each status
 * change is also written to shared preferences, so the static is... helpers can read it without a
 * service instance.
 */
public class Podcast36540_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX_PODCAST36540 = "com.meltania.juz30quran.Podcast36540.PlaylistManager.";
	static final String ACTION_BROADCAST = ACTION_PREFIX_PODCAST36540 + "broadcast.";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
	
	static final String EXTRA_PREFIX = "com.meltania.juz30quran.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // Status of fetching a playlist (see PlaylistStatus for list of possible statuses)
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //Maximal age of the playlist file in milliseconds
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //Save the expanded playlist or not. Default is false.
	
	static final String ACTION_LOAD = ACTION_PREFIX_PODCAST36540 + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX_PODCAST36540 + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX_PODCAST36540 + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX_PODCAST36540 + "action.CANCEL";
	
	private static final String APP_PREFS_NAME = "com.meltania.juz30quran.Podcast36540.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance and outlives the service. It is replaced after a
	 * successful load or expansion, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Sends broadcasts to receivers in this app:
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * ===============================CONSTRUCTORS===============================
	 */

	public Podcast36540_PlaylistManager() {
		super("Podcast36540_PlaylistManager");
	}

	/*
	 * ===========================STATIC FACTORY METHODS===========================
	 */
	
	// Playlist fetch
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check in loadPlaylist. An intent without this extra gets the one-day
		// default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// -------------------
	// Playlist loading:

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	storage = new Playlist.PlaylistLoader();
    	if (storage == null)
    		return playlist;
    	
    	try {
    		long currentTimeMillis = System.currentTimeMillis();
    		
			storage.load(this, fileName);
		
			// A cancelled or failed read returns null and leaves the status unchanged.
			if (!storage.isCancelled() && !storage.hasFailed()){
				// The playlist was loaded
				long playlistAge = currentTimeMillis - storage.timestamp;
				
				// Only applies when maxAgeMilliSecs > 0. A negative age (file dated in the future)
				// also counts as stale. Example: max 86400000, file written 25 h ago, age 90000000
				// > max, so STALE.
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					// The stored playlist is older than allowed
					playlist = null;
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = storage.createPlaylist(this); // Get the full Playlist object
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    // Try to load the status from Preferences - if it's not there, return the default:
    static PlaylistStatus readStatus(ContextWrapper prefsContext) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = prefsContext.getSharedPreferences(APP_PREFS_NAME, 0);
        // valueOf throws on a stored name that is no longer a PlaylistStatus constant, so renaming
        // a constant breaks reading values stored earlier.
        return (settings == null || !settings.contains(PREF_KEY_STATUS)) ? defaultStatus :
                PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }	
    
    // Common prefix of this service's actions
    public static String getActionPrefix() {
    	return ACTION_PREFIX_PODCAST36540;
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name skips the write and ends in ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
		    setStatus(PlaylistStatus.SAVING);
		    storage = new Playlist.PlaylistLoader(playlist);
		    if (storage == null) return;

		    try {
		    	storage.save(this, fileName);
		    	setStatus(PlaylistStatus.SAVED);
		    	broadcastPlaylistSaved(fileName);
		    	return;
		    } catch (IOException e) {
				e.printStackTrace();
			}
		}
		    
		// Reached both for invalid arguments and when write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the field and the stored preference in step. broadcastError reports the field, so set
	 * the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus statusChange) {
        status = statusChange;
        writeStatusPref(PREF_KEY_STATUS, statusChange);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);

        // Broadcasts the Intent to receivers in this app:
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void writeStatusPref(String key, PlaylistStatus statusValue) {
		SharedPreferences settings = getSharedPreferences(APP_PREFS_NAME, 0);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit(); 
		if (editor == null) return;
		editor.putString(key, statusValue.name());
		// commit writes synchronously, so the static readers see the new status once this returns.
		editor.commit();
	}

	private void broadcastError(String fileName, String playlistName) {
	    Intent localIntent = new Intent();
	    localIntent.setAction(ACTION_BROADCAST_ERROR);
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra(EXTRA_STATUS, status.name());

	    if (fileName != null)
	    	localIntent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistName != null)
	        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);

	    // Broadcasts the Intent to receivers in this app:
	    broadcastManager.sendBroadcast(localIntent);
	}
	
	/*
	 * ==============================SIMPLE GETTERS==============================
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    // Whether the stored status is expanding
    static boolean isExpanding(ContextWrapper prefsContext) {
        return (readStatus(prefsContext) == PlaylistStatus.EXPANDING);
    }
    
    // Whether the stored status is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper prefsContext) {
        PlaylistStatus theStatus = readStatus(prefsContext);
        return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
    }
    
    // Whether the stored status is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper prefsContext) {
        PlaylistStatus theStatus = readStatus(prefsContext);
        return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
    }
	
	/*
	 * ==================================OVERRIDES==============================
	 */

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager instance:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// While the status is SAVING, the loader is not cancelled on destroy.
		if (status != PlaylistStatus.SAVING && storage != null)
			if (storage.isPending() || storage.isRunning()) //Either Load or Save is running, so cancel it
			    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null)
    		if (expander.isRunning() || expander.isPending()) // Expansion is under way, so cancel it
    			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The broadcast Intent being sent:
		Intent localIntent = null;
		
		if (intent == null) return; // Quick exit

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms = 24 × 60 × 60 × 1000.
			long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				            86400000L); // one day by default

			// A missing or empty file name ends as ERROR_LOADING without touching storage.
			if (fileName == null || "".equals(fileName)) {
    		    setStatus(PlaylistStatus.ERROR_LOADING);
    		    broadcastError(fileName, null);
    		    return; // We don't have to do anything else here 
    		}

			Playlist playlist = loadPlaylist(fileName, maxMillis);

			// Checked after the load returns, so a playlist read while a cancel arrived is
			// discarded.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return; // We don't have to do anything else here
			}

			// Loading complete, broadcast a success Intent to the receivers in this app:
			if (playlist != null) {
				// If the new playlist was loaded, save it to current, so others can work on it too
				if (playlist != null) {
	                localIntent = new Intent();
	                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                
	                // Assigned before the broadcast so receivers calling getCurrentPlaylist get
	                // the new playlist.
	                currentPlaylist = playlist;
	                localIntent.putExtra(EXTRA_FILENAME, fileName);
	                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(localIntent);
				}
				return; // We don't have to do anything else here
			} else {
				// Loading failed, broadcast an Intent with a PlaylistStatus in it
                localIntent = new Intent();
                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
			    localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                // Broadcasts the Intent to receivers in this app:
				broadcastManager.sendBroadcast(localIntent);
				return; // We don't have to do anything else here
			}
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist already loaded or set; with none, it ends as
			// ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			int filesResID = 0, titlesResID = 0, descrsResID = 0, typesResID = 0;
			String savePlaylistFileName = "";
			boolean SAVE_EXPANDED_PLAYLIST = false; // Save or not to a file the expanded playlist.
			Resources res = null;
			Playlist expandedPlaylist = null;
			
			if (playlist != null) {
				// 0 is never a valid resource id, and getStringArray throws
				// Resources.NotFoundException for it, so callers must supply all four ids.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
				typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				SAVE_EXPANDED_PLAYLIST = !"".equals(savePlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	            return;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return; // We don't have to do anything else here
			} else {
				res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
					    String[] titles = res.getStringArray(titlesResID);
					    String[] descrs = res.getStringArray(descrsResID);
					    String[] types = res.getStringArray(typesResID);

					    expander.description = playlist.description;
					    expander.imageUrl = playlist.imageUrl;
					    expander.author = playlist.author;
					    expander.link = playlist.link;
						
					    expandedPlaylist = expander.expand(files, titles, descrs, types).build(); //Start expansion
					}
				}
			}

			// Catches a cancel from onStartCommand that arrived during expand, before the result
			// is published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return; // We don't have to do anything else here
			}

			// Expansion complete, broadcast a success Intent to the receivers in this app:
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist; currentPlaylist is replaced
				// only below.
				AudioService.onPlaylistExpanded(expandedPlaylist); // Notify the audio service that the playlist was expanded
		        
				if (expandedPlaylist != null) {
		            localIntent = new Intent();
		            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		            // Replaced before the broadcast, as with loading.
		            currentPlaylist = expandedPlaylist;
		            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            broadcastManager.sendBroadcast(localIntent);
				}
				
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
				// ERROR_SAVING.
				if (SAVE_EXPANDED_PLAYLIST)
			        savePlaylist(expandedPlaylist, savePlaylistFileName);
			} else {
				// Expansion failed, broadcast an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A missing file name or no current playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		
		// The CANCEL intent still reaches the queue because onStartCommand passes it to super.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a job already
	 * running on the worker thread.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    if (this.storage != null)
			    	this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    if (this.expander != null)
			    	this.expander.cancel();
			    
			    // Stops the service; onDestroy then cancels whatever is still running.
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
