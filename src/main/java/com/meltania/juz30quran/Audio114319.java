/*
 * Runs an audio player screen that builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat commands to a bound
 * AudioService, through Intents and direct calls. State comes back through local broadcasts from
 * the audio service and from the playlist manager service. Those broadcasts replace the playlist
 * field, refresh the list and keep the music control bar in step. The service is bound in onStart,
 * and onStop unbinds it and unregisters the receivers, so any code that uses the service must
 * allow audioService to be null. Context-menu actions set a track as ringtone, notification or
 * alarm sound after a chain of write-settings and storage permission checks, fetch track metadata
 * into managed dialogs, and drive the audio cache service.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and it is the
 * PlaylistAdapter's item-click and context-menu listener. refreshPlaylistView passes this same
 * instance three times to the adapter constructor. onCreateItemContextMenu builds the menu for a
 * long-pressed row, and onContextItemSelected acts on the chosen entry.
 */
public class Audio114319 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter2.ActivityClassProvider, PlaylistAdapter2.ThemeChangeListener {

    /**
     * Unlike the keys below, this one is stored in the activity's private SharedPreferences, not
     * in the instance-state Bundle. saveScrollPosition writes the first fully visible row under
     * it, and restoreScrollPosition reads it back with 0 as the default.
     */
    private static final String LIST_STATE_KEY = "listIndex";
    /**
     * These Bundle keys pair with onSaveInstanceState and with the restore block in onCreate.
     * GETTING_TRACK_INFO_KEY holds the parcelable item whose metadata fetch was under way, so a
     * re-created activity can start the fetch again.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOUT_CAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Carries lastBadHtml across re-creation, so that hasNewBadHtml keeps skipping metadata
     * extraction for the same stream URL after a rotation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * The same file name goes into every LOAD, SAVE and EXPAND Intent sent to the playlist manager
     * service, so all three operations act on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio114319_playlist.json";
    /**
     * The maximum age sent with normal LOAD requests is 24 × 60 × 60 × 1000 = 86,400,000 ms. The
     * product is computed in int arithmetic before it widens to long, and it fits because it is
     * below 2,147,483,647.
     */
    private static final long PLAYLIST_RELOAD_AGE = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Once the cache service connects, it is told to use this file, and the older per-activity
     * file named after this class is merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * These are managed-dialog IDs for showDialog and removeDialog. onCreateDialog builds each
     * dialog once, and onPrepareDialog refills it every time it is shown. DIALOG_GET_TRACK_INFO is
     * the progress dialog shown during a fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * This request code goes to the system write-settings screen and is matched in
     * onActivityResult. It is kept apart from codes 1 to 3, which the storage-permission requests
     * use for onRequestPermissionsResult.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean sFirstRun = true;
    /**
     * Because the field is static, every instance shares one gate object, and shouldShowAds asks
     * it whether banners may be shown.
     */
    private static AndromoActivity.AdGate permissionPolicy = new AndromoActivity.AdGate();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Holds the scroll offset of the description ScrollView in the track-info dialog.
     * onSaveInstanceState captures it, onPrepareDialog reapplies it after layout, and it is reset
     * to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the track-info dialog. setTrackInfo fills them and
     * onPrepareDialog reads them. A null or empty value hides the matching section, except the
     * title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value means a metadata fetch is wanted or running for this item. onPrepareDialog
     * starts the task from it. showTrackInfo, the progress dialog's cancel handler, the asset-open
     * failure path and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task is kept here so that cancelling the progress dialog, or destroying
     * the activity, can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a stream URL for which metadata extraction is not tried again. The field is volatile,
     * so a write made on another thread is visible to the UI thread when hasNewBadHtml reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager service. In that case the playlist
     * is loaded, expanded and saved through that service instead of being built directly in
     * onCreate. The value is kept in the instance-state Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track text is
     * available.
     */
    int listeningIndex = -1;

    // Model
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * When both fields are -1, no sound-setting request is waiting. Otherwise they carry the menu
     * group (1 ringtone, 2 notification, 3 alarm) and the row index across the permission dialog
     * and the system screens. Every accept, deny and cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerMode playerType = PlayerMode.STREAM;

    // Maintains the state of whether an instance of this activity is retained
    // on screen rotation
    private boolean retainedInstance;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Other instance variables
    private Toast toast = null;
    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * sees the flag and calls startRefreshSpinner, which clears it once the menu item is there.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for expandable
     * playlists, and it is saved across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * applyThemeColors replaces both colors. The accent color goes to active controls. The
     * secondary color is the dimmed form used for shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Marks a bindService call whose connection has not yet arrived. onStart then does not bind a
     * second time, and onStop still unbinds even though serviceBound is still false.
     */
    private boolean bindingInProgress = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags control two things: which entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected carries out the matching action.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * The Handler is created while the activity is constructed, so it is tied to the main thread's
     * looper. The runnables posted from the dialog code therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private String statusText;
    /**
     * Holds the visibility the blink runnable applies on its next tick. It starts as false, so the
     * first tick hides the time text and the next one shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it.
     * onCreate reads it back to pass 0 as the playlist load age when the dialog is involved.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * The launching Intent's AutoPlayTrack extra sets this, with -1 meaning none.
     * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
     * service, starts the track and resets the field to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When no specific track is requested, this flag asks for track 0. onCreate always sets it to
     * false, so in this class it only matters when it is true.
     */
    private boolean autoPlayPending;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service object itself, so from here on the activity calls
            // AudioService methods directly instead of sending Intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds an equivalent list, the
            // activity adopts the service's object so both share one instance, and the adapter is
            // pointed at it. A service that holds a different, non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means later changes, such as shuffleMode or
                    // the current index, made through playlist also change what the service plays.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist the service is already playing
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist or an empty one, it receives ours, but
                    // playback is not started. setActive(false) and playerType 0 are applied in
                    // the same order as the other hand-over sites.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                // Auto-play waits until both the playlist and the connection exist. For example, a
                // launch with AutoPlayTrack=3 leads to playTrackAt(3), and the field is then reset
                // to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service: the cache service instance is read off the
            // binder and used directly.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Setting the current file before the merge means the entries merged from the
            // per-activity file go into audio_cache.dat.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDeleteFile("Audio114319_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Both cache references are dropped on disconnect, because the cached service object
            // can no longer be relied on.
            cacheTask = null;
        }
    };

    // Blinks the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // The text view is looked up lazily by setCurrentTime, so it may still be null on
                // an early tick. Each tick applies blinkVisible and then flips it, which
                // alternates the label between visible and invisible.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is treated as unknown. The bar is set to that value and the
                    // label shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reschedules itself. Once the service is no longer playing the
                    // chain stops, until updatePlaybackUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio114319.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize activity title
        setActivityTitle(R.string.Audio114319_activity_title);

        // Find player controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub. setInflatedId(-1), which is View.NO_ID, lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get reference to Play button
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons switches their
            // visibility. Previous, next, shuffle and repeat only need the click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get reference to Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get reference to Previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Get reference to Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get references to playback mode buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize Recycler view for tracks list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force the
        // RecyclerView to re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean trackInfoPending;
        // trackInfoPending ends up true if the info dialog was showing or a fetch was under way.
        // It is used further down to pass a max age of 0 to the playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // A non-null restored item restarts its metadata fetch when the managed progress
            // dialog is prepared again after re-creation.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUT_CAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text is put back at once, so the title line does not flash the
            // no-track text before the service connects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Take care of starting this Activity from its own LAUNCHER Intent
        final Intent intent = getIntent();
        if (intent != null) {
            // Reads the track to auto-play. -1 means none; it is consumed later by
            // onServiceConnected or refreshPlaylistView.
            autoPlayTrackIndex = intent
                    .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // There are three paths here. If the manager is idle and the playlist is expandable, the
        // manager service loads the saved file and replies by broadcast. If the manager is idle
        // and the playlist is not expandable, the list is built here. If the manager is busy, the
        // activity waits for its broadcast.
        if (!Audio114319_PlaylistManager.isLoading(this)) {
            // No saved playlist; load playlist from the resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114319_track_types,
                    R.array.Audio114319_track_files);
            if (playlistExpandable) {
                // Update status before dispatching Intent
                needRefreshAction = true;
                // The max age is normally 86,400,000 ms. It is 0 whenever the track-info dialog
                // was showing or being fetched.
                loadSavedPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_RELOAD_AGE : 0L);
            } else {
                // Nothing to expand. Just create the playlist from the compiled
                // resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // expandPlaylist uses the same id string, so both ways of building the playlist
                // produce lists with the same id.
                expander.playlistId = "Audio114319/playlist_37";
                Playlist.PlaylistExpander tracksExpander = expander
                        .addTracks(this,
                                R.array.Audio114319_track_files,
                                R.array.Audio114319_track_titles,
                                R.array.Audio114319_track_descriptions,
                                R.array.Audio114319_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the saved preferences first, so the user's last shuffle and
                // repeat choices carry over into the freshly built list.
                tracksExpander.shuffleMode = getCurrentShuffleMode();
                tracksExpander.repeatMode = getCurrentRepeatMode();
                tracksExpander.activityClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start. After re-creation, the values
            // restored from the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist
                        .isExpandable(this, R.array.Audio114319_track_types,
                                R.array.Audio114319_track_files);
            }

            // A load already under way may be an expansion. In that case the refresh spinner is
            // shown, and it stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Audio114319_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make volume control keys control media volume even if nothing is
        // streaming
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show our ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Initialize the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Records the rotation present at creation.
            displayRotation = display.getRotation();
        }

        // Initialize colors
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each optional section (artist, album, year, stream statistics, description) follows
            // one rule. A non-empty value shows the heading, the divider line and the text. A null
            // or empty value hides all three with GONE, so no blank gap is left.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set fields on the dialog
                // Title
                TextView trackInfoTitleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // Example: if trackInfoTitle is null or "", the title view shows the
                    // track_has_no_title string instead.
                    String title = (trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    trackInfoTitleView.setText(title);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);

                        // Scroll to where we were last time
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new description text
                            // has been laid out. ScrollView clamps scrollTo to the child's current
                            // height, so an earlier call could land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Managed dialogs are prepared again when the activity restores them, so this case also
        // runs after a rotation and restarts the fetch for the restored pending item.
        case DIALOG_GET_TRACK_INFO:
            // Start a background task to get info on this track
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams get a LiveStreamInfoTask unless the URL matches lastBadHtml. For
                // that URL, empty stream info is shown immediately with no network call. A null
                // URL also takes the empty-info path, because hasNewBadHtml returns false for
                // null.
                if (item.type.isLiveStream()) {
                    // Audio stream
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The task is stored before execute, so the progress dialog's cancel
                        // handler can reach it at any time during the fetch.
                        LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(new Audio114319ItemInfoCallback(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // Don't try to extract metadata. It's been failing for
                        // this item.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Audio file
                    pendingTrackInfoItem = item;
                    // Asset tracks are opened through the AssetManager, and their file descriptor
                    // is handed to the background task.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(new Audio114319TrackInfoCallback(this, item));
                        trackInfoTask = assetInfoTask;
                        // Get asset file details
                        try {
                            // The path is resolved against the playlist folder. For example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                            // folder leaves the uri unchanged.
                            String path = item.uri;
                            String assetFolder = playlist.folder;
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog shows the item's own title and description without file
                            // metadata. That swap is posted so it runs after this prepare call
                            // returns.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what we know without the file's metadata
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files that are not live streams are fetched by URI with
                        // RemoteTrackInfoTask. The same info callback type is used as for assets.
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(new Audio114319TrackInfoCallback(this, item));
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later handler turn,
                // after this prepare call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
            // fields and onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            // Both OK and cancel clear the flag, so a later save does not record
                            // the dialog as showing.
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

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling only does work while a task exists. It cancels the task with
                    // interruption, drops the pending item and removes the dialog, so the next
                    // showDialog builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            // Delegate to base class
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add Share menu item
        if (showShareMenu) {
            // When sharing is enabled, the share item is pinned to the action bar with its icon.
            // Otherwise it is removed from the inflated menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and its reference is stored
        // for the spinner helpers. A spinner that was requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so it does not keep working after the activity is gone.
        // The pending item is cleared either way.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the service reference and stopping the blink timer stops the posted UI work
        // from touching this instance.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This screen offers no jump to the current track; the item only shows a notice and
            // counts as handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;
        case R.id.share:
            String shareText = "";
            // Share text is chosen in this order. First, the service's now-playing text when the
            // service is prepared, ignoring the no-track placeholder. Second, the playlist's
            // selected item. Last, the activity name as a fallback.
            if ((audioService != null) && audioService.isPrepared()) {
                // Get currently playing track
                String currentMediaTitle = audioService.getNowPlayingText();
                // The now-playing text is skipped when it equals the no_track string, so a
                // placeholder is never shared as a title.
                if ((currentMediaTitle != null) &&
                        (currentMediaTitle.length() > 0) &&
                        !currentMediaTitle.equals(getString(R.string.no_track))) {
                    // Build Now Playing text
                    shareText = getString(R.string.listening_to, currentMediaTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                // For a remote current item, its URI is appended after a space, or used alone when
                // there was no title text.
                boolean isUrl = (currentItem != null) && currentItem.isRemote();
                if (isUrl) {
                    // Append the URL
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex()) != -1) {
                // Without a prepared service, the selection in this list is shared instead,
                // formatted by buildNowPlayingText.
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(currentItem);
            }

            // The fallback applies only when neither branch above produced any text.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getActivityName(
                        this, listeningIndex));
            }

            // Build the Intent to send the text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            itemHandled = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle choices return false, so the selection also goes on to
            // super.onOptionsItemSelected after the mode is set. No toast is shown, because the
            // message argument is null.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;
        case R.id.repeat_mode_off:
            // The repeat choices are applied only when a playlist exists. Otherwise they are
            // reported as unhandled and passed to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            } else {
                itemHandled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            } else {
                itemHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            } else {
                itemHandled = false;
            }
            break;
        // The scroll position is saved first, so the refreshed list comes back at the same row
        // through restoreScrollPosition in refreshPlaylistView.
        case R.id.refresh:
            // Save scroll position
            saveScrollPosition();

            // Run the PlaylistManager service to expand the playlist
            expandPlaylist();

            // Log an analytics event
            getAnalyticsEvent();
            getString(R.string.Audio114319_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio114319");

            itemHandled = true;
            break;
        case R.id.stop:
            // Stop playing
            if (audioService != null) {
                // Stop is sent as an Intent to the service's own class using its stop action. This
                // does nothing while the service is not connected.
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            itemHandled = true;
            break;
        default:
            itemHandled = false;
        }

        // Ids that are not handled, or that return false, fall through to the base class.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode sub-menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The radio entry that matches the current mode is checked every time the menu
                // opens, because the control bar buttons can also change the modes.
                menuItem = subMenu.findItem((getCurrentShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode sub-menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int menuId;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    menuId = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when the activity loses the foreground state
    @Override
    public void onPause() {
        super.onPause();

        // The scroll row is saved on every pause, so restoreScrollPosition always has a recent
        // value to return to.
        saveScrollPosition();

        // Clear retained instance flag
        retainedInstance = false;
    }

    @Override
    // Code to run each time we're restarted. Called between onStop() and onStart
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. Status EXPANDED triggers a new
        // expansion, and SAVED triggers a load limited to the 24-hour age. Any other status leaves
        // the current list as it is.
        if (playlistExpandable) {
            // The ad layer's restart hook
            AdManager.resume();

            // Refresh the playlist depending on its status
            PlaylistStatus status = Audio114319_PlaylistManager.loadStatus(this);
            // The manager service records the status, and loadStatus reads it back here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(PLAYLIST_RELOAD_AGE);
            }
        }
    }

    @Override
    // Code to run when the saved Activity state is to be restored
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Called when the activity gains the foreground state
    @Override
    public void onResume() {
        super.onResume();
    }

    // Save an instance on screen rotation
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we're retaining this Activity
        retainedInstance = true;

        // The flag is set here during a configuration change and cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    // Code to run when the Activity state is to be saved
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save getting track info state.
        if (pendingTrackInfoItem != null) {
            // The pending item is written only when it exists. getParcelable in onCreate then
            // returns null, and no fetch restarts.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

        // Save "showing track info" state
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate's getInt falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is stored in the field too, so this instance also keeps the latest
                // value.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUT_CAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save progress bar state
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
                progressWhenActionReady);

        // Save state of the Refresh action
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        // Remember if playlist is expandable
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Save current status
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start audio service
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the service if it is not already running. The START action and
        // PLAYER_TYPE 0 are carried on the bind Intent. The connection arrives later in
        // audioConnection.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startServiceIntent = new Intent(
                    "com.meltania.juz30quran.audio.action.START",
                    null, this, AudioService.class);
            // Only the Intent extra carries the player type; the playerType field read just above
            // is not passed.
            startServiceIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receivers if needed
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. A repeated
            // onStart therefore never registers twice, because onStop unregisters each one and
            // sets its field back to null.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.meltania.juz30quran.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter);
            }

        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }

        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistFilter);
            }
        }

        // Update player state
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist (if not saved before)
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving. Non-expandable playlists are
            // never written, because they are rebuilt from resources.
            if (!Audio114319_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stop synching playlist with audio cache
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled so it stops updating cache state once the screen is
            // no longer visible.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || bindingInProgress) {
            // The service is unbound only after a bind was requested, because unbindService
            // throws IllegalArgumentException for a connection that was never bound.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregistering in onStop and registering in onStart means broadcasts sent while the
        // activity is stopped are not delivered to it.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI references (keep playlist for direct return here from
        // History)
        trackTitleText = null;
        // Clearing these views makes updatePlaybackUi and setStatusText look them up again. The
        // refresh spinner is also stopped, which clears progressWhenActionReady.
        seekBar = null;

        // Make sure the refresh menu item is cleared
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114319_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared static gate, with "none" as the argument.
        return permissionPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background color of -1 leaves the control bar color unchanged. The foreground value
        // goes on to applyThemeColors, where -1 means the color is taken from the toolbar theme.
        if (backgroundColor != -1) {
            // Set the color on the music controls
            controlsBackgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Apply colors to the controls in the music control bar
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Validate selected index
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            // An invalid position leaves the menu with no header and no entries.
            return;
        }

        AudioItem mediaItem = playlist.getItem(position);
        if (mediaItem != null) {
            menu.setHeaderTitle(mediaItem.title);
            // Menu.FIRST is 1, so the groups are 1 for ringtone, 2 for notification, 3 for alarm,
            // 4 for share and 6 for track info. The item id carries the row position. For example,
            // a long press on row 7 adds Ringtone as group 1 with id 7, and onContextItemSelected
            // reads 7 back with getItemId.
            menu.add(Menu.FIRST + 5, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add sound set commands
        if (showRingtoneAction && hasTelephony()) {
            // The ringtone entry needs telephony, so it is missing on devices whose phone type is
            // NONE.
            menu.add(Menu.FIRST, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Read index of selected menu item
        int index = item.getItemId();
        // The item id is the row index. An id of -1 means the entry is not tied to a row here, so
        // the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the selected item
        switch (item.getGroupId()) {
        // The sound actions first check write-settings access. If it is missing,
        // requestWriteSettingsPermission opens the system screen, and onActivityResult continues
        // the flow. Either way, the storage permission is checked next in
        // setAsSoundWithPermission.
        case 1:
            // Ringtone
            if (showRingtoneAction) {
                // Make sure we can write settings
                if (canWriteSettings()) {
                    // The group number becomes the request code. 1 and 2 map to the same sound
                    // type, and 3 is turned into sound type 4 (alarm) before setItemAsSound runs.
                    setAsSoundWithPermission(1, index);
                } else {
                    // The group and row are remembered in the pending fields, so the request can
                    // resume after the user returns from the settings screen.
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            // Notification sound
            if (showNotificationAction) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            // Alarm sound
            if (showAlarmAction) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        // Share sends the selected row's text in an ACTION_SEND text/plain Intent. A missing item
        // or a missing playlist shows a toast instead.
        case 4:
            // Share
            if (showShareAction) {
                Intent intent = null;
                if (playlist != null) {
                    // Get and share selected item
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Build Now Playing text
                        String shareText = buildNowPlayingText(selectedItem);
                        // The activity-name fallback is used only when the formatted text comes
                        // back empty.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils
                                    .getActivityName(this, listeningIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Setting the pending item and then showing the progress dialog is the only trigger for a
        // fetch. onPrepareDialog picks up the item and starts the right task.
        case 6:
            // Track Info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // The item must be set before showDialog, because onPrepareDialog reads it
                    // during that call.
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        // Download-and-play applies only to remote items that are not live streams. A PLAY Intent
        // for the audio service is wrapped in a PendingIntent, and the cache service fires it when
        // the download finishes.
        case 11:
            // Download and play the selected item
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if ((selectedItem != null) &&
                        selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    // PendingIntent matching ignores extras, so two requests with the same code
                    // and action would otherwise share one PendingIntent, and with flags 0 it
                    // would keep the old track index.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent(
                            "com.meltania.juz30quran.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio114319_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
                    }
                    // Add PendingIntent to allow load of playlist on command
                    // from the audio service
                    Intent loadPlaylistIntent = Audio114319_PlaylistManager.newLoadIntent(this,
                            PLAYLIST_FILENAME);
                    // A second PendingIntent, with its own request code, lets the audio service
                    // ask the playlist manager to load PLAYLIST_FILENAME when it needs the list.
                    playIntent.putExtra(
                            "com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                    // The whole play request is wrapped so the cache service can fire it after the
                    // download completes.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD Intent with the autoplay extras starts it.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getString(R.string.Audio114319_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio114319");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queuing downloads without autoplay, for the same kind of items as group 11.
        case 12:
            // Queue the selected item for download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if ((selectedItem != null) &&
                        selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream()) {
                    // Uses the bound cache service when present, else an Intent with AUTOPLAY
                    // false.
                    if (cacheService != null) {
                        cacheService.downloadFile(selectedItem.uri, false);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Unqueuing needs the bound cache service. There is no Intent fallback, so nothing happens
        // before it connects.
        case 13:
            // Unqueue the selected item
            if ((playlist != null) && (cacheService != null)) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row through playTrackAt and log a Play analytics event.
        case 14:
        case 15:
            // Play selected item
            playTrackAt(index);
            getAnalyticsEvent();
            getString(R.string.Audio114319_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio114319");
            break;
        // Pause acts only when the service holds this playlist and the row is its current index. A
        // pause on any other row does nothing.
        case 16:
            // Pause playing the selected item
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                // The same setActive(false) and playerType 0 steps are applied before every
                // command sent to the service from this screen.
                audioService.playerType = 0;
                audioService.setActive(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            // Stop playing the selected item
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.playerType = 0;
                audioService.setActive(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Rewind seeks to 0 only when this row is the track being played. It resets the cached
        // progress for the row's URI whenever the cache service is bound.
        case 18:
            // Rewind the selected item
            boolean playingThisTrack = false;
            if ((audioService != null) && (playlist != null)) {
                playingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (playingThisTrack) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    audioService.seekTo(0);
                }
                if (cacheService != null) {
                    // Resetting the cached progress to 0 means a later cached playback of this
                    // track starts from the beginning.
                    cacheService.setProgress(playlist.getUri(index), 0);
                }
                // The list is refreshed only when something actually changed, that is after a seek
                // or after a cache progress reset.
                if (playingThisTrack || (cacheService != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deleting a cached file uses the bound service when there is one. Otherwise it sends a
        // DELETE Intent to AudioCacheService.
        case 19:
            // Delete the selected item from the cache
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(selectedItem.uri);
                    } else {
                        Intent deleteFileIntent = new Intent(
                                "com.meltania.juz30quran.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteFileIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
                                selectedItem.uri);
                        startService(deleteFileIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every listed group returns true, even when its guards skipped the action, so the base
        // class never sees those groups.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so no play or
        // analytics event happens for them.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getString(R.string.Audio114319_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114319");
    }

    @Override
    public final String[] getActivityClasses() {
        // Supplies the activity class names from a string array resource to PlaylistAdapter2.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    // AudioService Commands
    //

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands our playlist to the service and starts the current index. Without a
            // playlist, the index is 0 and the service receives null.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // getCurrentIndex may be -1 when nothing is selected. The value is sent
                    // unchanged in TRACK_INDEX.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // Log an analytics event
                    getAnalyticsEvent();
                    getString(R.string.Audio114319_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114319");
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (v.getId() == R.id.prev) {
                // When the service holds this playlist, previous and next go through the service.
                // Otherwise they only move the selection in the local list and refresh it, and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Select the previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                // Next works the same way as previous. The local fallback advances with reason
                // MANUAL, which leaves the choice of track to the playlist's own shuffle and
                // repeat handling.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Select the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Toggle repeat mode (OFF -> ONE_TRACK -> ALL_TRACKS -> OFF)
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the system write-settings screen.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            // The grant is judged by asking canWriteSettings again, not by resultCode. If it was
            // granted, the flow goes on to the storage-permission step. If it was denied, both
            // pending fields are cleared.
            if (canWriteSettings()) {
                // User granted permission
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // The flow resumes only if a request is still pending. For example, group 3 on
                    // row 5 resumes as setAsSoundWithPermission(3, 5).
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User denied permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the menu groups that setAsSoundWithPermission passed on as the request
        // code. Code 3 becomes sound type 4 (alarm), as getSoundTypeName expects. A denial only
        // leads to the reset below.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Alarm uses sound type 4 rather than 3, matching the alarm case in
                // getSoundTypeName.
                setItemAsSound(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending fields are cleared after every result, including results for other codes
        // that were passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the platform's mounted-state string, which is the value of
        // Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // If the menu item exists, the spinner layout replaces its action view now. Otherwise the
        // request is recorded in progressWhenActionReady for onCreateOptionsMenu to start later.
        boolean pending;
        if (refreshMenuItem != null) {
            // The action view swaps the refresh icon for an indeterminate spinner until
            // stopRefreshSpinner restores it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            pending = false;
        } else {
            // Start the spinner once the menu item is available
            pending = true;
        }
        progressWhenActionReady = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Passing null restores the normal icon. The pending flag is cleared even when no menu
            // item exists.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenActionReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The live branch runs only when the service holds this playlist. Any other case falls
            // through to the idle reset below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only if the title view is not cached yet, or no
                    // text is shown, or the no-track placeholder is shown. This keeps an error or
                    // status message from being overwritten.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00. Otherwise the total time is formatted like the
                    // position.
                    setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // This starts the once-a-second progress chain, but only while the service
                        // is actually playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A user drag seeks the service only for this playlist. The time label
                        // follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled and at zero, play is shown, both times read 0:00,
            // the status reads no_track, blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The SAVE Intent carries only the filename. The playlist itself is handed over through
        // the manager class's static setter just before the service starts.
        Intent intent = new Intent("com.meltania.juz30quran.Audio114319.PlaylistManager.action.SAVE", null, this,
                Audio114319_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // setCurrentPlaylist must be called before startService, so the manager finds this list
        // when it handles the request.
        Audio114319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Blinking is stopped only once the time view has been looked up.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            // The label is forced visible, because the last blink tick may have left it hidden.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text from the item's metadata and returns it wrapped in the
        // listening_to format string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, separated by commas, in the order album, artist,
                // year. For example, title T with album A and year Y gives "T (A, Y)". Artist B
                // alone gives "T (B)", and year Y alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Append the details in parentheses
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items, a space and the URI are appended after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An untitled item falls back to its URI alone. If the URI is also empty, the text
                // stays "" and only the format string's own text remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, so callers get formatted text even for a
        // null item.
        return getString(R.string.listening_to, text);
    }

    private void loadSavedPlaylist(long maxPlaylistAgeMillisecs) {
        // Run the PlaylistManager service to load the playlist
        Intent intent = new Intent(
                "com.meltania.juz30quran.Audio114319.PlaylistManager.action.LOAD",
                null, this, Audio114319_PlaylistManager.class);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The max age travels with the request. The reply comes back to PlaylistManagerReceiver as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts an expansion.
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillisecs);
        // Loading runs in the manager service. Until its broadcast arrives, the playlist field
        // keeps its earlier value, which may be null.
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Stream statistics are used only when info is non-null and is not the StreamInfo.empty()
        // value.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // When a stream title is present, it is added after two line separators. For example,
            // title "Track 1" with stream title "Live" shows Track 1, a blank line, then Live.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // The statistics block has five lines: online or offline, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to "", so the dialog hides those sections. The
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // These fields are cleared at once, so a cancel or a save that happens before the posted
        // runnable runs does not see a stale fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler: first the progress dialog is removed, then
            // the fields are filled, the scroll is reset and the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the dim secondary color. SHUFFLE keeps the
            // current icon and tints it with the accent color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The chosen mode is written onto both this playlist and the service's playlist, and
            // shuffle() is called on a list only when SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            // Only a switch to SHUFFLE reorders the local list. A switch to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports that its order differs
            // from ours, or when we hold no playlist. A single instance shared with the service is
            // therefore not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE as its enum name, and loadSavedShuffleMode reads
        // it back. commit writes the value synchronously.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A toast appears only for the control bar toggles, which pass a message. The menu paths
        // pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the
            // repeat-one icon in the accent color. ALL_TRACKS shows the plain icon in the accent
            // color.
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service first, then to the local playlist, then to the indicator
        // and to the preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The indicator is updated even when neither a service nor a playlist exists, so the
        // button always matches the saved preference.
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers dismissal with back or a touch outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing and while the service holds this playlist.
        // Exactly one of the two buttons is visible once both are found.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Returns true only when the cache service is bound, the name is non-empty and the file at
        // the cache service's path exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewBadHtml(String url) {
        // Returns false for a null URL, and also for the URL stored in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // The request is remembered first, because both permission paths below continue
        // asynchronously and read it back.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result of 0 is PERMISSION_GRANTED. The storage permission is needed before the sound
        // is set, and a missing grant leads to a request whose result reaches
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale should be shown, the dialog explains the request first. OK then
            // asks for the permission with the stored request code, and cancel clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio114319.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale, the permission is requested directly. The group number is the
            // request code, so onRequestPermissionsResult can map it back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // The permission is already granted, so the sound is set immediately using the same
        // mapping: 1 to 1, 2 to 2, 3 to 4.
        switch (requestCode) {
        case 1:
            setItemAsSound(trackIndex, 1);
            break;
        case 2:
            setItemAsSound(trackIndex, 2);
            break;
        case 3:
            setItemAsSound(trackIndex, 4);
            break;
        default:
            break;
        }
        // Cleared only on the immediate path. The asynchronous paths clear the fields in their own
        // callbacks.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. If the service has no list,
        // it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons that follow.
                Playlist.prepare();
                // Both callers have already assigned the new list to playlist, so playlist and
                // newPlaylist are the same object here.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service that is playing some other list is left alone. The early return
                    // also skips the hand-over at the end.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only if the item at that index is the
                    // one the service is playing. Otherwise the item is searched for in the new
                    // list, first as an item and then by URI, with -1 when it is not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that is not found leaves the new
                    // list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list report the same state the service
                // is in.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The new list goes to the service whether or not the selection was adjusted above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated toggles replace the text on screen instead of
            // queuing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Stores the request and explains the need in a dialog. OK opens the system write-settings
        // screen, and any other choice or cancel clears the pending state.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                            // The result comes back through onActivityResult with code 50, where
                            // canWriteSettings is checked again.
                            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String text) {
        // The view is found lazily and cached. The label is updated only once the view exists.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void applyThemeColors(int color) {
        // With -1, the accent color is taken from the toolbar theme's text color. If no toolbar
        // theme attribute resolves, the accent color keeps its previous value.
        if (color == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so the color lookup is skipped.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Without a toolbar theme, the secondary color equals the accent color. With one, it is
        // the theme's dimmed form of the accent.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // The playback controls, title and times get the accent color. Shuffle and repeat
            // start in the secondary color until updateModeIndicators tints the active ones.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private void setItemAsSound(int index, int soundType) {
        // The checks run in order: storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and a ringtone (type 1) has telephony. Each failed check
        // shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index is treated like a missing item and reported with the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as sounds. The toast names the requested sound
                    // type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 (ringtone) needs telephony. Notification and alarm sounds also
                    // work on devices without phone hardware.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // sends its result back as a local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Without mounted external storage, the toast names the sound type. Any type other than 1,
        // 2 or 4 would make getSoundTypeName throw here.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String text) {
        // The view is found lazily and cached, and the field is shared with the blink runnable and
        // stopBlinking.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The selection moves even when no service is connected, so the row is highlighted
            // before playback can start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // connected. Otherwise only the selection changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the status line with
            // the new now-playing text.
            trackTitleText = null;
            // If the connection is not up yet, the play Intent is reused to bind, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState still saves it.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // Type 1 maps to ringtone, 2 to notification sound and 4 to alarm sound. Any other value,
        // such as 3, throws IllegalArgumentException, so callers must convert group 3 to 4 first.
        if (soundType != 4) {
            switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        // Lowercasing the activity type gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Run the PlaylistManager service to expand the playlist's
        // track titles, save it to file and then broadcast a receivable
        // response

        // Build the Intent
        Intent intent = new Intent(
                "com.meltania.juz30quran.Audio114319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio114319_PlaylistManager.class);

        // Instantiate an expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander gets no tracks here. The four resource array ids travel in the Intent
        // instead, and the built playlist is handed to the manager through its static setter
        // before startService.
        expander.playlistId = "Audio114319/playlist_37";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.activityClassName = getClass().getName();

        // Store the playlist in the Playlist Manager for retrieval by the
        // started service
        Audio114319_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set Intent parameters for expanding the current playlist
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio114319_track_files);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio114319_track_titles);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio114319_track_descriptions);
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio114319_track_types);

        // Set the save file name
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The service is asked to write the expanded list to PLAYLIST_FILENAME too, which is why
        // the PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Run the Intent
        startService(intent);

        // The spinner keeps running until PLAYLIST_EXPANDED arrives, or an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshSpinner();
    }

    private void resetProgress() {
        // Looks the seek bar up if onStop cleared it, then zeros the bar and the time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaylistView() {
        // Sanity check
        if (recyclerView == null) {
            // Returns early when the recycler view field is still null.
            return;
        }

        // Get and refresh the track list
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with the per-activity row layout. Later calls
            // only swap the playlist, so the adapter and its listeners are kept.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio114319));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Start a specific track if one was requested
        if ((playlist != null) &&
                (audioService != null)) {
            // An explicit track takes priority over auto-play of track 0. The field is cleared
            // afterwards whether or not playback started.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so this means stopped, or paused on another list.
                // For example, a service paused on this same playlist is not restarted, while one
                // paused on another list is.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither an explicit track nor a pending request, the method ends without
                // touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            // The pending flag is cleared after either branch, so auto-play is tried at most once.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Mode 0 is MODE_PRIVATE. Shuffle and repeat choices are stored in this named file, not in
        // the activity's own preferences.
        return getSharedPreferences(
                "com.meltania.juz30quran.AudioActivity", 0);
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // Get from (in order) saved value, playlist, audio service, then
        // default value
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode supplies OFF when no value is stored. The playlist, service and
        // default fallbacks are therefore reached only when getPlayerPreferences returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void startBlinking() {
        // BlinkTimer drives the blink runnable defined with the field.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Get from (in order) saved value, playlist, audio service, then
        // default value
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Return values stored in the SharedPreferences.
    // These are not the current in-use values, but values set by the user as
    // last settings
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences savedValues = getPlayerPreferences();
        if (savedValues != null) {
            // valueOf throws IllegalArgumentException for a name that is not in the enum. The only
            // writer is setRepeatMode, which stores name().
            repeatMode = Playlist.RepeatMode.valueOf(
                    savedValues.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences savedValues = getPlayerPreferences();
        if (savedValues != null) {
            // Same contract as the repeat mode: SEQUENTIAL is the default, and the stored value
            // comes from name() in setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    savedValues.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the row saved under LIST_STATE_KEY, or 0 if none, and scrolls the list there.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt(LIST_STATE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updateModeIndicators() {
        // The indicators reflect the saved preferences first, through the two getCurrent lookups.
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first row that is fully visible is saved, not the first partly visible one.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_STATE_KEY, firstVisible);
                    if (playlist != null) {
                        // The playback state name and the current index are saved under fixed keys
                        // in the same commit as the scroll row.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list that isSameAs ours, whether it is playing, paused
        // or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level 23, write-settings access is treated as granted, because the runtime
        // check does not exist there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
        // having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager service's results. LOADED and EXPANDED replace the playlist, NOT_LOADED
     * starts an expansion, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is checked against the old playlist, before the replacement. The service is
                // not updated when it is not connected, or when it holds a list that differs from
                // ours. A service with no list is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio114319_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the current saved modes, so shuffle and repeat choices
                    // survive a reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the list straight back, presumably so the saved file's age is
                    // renewed.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is built again from the resource arrays
                // through the manager service.
                expandPlaylist();
                return;
            }
            if ("com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same update decision as for PLAYLIST_LOADED. The expanded list is not saved
                // here, because the EXPAND request asked the service to save it.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist expandedPlaylist = Audio114319_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the expanded playlist came back null.
                stopRefreshSpinner();
                return;
            }
            // This condition holds only for ERROR. PLAYLIST_SAVED and unknown actions fall through
            // with no effect.
            if (!"com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meltania.juz30quran.Audio114319.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf expects a PlaylistStatus name in the STATUS extra. Statuses other
                    // than ERROR_EXPANDING are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so the player of another screen does
            // not change this bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Enum.valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // While preparing, the pause button already shows and the progress resets to
                    // zero, so the bar looks busy before audio starts.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // On stop, the progress is reset and the status line is blanked, unless it
                    // already shows the no-track placeholder.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    // On playing, the full refresh sets the duration and starts the once-a-second
                    // progress chain.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Pausing starts the blinking of the time text; the other states stop it.
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change, so each row shows its current
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                return;
            }
            if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.meltania.juz30quran.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Text that arrives while the service
                // is stopped becomes "", unless the placeholder is already shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setStatusText(nowPlayingText);
                return;
            }
            // This condition holds only for ERROR. TRACK_CHANGED is accepted by the filter but
            // changes nothing here.
            if (!"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist, audio service and cache service through this field, from
         * its background thread.
         */
        Audio114319 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage availability decides whether cached files count as present. The
                // auto-download setting decides whether queued downloads are started.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean networkReady = StorageUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so no row here is
                    // treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isSaved(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry is unflagged when storage is unavailable or its
                                // file is gone. A flagged entry whose file is present stays as it
                                // is.
                                if (cacheItem.flagged) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry becomes flagged if its file is
                                    // present. If not, its state goes back to NONE. Both outcomes
                                    // count as a change.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, a QUEUED entry is downloaded, but
                                // only for remote items that are not live streams.
                                if (networkReady && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry left in PLAYING or STREAMING for a track that is
                                    // not current is reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track of this playlist, the cache state follows the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // This runs even when the URI has no saved cache entry.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // When the service is neither playing nor paused, the
                                        // current track's state is left unchanged and the loop
                                        // moves on.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and downloaded-state checks run. Playback
                    // states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isSaved(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A flagged entry whose file is still available needs no
                                        // change, so the loop skips to the next item.
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returns false when there is no playlist or no cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed here, and the list is redrawn only when an entry changed and
            // the task was not cancelled.
            Boolean changed = (Boolean) result;
            // The recycler view is checked for null before the adapter is fetched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
