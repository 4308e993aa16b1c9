/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and publishes progress as a PlaylistStatus. That status is held both in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. onHandleIntent picks the path from the action string: LOAD goes through loadPlaylist,
 * EXPAND builds a Playlist.PlaylistExpander over the current playlist from string-array resources,
 * and SAVE goes through savePlaylist, each ending in a local broadcast. The resulting playlist is
 * kept in a static field that outlives any one service instance. CANCEL is handled in
 * onStartCommand on the main thread, and onDestroy also cancels any loader or expander still
 * pending or running.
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
 * Background service that loads, expands and saves the current playlist.
 * 
 * Note: FILENAME references the name of a playlist, such as "Default"; The file extension is not included.
 * 
 * action.LOAD
 * Requires the following extras:
 * 		EXTRA_FILENAME
 * Optional extras:
 * 		EXTRA_MAX_AGE_MILLISECS 
 * 
 * action.EXPAND
 * Expands the current playlist. Extras:
 * 		EXTRA_FILES_RES_ID
 * 		EXTRA_TITLES_RES_ID
 * 		EXTRA_DESCRIPTIONS_RES_ID
 * 		EXTRA_TRACK_TYPES_RES_ID 
 *		EXTRA_FILENAME
 *		EXTRA_SAVE_AFTER_EXPANDING
 *
 *		EXTRA_SAVE_AFTER_EXPANDING will cause the newly expanded playlist to be saved
 *		under EXTRA_FILENAME
 *
 * action.SAVE
 *		Requires the following extras:
 * 		EXTRA_FILENAME
 * 
 * action.CANCEL
 *		Cancels any running load or expansion.
 * 
 * Results are reported through local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR).
 */
public class Podcast35852_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the loaded or expanded playlist survives this service being destroyed; it is
	 * replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private	static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; the broadcasts copy its name into their STATUS extra.
	 */
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private	LocalBroadcastManager broadcastManager;

	/**
	 * Kept in a field, like the expander, so onStartCommand and onDestroy can signal it from the
	 * main thread; savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Set when a CANCEL action is received
	private volatile boolean cancelled;
	
	/**
	 * Action and broadcast names use this prefix, while extra keys use the separate
	 * "com.meltania.juz30quran.PlaylistManager." prefix.
	 */
	public static String getActionPrefix() {
		return "com.meltania.juz30quran.Podcast35852.PlaylistManager.";
	}
	
	// Builds a LOAD intent that accepts a saved playlist of any age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast35852_PlaylistManager.class);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests ages when
		// the limit is above zero; leaving the extra out would default to 86400000 ms.
		intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf works because putStatusPref
	 * always stores an enum name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meltania.juz30quran.Podcast35852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last status any instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
    	boolean result = (status == PlaylistStatus.LOADING ||
    					  status == PlaylistStatus.EXPANDING);
    	return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
    	boolean result = (status == PlaylistStatus.SAVING ||
    					  status == PlaylistStatus.EXPANDING);
    	return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
    	boolean result = (status == PlaylistStatus.EXPANDING);
    	return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast35852_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Podcast35852_PlaylistManager() {
		super("Podcast35852_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers need it before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// By default, expanded playlist are not saved; they can be explicitely saved
	// using this.savePlaylist()
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOADING is stored before the filename is checked, so pollers see it at once.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME");
				// When the extra is absent, playlists older than 86400000 ms (one day) count as
				// stale.
				final long maxAgePreference = intent.getLongExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty or missing name fails at once; with a null name the error broadcast
				// carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;					
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgePreference);
				
				// Don't brodcast if being killed or loading or expanding was cancelled
				if (cancelled ||											// Stop was called on PaylistManager
					(loader != null && loader.isCancelled()) ||	// Loader WAS cancelled as well
					(expander != null && expander.isCancelled()) ) {	// Expander WAS cancelled as well
					// This result replaces whatever status loadPlaylist set, for example STALE,
					// whenever the flag or either worker reports cancellation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
    				sendErrorBroadcast(filename, null);
					return;
				}
				
				// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, which the STATUS
				// extra tells apart; if the loader reported failure, the status is still LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.STATUS", status.name());
					broadcastIntent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME", filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before sending, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME", filename);
					broadcastIntent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.PLAYLIST_ID", playlist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newExpandedList = null;
				// EXPAND works on the static current playlist, so a load or setCurrentPlaylist
				// must come first.
				Playlist sourcePlaylist	 = getCurrentPlaylist();

				String filename = null;
				boolean savePlaylistAfterExpanding = false;
				// Each resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four extras must be supplied.
				int filesResourceID = 0;
				int titlesResourceID = 0;
				int descriptionResourceID = 0;
				int trackTypesResourceID = 0;

				if (sourcePlaylist != null) {
					filesResourceID = 		intent.getIntExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILES_RES_ID", 			0);
            		titlesResourceID = 		intent.getIntExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.TITLES_RES_ID", 			0);
            		descriptionResourceID = intent.getIntExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.DESCRIPTIONS_RES_ID", 	0);	
            		trackTypesResourceID = 	intent.getIntExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.TRACK_TYPES_RES_ID",  	0);

					filename = 				intent.getStringExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME");
					// A null filename passes this test, but savePlaylist later rejects it with
					// ERROR_SAVING.
					savePlaylistAfterExpanding = !"".equals(filename) && 
												 intent.getBooleanExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.SAVE_AFTER_EXPANDING",	false);

					// A CANCEL received before the resources are read skips the expansion
					// entirely.
					if (cancelled) {
						// Report expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources r = this.getResources(); 
						if (r != null) {
		            		// Initialize PlaylistExpander
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		            		if (expander != null) {
		            			
		            			String[] files = 				r.getStringArray(filesResourceID);
		            			String[] titles = 				r.getStringArray(titlesResourceID);
		            			String[] descriptions = 		r.getStringArray(descriptionResourceID);
		            			String[] trackTypes = 			r.getStringArray(trackTypesResourceID);
		            			
			            		expander.imageUrl = sourcePlaylist.imageUrl;
			            		expander.author = sourcePlaylist.author;
			            		expander.description = sourcePlaylist.description;
			            		expander.link = sourcePlaylist.link;
			            		// The four arrays are passed together to expand, and build
			            		// produces a new Playlist, leaving the source unchanged.
			            		newExpandedList = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
					}
				} else {
					// Sanity check (although getCurrentPlaylist() should not be null)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				// Don't brodcast if expanding was cancelled
				if (expander != null &&
					expander.isCancelled()) {	// Expander WAS cancelled
					// The expander was cancelled while running, so any partial result is dropped.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				}

				if (newExpandedList != null) {
					// EXPANDED is set first; if the playlist is saved afterwards, the status ends
					// as SAVED or ERROR_SAVING instead.
					setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService receives the expanded playlist, before currentPlaylist is
            		// replaced.
            		AudioService.onPlaylistExpanded(newExpandedList);
            		
            		// Notify observers playlist has been expanded
            		if (newExpandedList != null) {
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// As with loading, the static playlist is swapped before receivers are
            			// told.
            			setCurrentPlaylist(newExpandedList);
            			broadcastIntent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.PLAYLIST_ID", newExpandedList.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		
            		if (savePlaylistAfterExpanding) {
            			// Reuses the SAVE path, so a PLAYLIST_SAVED or ERROR broadcast follows
            			// PLAYLIST_EXPANDED.
            			savePlaylist(newExpandedList, filename);
            		}
				} else {
					// Reached when no expansion ran, for example when getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendErrorBroadcast(null, sourcePlaylist.id);
				}
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
            	// Not sure if it's worth optimising for the default case simply save the current playlist
            	final String filename = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME");
            	// Saves whatever is current; a null playlist makes savePlaylist report
            	// ERROR_SAVING.
            	Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
			}	
		}
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saving loader, so it is left alone to let the
		// write finish; otherwise it is cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel loading, except when saving
			if (loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 

		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so CANCEL can reach work
			// the worker thread is still doing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				// Signal the loader to stop at the next state in the loading sequence. 
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Signal the expander to stop expanding
				if (expander != null) expander.cancel();
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags,startId);
	}
	
	//--------------------------------------------------------------------------	
	// private
	//--------------------------------------------------------------------------	
	
	// Loads the named playlist; returns null if it is stale, was cancelled or could not be read
	private Playlist loadPlaylist(String filename, long maxAgePreference) {
		Playlist playlist = null;
		
		// Assigned to the field before load runs so a CANCEL arriving meanwhile can flag it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
        	
        	// If loader was cancelled... 
			if (loader.isCancelled() || loader.hasFailed()) {
				// ... return null immediately
				return null;
			}		
			
			long age = now - loader.timestamp;
			// Example: with a limit of 86400000 and a timestamp 90000000 ms ago, the age exceeds
			// the limit, giving STALE; a timestamp in the future gives a negative age, also STALE.
			if (maxAgePreference > 0 && (age < 0 || age > maxAgePreference)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// AudioService is told of the load here, before onHandleIntent sends PLAYLIST_LOADED.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// This must be caught before IOException, its superclass, to keep NOT_FOUND distinct
			// from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	// Currently a synchronous subroutine
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported through the same ERROR broadcast as a failed write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist does the writing and replaces the field, which onDestroy
		// spares while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) return;

		try {
			// On success the method returns early; an IOException falls through to ERROR_SAVING
			// below.
			loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
   			this.sendSavedBroadcast(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, and the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	
	private void putStatusPref(String preferenceName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.meltania.juz30quran.Podcast35852.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	// May need synchronisation if savePlaylist() is no longer synchronous
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status travels with the error so receivers can tell the cause; filename and id
	 * are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra("com.meltania.juz30quran.PlaylistManager" + "." + "extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}
	
}
