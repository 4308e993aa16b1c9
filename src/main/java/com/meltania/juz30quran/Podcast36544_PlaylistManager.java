/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes through setStatus,
 * which stores the status in a field and in shared preferences, so the static
 * readStatus/isLoading/isSaving/isExpanding helpers can query it from other components without a
 * service instance. A load reads a file through PlaylistLoader, rejects results that are too old,
 * passes the playlist to AudioService and stores it in the static currentPlaylist. An expand needs
 * currentPlaylist set first (by a load or setCurrentPlaylist), builds a larger playlist from four
 * string-array resources, replaces currentPlaylist and can then save it. Cancel intents are acted
 * on in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker thread is busy.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.meltania.juz30quran.Playlist.PlaylistExpander;
import com.meltania.juz30quran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles loading, expanding and saving playlists
// separately from audio playback.
public class Podcast36544_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action and broadcast strings; PREFFILE is this prefix with its trailing
     * dot removed.
     */
    private static final String ACTION_PREFIX =
            "com.meltania.juz30quran.Podcast36544.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.meltania.juz30quran.PlaylistManager.";

    /**
     * Only action and broadcast strings start with this prefix; extra keys use EXTRA_PREFIX, so
     * they cannot be matched against it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The action of an incoming intent selects the branch in onHandleIntent; CANCEL is also
     * checked earlier, in onStartCommand.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX+"action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_LOAD =
            ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX+"action.SAVE";

    /**
     * Results are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX+"broadcast.ERROR";

    /**
     * The four RES_ID extras carry ids of string-array resources that the expand branch reads with
     * getStringArray.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    // Preference file name for reading/writing PlaylistManager status information.
    private static final String PREFFILE = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length()-1);

    /**
     * Key under which the status enum's name() is stored in PREFFILE.
     */
    private static final String PREFSTRING_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * the worker thread replaces them.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader storage;

    // May be null initially, and must be not-null before
    // it can be expanded.
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Podcast36544_PlaylistManager() {
        super("Podcast36544_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; an ACTION_LOAD intent without this
     * extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Podcast36544_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is missing, unreadable or
     * stale, and the loaded playlist otherwise. Example: with maxage 86,400,000 and a timestamp
     * 90,000,000 ms before loading began, elapsed exceeds maxage, status becomes STALE and null is
     * returned; a timestamp later than the start also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxageMilliseconds) {
        Playlist playlist = null;
        // A new loader per call, kept in the field so onStartCommand and onDestroy can cancel it
        // while load() runs.
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                long millisecsBeforeLoading = System.currentTimeMillis();
                storage.load(this, filename);
                // Status is left at LOADING here; onHandleIntent checks the loader afterwards to
                // tell a cancel from a failure.
                if (storage.isCancelled() || storage.hasFailed()) {
                    return playlist;
                }
                // Elapsed time is measured from the start of loading, not from when load()
                // returned.
                long millisecsElapsed = millisecsBeforeLoading - storage.timestamp;
                if (0 < maxageMilliseconds && (millisecsElapsed < 0 ||
                        maxageMilliseconds < millisecsElapsed)) {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return playlist;
                }
                playlist = storage.createPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                // AudioService gets the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFFILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFSTRING_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFSTRING_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Set the playlist referenced by our IntentService.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without creating a loader; otherwise status goes SAVING, then SAVED with a saved broadcast,
     * or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist theList = playlist;
        String theFile = filename;
        if (theList == null || theFile == null || "".equals(theFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFile, null);
            return;
        }
        String filebasename = theFile;
        status = PlaylistStatus.SAVING;
        setStatus(status);
        // Replacing the storage field means onDestroy sees the saver, but it leaves the saver
        // alone while status is SAVING.
        storage = new PlaylistLoader(theList);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            status = PlaylistStatus.SAVED;
            setStatus(status);
            broadcastSaved(filebasename);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filebasename, null);
        }
    }

    /**
     * Updating both the field and the preferences keeps broadcastError (which reads the field) and
     * the static queries (which read preferences) in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFSTRING_STATUS, status);
    }

    // Broadcast intent for handling after saving a playlist.
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    // Save status information to shared preferences.
    private void writeStatus(String item, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFFILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(item, status.name());
                // commit() writes synchronously, which is acceptable here because callers run on
                // the worker thread; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    // Broadcast a general-purpose error with the current status,
    // adding the filename and playlist id when they are non-null.
    private void broadcastError(String filename, String id) {
        // The status extra is read when the broadcast is sent, so callers set the error status
        // before calling this.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager; onCreate runs before onHandleIntent, so it is
        // set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is not cancelled, so a save in progress keeps its loader state;
        // the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = PlaylistLoader.LoaderState.CANCELLED;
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
                status = PlaylistStatus.LOADING;
                setStatus(status);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxage = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxage);
                // A cancel flagged during the load takes priority over any result and is reported
                // as CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                // On success currentPlaylist is replaced before the LOADED broadcast, so receivers
                // calling getCurrentPlaylist see the new list. Otherwise NOT_LOADED carries the
                // status left by loadPlaylist, which is LOADING when the loader failed.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent newintent = new Intent();
                        newintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newintent.putExtra(EXTRA_FILENAME, filename);
                        newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(newintent);
                    }
                } else {
                    Intent newintent = new Intent();
                    newintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra(EXTRA_STATUS, status.name());
                    newintent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(newintent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                final Playlist original = currentPlaylist;
                // Expansion needs a playlist already in currentPlaylist, set by an earlier load or
                // setCurrentPlaylist.
                if (original == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                    return;
                }
                final String id = original.id;
                // A missing extra yields 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean newSave = false;
                // A null filename passes this test, so the save flag is read and savePlaylist
                // later reports ERROR_SAVING for the null name.
                if (!"".equals(filename)) {
                    newSave = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, newSave);
                }
                Playlist expanded = null;
                // A cancel that arrived before this point skips building the expander.
                if (cancelled) {
                    expanded = null;
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel from the main thread can stop expand()
                        // while it runs; the original's metadata is copied onto it first.
                        expander = new PlaylistExpander(
                                original.id, original.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(
                                    trackTypesResID);
                            expander.author = original.author;
                            expander.link = original.link;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;
                            expanded = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() wins over any result it built.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, id);
                    return;
                } else if (expanded != null) {
                    status = PlaylistStatus.EXPANDED;
                    setStatus(status);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent newintent = new Intent();
                        newintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later save or expand works on the
                        // expanded list.
                        currentPlaylist = expanded;
                        newintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(newintent);
                    }
                    // The expanded broadcast goes out before saving, so receivers learn of the
                    // expansion before the save result arrives.
                    if (newSave) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, id);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                setStatus(status);
                // Saves whatever currentPlaylist holds at this point, which is the expanded list
                // if an expand ran before.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand().
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even when other requests are
                // still queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
