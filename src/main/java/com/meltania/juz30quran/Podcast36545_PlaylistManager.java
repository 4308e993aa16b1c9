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
 * PlaylistManager
 * 
 * Runs in the background, using this IntentService to perform its background
 * work on a separate thread. Uses a broadcast Intent to notify the client
 * of background work status.
 * 
 * Responds to incoming Intents by executing one of its worker methods,
 * depending on the Action specified in the Intent.
 * 
 */
public class Podcast36545_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.meltania.juz30quran.Podcast36545.PlaylistManager.";
	
	// Extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.meltania.juz30quran.PlaylistManager.";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	// Extras for ACTION_LOAD
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Extras for ACTION_EXPAND and the broadcasts
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// Intent Actions sent for updating the client
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	

	// The PlaylistLoader used to load or save the Playlist at a
	// specified file location
    private volatile Playlist.PlaylistLoader playlistLoader;
    
	// The PlaylistExpander used to expand the Playlist
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // The Playlist that is currently loaded, or the last
	// one that was loaded
    private static Playlist currentPlaylist;
    
    /**
     * Kept in memory and mirrored to preferences by updateStatus. sendError and the not-loaded
     * broadcast read this field, so set it before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Is this service currently cancelled?
    private volatile boolean cancelled;
    
	// Local broadcaster instance
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Podcast36545_PlaylistManager() {
		// The name is given to the worker thread.
		super(Podcast36545_PlaylistManager.class.getSimpleName());
	}
	

	/**
	 * Creates a new intent that requests loading a Playlist
	 * 
	 * @param c The context
	 * @param filename The filename of the Playlist to load
	 * @return Intent The load request intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(
				c, Podcast36545_PlaylistManager.class);
		i.setAction(ACTION_LOAD);
		i.putExtra(Podcast36545_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. An intent without this extra gets one day
		// instead (86400000 ms = 24 × 60 × 60 × 1000).
		i.putExtra(Podcast36545_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	/**
	 * Does the work associated with an action that has just been
	 * requested, based on the request in an Intent that was received.
	 * 
	 * This method is invoked on the worker thread.
	 * 
	 * @param intent - The Intent received, describing an action
	 *     that is to be performed on this thread
	 * 
	 **/
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A load is treated as cancelled if the service flag, the loader or the
					// expander reports cancellation. It then broadcasts an error with
					// CANCELLED_LOADING instead of a loaded or not-loaded result.
					if (cancelled || (playlistLoader != null
							&& playlistLoader.isCancelled())
						|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if (playlist != null) {
						sendPlaylistLoaded(filename, playlist);
					}
					else {
						// Reached when loading returned null without cancellation. The status
						// extra carries the reason set in loadPlaylist.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					// A null or empty filename cannot be loaded.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				// Copy the shared static once, so this whole run works on one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				Playlist samplePlaylist = currentPlaylist;
				if (samplePlaylist != null) {
					playlistId = samplePlaylist.id;
					// Each ID must name a string-array resource, because getStringArray resolves
					// all four. An absent extra yields 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, samplePlaylist.id);
						return;
					}
					else {
						if (samplePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander =
									new Playlist.PlaylistExpander(
										samplePlaylist.id,
										samplePlaylist.title);
								if (playlistExpander != null) {
									
									String[] expansionUrls =
										resources.getStringArray(filesResId);
									String[] expansionTitles =
										resources.getStringArray(titlesResId);
									String[] expansionDescriptions =
										resources.getStringArray(descriptionsResId);
									String[] expansionTrackTypes =
											resources.getStringArray(trackTypesResId);
									
									playlistExpander.description =
										samplePlaylist.description;
									playlistExpander.imageUrl =
										samplePlaylist.imageUrl;
									playlistExpander.author =
										samplePlaylist.author;
									playlistExpander.link =
											samplePlaylist.link;
									
									playlist = playlistExpander.expand(
										expansionUrls,
										expansionTitles,
										expansionDescriptions,
										expansionTrackTypes).build();
								}
							}
						}
					}
				
					// The expander can be cancelled from onStartCommand or onDestroy during
					// expand, so check it before broadcasting any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						// sendPlaylistExpanded then makes the expanded one current.
						AudioService.onPlaylistExpanded(playlist);
						sendPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				Playlist samplePlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current right now. If none is set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(samplePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Loads the Playlist located at the specified filename and
	 * updates the status accordingly.
	 * 
	 * @param filename The filename to load
	 * @param maxAgeMillisecs The maximum age of the file, or 0 for no limit
	 * @return The loaded Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {				
				// now is taken before load, so the time spent loading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed or cancelled load leaves the status at LOADING and returns null.
				if (!(playlistLoader.isCancelled()
						|| playlistLoader.hasFailed())) {					
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillisecs of 0 or less turns off the age check. A timestamp in the
					// future (negative age) counts as stale. Example: with a limit of 86400000 and
					// a file saved 25 hours ago, age is 90000000, so the status becomes STALE and
					// null is returned.
					if (maxAgeMillisecs > 0 
							&& (age < 0 || age > maxAgeMillisecs))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist  = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	/**
	 * Reads the status from Shared Preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With nothing stored this returns UNKNOWN. The stored string must match a PlaylistStatus
		// name for valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is ACTION_PREFIX without its trailing dot. writeStatus builds the
		// same name, so the two must stay in step.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
	    	ACTION_PREFIX.replaceAll("\\.$", ""),
	    	MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	String statusValue = prefs.getString(
	    			"STATUS", PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusValue);
	    }
	    return status;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	
	/**
	 * Static, so the playlist outlives any single service instance within the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast36545_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves the Playlist to the specified filename, and notifies
	 * the client when that is done.
	 * 
	 * @param playlist The Playlist to save
	 * @param filename The filename to save the Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends with an ERROR_SAVING broadcast and no
		// file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
			
		updateStatus(PlaylistStatus.SAVING);
		// Create a new PlaylistLoader using the provided Playlist
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	
	/**
	 * Update the current status and store it in Shared Preferences
	 * 
	 * @param newStatus The new PlaylistStatus
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set before the write, so a broadcast sent right after updateStatus carries
		// the new status.
		status = newStatus;
		String key = "STATUS";
		writeStatus(key, newStatus);
	}
	
	
	/**
	 * Notifies the client that a new Playlist was loaded
	 * 
	 * @param filename The filename that was loaded
	 * @param playlist The loaded Playlist
	 */
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting, so receivers that call getCurrentPlaylist get the new
			// playlist.
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	
	/**
	 * Notifies the client that the Playlist was saved to a filename
	 * 
	 * @param filename The filename that the current Playlist was saved to
	 */
	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	
	/**
	 * Notifies the client that a new, expanded Playlist was loaded
	 * 
	 * @param playlist The new Playlist
	 */
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	
	/**
	 * Notifies the client that there was an error relating to a
	 * playlist
	 * @param filename The filename of the playlist where the error occurred
	 * @param playlistId The Playlist ID of the playlist where the error occurred
	 */
	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	
	private void writeStatus(String key, PlaylistStatus status) {
		// Save the data to SharedPreferences
	    SharedPreferences prefs = getSharedPreferences(
	    		ACTION_PREFIX.replaceAll("\\.$", ""),
	    		MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            // Placed value in Shared Preferences using key parameter
	            editor.putString(key, status.name());
	            // commit() writes synchronously, so readStatus sees the new value as soon as
	            // updateStatus returns.
	            editor.commit();
	        }
	    }
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses broadcaster, so none can run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Cancel the loader only if it is not in the
		// process of saving a Playlist
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending()
						|| playlistLoader.isRunning()) {
					playlistLoader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy. This is why cancelled and the helper fields
			// are volatile.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
