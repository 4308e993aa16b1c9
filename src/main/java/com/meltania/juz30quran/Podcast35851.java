/*
 * Drives a podcast episode list: it builds or loads the playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and turns taps, buttons and menu choices into play, pause, stop, seek,
 * download, delete, share and ringtone requests for background services. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * saves an expandable playlist, unbinds both services and unregisters the receivers, so each
 * bound/binding flag pair is reset there. Loading and expansion run in
 * Podcast35851_PlaylistManager as started services, and their results return as broadcasts that
 * replace the shared playlist field and push it to the audio service. Cache states of the rows are
 * reconciled off the main thread by CacheUpdateTask, restarted whenever a service connects or a
 * cache file finishes loading. Setting a ringtone is a multi-step permission flow, and
 * pendingRingtoneType and pendingItemIndex carry the request across its dialogs and callbacks.
 */
package com.meltania.juz30quran;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Shows the episodes of a podcast playlist. Playback runs in the background in
 * {@link AudioService} and downloads are handled by {@link AudioCacheService}.
 */
public class Podcast35851 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider {
    /**
     * Indicates that we are allowed to show manual download context menu items.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Decides whether ads may be shown.
     */
    private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

    // Context menu groups.
    private static final int RingtoneContextGroup = 1;
    /**
     * The ringtone, notification and alarm groups use the values 1, 2 and 3, the same codes that
     * requestStoragePermission and onRequestPermissionsResult switch on as ringtone types;
     * onContextItemSelected passes those codes as literals rather than through these constants.
     */
    private static final int NotificationContextGroup = 2;
    private static final int AlarmContextGroup = 3;
    private static final int ShareContextGroup = 4;
    private static final int TrackInfoContextGroup = 6;
    /**
     * Groups from 11 upward are the caching and transport actions. Every menu item this screen
     * adds also carries the playlist position as its item id, which onContextItemSelected reads
     * back to find the row.
     */
    private static final int DownloadPlayContextGroup = 11;
    private static final int DownloadContextGroup = 12;
    private static final int CancelDownloadContextGroup = 13;
    private static final int StreamContextGroup = 14;
    private static final int PlayContextGroup = 15;
    private static final int PauseContextGroup = 16;
    private static final int StopContextGroup = 17;
    private static final int RewindContextGroup = 18;
    private static final int DeleteCacheItemContextGroup = 19;

    // Dialog ids.
    private static final int TrackInfoDialog = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog. GettingTrackInfoDialog is an indeterminate
     * progress dialog whose preparation starts the lookup, and TrackInfoDialog shows the fields
     * that lookup filled in.
     */
    private static final int GettingTrackInfoDialog = 3;

    /**
     * The last theme color passed to {@link #applyColors(int, int)}.
     */
    private int themeColor;
    /**
     * Text shown in the track title view.
     */
    private String statusText;
    /**
     * An AudioService object that lets us interact with AudioService directly.
     */
    private AudioService audioService;
    /**
     * A broadcast receiver to get updates related to the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Used to verify that the audio cache service is bound.
     */
    private boolean audioCacheBound;
    /**
     * Indicates that we are in the process of binding with the audio cache service
     * but haven't finished yet.
     */
    private boolean audioCacheBinding;
    /**
     * An AudioCacheService object that lets us interact with AudioCacheService
     * directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * A broadcast receiver to receive updates related to the caching service.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A broadcast receiver for results of the ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A broadcast receiver to get updates from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so the broadcasts they listen for stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Task to update the state of downloaded files.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Container for the track information layout.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track information dialog box.
     */
    int trackInfoScrollY;
    /**
     * Track information text that goes in the "Title" section of the popup.
     */
    String trackInfoTitle;
    /**
     * Track information text that goes in the "Album" section of the popup.
     */
    String trackInfoAlbum;
    /**
     * Track information text that goes in the "Artist" section of the popup.
     */
    String trackInfoArtist;
    /**
     * Track information text that goes in the "Year" section of the popup.
     */
    String trackInfoYear;
    /**
     * Track information text that goes in the "Shoutcast" section of the popup.
     */
    String trackInfoShoutcast;
    /**
     * Track information text that goes in the "Description" section of the popup.
     */
    String trackInfoDescription;
    /**
     * The track whose information is being retrieved.
     */
    AudioItem pendingTrack;
    /**
     * The task running that retrieves information about the pending track.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last page address compared in {@link #isNewHtml(String)}.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads a saved copy or builds the list at once, whether onRestart
     * reloads, whether onStop saves, and whether the refresh item exists; it is kept across
     * recreation in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the audio service exist. onCreate
     * clears it, and onServiceConnected or refreshList consumes it, whichever finds both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when retaining an instance for a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Looked up in onCreate. The service callbacks and receivers read its adapter, which stays
     * null until refreshList installs a PlaylistAdapter2, so they check the adapter before use.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first completely visible row through the activity's private
     * preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The "refresh" menu item, whose action view shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should be shown once the menu item exists.
     */
    private boolean progressPending;
    /**
     * Set when the playlist can be refreshed, so the refresh action is shown.
     */
    private boolean refreshPending;
    /**
     * True while the track information dialog is on screen. It is saved in the bundle, so after
     * recreation onCreate loads the playlist with a maximum age of 0 and onPrepareDialog refills
     * the dialog from the saved fields.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by this screen. It is replaced wholesale when the playlist manager
     * broadcasts a load or an expansion, and swapped for the audio service's own instance when
     * both describe the same playlist, so the index and state the service updates show up here.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheSource;
    /**
     * Seek bar used to seek through the audio.
     */
    private SeekBar seekBar;
    /**
     * Text view that shows the current playback time.
     */
    private TextView currentTimeView;
    /**
     * Text view that shows the track title.
     */
    private TextView trackTitleView;
    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track
     * description is available; it starts at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Keeps track of the ringtone type of a pending permission request.
     */
    private int pendingRingtoneType = -1;
    /**
     * Keeps track of the item index of a pending permission request.
     */
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * For displaying messages.
     */
    private Toast toast = null;
    private int overlayFlags = -536870913;
    private int overlayMask = -536870913;
    /**
     * Flag to indicate that we are bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * Flag to indicate that we are in the process of binding to the audio service.
     */
    private boolean serviceBinding = false;
    /**
     * Indicates that we can set ringtones.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Indicates that we can set notification sounds.
     */
    private boolean notificationEnabled = false;
    /**
     * Indicates that we can set alarm sounds.
     */
    private boolean alarmEnabled = false;
    /**
     * Shows the "share" option in the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Place share item on the action bar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Whether the next blink shows the current time view.
     */
    private boolean trackInfoToggle = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * The rotation of the display when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * Track requested to be played automatically, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName c2, final IBinder b2) {
            // The service instance comes from the binder's serviceRef and is checked for null
            // below before the playlist is synced with it.
            ServiceBinder binder = (ServiceBinder) b2;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Nothing is synced until this screen has a playlist; a playlist that arrives later
            // reaches the service through PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist, it is adopted only if it is
                // the same playlist; a different one keeps playing untouched. Only a missing or
                // empty service playlist is replaced with this screen's playlist.
                if (null != oldPlaylist && 0 != oldPlaylist.size()) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        // same playlist
                        playlist = oldPlaylist;
                        // Adopting the service's instance keeps the current index and playback
                        // state the service has been updating; the player type is set to the same
                        // value this class uses wherever it addresses the service.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache states depend on which item the service is playing, so they are recomputed
                // now that the service is known.
                scheduleCacheUpdate();

                // An explicit track from the AutoPlayTrack intent extra wins over the generic
                // autoplay request, which starts at track 0. Both requests are cleared so playback
                // starts at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so the "go to current track" item reflects the service
            // state that is now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName c2) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy drops it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        /**
         * Sets the cache files, hands the cache service to the list adapter and
         * starts the background task to update the state of downloaded files.
         */
        @Override
        public final void onServiceConnected(final ComponentName c, final IBinder b) {
            // Points the cache service at the shared cache file and passes this screen's own cache
            // file to mergeAndDeleteFile; onStart repeats both calls when the service is still
            // bound on a later start.
            ServiceBinder binder = (ServiceBinder) b;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast35851_cache.dat");

            // Marks the audio service active only when it is playing this same playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // An existing adapter starts reading cache states from the service now; when no
            // adapter exists yet, refreshList passes audioCacheService as it creates one.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(audioCacheService);
            }

            // Reconciles the stored file states now that the cache service is available;
            // CacheUpdateTask returns at once while either the playlist or the cache service is
            // still null.
            scheduleCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName c) {
            // The audioCacheService field is not cleared here; onStop sets it to null after
            // unbinding.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource((TrackInfoLoader) null);
            }
        }
    };

    /**
     * The timer used to blink the current time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible, so running it on the
            // blink timer makes the time blink; it does nothing before the view has been looked
            // up.
            if (null != currentTimeView) {
                if (trackInfoToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoToggle = !trackInfoToggle;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own at pause or stop and must be posted again to resume.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(timeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Persistent save of the playlist for the next run through the app.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is published through the
        // manager's static current-playlist slot before the save service is started.
        Intent serviceIntent = new Intent(
                "com.meltania.juz30quran.Podcast35851.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast35851_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                "Podcast35851_playlist.json");
        Podcast35851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds a pending intent that starts playback in the audio service.
     * @param context The application context.
     * @param playlist The playlist to play.
     * @param position The track index to start with.
     * @param notificationTitle An optional notification title.
     * @param requestCode The request code of the pending intent.
     * @return A pending intent that can be submitted later.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            int position,
            String notificationTitle,
            int requestCode) {
        // With flags 0 an existing pending intent that matches on request code and intent is
        // returned without updating its extras, so each caller supplies a distinct request code,
        // such as one from RequestCodes.next().
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, position, notificationTitle),
                0);
    }

    /**
     * Builds an intent to play an audio item.
     * @param context The application context.
     * @param playlist The playlist to play.
     * @param position The track index to start with.
     * @param notificationTitle An optional notification title.
     * @return The intent for the audio service.
     */
    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int position,
            String notificationTitle) {
        // The play intent carries the track index, the player type, the playlist id and the
        // manager prefix, plus a pending intent built from the manager's load intent for the saved
        // playlist file.
        Intent retval = new Intent(
                "com.meltania.juz30quran.audio.action.PLAY",
                null, // data
                context,
                AudioService.class);
        retval.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", position);
        retval.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
        // The playlist id is added only for a non-null playlist, and the title only when it is
        // non-null and non-empty.
        if (playlist != null)
            retval.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
        retval.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35851_PlaylistManager.getPrefix());
        if (null != notificationTitle && !notificationTitle.isEmpty()) {
            retval.putExtra("com.meltania.juz30quran.extra.TITLE", notificationTitle);
        }
        // The nested load intent gets its own request code from RequestCodes.next(), so it does
        // not match any other pending intent for the manager service.
        Intent intent = Podcast35851_PlaylistManager.createLoadIntent(context, "Podcast35851_playlist.json");
        retval.putExtra(
                "com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        intent,
                        0));
        return retval;
    }

    /**
     * Generates a string that summarizes a track: its title with the artist, album
     * and year in parentheses, followed by its address.
     * @param item The AudioItem to use.
     * @return The "listening to" text for the item.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Ep 1", artist "A", album "B" and no year gives "Ep 1 (A, B) " followed
        // by the uri. With no artist, album or year the result is "Ep 1 " plus the uri, with no
        // title only the uri is used, and a null item leaves the text empty. The text is always
        // passed through the listening_to string.
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && 0 < title.length()) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (null != artist && 0 < artist.length());
                boolean haveAlbum = (null != album && 0 < album.length());
                boolean haveYear = (null != year && 0 < year.length());
                // The parenthesised part is built only when at least one of artist, album or year
                // is non-empty; the first present part gets no leading comma and each later part
                // is preceded by ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    String line = title + " (";
                    if (haveArtist) {
                        line += artist;
                        if (haveAlbum) {
                            line += ", " + album;
                        }
                        if (haveYear) {
                            // The year text is parsed into a Date and formatted by DateUtils as a
                            // date with abbreviated names; the same three-line formatting repeats
                            // in each branch.
                            Date date = DateParser.parse(year);
                            line += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        line += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            line += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            line += DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = line + ")";
                }
                // The title is non-empty here, so a single space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (null != item.uri && 0 < item.uri.length()) {
                // Without a title the uri alone is used; with neither title nor uri the text stays
                // empty and listening_to is filled with an empty argument.
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Loads the saved playlist using the playlist manager.
     * @param maxTimeMillis The maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxTimeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and a NOT_LOADED answer leads to a full expansion. onCreate
        // passes 0 while the track information dialog is involved and 86400000 ms, that is 24
        // hours, otherwise; onRestart passes the 24-hour value.
        Intent serviceIntent = new Intent(
                "com.meltania.juz30quran.Podcast35851.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast35851_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                "Podcast35851_playlist.json");
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTimeMillis);
        startService(serviceIntent);
    }

    /**
     * Called when the track information lookup is done; shows the track
     * information dialog.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo streamInfo) {
        // The task and pending track are cleared at once, while all dialog work is posted to the
        // handler so it runs on the main thread whichever thread the lookup callback uses.
        trackInfoTask = null;
        pendingTrack = null;
        if (null != handler) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed before the result is shown.
                            // setTrackInfo must fill the fields before showDialog, because
                            // onPrepareDialog builds the visible dialog from them.
                            removeDialog(GettingTrackInfoDialog);
                            setTrackInfo(item, streamInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TrackInfoDialog);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Sets the repeat mode to the passed state, tells the audio service to use that
     * state, stores that state in the shared preferences, and shows a brief
     * confirmation message.
     * @param mode The repeat mode to change to.
     * @param message A message to display confirming the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode must agree in three places: the service, the local playlist, and the
        // REPEAT_MODE key in the SoundBoardActivity preferences file. A null or empty message
        // skips the toast, which is how the options menu items set the mode silently.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity",
                0);
        if (null != sp) {
            SharedPreferences.Editor spe = sp.edit();
            if (null != spe) {
                spe.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread.
                spe.commit();
            }
        }
        if (null != message && 0 < message.length()) {
            if (null != message && 0 < message.length()) {
                // A single Toast is reused, so repeated toggles replace the visible text instead
                // of queueing a new message each time.
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the track information fields from the item and the stream statistics.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // With real statistics the title gains the stream's current title after a blank line, and
        // the statistics text lists online state, current and unique listeners, peak, maximum and
        // bitrate on separate lines. StreamInfo.empty() is compared by reference, so only that
        // exact instance counts as no statistics.
        String shoutcast;
        if (null != streamInfo && streamInfo != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (streamInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep +
                        streamInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // online is an int here; any non-zero value selects the online label.
            String online = getString(streamInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(
                    R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners);
            String peakListeners = getString(
                    R.string.metadata_peak_listeners,
                    streamInfo.peakListeners);
            String maxListeners = getString(
                    R.string.metadata_max_listeners,
                    streamInfo.maxListeners);
            String bitrate = getString(
                    R.string.metadata_bitrate,
                    streamInfo.bitrate);
            shoutcast = online + lineSep +
                    currentListeners + lineSep +
                    peakListeners + lineSep +
                    maxListeners + lineSep +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections and
        // only title, statistics and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a modal alert with the message and buttons that call the listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by the back
        // key.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * @return true if the cached file with the given name exists.
     */
    private boolean fileExists(AudioCacheService service, String filename) {
        // False when no service is given or the name is null or empty. Only then is the
        // file system touched.
        return null != service && null != filename && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Compares the passed page to the last one received.
     * @param html The page to compare.
     * @return true if the page is not null and differs from the last one.
     */
    private boolean isNewHtml(String html) {
        boolean retval = false;
        // lastErrorHtml is set by the live-stream lookup when it fails with code -1 or -3, so a
        // uri that just failed that way is not fetched again until the recorded address changes.
        if (null != html && !html.equals(lastErrorHtml)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Requests permission to WRITE_EXTERNAL_STORAGE if necessary before setting a
     * ringtone.
     * @param ringtoneType The type of ringtone to set: Ringtone, Notifications, or
     * Alarm.
     * @param itemIndex The index of the item in the playlist array to use for the
     * ringtone.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        // The pending fields are stored first because the dialog and permission callbacks finish
        // later and read them back. The ringtone type doubles as the permission request code, so
        // onRequestPermissionsResult maps codes 1, 2 and 3 to ringtone, notification and alarm.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // OK issues the request; Cancel, any other button or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Podcast35851.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is granted
            switch (ringtoneType) {
                // Permission is already held, so the ringtone code is mapped to its
                // RingtoneManager type and the request finishes at once; any other code sets
                // nothing but still clears the pending fields below.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current
     * track when the service is playing the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a newly received playlist to the service. Callers assign the playlist field before
        // calling, so the isEqualTo check below compares the service's playlist against the new
        // one as well.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // When the service has no playlist at all, the comparison and index carry-over are
            // skipped and the new playlist is handed over directly.
            if (null != oldPlaylist) {
                Playlist.prepare();
                // Playlist.prepare is a static call made before the comparison. If the service's
                // playlist is not equal to this one, it must still be the same playlist as the new
                // one, otherwise the method returns without touching the service, leaving other
                // audio alone.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's old index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is searched for in the new playlist,
                    // first by item and then by uri.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            // Example: the service plays item X at old index 3, but the reloaded
                            // list gained an episode on top. indexOf finds X at 4, so the new
                            // playlist's current index becomes 4. If X is gone, -1 fails
                            // isValidIndex and the new playlist's index is left as it was.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (-1 == currentTrack) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service had a playlist, also when the
                // two playlists were equal.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The new playlist is handed over whenever the method gets this far; only the early
            // return for a different playlist skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the track title.
     * @param title The text of the track title.
     */
    private void setTrackTitle(String title) {
        // statusText is kept so the title survives recreation through the bundle. The view is
        // looked up lazily, and playTrack and onStop clear the cached reference so the next call
        // looks it up again.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Get the string version of a playback position.
     * @param millis Number of milliseconds.
     * @return The formatted time.
     */
    static String timeText(int millis) {
        // TimeFormatter turns milliseconds into the text used by the seek bar time and the
        // position broadcasts.
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * Requests permission to WRITE_SETTINGS, which requires starting an activity.
     * @param ringtoneType The type of ringtone to set: Ringtone, Notifications, or
     *                     Alarm.
     * @param itemIndex    The index of the item in the playlist array to use for the
     *                     ringtone.
     */
    private void requestWriteSettingsPermission(
            final int ringtoneType,
            final int itemIndex) {
        // WRITE_SETTINGS cannot be granted through the runtime permission dialog; the user must
        // switch it on in the system screen for this package. onActivityResult with request code
        // 50 resumes the flow with the storage permission step.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                                // Request code 50 is the value onActivityResult checks to resume
                                // the ringtone request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Updates the local current index, lets the service adopt this playlist and starts it with its
     * play action. Nothing is sent when the adapter, the item at that position or the service is
     * missing, though the local index is still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // Only non-negative stored progress is forwarded as SEEK_TO; the rewind action
                // stores 0, so a rewound track is sent SEEK_TO 0.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binding with the play intent covers a service that was not bound yet; the connection
            // callback then syncs the playlist and handles any autoplay request.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        playIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the ringtone of the given type to the given item.
     * @param position The position of the item in the playlist.
     * @param type The ringtone type to set.
     */
    private void setRingtone(int position, int type) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and for the phone ringtone a voice-capable device; each failure shows its
        // own toast. On success the item, its folder and the RingtoneManager type go to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(position)) {
                    playlistItem = playlist.getItem(position);
                }
                if (null != playlistItem) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the phone ringtone needs a voice-capable device.
                    if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the specified ringtone type as a string.
     * @param ringtoneType One of the RingtoneManager ringtone type constants.
     * @return The name of the ringtone type as shown on the menu.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by setRingtone have names; any other value
        // throws IllegalArgumentException instead of returning a label.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Shows the text in the current time view.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily because onStop clears seek and title references and the
        // layout may not expose it until later.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the background task that updates the cache states of the playlist.
     */
    private void scheduleCacheUpdate() {
        // Only one update runs at a time: the previous task is cancelled with interruption before
        // a new one starts, and a cancelled task skips the list refresh in onPostExecute.
        if (null != cacheUpdateTask) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        if (null != cacheUpdateTask) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * Returns "podcast_event", built by lower-casing a fixed label.
     */
    private static String getAnalyticsEvent() {
        String className = "Podcast";
        return (className.toLowerCase() + "_event");
    }

    /**
     * Expands the playlist using the playlist manager.
     */
    private void expandPlaylist() {
        // The description gets this screen's playlist id, manual expansion, the playback order,
        // repeat off and the episode activity class, and goes to the manager through its static
        // current-playlist slot; the intent then names the resource arrays for track files,
        // titles, descriptions and types.
        Intent serviceIntent = new Intent(
                "com.meltania.juz30quran.Podcast35851.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast35851_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast35851/podcast_playlist_27";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.meltania.juz30quran.Podcast35851_Episode";
        Podcast35851_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast35851_track_files);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast35851_track_titles);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast35851_track_descriptions);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast35851_track_types);
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                "Podcast35851_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        serviceIntent.putExtra(
                "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);
        // The spinner started here is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or
        // on an ERROR carrying ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Refreshes the list without throwing away the current list position, and
     * starts a requested automatic playback.
     */
    private void refreshList() {
        // Without a RecyclerView nothing is shown and any autoplay request stays pending.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its context menu, click, theme
        // and class provider listener; later calls swap the playlist into the existing adapter and
        // replace the cache source only while the cache service is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast35851
            ));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved in onPause or before a refresh, so reloading the playlist
        // does not jump the list back to the top.
        restoreListPosition();

        // Play if autoplay was requested
        if (null != playlist && null != audioService) {
            // Autoplay only starts a track when the service is stopped, or paused on another
            // playlist; a service that is playing, or paused on this playlist, is left alone.
            // Either way the request is cleared here.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gets the playback order, which is sequential.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Always returns SEQUENTIAL, so built and expanded playlists play in list order.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved list position.
     */
    private void restoreListPosition() {
        // Reads listIndex from this activity's private preferences, defaulting to the first row
        // when nothing was saved.
        SharedPreferences sp = getPreferences(0);
        if (null != sp) {
            int index = sp.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current list position so that we can scroll to it later.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible, NO_POSITION is stored as 0, the first row.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (null != sp) {
                SharedPreferences.Editor se = sp.edit();
                if (null != se) {
                    se.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state name and current index are stored beside the list
                        // position in the same preferences.
                        se.putString("playerState", playlist.state.name());
                        se.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    se.commit();
                }
            }
        }
    }

    /**
     * Gate for the next and previous buttons and for audio service broadcasts: they only act on
     * the service while it is playing this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService) && (null != playlist)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks whether the user has granted this application permission to set system
     * settings. This is only necessary on API 23 and above.
     * @return true if write settings is allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return true unless the device is known not to be a phone.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager
                || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }

    /**
     * @return true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh progress on the refresh menu item, or remembers to start it
     * once the menu item exists.
     */
    private void showRefreshAction() {
        // The spinner is an action view on the refresh item. When the options menu does not exist
        // yet, progressPending records the request and onCreateOptionsMenu replays it; the flag is
        // also saved across recreation.
        boolean startProgress = true;
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /**
     * Stops the refresh progress on the refresh menu item.
     */
    private void hideRefreshAction() {
        // Clearing progressPending as well keeps a later menu rebuild from starting the spinner
        // again.
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected final void applyColors(int color, int previousColor) {
        // A color of -1 leaves the stored theme color unchanged; previousColor is not consulted.
        if (color != -1) {
            themeColor = color;
        }
    }

    /**
     * Builds the context menu of the playlist item at the given position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty, without even a header.
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only the share item can appear, since every playback and cache
        // entry here depends on cache state.
        if (null != audioCacheService) {
            // Remote items that are neither local files nor cached get the download, cancel,
            // stream and transport entries; all other items go to the second branch with play,
            // pause, stop, rewind and delete.
            if (null != item && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri)) {
                // Remote item that is not in the cache
                if (showDownloadOptions) {
                    CacheItem.CacheState state = audioCacheService.getState(item.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing, and only while showDownloadOptions is set; download-and-play is
                    // further hidden while the item is streaming.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(DownloadPlayContextGroup,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DownloadContextGroup,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the item is downloading.
                if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CancelDownloadContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                // Stream is hidden in the streaming, downloading, downloaded and playing states,
                // so it appears in states such as none, queued, paused or stopped.
                boolean allowStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (allowStream) {
                    menu.add(StreamContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }

                // Pause, stop and the live rewind need the service to be on this playlist with
                // this row as its current index.
                boolean haveAndIsCurrent = null != audioService
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (haveAndIsCurrent && audioService.isPlaying()) {
                    menu.add(PauseContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }
                // Rewind needs a live position above zero for the current track, or else a stored
                // cache progress above zero for any other track.
                if (haveAndIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(StopContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_stop);
                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(RewindContextGroup,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(RewindContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean haveTrack = null != audioService
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // In this branch the playlist's own state, not the service, decides the transport
                // entries: play shows unless this row is current and playing.
                AudioService.PlaybackState state = playlist.state;

                if (!haveTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(PlayContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                }

                if (haveTrack) {
                    // Pause is also offered while preparing, and stop in every state except
                    // stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(PauseContextGroup,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(StopContextGroup,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }
                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(RewindContextGroup,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(RewindContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache service reports as cached.
                if (null != item && audioCacheService.isCached(item.uri)) {
                    menu.add(DeleteCacheItemContextGroup,
                            position,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(ShareContextGroup,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    /**
     * Opens the episode screen for the clicked item.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Only the index travels in the intent; the playlist is published through the manager's
        // static slot, and the interstitial ad is shown with a DeferredIntentStarter holding the
        // intent.
        Intent intent = new Intent(this, Podcast35851_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast35851_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
    }

    @Override
    public final String[] getActivityClasses() {
        // Supplies the class names of activity_000_classes to PlaylistAdapter2 through the
        // ActivityClassProvider interface.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast35851_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return andromoHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the recycler, contentAdLayout, track_title and time_current
        // views that the rest of this class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Continues setting a ringtone after the user returns from the write settings
     * screen.
     *
     * @param requestCode The request code passed to startActivityForResult().
     * @param resultCode  The status of the call.
     * @param data        The optional intent returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses. Permission is checked
        // with canWriteSettings rather than resultCode; if granted, the flow continues to the
        // storage permission with the remembered type and item, otherwise the pending request is
        // dropped.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRingtoneType && -1 != pendingItemIndex) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle the user pressing a button.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int viewId = v.getId();
        // Play starts the service at the playlist's current index, or 0 without a playlist, after
        // handing it this playlist; nothing happens before the service is bound.
        if (viewId == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX",
                        (null != playlist) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE",
                        2);

                startService(serviceIntent);
                getAnalyticsEvent();
                Analytics.trackEvent("Podcast",
                        "Play",
                        "Podcast35851");
            }
        } else if (viewId == R.id.pause) {
            // Play/Pause
            if (null != audioService) {
                Intent service = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(service);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (null != audioService) {
                Intent stopServiceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopServiceIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous
            if (true == isPlayingThisPlaylist()) {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise they only move this playlist's current index locally and redraw the
                // list, leaving other audio untouched.
                Intent previous = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previous);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next
            if (true == isPlayingThisPlaylist()) {
                Intent next = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(next);
            } else {
                if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle
            Playlist.ShuffleMode order = getPlaybackOrder();
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            String message;
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat
            Playlist.RepeatMode mode = (null != playlist && null != playlist.repeatMode)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode or OFF when none is known; for example ONE_TRACK becomes ALL_TRACKS
            // with the repeating_all_songs toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each item this screen adds uses the playlist position as its item id and the action as
        // its group id, so an id of -1 belongs to another menu and goes to the superclass.
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Selecting track info sets pendingTrack and opens the progress dialog; onPrepareDialog
        // for that dialog starts the actual lookup.
        if (TrackInfoContextGroup == groupId) {
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position);
                if (null != audioItem) {
                    pendingTrack = audioItem;
                    showDialog(GettingTrackInfoDialog);
                }
            }
            return true;
        }

        switch (groupId) {
            case RingtoneContextGroup:
                // Each ringtone kind first needs WRITE_SETTINGS: when already granted it goes
                // straight to the storage step, otherwise through the system settings screen and
                // onActivityResult. A disabled kind does nothing but still counts as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case NotificationContextGroup:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case AlarmContextGroup:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case ShareContextGroup:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            // The fallback using the activity name applies only when describeTrack
                            // returns an empty string.
                            String txt = describeTrack(audioItem);
                            if (txt.length() == 0) {
                                txt = getString(R.string.listening_to,
                                        AppUtils.getActivityName(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-and-play hands a pending play intent for this position to the cache
            // service; when that service is not bound the same request goes out as a DOWNLOAD
            // intent with AUTOPLAY extras. Live streams and non-remote items are ignored.
            case DownloadPlayContextGroup:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(
                                this, playlist, position, audioItem.title, requestCode);
                        if (null != playIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            Analytics.trackEvent("Podcast", "Play", "Podcast35851");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DownloadContextGroup:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent, which
                        // starts the service; with it bound the call is made directly.
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent(
                                    "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;

            case CancelDownloadContextGroup:
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case StreamContextGroup:
            case PlayContextGroup:
                playTrack(position);
                getAnalyticsEvent();
                Analytics.trackEvent("Podcast", "Play", "Podcast35851");
                break;

            // Pause and stop are only sent when the service is on this playlist and this row is
            // its current track, the same conditions the menu used.
            case PauseContextGroup:
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case StopContextGroup:
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case RewindContextGroup:
                // For the current track rewind seeks the live player to 0 and clears the stored
                // progress; for any other track only the stored progress is reset, which is what
                // playTrack later sends as SEEK_TO. Without the cache service a non-current track
                // cannot be rewound.
                if (null != audioService && null != playlist) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DeleteCacheItemContextGroup:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // As with downloads, deletion goes by intent when the cache service is
                        // unbound and by a direct call otherwise.
                        if (null == audioCacheService) {
                            Intent deleteIntent = new Intent(
                                    "com.meltania.juz30quran.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast35851_activity_title);

        // The list and its layout manager must exist before refreshList below, which does nothing
        // without a RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load the state of track information
        boolean gettingTrackInfo = false;
        // Restores the track information state, the last failed lookup address, a lookup in
        // progress, the status line and the refresh flags written by onSaveInstanceState.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means the progress dialog was up; gettingTrackInfo then forces
            // the maximum age of 0 for the playlist load below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrack) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were passed something in the intent, check for parameters
        Intent i = getIntent();
        if (null != i) {
            // AutoPlayTrack selects a track to play once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built at once. When the manager is already loading or expanding, its coming
        // broadcast will deliver the playlist, and only the flags and spinner are set up here.
        if (!Podcast35851_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35851_track_types,
                    R.array.Podcast35851_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                        0L : 86400000L);
            } else {
                // Fixed playlists never go through the manager: tracks are added straight from the
                // four resource arrays and the list is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast35851/podcast_playlist_27";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Podcast35851_track_files,
                        R.array.Podcast35851_track_titles,
                        R.array.Podcast35851_track_descriptions,
                        R.array.Podcast35851_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.meltania.juz30quran.Podcast35851_Episode";
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the expandable and refresh flags already came from the bundle, so
            // they are only computed on a first creation.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast35851_track_types,
                        R.array.Podcast35851_track_files);
                refreshPending = playlistExpandable;
            }
            // Restarts the spinner for an expansion that is still running from the previous
            // instance.
            if (Podcast35851_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Pick up changes to the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TrackInfoDialog:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GettingTrackInfoDialog: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup task, clears the pending
                // track and removes the dialog; without a task it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GettingTrackInfoDialog);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With share on the action bar the item is always shown with the share icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem sMenuItem = menu.findItem(R.id.share);
            if (null != sMenuItem) {
                sMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != sMenuItem) {
                    sMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshPending is set. Its reference is kept so the
        // spinner can be attached, and a spinner requested before the menu existed is started now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; the service bindings
        // were already released in onStop.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles a menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int id = item.getItemId();

        Intent intent = null;
        switch (id) {
            // Opens the episode screen only when the service is on this playlist with a current
            // index; otherwise a no_current_track toast is shown, and the item counts as handled
            // either way.
            case R.id.goto_current_track: {
                if (null != playlist && null != audioService) {
                    boolean isThisPlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isThisPlaylist && -1 != index) {
                        intent = new Intent(this, Podcast35851_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast35851_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (null == intent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                success = true;
                break;
            }
            // The list position is saved first so refreshList can restore it after the manager's
            // PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                Analytics.trackEvent("Podcast",
                        "Refresh",
                        "Podcast35851");
                success = true;
                break;
            }
            // The repeat items set the mode without a toast; with no playlist they fall through to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    success = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text, unless it is empty or the
            // no_track placeholder, followed by the playing item's uri. When the service is not
            // prepared it describes the playlist's current item, and the activity name is the last
            // fallback.
            case R.id.share: {
                String txt = "";

                AudioService is = audioService;
                if (null != is && is.isPrepared()) {
                    String track = is.getNowPlayingText();
                    if (null != track && 0 < track.length() && !track.equals(
                            getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = is.getCurrentItem();
                    if (null != audioItem) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    txt = describeTrack(playlist.getCurrentItem());
                }

                if (txt.length() == 0) {
                    txt = getString(R.string.listening_to,
                            AppUtils.getActivityName(this, lastTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(shareIntent);
                success = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopServiceIntent);
                }
                success = true;
                break;
            }
            default: {
                break;
            }
        }

        // Any intent chosen above is started here, which also marks the item as handled.
        if (null != intent) {
            startActivity(intent);
            success = true;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the foreground, so
        // restoreListPosition finds it after a reload.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Shows or hides one section of the track information dialog.
     * @return true if the text view of the section was filled.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Heading, divider and text are shown together for non-empty text and set to GONE
        // otherwise, so empty sections take no space. The return value tells whether text was
        // placed, which onPrepareDialog uses to decide whether to restore the scroll position.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (null != text && text.length() > 0) {
            if (null != heading) {
                heading.setVisibility(View.VISIBLE);
            }
            if (null != line) {
                line.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (null != heading) {
                heading.setVisibility(View.GONE);
            }
            if (null != line) {
                line.setVisibility(View.GONE);
            }
            if (null != textView) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (TrackInfoDialog == id) {
            // Runs on every showDialog and after recreation, filling the dialog from the trackInfo
            // fields rather than from a lookup result.
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    titleView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posting delays the scroll until the view has been laid out; trackInfoScrollY
                    // is 0 for a fresh result and the saved offset after recreation.
                    if (null != scrollView) {
                        // Restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (GettingTrackInfoDialog == id) {
            // Preparing the progress dialog starts the lookup: live streams fetch stream
            // statistics, assets are read through an AssetFileDescriptor, and other items are
            // probed by uri. Successful lookups end in showTrackInfo, which replaces this dialog
            // with the information dialog.
            final AudioItem item = pendingTrack;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals the last recorded failure skips the fetch and
                    // shows the dialog without statistics.
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new LiveStreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -1 and -3 record the address; other failures
                                // leave it open for another try.
                                if (code == -3 || code == -1)
                                    lastErrorHtml = url;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrack = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder when one is set; for
                        // example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        String path = null != folder && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened the dialog still appears without metadata,
                        // posted so it runs after this prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending track, as after a cancel, the progress dialog is removed on a later
            // pass of the main loop.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GettingTrackInfoDialog);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only show "go to current track" while this playlist has a current track.
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (null != gotoTrack) {
            boolean available = false;
            if (null != playlist && null != audioService) {
                boolean isThisPlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                available = (isThisPlaylist && -1 != index);
            }
            gotoTrack.setVisible(available);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone type codes passed by requestStoragePermission, and the
        // item comes from pendingItemIndex. An empty grantResults, which the platform delivers
        // when the request is interrupted, counts as denied; the pending fields are cleared
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reloads or re-expands the playlist when the activity comes back from the
     * background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status re-expands from the
        // resources, a SAVED status reloads the file with the 24-hour limit, and other statuses
        // keep the current list.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast35851_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called on a configuration change, such as a rotation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save important state in a bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here must match the one read in onCreate, including the spelling of
        // LastBad7Html.
        super.onSaveInstanceState(outState);

        if (null != pendingTrack) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (null != container) {
                trackInfoScrollY = container.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio and audio cache services and registers the broadcast
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bound and binding flags keep a second bind from being issued while one is pending;
        // onStop resets both after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then syncs the playlist.
            Intent i = new Intent(
                    "com.meltania.juz30quran.audio.action.START",
                    null, // data
                    this,
                    AudioService.class);
            i.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE",
                    2);
            bindService(i,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // A started service keeps running until it is stopped, so starting it as well as
            // binding means the unbind in onStop does not end it.
            Intent serviceIntent = new Intent(
                    "com.meltania.juz30quran.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);

            // need to start this also to bind
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (audioCacheBound && null != audioCacheService) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast35851_cache.dat");
        }

        // Subscribe to messages from the audio cache service
        if (null == cacheReceiver) {
            // Each receiver is registered only when absent, and onStop unregisters and nulls each
            // one, so start and stop cycles do not register duplicates.
            IntentFilter intentFilter =
                    new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Subscribe to messages from the audio service
        if (null == audioServiceReceiver) {
            // These audio service broadcasts are acted on only while the service plays this
            // playlist; see AudioServiceReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Subscribe to results of the ringtone service
        if (null == ringtoneReceiver) {
            // Ringtone results arrive here after setRingtone starts SetRingtoneService.
            IntentFilter stateIntentFilter =
                    new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            stateIntentFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, stateIntentFilter);
            }
        }

        // Subscribe to messages from the playlist manager
        if (null == playlistReceiver) {
            // The manager's answers to load, save and expand requests arrive here and drive
            // PlaylistManagerReceiver.
            IntentFilter stateIntentFilter = new IntentFilter(
                    "com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateIntentFilter.addAction(
                    "com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateIntentFilter.addAction(
                    "com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateIntentFilter.addAction(
                    "com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateIntentFilter.addAction(
                    "com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, stateIntentFilter);
            }
        }
    }

    /**
     * Saves the playlist, unbinds from the services and releases the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved at each stop unless the manager reports a save or
            // expansion already in progress.
            if (false == Podcast35851_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache update task is cancelled before the cache service reference it reads is
        // dropped below.
        if (null != cacheUpdateTask) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding is done also while a bind is still pending, since bindService has already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter stops reading from the cache service before that service is released.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheSource((TrackInfoLoader) null);
        }

        // requestSaveCache is called while audioCacheService is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (null != cacheReceiver) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up again by setTrackTitle and setCurrentTimeText.
        trackTitleView = null;
        seekBar = null;

        // A spinner left on the refresh item is removed, and progressPending is cleared with it.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receiver for messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Processes playlist-related broadcasts sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: true when the service exists and either
                // has no playlist or holds the same playlist as the old field. Example: the
                // service plays another screen's playlist, so updatePlayer is false and that
                // playback is left alone.
                boolean updatePlayer = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                // Loaded playlists always come back with repeat off and the sequential order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast35851_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    // The field is replaced before syncPlaylistWithService, which compares the
                    // service's playlist against it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // The loaded playlist is written back to its file right away.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist is usable, a full expansion from the resource arrays
                // follows, and its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except the playlist is not saved here, since the expansion
                // intent asked the manager to save.
                boolean updatePlayer = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast35851_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the expansion delivered no playlist.
                hideRefreshAction();
            } else if ("com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.meltania.juz30quran.Podcast35851.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra(
                        "com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (null != message) {
                    // PlaylistStatus.valueOf throws for a status name it does not know; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gets broadcasts when the cache state of something changes and updates the
     * list accordingly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change can affect any row, so the whole list is rebound.
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String cachedUrl = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (null != cachedUrl && 0 < cachedUrl.length()) {
                    if (playlist != null) {
                        playlist.indexOf(cachedUrl);
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (null != from && 0 < from.length()) {
                    // The deletion toast appears only for files that belong to this playlist.
                    if (playlist != null && playlist.indexOf(from) != -1) {
                        Toast.makeText(Podcast35851.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Only loads of the shared cache file or this screen's own cache file trigger a
                // new reconciliation and redraw.
                if (null != filename && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast35851_cache.dat"))) {
                    scheduleCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache service errors are shown as a long toast when they carry a non-empty
                // message.
                String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (null != message && 0 < message.length()) {
                    Toast.makeText(Podcast35851.this,
                            message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Gets updates from the audio service while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's audio does not update this list.
            if (true == isPlayingThisPlaylist()) {
                if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                    intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // The seek bar and time text follow each position broadcast; a missing
                        // position extra counts as 0.
                        int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(timeText(position));
                    }
                } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title line.
                    String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (null != message) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Updates the cache states of the playlist items off the main thread.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean updated = false;
            // The cache service reference is copied once, so a later onStop clearing the field
            // does not affect this run; the playlist field is still read directly.
            final AudioCacheService audioCacheService = Podcast35851.this.audioCacheService;

            if (playlist == null || audioCacheService == null) {
                return updated;
            }

            // Storage availability and the auto download setting are read once and used for every
            // row.
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

            // With the audio service known, the loop also clears stale playing marks and writes
            // the live state of the current item; without it only the file checks run.
            if (audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String url = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);
                    if (audioCacheService.isSaved(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        // A flagged entry is unflagged when storage is unavailable or its file is
                        // missing; an unflagged DOWNLOADED entry is flagged if its file exists or
                        // reset to NONE if not. Example: a downloaded episode whose file was
                        // removed goes from DOWNLOADED to NONE.
                        if (cacheItem.flagged) {
                            if (!(storageAvailable && fileExists(audioCacheService, cacheItem.fileName))) {
                                audioCacheService.setFlagged(url, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (storageAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                audioCacheService.setFlagged(url, true);
                            } else {
                                // Not cached
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        // The state read before those changes drives the next step: queued items
                        // restart only when auto download is enabled and never for live streams or
                        // non-remote items, while a PLAYING or STREAMING mark on anything but the
                        // service's current item of this playlist becomes STOPPED.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            // Restart queued item
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri, false);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                                && (!isThisPlaylist || !isCurrent)) {
                            // Playing flag was not cleared
                            audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    // The current item's state follows the service as streaming, playing or
                    // paused; when the service is stopped the stored state is left unchanged.
                    if (isThisPlaylist && isCurrent) {
                        CacheItem.CacheState state;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        audioCacheService.setState(url, state);
                        updated = true;
                    }
                }
            } else {
                // Without the audio service only file existence is reconciled; playing states are
                // not touched.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String url = item.uri;
                    if (audioCacheService.isSaved(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        // Same flag rules as above: flagged entries keep their flag only while
                        // storage is available and the file exists, and only DOWNLOADED entries
                        // can gain the flag.
                        if (cacheItem.flagged) {
                            if (storageAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                continue;
                            }
                            audioCacheService.setFlagged(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                audioCacheService.setFlagged(url, true);
                            } else {
                                // Not cached
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && updated.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
