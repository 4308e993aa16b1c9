package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a {@link Playlist} object while loading, saving and updating it.
 * This is an IntentService, so it is automatically run in a background thread. When done, it will
 * stop itself.
 */
public class Podcast36412_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, so it reaches work already
	 * running on the worker thread; the other actions are handled in onHandleIntent in queue
	 * order.
	 */
	public static final String ACTION_LOAD = "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.CANCEL";
	/**
	 * Private, so only createLoadIntent sets it; any other LOAD intent gets the 24-hour default
	 * from onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance: the service stops itself when its queue
     * empties, and EXPAND and SAVE read the playlist a previous LOAD stored here. Null until a
     * load succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy; setStatus also persists it so the static getStatus can read it without an
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast36412_PlaylistManager() {
		super("Podcast36412_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that starts this service to load the given playlist file, ignoring the file's age.
	 * 
	 * @param context Caller.
	 * @param filename Full path to the playlist file.
	 * @return The Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36412_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches off the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

    /**
     * Loads playlist from a local file.
     *
     * @param filename Full path to the file.
     * @param maxAgeMilliSecs Max age of file in milliseconds. A value of zero or less means that the file's age will
     * be ignored.
     *
     * @return The Playlist object created from the file or null if something failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;

        loadTask = new Playlist.PlaylistLoader();
        if( loadTask != null ) {
            try {
                // Taken before the read. A file modified after this moment gives a negative age,
                // which the check below treats as stale.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);

                // Returns null without changing the status, so it stays as the caller set it.
                if( loadTask.isCancelled() || loadTask.hasFailed() ) {
                    return pl;
                }

                // Example: now = 100000 and lastModified = 40000 give an age of 60000 ms, well
                // under the 24-hour default of 86400000.
                long ageOfFile = now - loadTask.timestamp;

                // Figure out file's modification time and check for validity.
                if( maxAgeMilliSecs > 0 && ( ( ageOfFile < 0 ) || ( ageOfFile > maxAgeMilliSecs ) ) ) {
                    setStatus( PlaylistStatus.STALE );
                    return pl;
                }

                pl = loadTask.createPlaylist(this);
                setStatus( PlaylistStatus.FRESH );
                // AudioService is told here, before onHandleIntent checks for cancellation and
                // stores the playlist in loadedPlaylist.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return pl;
    }

    /**
     * Gets the status from preferences.
     *
     * @param context {@link Context}.
     *
     * @return {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must match the file name and "STATUS" key used by saveStatus. Mode 0 is
        // Context.MODE_PRIVATE.
        settings = context.getSharedPreferences("com.meltania.juz30quran.Podcast36412.PlaylistManager", 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text no longer names a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

	/**
	 * Ends with a dot, so a key name can be appended directly.
	 */
	public static String getKeyPrefix() {
		return "com.meltania.juz30quran.Podcast36412.PlaylistManager.";
	}

    /**
     * Sets the loaded playlist. This is normally done automatically by the PlaylistManager.
     *
     * @param playlist The loaded playlist.
     */
     static void setLoadedPlaylist(Playlist playlist) {
        Podcast36412_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to the given file.
     *
     * @param playlist The playlist to save.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in loadTask, so ACTION_CANCEL and onDestroy reach it too;
            // onDestroy leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if( loadTask == null ) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError( filename, null );
    }

    /**
     * Sets the current status of the PlaylistManager.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously. setStatus is only reached from onHandleIntent paths, on
        // the worker thread.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts that the playlist has been saved.
     *
     * @param filename The filename of the saved playlist.
     */
    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(Podcast36412_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(Podcast36412_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Saves a key/status in preferences.
     *
     * @param keyName Name of preference key.
     * @param status PlaylistStatus.
     */
    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences("com.meltania.juz30quran.Podcast36412.PlaylistManager", 0);
        if( settings != null ) {
            editor = settings.edit();
            if( editor != null ) {
                editor.putString(keyName, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred and what the current status of the playlist is.
     *
     * @param filename File for the playlist when applicable.
     * @param playlistId ID for the playlist when applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Podcast36412_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at this moment, so setStatus has to come before broadcastError.
        error.putExtra(Podcast36412_PlaylistManager.EXTRA_STATUS, status.name());

        if( filename != null ) {
            error.putExtra(Podcast36412_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if( playlistId != null ) {
            error.putExtra(Podcast36412_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    /**
     * Gets the loaded playlist.
     * @return The loaded or previously expanded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return Podcast36412_PlaylistManager.loadedPlaylist;
    }

    /**
     * Checks if the PlaylistManager is expanding.
     *
     * @param context {@link Context}.
     *
     * @return true if expanding; otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is loading.
     *
     * @param context {@link Context}.
     *
     * @return true if loading; otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is saving.
     *
     * @param context {@link Context}.
     *
     * @return true if saving; otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destroy cancels a running load task (unless saving) and a running expand task.
     */
    @Override
    public void onDestroy() {
        // While SAVING the write is left to finish; only a load is marked cancelled.
        if( status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()) ) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( expandTask != null && (expandTask.isPending() || expandTask.isRunning()) ) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	    // IntentService may pass a null intent; there is nothing to do then.
	    if (intent == null) return;   

        String action = intent.getAction();           

        if (ACTION_LOAD.equals(action)) {
            setStatus( PlaylistStatus.LOADING );

        	String filename;
        	
        	filename = intent.getStringExtra(EXTRA_FILENAME);

			// Default 24 h = 24 * 3600 * 1000 = 86400000 ms, used only when the extra is absent.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
			
			if( filename == null || "".equals(filename) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}			
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after loading because a cancel can arrive from onStartCommand while
            // loadPlaylist runs. Any cancel flag discards the loaded playlist, and loadedPlaylist
            // is left unchanged.
            if( cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }

            if( playlist != null ) {
                if( playlist != null ) {
                    Intent loaded = new Intent();
                    loaded.setAction(Podcast36412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on a successful, uncancelled load; a failed load keeps the
                    // previous playlist.
                    Podcast36412_PlaylistManager.loadedPlaylist = playlist;
                    loaded.putExtra(Podcast36412_PlaylistManager.EXTRA_FILENAME, filename);
                    loaded.putExtra(Podcast36412_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                Intent notLoaded = new Intent();
                notLoaded.setAction(Podcast36412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(Podcast36412_PlaylistManager.EXTRA_STATUS, status.name());
                notLoaded.putExtra(Podcast36412_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Works on the playlist stored by an earlier LOAD or by setLoadedPlaylist, and fails
            // at once if there is none.
            setStatus( PlaylistStatus.EXPANDING );

            Playlist result = null;

            Playlist loadedPlaylist = Podcast36412_PlaylistManager.loadedPlaylist;
            if( loadedPlaylist == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            String playlistId = loadedPlaylist.id;

            // A missing extra gives 0, and getStringArray(0) throws Resources.NotFoundException,
            // so all four ids must be supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // cancelled is never reset within this instance.
            if( cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, loadedPlaylist.id );
                return;
            } else if( loadedPlaylist != null ) {
                Resources r = getResources();

                if( r != null ) {
                    expandTask = new Playlist.PlaylistExpander( loadedPlaylist.id, loadedPlaylist.title );
                    if( expandTask != null ) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // Playlist-level fields are copied from the loaded playlist; only the
                        // tracks come from the resource arrays.
                        expandTask.author = loadedPlaylist.author;
                        expandTask.imageUrl = loadedPlaylist.imageUrl;
                        expandTask.description = loadedPlaylist.description;
                        expandTask.link = loadedPlaylist.link;

                        result = expandTask.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if( expandTask != null && expandTask.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistId );
                return;
            }

            if( result != null ) {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService receives the expanded playlist; the static field switches to result
                // just below.
                AudioService.onPlaylistExpanded(result);

                // Notify any activities of the completed expansion.
                if( result != null ) {
                    Intent expanded = new Intent();
                    expanded.setAction(Podcast36412_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the stored playlist, so a later SAVE writes the expanded version.
                    Podcast36412_PlaylistManager.loadedPlaylist = result;
                    expanded.putExtra(Podcast36412_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(expanded);
                }

                // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or an
                // error.
                if( saveAfterExpanding ) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, playlistId );
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus( PlaylistStatus.SAVING );

            // Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Podcast36412_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if( ACTION_CANCEL.equals(action) ) {
            // Cancelling is handled in onStartCommand.
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread before the intent is queued, so a task already running on
                // the worker thread sees it. stopSelf() leads to onDestroy, which cancels the
                // tasks again.
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if( expandTask != null ) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
