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
 * The <code>PlaylistManager</code> is an <code>IntentService</code> that
 * manages operations such as loading a playlist from a local storage artifact,
 * saving a playlist to local storage, and expanding a condensed playlist into
 * a playlist containing full information about each AudioItem in the list.
 * Events are broadcast via a local broadcast manager.
 */
public class Podcast37684_PlaylistManager extends IntentService {

    /**
     * Also the SharedPreferences file name for the persisted status and the start of every
     * broadcast action, so changing it drops any stored status and changes what receivers must
     * match.
     */
    private final static String CLASSNAME = "com.meltania.juz30quran.Podcast37684.PlaylistManager";

    /** Actions **/
    public final static String ACTION_BASE = "com.meltania.juz30quran.Podcast37684.PlaylistManager.action.";
    public final static String ACTION_LOAD = ACTION_BASE + "LOAD";
    public final static String ACTION_SAVE = ACTION_BASE + "SAVE";
    public final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public final static String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /** Intent parameters **/
    public final static String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Messages **/
    public final static String ACTION_PREFIX = "com.meltania.juz30quran.Podcast37684.PlaylistManager.";
    public final static String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED =
        CLASSNAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        CLASSNAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
        CLASSNAME + ".broadcast.ERROR";

    /** PlaylistManager status **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String KEY_STATUS = "STATUS";
    /**
     * Set on the worker thread and cancelled from the main thread, so the references are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance. EXPAND and SAVE read it, so one of
     * them only works after a LOAD or setCurrentPlaylist has filled it.
     */
    private static Playlist currentPlaylist;

    /** Local broadcast. **/
    private LocalBroadcastManager broadcastManager;

    public Podcast37684_PlaylistManager() {
        super("Podcast37684_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the Playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMilliseconds) {
        Playlist playlist = null;
            
        // Load playlist
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Load the playlist from local file
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Negative when the saved time is later than the start time. Both negative and too
            // large count as stale.
            long elapsedTimeMillis = startTime - loader.timestamp;
            
            // If the playlist is too old, won't use it
            if (maxCacheAgeMilliseconds > 0L && 
                    (elapsedTimeMillis < 0L || 
                    elapsedTimeMillis > maxCacheAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Build the playlist
            playlist = loader.createPlaylist(this);
            // The status becomes FRESH before the loaded event goes out, so listeners that read
            // the persisted status already see FRESH.
            setStatus(PlaylistStatus.FRESH);
            // Send an event that the playlist was freshly loaded
            AudioService.onPlaylistLoaded(playlist);
         
        } catch (FileNotFoundException e) {
            // Don't print stack trace if the local file can't be found
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
         
        return playlist;
    }

    /**
     * Max age 0 here makes loadPlaylist skip the age check, so a cached file of any age is used.
     */
    static Intent createLoadIntent(Context appContext, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
                appContext, Podcast37684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        
        long maxCacheAgeMillisecs = (long) 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxCacheAgeMillisecs);

        return intent;
    }

    /**
     * Gets the last persisted status of the service.
     * 
     * @return The last persisted status.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and sends an error
     * broadcast without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // Save playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // Save the playlist to local file
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. The error broadcasts read the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts a local event when a playlist has been saved.
     * @param filename The filename the playlist is saved to.
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();  
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the current status using SharedPreferences, so that it can be 
     * queried in near-real time by other components. 
     * 
     * @param  key     The key.
     * @param  status  The status to be saved.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the new status is stored before the next step runs and
        // other components reading it see it.
        SharedPreferences sharedPrefs = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
         if (sharedPrefs != null) {
             SharedPreferences.Editor editor = sharedPrefs.edit();
             if (editor != null) {
                 editor.putString(key, status.name());
                 editor.commit();
             }
         }
     }

    /**
     * Broadcasts a local event when an operation on a playlist failed.
     * @param filename The filename of the playlist, if any.
     * @param playlistId The ID of the playlist, if any.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();  
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 

        // Carries the status last set, so callers must set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename  != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper); 
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper); 
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper); 
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or expanding tasks that are in progress
        // but not if we are currently saving
        if ( ( status != PlaylistStatus.SAVING ) && ( loader != null )) {
            if ( loader.isPending() ||
                loader.isRunning() ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop the expansion
        if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel(); 
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist based on the action requested.
     * @param intent An intent specifying the action along with parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the process restarts. Ignore it.
        if (intent == null) { return; } 

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 86,400,000 ms, which is 24 hours. It applies only when the
            // extra is absent.
            final long maxCacheAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                     86400000L);
             
            // If no filename is specified, show error and exit early 
            if ( (filename == null) || ("".equals(filename)) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            
            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxCacheAgeMillisecs);

            // If loading or expanding was cancelled, report it
            if ( (cancelled) || 
                 ( (loader != null) && (loader.isCancelled()) ) ||
                 ( (expander != null) && (expander.isCancelled()) ) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
 
            if (playlist != null) {
                if (playlist == null) {
                    return;
                }
                // Publish an event broadcast for a playlist that has been loaded
                Intent playlistIntent = new Intent();  
                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT); 

                // Stored before the broadcast, so receivers calling getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistIntent);

            } else {
                // Send event broadcast to update status that the playlist 
                // could not be loaded.
                Intent forceUpdateIntent = new Intent();  
                forceUpdateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                forceUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist recorded, so
                // receivers can tell why.
                forceUpdateIntent.putExtra(EXTRA_STATUS, status.name());
                forceUpdateIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(forceUpdateIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Get the current playlist
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String incomingPlaylistId = playlist.id;
            
            // Each ID defaults to 0. getStringArray throws Resources.NotFoundException for an ID
            // that does not exist, so callers must supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns the save off. A null filename passes through, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // If cancelled, stop
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else if (playlist != null) {
                final String[] files;
                final String[] titles;
                final String[] descriptions;
                final String[] trackTypes;
                
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;

                        // Expand the playlist with the track resources
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If cancelled while expanding, stop
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, incomingPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Send an event that the playlist was freshly expanded
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist == null) {
                    return;
                }

                // Publish an event broadcast for a playlist that has been expanded
                Intent forceUpdateIntent = new Intent();
                forceUpdateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                forceUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                // Replaced before the broadcast, so receivers see the expanded playlist through
                // getCurrentPlaylist.
                currentPlaylist = expandedPlaylist;
                forceUpdateIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(forceUpdateIntent);

                // If requested, save after expanding
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, incomingPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Called when launching or re-launching the intent, which is how we 
     *  cancel and stop the current operation.
     * 
     * @param intent   The intent.
     * @param flags    The flags.
     * @param startId  The start ID.
     * @return         The result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( (intent != null) &&
             (ACTION_CANCEL.equals(intent.getAction())) ) {
             // Also stop loading or expanding tasks that are in progress
             cancelled = true;
             if ( loader != null ) {
                 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }
             if ( expander != null ) {
                 expander.cancel();
             }
             stopSelf();
        }
        // The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
