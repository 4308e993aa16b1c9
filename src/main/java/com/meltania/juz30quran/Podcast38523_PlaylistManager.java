/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks how old it is, and on success stores the result in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources on top of that
 * current playlist, replaces it, and can then save it. A save writes the current playlist to a
 * named file. Each step is recorded both in the volatile status field and in a SharedPreferences
 * entry, which the static helpers read from other components. A cancel intent is handled in
 * onStartCommand on the main thread: it raises a flag and cancels any loader or expander that is
 * running.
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

public class Podcast38523_PlaylistManager extends IntentService {
    /**
     * Holds the loader of the latest load or save. It is replaced on each call, and onDestroy and
     * onStartCommand read it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile =null;
    private volatile Playlist.PlaylistExpander playlistExpander =null;
    /**
     * Set only by a cancel request. It is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus, which also persists it under the key "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PROPERTY_PREFIX = "com.meltania.juz30quran.Podcast38523.PlaylistManager";
    private static final String ACTION_LOAD = "com.meltania.juz30quran.Podcast38523.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meltania.juz30quran.Podcast38523.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meltania.juz30quran.Podcast38523.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meltania.juz30quran.Podcast38523.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_ARRAY_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.meltania.juz30quran.Podcast38523.PlaylistManager.broadcast.ERROR";
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, because that
     * check only runs when maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Podcast38523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context and reports
     * the last status written by any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus==PlaylistStatus.LOADING ||
                currentStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus==PlaylistStatus.SAVING ||
                currentStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus==PlaylistStatus.EXPANDING);
    }

    public Podcast38523_PlaylistManager() {
        super("Podcast38523_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this instance, so it must be set before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is shut down while loading or parsing, cancel the running work
        if (status!= PlaylistStatus.SAVING) {
            // Not done while status is SAVING, because savePlaylist also puts its saving loader in
            // playlistFile.
            if (playlistFile!=null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander!=null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action that matches no branch, such as
        // ACTION_CANCEL.
        if (intent!=null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if (filename==null||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A load cancelled after it
                    // produced a playlist is still reported as an error, and an expander cancelled
                    // earlier in this instance also counts.
                    if (cancelled || playlistFile!=null&&playlistFile.isCancelled()
                            ||playlistExpander!=null&&playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist!=null) {
                        // Broadcast the playlist has been loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                    }
                    else {
                        // Broadcast the playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the loader reported failure,
                        // because loadPlaylist returns early without setting a status.
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast( broadcastIntent );
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from the resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                int fileNamesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionArrayId = 0;
                int trackTypeArrayId = 0;
                String outputFileName = null;
                boolean saveAfterExpanding = false;
                // Expansion needs a playlist that was already loaded or set. Without one, the else
                // branch reports ERROR_EXPANDING.
                Playlist basePlaylist = Podcast38523_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist!=null) {
                    // Each array id stays 0 when its extra is absent.
                    fileNamesArrayId =
                            intent.getIntExtra(EXTRA_FILES_ARRAY_ID, fileNamesArrayId);
                    titlesArrayId =
                            intent.getIntExtra(EXTRA_TITLES_ARRAY_ID, titlesArrayId);
                    descriptionArrayId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, descriptionArrayId);
                    trackTypeArrayId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_ID, trackTypeArrayId);
                    // A null name passes the non-empty test below, so saving can still be
                    // requested; savePlaylist then rejects it with ERROR_SAVING.
                    outputFileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only save when a non-empty file name was given
                    saveAfterExpanding = !"".equals(outputFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

                    if (cancelled) {
                        // Expansion was cancelled before it started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is made for each expansion and kept in the field,
                                // so onStartCommand and onDestroy can cancel it while expand runs.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(basePlaylist.id,
                                                basePlaylist.title);
                                if (playlistExpander != null) {
                                    // All four ids must name existing string arrays, because
                                    // getStringArray throws Resources.NotFoundException otherwise.
                                    String[] fileNames =
                                            resources.getStringArray(fileNamesArrayId);
                                    String[] titles =
                                            resources.getStringArray(titlesArrayId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionArrayId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypeArrayId);
                                    // The expanded playlist inherits the description, image, link
                                    // and author of the base playlist.
                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.imageUrl = basePlaylist.imageUrl;
                                    playlistExpander.link = basePlaylist.link;
                                    playlistExpander.author = basePlaylist.author;
                                    // If build returns null, the result step below reports
                                    // ERROR_EXPANDING.
                                    playlist =
                                            playlistExpander
                                                    .expand(fileNames, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Process results based on the type of the calling intent
                if (playlistExpander!=null && playlistExpander.isCancelled()) {
                    // Playlist expansion was cancelled while running - don't broadcast playlist loaded
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,basePlaylist.id);
                }
                else if (playlist!=null) {
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent;
                    // Broadcast the playlist has been expanded
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs in the same handler call after the expanded broadcast. Status
                    // therefore goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,outputFileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Report an error creating the playlist
                    broadcastError(null,basePlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast38523_PlaylistManager.getCurrentPlaylist(),outputFileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // A cancel request stops any running load or expansion
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so it takes effect while the worker is busy. Unlike
            // onDestroy, it also cancels a loader that is saving. The intent still goes to super
            // and is queued, but onHandleIntent ignores it.
            cancelled = true;

            if (playlistFile!=null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Returns the loaded playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING.
     * It also returns null with status unchanged when the loader reports that it was cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl =null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile!=null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()||playlistFile.hasFailed()) {
                    return pl;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000, which is above the limit, so the result is STALE. A timestamp later
                // than now gives a negative age, which is also STALE.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis>0) {
                    if (age<0 || age>maxAgeMillis) {
                        pl = null;
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                }

                pl = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException fnf) {
                pl = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                pl = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
     * Otherwise it writes the playlist through a loader that wraps it.
     */
    private void savePlaylist(Playlist pl,String filename) {
        if (pl == null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            //Report playlist has not been saved
            broadcastError(filename,null);
        }
        else {
            // Set again here because the expand path calls this method while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile, so onDestroy leaves it running because the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(pl);

            if (playlistFile!=null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    //Report playlist has been saved
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    //Report playlist has not been saved
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * commit below writes at once, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS",status);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the file name is the same one readStatus opens.
     */
    private void writeStatusPref(String key,PlaylistStatus value) {
        SharedPreferences statusPref =
                getSharedPreferences(PROPERTY_PREFIX,0);

        if (statusPref!=null) {
            SharedPreferences.Editor statusEdit = statusPref.edit();
            if (statusEdit!=null) {
                statusEdit.putString(key,value.name());
                statusEdit.commit();
            }
        }
    }

    /**
     * The status extra carries the current status field, so each caller sets its error status
     * before calling this.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast( broadcastIntent );
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast( broadcastIntent );
    }

    /**
     * Returns UNKNOWN when no status was stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSettings = context.getSharedPreferences(PROPERTY_PREFIX,0);
        if (statusSettings!=null) {
            String statusString = statusValue.name();
            String readString =
                    statusSettings.getString("STATUS",statusString);
            statusValue = PlaylistStatus.valueOf(readString);
        }
        return statusValue;
    }

    public static String getPrefix() {
        return PROPERTY_PREFIX + ".";
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
