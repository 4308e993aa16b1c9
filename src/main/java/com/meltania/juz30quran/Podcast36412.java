/*
 * Shows a podcast playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps download state and resume positions for each track URI. onCreate
 * either builds the playlist straight from the R.array track resources or asks
 * Podcast36412_PlaylistManager to load a saved JSON copy; the manager answers by local broadcast,
 * and PlaylistManagerReceiver installs the result, syncs it with the audio service and redraws the
 * list. onStart binds both services and registers four local-broadcast receivers, and onStop saves
 * the playlist, cancels the cache sync, unbinds and unregisters them, so the service and receiver
 * fields hold live objects only between those two calls. PlaylistCacheSyncTask reconciles cache
 * records with files on disk and with the current play state in the background. The row context
 * menu encodes the action in the menu group id and the track index in the item id, and
 * onContextItemSelected dispatches on both.
 */
package com.meltania.juz30quran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Screen activity for one podcast; it receives adapter callbacks for row clicks and context menus,
 * and View clicks for the transport buttons, and supplies layout, title and ad settings through
 * the AndromoActivity overrides.
 */
public class Podcast36412 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {

    /**
     * Created with the activity, so it posts to the main thread; used to defer dialog changes
     * until the current callback has returned.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to AppUtils.getActivityName when composing fallback share text; no method here
     * assigns it, so it keeps -1.
     */
    int currentIndex = -1;
    private TextView timeCurrentView;
    private AudioService audioService;
    /**
     * Set only in onServiceConnected; together with audioBindRequested it decides whether onStart
     * or playTrack must bind and whether onStop must unbind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not issue a second bind while the first is pending.
     */
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True once the cache service connection arrives; cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not start it again; onStop clears it together with
     * cacheServiceBound.
     */
    private boolean cacheServiceStarted;
    private LocalBroadcastManager broadcastManager;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) kept across a permission prompt;
     * -1 means no request is pending, and every answer or cancel resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType; read back by onRequestPermissionsResult
     * and onActivityResult.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Last position reported to applyColors other than -1.
     */
    private int lastAutoPlayPosition;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should appear but the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies it later, and it survives recreation through the saved state.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
     * the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is up; saved across recreation and also forces a fresh
     * playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; each of these strings is saved and restored across
     * recreation, and an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog (id 3) is pending, and
     * saved as "GettingTrackInfo" so the fetch can resume after recreation.
     */
    AudioItem infoLoadItemTemp;
    private View trackInfoView;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Stream URI compared against in isNewFailure; volatile because it may be read from task
     * callbacks as well as the main thread, and saved under "LastBad7Html".
     */
    volatile String lastFailedHtml;
    private SeekBar progressBar;
    /**
     * Requests playback of track 0 once both a playlist and the audio service are available;
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    private String statusText;
    /**
     * Default play mode read from PodcastPreferences at every onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int noPositionMarker = -536870913;
    private int noDurationMarker = -536870913;
    /**
     * Cached lookup of the status text view; playTrack and onStop null it so the next update finds
     * it again.
     */
    private TextView trackTitleView;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether the row context menu offers Share and whether group 4 is acted on.
     */
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar keeps the share item, shown as an always-visible action.
     */
    private boolean shareActionEnabled = true;
    /**
     * Static, so it applies to every instance; gates the download entries in the row context menu.
     */
    private static boolean downloadMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, using blinkVisible to
     * remember the next state.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured at onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by the audio connection or by updateRecycler.
     */
    private int autoPlayTrack = -1;
    /**
     * Progress refresh loop: reads the service position, updates the seek bar and time text, and
     * reposts itself every 1000 ms while the service reports playing; it ends on its own when the
     * service or bar is null, which onStop guarantees by clearing progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // If no audio service, stop refreshing
            if (audioService == null)
                return;

            // If no progress bar, stop refreshing
            if (progressBar == null)
                return;

            // Get the elapsed time and update the UI
            int currentPosition = audioService.getPosition();
            // A position of -1 means the service has none; the bar still receives -1 and the time
            // text shows "0:00".
            if (currentPosition != -1) {
                progressBar.setProgress(currentPosition);
                String currentPositionString = TimeFormatter.formatMillis(currentPosition);
                updateTimeText(currentPositionString);
            } else {
                progressBar.setProgress(currentPosition);
                updateTimeText("0:00");
            }

            // If still playing, schedule next refresh
            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Connection for AudioService; on connect it reconciles the service's playlist with this
     * screen's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Keep a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes our playlist; a service already holding the same playlist
                // keeps its own instance, which we adopt so the current index and state match what
                // is playing; a service on some other playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter is switched to the service's instance so row highlighting
                    // follows the live playlist.
                    PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.setPlaylist(servicePlaylist);
                }
                // Cache state depends on whether this playlist is the active one, so it is
                // resynced now that the service is known.
                startCacheSync();
                // An explicit track from the intent wins over the pending request for track 0;
                // both flags are cleared once used, and unlike updateRecycler this path plays
                // regardless of the service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the options menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it points the service at the shared cache file
     * and hands it to the list adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Keep a reference
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file and folds this screen's own cache file into it;
            // onStart repeats both calls when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36412_cache.dat");

            // Update the currently loaded playlist state, if necessary
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setActive(true);

            // Request a cache sync
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            // Gives the rows a source for download state, then resyncs cache records with the
            // playlist.
            if (adapter2 != null)
                adapter2.setCacheSource(cacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the cached snapshot and the adapter's cache source so rows stop reading from a
            // service that is gone.
            cacheSnapshot = null;
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null)
                adapter2.setCacheSource((TrackInfoLoader) null);
        }
    };
    private TrackInfoLoader cacheSnapshot;
    /**
     * At most one sync runs at a time: startCacheSync cancels the old task before starting a new
     * one, and onStop cancels and clears it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads may appear.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Wraps buildPlayIntent in a service PendingIntent; with flags 0 an existing PendingIntent
     * with the same request code and an equal intent is returned with its old extras, so callers
     * supply a code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationText, int requestCode) {
        Intent playTrackIntent = buildPlayIntent(context, playlist, trackIndex, notificationText);
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playTrackIntent, 0);
        return playPendingIntent;
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist before
     * starting the SAVE action, so the service reads the list from there and only the file name
     * travels in the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.SAVE", null, this, Podcast36412_PlaylistManager.class);
        saveIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36412_playlist.json");
        Podcast36412_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the PLAY intent the audio service receives: track index, player type 2, playlist id,
     * manager key prefix, an optional title, and a PendingIntent that starts a load of the saved
     * playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationText) {
        Intent playTrackIntent = new Intent(
            "com.meltania.juz30quran.audio.action.PLAY", null, context, AudioService.class);
        playTrackIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
        playTrackIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playTrackIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        }
        String keyPrefix = Podcast36412_PlaylistManager.getKeyPrefix();
        playTrackIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);
        // The title extra is omitted for null or empty text.
        if (notificationText != null && !notificationText.isEmpty()) {
            playTrackIntent.putExtra("com.meltania.juz30quran.extra.TITLE", notificationText);
        }
        Intent loadIntent = Podcast36412_PlaylistManager.createLoadIntent(
                context, "Podcast36412_playlist.json");
        // A fresh request code keeps this load PendingIntent from being merged with one made
        // earlier.
        int loadIntentRequestCode = RequestCodes.next();
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, loadIntentRequestCode, loadIntent, 0);
        playTrackIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playTrackIntent;
    }

    /**
     * Builds share text for one item. With a title it appends the non-empty artist, album and date
     * in parentheses, comma-separated, then the URI; without a title it uses the URI alone.
     * Example: title "Ep 1", artist "A", album "B", no date, URI "u" gives "Ep 1 (A, B) u". The
     * result is passed through the listening_to format string; a null item formats an empty
     * string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            // With no title the metadata is skipped entirely and only the URI, or an empty string,
            // is used.
            if (s == null || s.length() <= 0) {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or date is
                // present; the comma placement depends on which one comes first.
                if (haveArtist || haveAlbum || haveYear) {
                    s = s + " (";
                    if (haveArtist) {
                        s = s + artist;
                        if (haveAlbum) {
                            s = s + ", " + album;
                        }
                        if (haveYear) {
                            // The date text is parsed and formatted as an abbreviated date for the
                            // device locale.
                            Date date = DateParser.parse(year);
                            s = s + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (haveAlbum) {
                            s = s + album;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                s = s + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                s = s + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    s = s + ")";
                }
                // A space separates the description from the URI only when the description is
                // non-empty.
                if (s.length() > 0)
                    s = s + " ";
                s = s + item.uri;
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the oldest age in
     * milliseconds the caller accepts; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent(
            "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.LOAD", null, this, Podcast36412_PlaylistManager.class);
        loadIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36412_playlist.json");
        loadIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Publishes fetched track info: clears the fetch fields at once, then posts the dialog work to
     * the handler so it runs on the main thread even when called from a task callback. The posted
     * code dismisses the progress dialog (id 3), fills the trackInfo fields and shows the info
     * dialog (id 2) from the top.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        infoLoadTask = null;
        infoLoadItemTemp = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // StreamInfo.empty() is compared by identity. Album, artist and year are
                    // always cleared; stream statistics fill the Shoutcast section, and without
                    // them that section gets the just-cleared empty album text and is hidden.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                            trackInfoTitle = trackInfoTitle + newline + newline + info.getStreamTitle();
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoShoutcast = trackInfoAlbum;
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back-press or outside taps.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false with no service given or with an empty name. Otherwise it checks
     * whether the file exists on disk, not what the cache records say.
     */
    private boolean isCachedFile(AudioCacheService service, String fileName) {
        if (service != null && (fileName != null && fileName.length() > 0)) {
            File cacheFile = new File(service.getFilePath(fileName));
            return cacheFile.exists();
        } else {
            return false;
        }
    }

    /**
     * Reports whether url differs from the last failed stream URI; a null url gives false, and
     * while nothing has been recorded any non-null url gives true.
     */
    private boolean isNewFailure(String url) {
        if (url != null) {
            return (!url.equals(lastFailedHtml));
        } else {
            return false;
        }
    }

    /**
     * Runs a ringtone, notification or alarm request (types 1, 2, 3) once WRITE_EXTERNAL_STORAGE
     * is granted. The request type doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the right ringtone type using the
     * saved pendingTrackIndex.
     */
    private void requestRingtoneSave(int requestType, int trackIndex) {

        // Save request parameters until we get confirmation
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        // See if we have necessary permission to write to external storage
        int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {

            // If the user has been asked before, explain why we need the permission, and then prompt again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:

                                // Retry the same request
                                ActivityCompat.requestPermissions(Podcast36412.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {

            // Permission was previously granted
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Installs newPlaylist in the audio service while keeping playback consistent. If the service
     * holds an equal list, only the playback state is copied. If it holds the same playlist in
     * another version, the current index is carried over, or recomputed by finding the service's
     * current item in the new list by item and then by URI. If it holds a different playlist,
     * nothing changes. Without a stored playlist the new one is installed directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist storedPlaylist = audioService.getPlaylist();
            if (storedPlaylist != null) {
                Playlist.prepare();
                // Compares against the field playlist; both callers assign newPlaylist to that
                // field before calling, so this tests the stored list against the new one.
                boolean samePlaylist = storedPlaylist.isEqualTo((Object) playlist);
                if (!samePlaylist) {
                    if (!storedPlaylist.isSameAs(newPlaylist))
                        return;
                    int storedCurrentIndex = storedPlaylist.getCurrentIndex();
                    // Example: stored index 3 whose item is no longer what the service plays; the
                    // current item is found at index 5 of the new list, so 5 is used. If neither
                    // search finds it, -1 fails isValidIndex and the new list keeps its own index.
                    if (storedCurrentIndex == -1
                            || !AudioItem.areSame(storedPlaylist.getItem(storedCurrentIndex), audioService.getCurrentItem())) {
                        int newCurrentIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        storedCurrentIndex = newCurrentIndex;
                    }
                    if (newPlaylist.isValidIndex(storedCurrentIndex)) {
                        newPlaylist.setCurrentIndex(storedCurrentIndex);
                    }
                }
                // Copies the service's play state so rows show playing or paused correctly.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState as well as displaying it, so it reappears after
     * recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, the device has a phone radio;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasCellularRadio treats a missing TelephonyManager as having a radio, so
                    // only devices reporting PHONE_TYPE_NONE are refused here.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks if the app can write settings.
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime permission exists for this, so the method reports true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = (Settings.System.canWrite(this));
        }
        return canWriteSettings;
    }

    /**
     * Explains the request and, on OK, opens the system page that lets this package modify system
     * settings; the user's return arrives in onActivityResult with request code 50, which
     * continues into requestRingtoneSave.
     */
    private void requestWriteSettingsPermission(int tracktype, int trackIndex) {

        // Save request parameters until we get confirmation
        pendingPermissionType = tracktype;
        pendingTrackIndex = trackIndex;

        // Explain the request and prompt for permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.meltania.juz30quran"));
                        // Request code 50 is the one onActivityResult matches.
                        startActivityForResult(writeSettingsIntent, 50);
                        return;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Sets the playlist's current index first, then takes the item from the list adapter. Playback
     * starts only when both the item and the service exist: the service gets the playlist, and a
     * play intent carries the index plus the saved resume position from the cache. Without a
     * service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter2 != null)
            item = (AudioItem) adapter2.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A negative value means no saved position; 0 is still sent, so a rewound track
                // starts at its beginning.
                int resumePosition = cacheService.getProgress(item.uri);
                if (resumePosition >= 0)
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", resumePosition);
            }
            startService(intent);
            // Forces the status view to be looked up again on the next update.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                // Binds with the same play intent; audioBindRequested stops onStart from binding a
                // second time.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and every caller
     * here passes one of the three types.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Looks the view up lazily and caches it, so nothing happens before the layout has the view.
     */
    private void updateTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * A new task is created on each call, because an AsyncTask instance can run only once. The
     * previous task is cancelled first, and onStop cancels the one in the field.
     */
    private void startCacheSync() {
        // A new task is needed each time; cancel(true) sets the flag the background loop checks
        // before each track.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new PlaylistCacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the app's resource arrays. A list carrying only the
     * settings is published through setLoadedPlaylist, the resource ids travel in the intent, and
     * the manager fills in tracks in the background and saves the JSON file afterwards. The reply
     * is PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.meltania.juz30quran.Podcast36412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36412_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast36412/podcast_playlist_41";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.meltania.juz30quran.Podcast36412_Episode";
        Playlist expandedPlaylist = expander.build();

        Podcast36412_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36412_track_files);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36412_track_titles);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36412_track_descriptions);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36412_track_types);
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Podcast36412_playlist.json");
        expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not built yet, this only records that the spinner is wanted.
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first call and later just swaps in the current playlist and
     * cache source, then restores the saved scroll position. Auto-play happens only when both
     * playlist and service exist, and only if the service is stopped, or paused on a different
     * playlist, so a running or paused session of this playlist is not restarted.
     */
    private void updateRecycler() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter2 = new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast36412);
            recyclerView.setAdapter(adapter2);
        } else {
            PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
                if (cacheService != null)
                    adapter2.setCacheSource(cacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this same playlist gives samePlaylist true and
                // isPaused true, so nothing is played and the request is dropped; paused on
                // another playlist starts the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is spent whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, nothing else is done, including leaving
                // autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for every playlist built or loaded here and for the
     * shuffle-indicator button; the value starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences file, defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index; commit writes synchronously so the values are on disk before the activity may
     * be killed. Called from onPause and before a refresh.
     */
    private void saveScrollState() {
        int pos;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.state.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, and persists it as "REPEAT_MODE" in the
     * shared preferences file named for SoundBoardActivity; a toast follows only for non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            if (toastText != null && toastText.length() > 0) {
                // One Toast is created and reused, so quick repeated taps replace its text rather
                // than queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
    }

    /**
     * True when the audio service exists and is holding this screen's playlist; transport buttons
     * and broadcasts use it to decide whether to act on the service.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE, or no TelephonyManager at all, counts as having a
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Replaces the refresh item with a spinner layout; when the item does not exist yet it sets
     * progressRunning instead, so onCreateOptionsMenu can apply the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Records the position reported by the base class unless it is -1.
     */
    @Override
    protected final void applyColors(int position, int extra) {
        if (position != -1)
            lastAutoPlayPosition = position;
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared gate allows them for the "none" key.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the banner in the content ad layout; onCreate also loads it there directly.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores the saved UI state, and obtains the playlist either at once from
     * resources or asynchronously from the playlist manager; services and receivers are attached
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save broadcast manager reference
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast36412_activity_title);

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set layout manager
        recyclerView.setHasFixedSize(true);
        // Kept in a field so scroll position can be saved and restored.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize tracking variables
        boolean forceDownload = false;
        // Restores the fields written by onSaveInstanceState; a null bundle leaves their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            infoLoadItemTemp = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight at save time forces an immediate playlist reload, so the
            // list is current when the info dialog reopens.
            forceDownload = infoLoadItemTemp != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get initial parameters, if any
        Intent retrieveIntent = getIntent();
        if (retrieveIntent != null) {
            autoPlayTrack = retrieveIntent.getIntExtra("AutoPlayTrack", -1);
            retrieveIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get any saved playlist
        if (!Podcast36412_PlaylistManager.isLoading(this)) {
            // If this app has an internal playlist, then try to load it
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Podcast36412_track_types, R.array.Podcast36412_track_files);
            // An expandable playlist is loaded from the saved file and finishes through
            // PlaylistManagerReceiver; otherwise the list is built synchronously from the resource
            // arrays and shown immediately.
            if (playlistExpandable) {
                // If we have track info for fetching the playlist, try to load it
                needRefreshAction = true;
                // 0 when the info dialog is up or a fetch was pending; otherwise 86400000 ms, i.e.
                // 24 hours, is the oldest saved copy accepted.
                long maxAge = (showingTrackInfo || forceDownload) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Otherwise, set it up from Android resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast36412/podcast_playlist_41";
                // addTracks returns the expander itself, so the settings below are set on the same
                // object before build.
                Playlist.PlaylistExpander preparedPlaylist = expander.addTracks(this,
                        R.array.Podcast36412_track_files,
                        R.array.Podcast36412_track_titles,
                        R.array.Podcast36412_track_descriptions,
                        R.array.Podcast36412_track_types);
                preparedPlaylist.expandMode = Playlist.ExpandMode.MANUAL;
                preparedPlaylist.shuffleMode = currentShuffleMode();
                preparedPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                preparedPlaylist.activityClassName = "com.meltania.juz30quran.Podcast36412_Episode";
                playlist = preparedPlaylist.build();
                updateRecycler();
            }
        } else {
            // The manager is already loading, for example after recreation, so no second load is
            // started; the flags are recomputed only without saved state, and the spinner resumes
            // if an expansion is running. Its result reaches the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36412_track_types, R.array.Podcast36412_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast36412_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds both services and registers the local-broadcast receivers; each step is guarded so
     * that a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the default play mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to AudioService
        if (!audioServiceBound && !audioBindRequested) {
            // Binding with the START action only connects; playback is requested later with
            // separate PLAY intents.
            audioBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start/bind AudioCacheService if needed
        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheServiceStarted = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already connected, so the cache file is reselected directly instead of waiting for
            // onServiceConnected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36412_cache.dat");
        }

        // Register the broadcast receiver for cache status messages
        if (cacheReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, keeping one registration per start.
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Register the broadcast receiver for player state messages
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the broadcast receiver for ringtone set messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change before handing
        // off to the base class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here rather than only in onStop keeps the scroll position even when the activity
        // is killed after pausing.
        saveScrollState();

        configChanging = false;
    }

    /**
     * Teardown order matters: the playlist is saved and the cache sync cancelled before the
     * services are released, the adapter's cache source is detached before cacheService is
     * cleared, and the cache is asked to save before the cache service is unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only a manager-backed playlist is saved, and not while the manager is already saving.
        if (playlistExpandable)
            if (!Podcast36412_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }

        // Cancel any running cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from AudioService
        if (audioServiceBound || audioBindRequested) {
            // A bind that was only requested is also undone, since bindService was already called
            // with this connection.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter2 adapter2 = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter2 != null)
            adapter2.setCacheSource((TrackInfoLoader) null);

        // Disconnect from AudioCacheService
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // Deregister the broadcast receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Clearing the bar ends the progressUpdater loop at its next run.
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch so its callback does not try to show a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        infoLoadItemTemp = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When returning to a stopped activity, a manager-backed playlist is refreshed: re-expanded if
     * the manager's last status was EXPANDED, or reloaded with a 24-hour age limit if it was
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast36412_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the keys onCreate reads back; the info dialog's scroll offset is taken live from its
     * ScrollView when the dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (infoLoadItemTemp != null)
            savedInstanceState.putParcelable("GettingTrackInfo", infoLoadItemTemp);
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a deferred spinner request across recreation, since the menu is rebuilt
        // afterwards.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, pins Share as an always-visible action or removes it, and keeps
     * Refresh only for manager-backed playlists before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu mainMenu) {
        MenuInflater mainMenuInflater = getMenuInflater();
        mainMenuInflater.inflate(R.menu.podcast_list_options_menu, mainMenu);
        MenuItem mitem;
        if (shareActionEnabled) {
            mitem = mainMenu.findItem(R.id.share);
            if (mitem != null) {
                mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mitem != null) {
                    mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            mainMenu.removeItem(R.id.share);
        }
        // Keeps the refresh item for manager-backed playlists and applies a spinner requested
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = mainMenu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            mainMenu.removeItem(R.id.refresh);
        }
        boolean success = super.createOptionsMenu(mainMenuInflater, mainMenu);
        return success;
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info alert, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and state saving; id 3 is an indeterminate progress dialog
     * shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new dialog1ButtonListener())
                    .setOnCancelListener(new dialog1OnCancelListener())
                    .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new dialog3OnCancelListener());
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills each section from the trackInfo
     * fields and hides the heading, separator and text of any empty one; for id 3 it starts the
     * info fetch for infoLoadItemTemp.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        String trackTitleStr;
                        // A null or empty title is replaced by the no-title placeholder.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            trackTitleStr = getString(R.string.track_has_no_title);
                        else
                            trackTitleStr = trackInfoTitle;
                        trackTitle.setText(trackTitleStr);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after the new text has been laid out,
                                // letting the saved offset be reached.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Nothing to fetch, so the progress dialog is removed; the removal is posted so it
                // runs after showDialog has returned.
                if (infoLoadItemTemp == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams are queried for stream statistics unless this URI matches the last
                // failed one, in which case the dialog opens with no statistics.
                if (infoLoadItemTemp.type.isLiveStream()) {
                    final AudioItem item = infoLoadItemTemp;
                    if (isNewFailure(item.uri)) {
                        infoLoadItemTemp = item;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast36412ItemInfoCallback(this, item));
                        infoLoadTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    final AudioItem pendingItem = infoLoadItemTemp;
                    infoLoadItemTemp = pendingItem;
                    String url = pendingItem.uri;
                    TrackInfoListener fileInfoListener = new Podcast36412TrackInfoCallback(this, pendingItem);
                    // Assets are opened relative to the playlist folder, e.g. folder "audio" and
                    // URI "ep1.mp3" give "audio/ep1.mp3"; if opening fails, the fetch fields are
                    // cleared and a Podcast36412ShowTrackInfoTask for the item is posted instead.
                    if (pendingItem.isAsset()) {
                        infoLoadTask = new AssetTrackInfoTask(fileInfoListener);
                        try {
                            AssetFileDescriptor afd;
                            String name;
                            name = url;
                            String f = playlist.folder;
                            if (f != null && !"".equals(f))
                                name = f + "/" + name;
                            afd = getAssets().openFd(name);
                            ((AssetTrackInfoTask) infoLoadTask).execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            infoLoadItemTemp = null;
                            if (handler != null) {
                                handler.post(new Podcast36412ShowTrackInfoTask(this, pendingItem));
                            }
                        }
                    } else {
                        // Other items are read remotely from their URI.
                        infoLoadTask = new RemoteTrackInfoTask(fileInfoListener);
                        ((RemoteTrackInfoTask) infoLoadTask).execute(url);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        MenuItem mitem;
        boolean active;
        int index;

        mitem = menu.findItem(R.id.goto_current_track);
        if (mitem != null) {
            active = false;
            if (playlist != null && audioService != null) {
                active = playlist.isSameAs(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
                active = (active && index != -1);
            }
            mitem.setVisible(active);
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles the toolbar actions; anything not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // Share text prefers the service's now-playing text plus the current item's URI;
            // failing that it describes the playlist's current item; failing both it uses the
            // activity name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder for no track is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeItem(currentItem);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(Podcast36412.this, currentIndex));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // The repeat items take effect only with a playlist; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Opens the episode screen on the current track; the playlist travels through the
            // static setLoadedPlaylist, and CLEAR_TOP brings back an existing episode screen
            // instead of stacking another.
            case R.id.goto_current_track: {
                boolean active = false;
                int index = -1;
                if (playlist != null && audioService != null) {
                    active = playlist.isSameAs(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    active = (active && index != -1);
                }
                if (active) {
                    Intent intent = new Intent(Podcast36412.this, Podcast36412_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast36412_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(Podcast36412.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // The scroll position is saved first so updateRecycler can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Podcast36412_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36412");
                handled = true;
                break;

            case R.id.preferences: {
                Intent intent = new Intent(Podcast36412.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the transport buttons and the repeat indicator; each service action is sent as an
     * intent rather than a direct call.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Podcast36412_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36412");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local playlist cursor moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleStatus = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleStatus = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
                // mode; a missing playlist or mode counts as OFF, so the first tap gives
                // ONE_TRACK.
                String toastText = null;
                Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        newRepeatMode = null;
                        break;
                }
                if (newRepeatMode != null)
                    setRepeatMode(newRepeatMode, toastText);
            }
        }
    }

    /**
     * Activity classes listed in the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast36412_activity_title);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id the track
     * index, which onContextItemSelected decodes. Playback and download entries need the cache
     * service; Share is added whenever shareEnabled is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isPlaylistActive = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean isCurrentTrack = (isPlaylistActive && playlist.isCurrentIndex(index));

                // Remote items not yet cached get download, cancel, stream, pause, stop and rewind
                // entries according to their cache state; local or cached items get play, pause,
                // stop, rewind and delete instead.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean startDownloadEnabled = true;
                        CacheItem.CacheState cacheState = null;
                        String fromUri = item.uri;
                        if (cacheService != null) {
                            cacheState = cacheService.getState(fromUri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is additionally hidden
                            // while it streams.
                            startDownloadEnabled = (cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING);
                        }
                        if (startDownloadEnabled) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloadCancellable = false;
                    String fromUri2 = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state2 = cacheService.getState(fromUri2);
                        downloadCancellable = (state2 == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (downloadCancellable) {
                        contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    boolean startMediaPlayerEnabled = true;
                    CacheItem.CacheState cacheState;
                    String fromUri = item.uri;
                    if (cacheService != null) {
                        cacheState = cacheService.getState(fromUri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        startMediaPlayerEnabled = (cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (startMediaPlayerEnabled) {
                        contextMenu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind apply to the current track of the active playlist; rewind
                    // needs a position past 0, and for other tracks a saved resume position past 0
                    // offers it instead.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // State comes from the playlist's copy of the play state rather than from the
                    // service.
                    AudioService.PlaybackState state = playlist.state;

                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        contextMenu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isCached(item.uri)) {
                        contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the track index (-1 means not a row entry)
     * and the group id selects the action. Unknown groups return the base class result directly;
     * every handled group reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1:
                    // Ringtone requests are gated by their enabled flag, then need the
                    // system-settings permission before the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestRingtoneSave(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtoneSave(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestRingtoneSave(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {

                                // Compose the status text
                                String nowPlaying = describeItem(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(Podcast36412.this, currentIndex));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                            } else
                                Toast.makeText(Podcast36412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(Podcast36412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Records the item and shows the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            infoLoadItemTemp = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // The play PendingIntent is handed over so the download can start
                            // playback when it finishes; without a bound cache service the same
                            // request is sent as a DOWNLOAD intent with autoplay extras.
                            int nextRequestCode = RequestCodes.next();
                            PendingIntent restartPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, nextRequestCode);
                            if (restartPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, restartPlayIntent);
                                } else {
                                    Intent downloadAllIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAllIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                    downloadAllIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                    downloadAllIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", restartPlayIntent);
                                    startService(downloadAllIntent);
                                }
                                getAnalyticsEvent();
                                getString(R.string.Podcast36412_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast36412");
                            } else
                                Toast.makeText(Podcast36412.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                // Plain download with no autoplay.
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                case 15:
                    // Stream and play both go through playTrack, which adds the saved resume
                    // position.
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getString(R.string.Podcast36412_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast36412");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the saved position is cleared;
                // for any other track only the saved position is cleared. Rows are redrawn when
                // something changed.
                case 18: {
                    boolean sourceItemChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            sourceItemChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            sourceItemChanged = true;
                        }
                        if (sourceItemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or by a DELETE intent when it
                // is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Opens the episode screen after an interstitial ad; DeferredIntentStarter launches the intent
     * once the ad flow ends, and the playlist is passed through setLoadedPlaylist.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        Intent intent = new Intent(this, Podcast36412_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36412_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by requestRingtoneSave; a grant runs
     * setAsRingtone with the saved track index. The pending fields are cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the system settings page (code 50): with the permission now held, the saved
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneSave(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Background pass that makes cache records agree with the files on disk and with what the
     * audio service is playing, and returns a Boolean saying whether rows need redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        public PlaylistCacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;
            // Local copy, since onStop may clear the field on the main thread while this runs.
            final AudioCacheService cacheService = Podcast36412.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next sync.
                boolean cachingEnabled = StorageUtils.isExternalStorageAvailable();
                boolean startDownloads = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is active a placeholder item serves as the current
                    // track.
                    AudioItem currentTrack = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            String fromUri = item.uri;
                            boolean currentFile = item.isSameAs(currentTrack);

                            // Only items that already have a cache record are reconciled here.
                            if (cacheService.isSaved(fromUri)) {
                                CacheItem cacheSnapshot = cacheService.getItem(fromUri);

                                // See if a cached file is still present
                                if (cacheSnapshot.flagged) {

                                    // If flagged, re-verify presence of cached file
                                    if (!cachingEnabled || !isCachedFile(cacheService, cacheSnapshot.fileName)) {

                                        // File is no longer in cache. Remove flag.
                                        cacheService.setFlagged(fromUri, false);
                                        refreshList = true;
                                    }

                                } else {

                                    CacheItem.CacheState state = cacheSnapshot.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && isCachedFile(cacheService, cacheSnapshot.fileName)) {
                                            cacheService.setFlagged(fromUri, true);
                                        } else {
                                            cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshList = true;
                                    }
                                }

                                // If auto-download, restart queued downloads
                                CacheItem.CacheState state = cacheSnapshot.state;
                                // With auto-download on, queued remote non-live items are
                                // restarted; a record left PLAYING or STREAMING for a track that
                                // is not the active current one becomes STOPPED.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistActive || !currentFile)) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // Make sure the cache state reflects the play state
                            if (isPlaylistActive && currentFile) {
                                CacheItem.CacheState newState;
                                AudioCacheService service;
                                if (audioService.isPlaying()) {
                                    service = cacheService;
                                    if (audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setState(fromUri, newState);
                                refreshList = true;
                            }
                        }
                    }
                } else {

                    // Playlist is attached but the audio service is not bound
                    int trackCount = playlist.size();
                    // Without the audio service only file presence is reconciled; no downloads
                    // restart and no play states change.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            String fromUri = item.uri;

                            if (cacheService.isSaved(fromUri)) {

                                CacheItem cacheSnapshot = cacheService.getItem(fromUri);

                                // See if a cached file is still present
                                if (cacheSnapshot.flagged) {

                                    // If flagged, re-verify presence of cached file
                                    if (!cachingEnabled || !isCachedFile(cacheService, cacheSnapshot.fileName)) {

                                        // File is no longer in cache. Remove flag.
                                        cacheService.setFlagged(fromUri, false);
                                        refreshList = true;
                                    }

                                } else {

                                    CacheItem.CacheState state = cacheSnapshot.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the item is already in our cache, then set the downloaded flag
                                        if (cachingEnabled && isCachedFile(cacheService, cacheSnapshot.fileName)) {
                                            cacheService.setFlagged(fromUri, true);
                                        } else {
                                            cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {

                // Playlist is attached but cache service is NOT bound
                AudioCacheService service = cacheService;

            }

            // Autoboxed into the Boolean that onPostExecute reads.
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object oParam) {
            // A cancelled task does not touch the list.
            Boolean refreshList = (Boolean) oParam;
            if (!isCancelled() && refreshList) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for the messages sent by {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Messages are ignored unless the service holds this screen's playlist, so another
         * playlist's playback does not change this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String time = TimeFormatter.formatMillis(position);
                    updateTimeText(time);
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the status line, which also survives recreation.
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Broadcast receiver for the messages sent by {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service messages: status changes redraw the rows, deletions of a track in this
            // playlist show a toast, a reload of either cache file triggers a resync, and errors
            // with text are shown as toasts.
            String action = intent.getAction();

            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }

            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast36412.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                // Reload item status from cache state
                String loadedFileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (loadedFileName != null) {
                    // Both names count, since the per-screen cache file is merged into the shared
                    // one.
                    if (loadedFileName.equals("audio_cache.dat")
                        || loadedFileName.equals("Podcast36412_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36412.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's replies: a loaded or expanded list replaces the current one,
     * a failed load triggers an expansion from resources, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasPlaylist = false;
            Playlist newList = null;
            if ("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, so only then is the new list pushed to it
                // below.
                serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list gets repeat OFF and the current shuffle mode, whatever it was
                // saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                newList = Podcast36412_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync with the service first so the current index and state carry
                    // over, then show the list, then write it back to the file.
                    syncPlaylistWithService(playlist);
                    updateRecycler();
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The background expansion is done: update the playlist shown
                serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                newList = Podcast36412_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateRecycler();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();

            } else if ("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.meltania.juz30quran.Podcast36412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String p = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (p != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(p);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Closing the info dialog clears the flag, so saved state no longer marks the dialog as
     * showing.
     */
    class dialog1ButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    }

    class dialog1OnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the progress dialog stops the fetch and clears its item, so the item is not saved
     * for a resume after recreation; the dialog is removed so the next request builds it afresh.
     */
    class dialog3OnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (infoLoadTask != null) {

                infoLoadTask.cancel(true);
                infoLoadTask = null;
                infoLoadItemTemp = null;

                removeDialog(3);
            }
        }
    }

}
