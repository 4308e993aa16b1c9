/*
 * Lists podcast episodes in a RecyclerView and drives their playback, download, sharing,
 * track-info and ringtone actions through two bound services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop undoes all of it, so
 * every service reference may be null outside that window. The playlist is built from resource
 * arrays or, when expandable, loaded, expanded and saved by Podcast36543_PlaylistManager, which
 * reports back through broadcasts. Each new copy goes to the adapter and is matched to the
 * service's copy with isSameAs. Context-menu items carry the track position as item id and the
 * action as group id.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The adapter built in updateAdapter gets this activity three times, as its context-menu listener,
 * item-click listener and activity-class provider. Most work happens in callbacks: lifecycle
 * methods, the two ServiceConnections, four BroadcastReceivers and the CacheStatusTask result, all
 * on the main thread except CacheStatusTask.doInBackground.
 */
public class Podcast36543 extends AndromoActivity
                                                       implements View.OnClickListener,
                                                                          PlaylistAdapter.ContextMenuListener,
                                                       				  PlaylistAdapter.ItemClickListener,
                                                       				  PlaylistAdapter2.ThemeChangeListener,
                                                                          PlaylistAdapter2.ActivityClassProvider
{
    // Controls

    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText on first use rather than in onCreate, so it stays
     * null until a time is first shown.
     */
    private TextView currentTimeView;
    /**
     * Set to null in onStop; progressUpdater and the POSITION_CHANGED handler both check it for
     * null before moving the bar, so updates after onStop are dropped.
     */
    private SeekBar seekBar;
    /**
     * Tracks whether blinkTimer last hid the time label, so the next tick knows which way to flip
     * it.
     */
    private boolean currentTimeHidden = false;
    
    // Context menu
    
    int selectedTrack = -1;
    
    /**
     * Static, so every instance of this activity in the process shares it; when false,
     * onCreateItemContextMenu adds neither the download-and-play nor the download item.
     */
    private static boolean downloadMenuEnabled = true;
    
    /**
     * Context-menu group ids. Each item is added with the track position as its item id, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId. Values
     * must stay distinct, or two actions would fall into one case.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_STREAM_AND_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    
    // Track info popup
    
    private View trackInfoView;
    
    /**
     * Vertical scroll of the track-info description, saved in onSaveInstanceState and applied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. fillTrackInfo writes these, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose info is being fetched while the progress dialog is up. A non-null value
     * restored in onCreate means a fetch was cut short, which forces a playlist reload with zero
     * max age.
     */
    AudioItem pendingAudioItem;
    /**
     * Currently running info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; a live stream whose URI equals it skips the network lookup and
     * shows empty stream info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog builds each once and
     * onPrepareDialog refills it on every show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * True while the track-info dialog is meant to be visible; the OK button and cancel listener
     * clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    
    // Ringtones
    
    private int pendingRingtoneCode = -1;
    /**
     * Despite its name this holds the track index: setRingtoneWithPermission and
     * requestWriteSettingsPermission store their trackIndex argument here, and
     * onRequestPermissionsResult passes it as the first argument of setRingtone. Both pending
     * fields return to -1 after every outcome.
     */
    private int pendingRingtoneType = -1;

    /**
     * As set here all three are false, so the ringtone, notification-sound and alarm-sound cases
     * in onContextItemSelected skip their work.
     */
    private boolean ringtoneEnabled = false; // For making a ringtone out of a playlist sound
    private boolean notificationSoundEnabled = false; // For making a notification sound out of a playlist sound
    private boolean alarmSoundEnabled = false; // For making an alarm sound out of a playlist sound

    /**
     * shareEnabled gates the context-menu share item and its handler; shareMenuVisible decides in
     * onCreateOptionsMenu whether the action-bar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    
    // Colors
    
    private int currentColor;
    private int defaultColor = -536870913;
    private int defaultSecondaryColor = -536870913;

    // Preferences
    
    private PlayerMode playerMode = PlayerMode.STREAM;
    
    /**
     * A single Toast reused by setRepeatMode, so repeated repeat-mode taps replace the message on
     * screen instead of queuing a new toast each time.
     */
    private Toast toast = null;
    
    // Refresh
    
    private boolean refreshNeeded;
    /**
     * Set when the resource arrays describe an expandable playlist; it turns on playlist-manager
     * loading in onCreate, reloading in onRestart, saving in onStop and, through refreshNeeded,
     * the refresh menu item.
     */
    private boolean playlistExpandable;
    
    // Receivers
    
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * each from being registered twice, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All four receivers go through this local manager, so they only hear broadcasts sent within
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Business logic
    
    private CacheStatusTask cacheStatusTask;
    /**
     * Cleared when the cache service disconnects; the adapter's own cache source is cleared at the
     * same time.
     */
    private TrackInfoLoader cacheSource;
    
    /** Overall action bar title */
    private String statusText;

    /** Whether progress view should be active when action should be ready */
    private boolean progressActive;

    // Activity state

    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Set by onRetainCustomNonConfigurationInstance just before a configuration-change teardown
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the info tasks' results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    
    // Key names
    
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; each key must match on both sides or the
     * value comes back as null, false or 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; 
    private static final String STATUS_TEXT = "StatusText";
    
    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save and expand
     * and into the load intent bundled with play requests.
     */
    private static final String PLAYLIST_FILENAME = "Podcast36543_playlist.json";
    
    /**
     * The list and its linear layout manager; saveListState and restoreListScroll use the manager
     * to store and restore the first completely visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * This screen's copy of the playlist. When the service already holds a playlist that isSameAs
     * this one, onServiceConnected replaces this reference with the service's object, so both then
     * share current index and state.
     */
    private Playlist playlist;

    /**
     * Rotation of the default display, read once in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed,
     * and reset to -1, by whichever of onServiceConnected or updateAdapter first sees both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play from track 0 once playlist and service are both ready; cleared in onCreate
     * and by the code that acts on it.
     */
    private boolean autoPlayPending;

    // Menu
    
    private MenuItem refreshMenuItem;
    
    // Service connections
    
    private AudioCacheService audioCacheService;
    /**
     * Bound is set in onServiceConnected; requested is set in onStart as soon as bindService is
     * called. Checking both keeps a second bind from being issued while the first is still
     * pending.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceRequested;
    
    private AudioService audioService;
    /**
     * Same bound/requested pair for the audio service; onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder _service) {
            // The binder hands over the service through serviceRef; the null check after this
            // guards the case where get() yields null.
            audioService = (AudioService) ((ServiceBinder) _service).serviceRef.get();
            serviceBound = true;
            hasPlayerControls();
            
            // Get player status from the audio service
            
            if ((playlist != null) && (audioService != null)) {
                // Three cases: the service holds a non-empty playlist with the same identity
                // (adopt the service's object), the service holds nothing or an empty list (give
                // it ours), or it holds another non-empty playlist (leave the service alone).
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object, not copying it, makes current index and
                        // playback state changes made by the service visible here and in the
                        // adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(activatesService());
                        activatesService();
                        
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable playlist, so this one becomes the playlist it will
                    // play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(activatesService());
                }
                
                activatesService();
                // Rerun the cache status pass now that the service is known, so the row for the
                // track being played can be marked playing, streaming or paused.
                startCacheStatusTask();
                
                // An explicit track index wins over the generic pending flag; both are cleared so
                // updateAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // Makes the framework call onPrepareOptionsMenu again, which shows go-to-current-track
            // only when the service is on this playlist with a current index.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until onStop
            // or onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, merges this
     * screen's own cache file into it, hands the service to the adapter as its cache source and
     * starts a status pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder _service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) _service).serviceRef.get();
            cacheServiceBound = true;
            
            // Selects the shared cache file first so that the per-activity file merged next is
            // folded into it; onStart repeats the same pair when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(
                    "Podcast36543_cache.dat");
            activatesService();
            
            // When the audio service is on this playlist, marking it active lets it carry on with
            // this screen's player.
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSameAs(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }
            
            // The adapter reads per-row cache state through this source; until it is set, rows
            // have no cache information.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Both the cached reference and the adapter's source are cleared so no row reads from
            // a disconnected service.
            cacheServiceBound = false;
            
            cacheSource = null;
            activatesService();

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((TrackInfoLoader) null);
            }
        }
    };
    
    // Blinks the current time view
    
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label; INVISIBLE keeps the view's space in the layout, so nearby
            // views do not move while it blinks.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    
    // Updates the seek bar and the current time once a second while playing
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service means nothing to report; the bar is given
                    // -1 and the label shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Reschedules itself on the seek bar every 1000 ms only while the service is
                    // playing, so the loop ends by itself once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast36543.this.progressUpdater, 1000L);
                    }
                    return;
                }
                
                hasPlayerControls();
            }
        }
    };
    
    /**
     * Sets up the list, restores saved dialog and menu state, then either asks the playlist
     * manager to load a saved playlist or builds a fixed one from resource arrays. Services are
     * not bound here; onStart does that, and whichever of onServiceConnected or updateAdapter runs
     * with both pieces ready handles auto-play.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // Get the local broadcast manager
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set up action bar
        
        setActivityTitle(R.string.Podcast36543_activity_title);
        
        // Set up list view
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip relayout of
        // itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Restore previous activity state, if any
        
        boolean trackInfoPending = false;
        
        // Managed dialogs opened with showDialog are recreated by the framework after recreation,
        // so the track-info text restored here is what onPrepareDialog shows again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // A pending item means the progress dialog was up when the activity went away;
            // trackInfoPending then forces a fresh playlist load below.
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
                    
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restored status text is pushed back to the title view through setStatusText, which
            // also stores it again.
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            this.progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Get the auto-play setting from the intent
        
        Intent intent = getIntent();
        // AutoPlayTrack selects a track to start as soon as playlist and service are ready; -1
        // means no auto-play.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra("fromNotification", false); 
        }
        // Only the explicit track index from the intent triggers auto-play on a fresh start.
        this.autoPlayPending = false;
        
        // Load playlist and set up adapter unless we're just retaining the activity instance
        
        if (!Podcast36543_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The manager is idle, so this instance owns the playlist setup: expandable lists are
        	// loaded from the saved file, others are built here directly from resources.
        	this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36543_track_types, R.array.Podcast36543_track_files);
        	if (this.playlistExpandable) {
	        	this.refreshNeeded = true;
	
	            long maxAgeMillis;
	            // With track info showing or pending, a zero max age is passed; otherwise a saved
	            // playlist up to one day old is accepted, 3600 * 24 * 1000 = 86,400,000 ms.
	            if ((showingTrackInfo) || (trackInfoPending)) {
	                maxAgeMillis = 0;
	            }
	            else {
	                maxAgeMillis = (long) 3600 * 24 * 1000; // 1 day
	            }
	            
	            loadPlaylist(maxAgeMillis);
	        	}
        
	        else {
	            // Non-expandable path: the four resource arrays give each track's file, title,
	            // description and type, and the expander turns them into a playlist synchronously.
	            final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	                    
	            // This id must equal the one in expandPlaylist. isSameAs is what links this
	            // build, the expanded version and the service's copy.
	            playlistExpander.playlistId = "Podcast36543/podcast_playlist_33";
	            
	            Playlist.PlaylistExpander trackExpander =
	                    playlistExpander.addTracks(this,
	                    		R.array.Podcast36543_track_files,
	                    		R.array.Podcast36543_track_titles,
	                            R.array.Podcast36543_track_descriptions,
	                            R.array.Podcast36543_track_types);
	            
	            // Manual expand, sequential order and repeat off are the same settings
	            // expandPlaylist uses, so both builds agree on mode.
	            trackExpander.expandMode = Playlist.ExpandMode.MANUAL;
	            trackExpander.shuffleMode = getPlaybackOrder();
	            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
	            trackExpander.activityClassName =
	                    "com.meltania.juz30quran.Podcast36543_Episode";
	                    
	            // The built playlist goes straight to the adapter; there is no saved file and no
	            // manager broadcast on this path.
	            playlist = trackExpander.build();
	                    
	            updateAdapter();
	        }
            
        }
        else {
            // Activity is just retaining instance; playlist will be retrieved from PlaylistManager
            
            if (savedInstanceState == null) {
            	// Only on a first launch; after recreation these two flags were already restored
            	// from the bundle.
            	this.refreshNeeded = this.playlistExpandable = 
                		Playlist.isExpandable(this, R.array.Podcast36543_track_types, R.array.Podcast36543_track_files);
            }
            
            // While an expand is running, showRefreshAction either puts up the spinner or, before
            // the menu exists, sets progressActive so onCreateOptionsMenu puts it up later.
            if (Podcast36543_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Set hardware volume controls to the music stream
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up ad
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Set initial display rotation
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called after another activity that was called with startActivityForResult()
     * has returned a result.
     */
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code requestWriteSettingsPermission passes when it opens the system
        // write-settings screen. If access was granted and a request is still pending it is
        // carried out; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRingtoneCode, pendingRingtoneType);
                }
            }
            else {
                pendingRingtoneCode = -1;
                pendingRingtoneType = -1;                
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Called when the user presses the Back button.
     */
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a control with an assigned onClick handler is clicked.
     */
    
    @Override
    public void onClick(final View v) {
        // Handles taps on the player, navigation and repeat controls. Play, pause and stop talk to
        // the service only when bound; previous and next fall back to moving the playlist cursor
        // locally when the service is on another playlist.
        if (v != null) {
            int id = v.getId();
            
            // Check for player controls

            if (id == R.id.play) {
                // The service is given this playlist first, so the play action applies to it even
                // if the service was on another one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    audioServiceIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                    audioServiceIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

                    startService(audioServiceIntent);

                    buildEventName();
                    getString(R.string.Podcast36543_activity_title);

                    Analytics.trackEvent("Podcast", "Play", "Podcast36543");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it does the move; otherwise only the
                // highlighted row changes locally and the adapter is refreshed, without starting
                // playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL marks the advance as user-driven, as opposed to a track finishing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
            // Shuffle and repeat controls
            
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                String message;
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String message;
                
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, toasting the new mode; with no
                // playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Called to create the file context menu.
     */
    
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Builds the per-row menu. Items depend on whether the cache service is bound, whether the
        // row is a remote, uncached file or playable now, whether it is the service's current
        // track, and its cache state. Every item carries the row position as its item id.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);                
                }

                // Without the cache service only the header and the share item are added.
                if (audioCacheService != null) {
                    // True only when the service plays this playlist and this row is its current
                    // index; pause, stop and rewind for the active player depend on it.
                    boolean hasCurrentFile = ((audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    
                    // Remote, not a local file and not in the cache: offer download and stream
                    // choices. Everything else falls to the local play branch below.
                    if ((audioItem != null) && audioItem.isRemote() &&
                            !audioItem.isLocalFile() &&
                            !audioCacheService.isCached(audioItem.uri)) {
                        // Set up download and stream items.
                        
                        if (downloadMenuEnabled) {
                            // Download and download-and-play appear only when canDownload accepts
                            // the state; download-and-play is also left out while the item is
                            // streaming.
                            if (canDownload(audioItem.uri)) {
                                // Example: an item in state STREAMING gets a plain download item
                                // but no download-and-play.
                                if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(
                                            MENU_GROUP_STREAM_AND_DOWNLOAD,
                                            position,
                                            0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                
                                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel is offered only while a download is in progress.
                        if (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);                            
                        }
                        
                        if (canStream(audioItem.uri)) {
                            menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                        }

                        // For the service's current track, pause appears while playing, and stop
                        // appears while playing or paused.
                        if (hasCurrentFile && audioService.isPlaying()) {
                            menu.add(
                                    MENU_GROUP_PAUSE,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        
                        if (hasCurrentFile && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(
                                    MENU_GROUP_STOP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                            
                            // Rewind for the active track needs a service position above zero, so
                            // a track at 0 ms gets no rewind item.
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(
                                        MENU_GROUP_REWIND,
                                        position,
                                        0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    else {
                        // Set up play, stop and pause items
                        
                        AudioService.PlaybackState playbackState = playlist.state;
                                
                        // Play is offered unless this row is the current track and already
                        // Playing, so a paused or stopped current track still gets play.
                        if (!hasCurrentFile || (playbackState != AudioService.PlaybackState.Playing)) {
                            menu.add(
                                    MENU_GROUP_PLAY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_play);
                        }
                        
                        if (hasCurrentFile) {
                            // Pause appears while the current track is Playing or still Preparing.
                            if ((playbackState == AudioService.PlaybackState.Playing) ||
                                    (playbackState == AudioService.PlaybackState.Preparing)) {
                                menu.add(
                                        MENU_GROUP_PAUSE,
                                        position,
                                        0,
                                        R.string.audio_context_menu_pause);
                            }
                            
                            // Stop appears in any state other than Stopped, which includes Paused
                            // and Preparing.
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(
                                        MENU_GROUP_STOP,
                                        position,
                                        0,
                                        R.string.audio_context_menu_stop);
                            }
                            
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(
                                        MENU_GROUP_REWIND,
                                        position,
                                        0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            // Rows other than the current track use saved cache progress, as in
                            // the remote branch.
                            if (audioCacheService.getProgress(audioItem.uri) > 0) {
                                menu.add(
                                        MENU_GROUP_REWIND,
                                        position,
                                        0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        
                        if (audioItem != null) {
                            // Delete is offered only for items the cache service reports as
                            // cached.
                            if (audioCacheService.isCached(audioItem.uri)) {
                                menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                
                // Share is added last and is independent of the cache service being bound.
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    // Whether a download can be started for the item
    
    private boolean canDownload(String uri) {
        // A download can start only when the cache service is bound and the item is not already
        // queued, downloading, downloaded or playing. State is read once into the local and reused
        // for each comparison.
        CacheItem.CacheState state;
        
        return (audioCacheService != null)
                && ((state = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }
    
    // Whether the item can be streamed
    
    private boolean canStream(String uri) {
        // Like canDownload, except that a QUEUED item may stream and one already STREAMING may
        // not.
        CacheItem.CacheState state;
        
        return (audioCacheService != null)
                && ((state = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }
    
    @Override
    protected final void applyColors(final int color, final int secondaryColor) {
        // A color of -1 leaves currentColor as it was; the secondary color is not stored.
        if (color != -1) {
            currentColor = color;
        }
    }
    
    @Override
    protected final boolean isHomeEnabled() {
        // Returns false, so the base activity treats this screen as having no home/up action.
        return false;
    }

    /**
     * Called when a context menu item is clicked.
     */
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids are row positions, so -1 cannot be a row and goes to the base class.
        int itemId = item.getItemId();
        
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Cases that handle an item fall through to return true; unknown groups go to the base
        // class.
        switch (item.getGroupId()) {
            case MENU_GROUP_PLAY :
            case MENU_GROUP_STREAM :
            {
            	// Play and stream share one path: playTrackAt sets the current index, hands the
            	// playlist to the service and starts it, seeking to any saved progress.
            	playTrackAt(itemId);

                buildEventName();
                getString(R.string.Podcast36543_activity_title);

                Analytics.trackEvent("Podcast", "Play", "Podcast36543");
                break;
            }
            
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this row is the service's current track on this
                // playlist; a stale menu for another row does nothing.
                if (audioService != null) {
                    if (playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                
            case MENU_GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                
            case MENU_GROUP_REWIND:
                if (audioService != null) {
                    if (playlist != null) {
                        // Rewinding the active track seeks the player to 0 and clears saved
                        // progress; for any other row only the saved progress is cleared. The list
                        // is refreshed only when something was reset.
                        boolean changed = false;
                        
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Seeking first and then zeroing cache progress keeps a later
                            // playTrackAt from seeking back to the old position.
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Starts a download that plays the file when finished; the play request travels as a
            // PendingIntent the cache service fires on completion. Live streams and local items
            // are skipped.
            case MENU_GROUP_STREAM_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                            audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        // The number from RequestCodes.next() becomes the PendingIntent request
                        // code; the system treats PendingIntents with equal intents and the same
                        // request code as one, so distinct codes keep earlier play requests from
                        // being replaced.
                        int requestCode = RequestCodes.next();
                        
                        PendingIntent playIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                itemId,
                                audioItem.title,
                                requestCode);
                        
                        // A null PendingIntent means no play request can be attached; a toast
                        // reports it and no download starts.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            
                            else {
                                // When the cache service is not bound, the same request is sent as
                                // a DOWNLOAD intent carrying the URI, an autoplay flag and the
                                // play intent.
                                Intent downloadIntent = new Intent(
                                        "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", playIntent);

                                startService(downloadIntent);
                            }

                            buildEventName();
                            getString(R.string.Podcast36543_activity_title);

                            Analytics.trackEvent("Podcast", "Play", "Podcast36543");
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                }
                break;
                
            // Plain download without playing, through the bound service or a DOWNLOAD intent with
            // autoplay false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                            audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
                
            // Cancel acts only through a bound cache service; no fallback intent is sent.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            // Delete goes through the bound service or, if unbound, a DELETE intent; a DELETED
            // broadcast then triggers a toast in AudioCacheServiceReceiver.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.meltania.juz30quran.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads pendingAudioItem to start the lookup.
                        pendingAudioItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                
                break;
            // Ringtone, notification and alarm share one flow: with write-settings access go
            // straight to the storage-permission step, otherwise ask the user to grant
            // write-settings access first. Codes 1, 2 and 3 select the sound type throughout.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
                
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
                
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
                
            // Shares a text/plain message built from the item's title, artist, album, date and
            // URI; errors for a missing item or playlist are shown as a toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    int err = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                        	String nowPlayingText = buildNowPlayingText(audioItem);

                            // Falls back to a listening-to message with the activity name when the
                            // built text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        AppUtils.getActivityName(this, selectedTrack));
                            }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            err = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        err = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else if (err != 0) {
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    

    /**
     * Called to create dialogs.
     */
    
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Builds the two managed dialogs once: an indeterminate progress dialog for the info
        // lookup and an alert wrapping the audio_track_info layout. Their content is filled in
        // onPrepareDialog on each show.
        Dialog dialog = null;
        
        switch (dialogId) {
            case GETTING_TRACK_INFO_DIALOG_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup and clears the pending item,
                    // so a late result has no item to attach to and the next show starts fresh.
                    progressDialog.setOnCancelListener(
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(final DialogInterface dialog) {
                                     if (trackInfoTask != null) {
                                         trackInfoTask.cancel(true);
                                         trackInfoTask = null;
                                         pendingAudioItem = null;
                                         removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                     }
                                 }
                             }
                         );
                 
                    dialog = progressDialog;
                    break;
                }
            
            case TRACK_INFO_DIALOG_ID:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept so onPrepareDialog and onSaveInstanceState can
                    // reach its text views and scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public final void onClick(final DialogInterface dialog, final int which) {
                                         // Either way of closing clears the flag, so
                                         // onSaveInstanceState stops saving scroll position and
                                         // onPrepareDialog skips filling.
                                         showingTrackInfo = false;
                                     }
                                 }
                             )
                            .setOnCancelListener(
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public final void onCancel(final DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                                 }
                             )
                            .create();
                    break;
                }
                
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        
        return dialog;
    }

    /**
     * Called to create the activity's options menu or action bar.
     */
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share item is kept and given its icon only when shareMenuVisible; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when the playlist can be refreshed, and its reference is
        // stored so showRefreshAction and hideRefreshAction can swap in the spinner.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed left progressActive true; the spinner is
            // attached now that the item exists.
            if (progressActive) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class helper with the same inflater so it can add its own items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Called when the activity is getting destroyed.
     */
    
    @Override
    public void onDestroy() {
        // Cancelling with interruption stops an info lookup whose result would otherwise reach a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an options menu item is selected.
     */
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case sets handled to false when it does nothing, so the item is then offered to the
        // base class.
        boolean handled = true;
        
        switch (item.getItemId()) {
        
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the service's current track only when the service
                // plays this playlist and it has a current index; otherwise a toast says there is
                // none.
                if ((playlist != null) && (audioService != null)) {
	                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	                int trackIndex = playlist.getCurrentIndex();
	                
	                if ((isCurrentPlaylist) && (trackIndex != -1)) {
	                    Intent intent = new Intent(this, Podcast36543_Episode.class);
	                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("TRACK_INDEX",  trackIndex);
	                    
	                    // The episode activity gets the playlist through the manager's current
	                    // playlist, not through the intent, which only carries the index.
	                    Podcast36543_PlaylistManager.setCurrentPlaylist(playlist);
	                    
	                    startActivity(intent);
	                    break;
	                }
                }
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            
            case R.id.preferences:
            {
            	Intent intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);
            	
            	break;
            }
            
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle items are not acted on; handled stays false and the item is passed to
                // the base class.
                handled = false;
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            
            case R.id.refresh:
            {
            	// Saves the scroll row first so the list can return to it after the refreshed
            	// playlist reaches the adapter.
            	saveListState();                
            	expandPlaylist();
                
                buildEventName();
                getString(R.string.Podcast36543_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36543");
                break;
            }
            
            case R.id.share:
            {
                String nowPlayingText = "";

                // Prefers the service's now-playing text and current item when a track is
                // prepared; otherwise builds text from this playlist's current item; otherwise
                // falls back to a generic message.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(
                                R.string.listening_to,
                                        trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        // The current item's URI is appended after a space, so the shared text
                        // ends with the link.
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has nothing prepared and this playlist has a
                    // current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                
                // An empty text gets the generic listening-to message with the activity name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppUtils.getActivityName(this, selectedTrack));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                
                startActivity(intent);
                
                break;
            }
            
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            
            default:
                handled = false;
        }
        
        // Unhandled items, including those that set handled to false, are given to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Called when the activity is paused by the system.
     */

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first completely visible row and playback state each time the screen leaves
        // the foreground, so restoreListScroll has a recent position.
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Called to prepare dialogs.
     */
    
    @Override
    protected void onPrepareDialog(
            final int dialogId,
            final Dialog dialog) {
        
        super.onPrepareDialog(dialogId, dialog);
        
        switch (dialogId) {
        case TRACK_INFO_DIALOG_ID:
            // Fills the track-info view from the stored fields; each of artist, album, year,
            // stream status and description hides its heading, divider and text when empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                        
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        
                    // For each section the heading, separator line and text are shown or hidden
                    // together, so no lone heading appears without a value.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);    
                        }
                        
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);    
                        }
                        
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);    
                        }
                        
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted because the new text has not been laid out yet,
                            // and a scroll applied before layout would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public final void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
                
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Starts the lookup for the pending item: live streams use LiveStreamInfoTask,
                // bundled assets AssetTrackInfoTask and everything else RemoteTrackInfoTask. Each
                // callback ends in showTrackInfo.
                final AudioItem item = pendingAudioItem;
                
                if (item != null) {
                    // A live stream whose URL matches lastBadHtml gets no lookup and goes straight
                    // to showTrackInfo with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingAudioItem = item;
                            
                            LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(new Podcast36543ItemInfoCallback(this, item));
                            trackInfoTask = liveStreamInfoTask;
                            liveStreamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        
                        break;
                    }
                    
                    pendingAudioItem = item;

                    // Assets are read through an AssetFileDescriptor; the playlist folder is
                    // prefixed when set, for example folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Podcast36543TrackInfoCallback(this, item));
                        trackInfoTask = assetTrackInfoTask;
                        
                        try {
                            String resourceName = item.uri;
                            
                            String audioFolder = playlist.folder;
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                resourceName = audioFolder + "/" + resourceName;
                            }
                            
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the error path.
                            AssetFileDescriptor afd = getAssets().openFd(resourceName);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
                            
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            // Removal and toast are posted so they run after the current
                            // showDialog call returns, not while this dialog is still being
                            // prepared.
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                                
                                                if (item != null) {
                                                    Toast.makeText(
                                                            Podcast36543.this,
                                                            getString(
                                                                    R.string.error_getting_track_info,
                                                                    item.title),
                                                                    Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    );
                            }
                        }                        
                    }
                    else {
                        // The task takes the item URI and reports back through the same callback
                        // type as assets.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(new Podcast36543TrackInfoCallback(this, item));
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { item.uri });
                    }
                }
                else {
                    // No pending item, for example after cancellation: close the progress dialog
                    // and show an error toast.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        
                                        Toast.makeText(
                                                Podcast36543.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                        
                                    }
                                }
                            );
                    }
                }
                    
                break;
            }
            }
    }
    
    /**
     * Called when the system is about to display an option menu.
     */
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go-to-current-track is visible only under the same rule that onOptionsItemSelected
        // applies before opening the episode screen.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean gotCurrentTrack = false;
            
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                
                if ((isCurrentPlaylist) && (trackIndex != -1)) {
                    gotCurrentTrack = true;
                }
            }
            
            menuItem.setVisible(gotCurrentTrack);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, 
            final String[] permissions,
            final int[] grantResults) {
        
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm codes from
        // setRingtoneWithPermission; a grant then sets that sound for the stored track index. A
        // denial does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);                    
                }
                break;
                
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);                    
                }
                break;
                
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);                    
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not, including ones handled by
        // the base class.
        pendingRingtoneCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Called when the activity is restarted after having been stopped.
     */
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed here: an EXPANDED status causes a new expand, a
        // SAVED status reloads the file.
        if (playlistExpandable) {
        	AdManager.resume();
	        
        	PlaylistStatus status = Podcast36543_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED) {
	            // 86,400,000 ms is one day, the same limit onCreate uses when no track info is
	            // pending.
	            long maxSaveAgeMillisecs = 86400000;
	            loadPlaylist(maxSaveAgeMillisecs);
	        }
        }
    }
    
    /**
     * Called when the activity is being restored after having been stopped.
     */
    
    @Override
    protected void onRestoreInstanceState(
            final Bundle savedInstanceState) {
        
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity starts interacting with the user.
     */
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Called to retain instance state during a configuration change.
     */
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save instance state.
     */
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so a restore without this key leaves
        // pendingAudioItem null.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_BAD_7HTML, lastBadHtml);
            
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);        
        // Scroll position is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    
    /**
     * Called when the activity becomes visible; binds the services and
     * registers the receivers.
     */
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Re-read on each start so a preference change made elsewhere applies when the user comes
        // back.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with BIND_AUTO_CREATE so the service is created if needed; the player type 2 extra
        // identifies this kind of screen.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        if ((!cacheServiceBound) && (!cacheServiceRequested)) {
            cacheServiceRequested = true;
            
            Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            
            // Started before binding so the cache service is a started service, not only a bound
            // one; BIND_IMPORTANT asks the system to treat it as important to this client.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
        	// Already bound from an earlier start: the shared cache file is selected and the
        	// per-activity file merged again.
        	if (cacheServiceBound) {
        		if (audioCacheService != null) {
        			audioCacheService.setCurrentFile("audio_cache.dat");
        	        audioCacheService.mergeAndDeleteFile(
        	                "Podcast36543_cache.dat");
        		}
        	}
        }
        
        // Cache broadcasts: download finished, state changed, already cached, deleted, cache file
        // loaded, cancelled, error.
        if (cacheReceiver == null) {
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
        
        // Player broadcasts; AudioServiceReceiver ignores them unless the service plays this
        // playlist.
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
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Playlist manager broadcasts drive the load, expand and save outcomes for this screen.
        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	
        	intentFilter.addAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        	}
        }
    }
    
    /**
     * Called when the activity stops interacting with the user.
     */
    
    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so a save does not
        // overlap a running job.
        if (playlistExpandable) {
        	if (!Podcast36543_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }
        
        // The status task reads both services, so it is stopped before the services are released
        // below.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter's cache source is cleared before the cache service reference goes away.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((TrackInfoLoader) null);
        }
        
        // A save of the cache is requested while the service reference is still held, before it is
        // unbound and set to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        
        // Unbinds whenever a bind was requested, even if it never connected, and resets both flags
        // so the next onStart binds again.
        if (cacheServiceBound || cacheServiceRequested) {
            unbindService(cacheServiceConnection);
            
            cacheServiceBound = false;
            cacheServiceRequested = false;
            audioCacheService = null;
        }
        
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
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
        
        // Cached views are dropped and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        
        // Removes any refresh spinner and clears progressActive.
        hideRefreshAction();
    }

    /**
     * Called when the user is about to leave the activity.
     */
    
    @Override
    protected void onUserLeaveHint() {
    }

    // Business logic
    
	@Override
	public final void onItemClick(final int trackIndex) {
        // Opens the episode screen for a tapped row; negative indices are ignored. The playlist is
        // shared through the manager, and the intent starts once any interstitial ad has been
        // handled by DeferredIntentStarter.
        if (trackIndex >= 0) {
        	 // Launch the episode activity
        	
            Intent intent = new Intent(this, Podcast36543_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX",  trackIndex);
            
            // The episode screen reads the playlist from the manager's current playlist, so it is
            // set before the intent can start.
            Podcast36543_PlaylistManager.setCurrentPlaylist(playlist);
            
            AdManager.showInterstitial(this, new DeferredIntentStarter(this, intent));
        }
	}
	
    /**
     * Builds "title (details) uri" inside the listening_to string. Example: title "Ep1", artist
     * "A", album "B", no date gives "Ep1 (A, B) uri". With only a date it is "Ep1 (date) uri";
     * with no title it is the bare URI; with neither, an empty value is formatted.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        
        if (item != null) {
            String trackName = item.title;
            
            if ((trackName != null) && (trackName.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                
                // Details are added only when at least one of artist, album or date is non-empty,
                // so a bare title has no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    String line = trackName + " (";
                    
                    if (haveArtist) {
                        line = line + artist;
                        
                        if (haveAlbum) {
                            line = line + ", " + album;
                        }
                        
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            line = line + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (!haveAlbum) {
                        // The date alone follows the bracket with no leading comma, formatted by
                        // DateUtils with abbreviated names.
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            line = line + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else {
                        line = line + album;
                        
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            line = line + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    
                    trackName = line + ")";
                }
                
                // trackName is non-empty in this branch, so a space always separates it from the
                // URI.
                nowPlayingText = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        
    	// The result is formatted through the listening_to resource, so callers get the full
    	// sentence, not the raw parts.
    	return getString(R.string.listening_to, nowPlayingText);
    }
	
	@Override
	public final String[] getActivityClasses() {
		// Supplies the adapter, as ActivityClassProvider, with the class names from the
		// activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
            
    /**
     * From API 23 (M) writing system settings needs the user's grant through the system screen;
     * below that the manifest permission suffices, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        
        return canWrite;
    }
    
	@Override
	protected final String getActivityType() {
        return "Podcast";
	}
	
	/**
	 * Lower-cases "Podcast" and appends _event, giving "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast36543_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
	    // The shared static gate decides whether ads may show for this activity, using the "none"
	    // key.
	    return adGate.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
	    setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadAds() {
	    super.loadAds();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist here, in the adapter and in the service; NOT_LOADED starts an expand; ERROR with
     * status ERROR_EXPANDING removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist field changes, so it tests whether the service was
            	// idle or using the old version of this playlist.
            	boolean serviceUsingPlaylist = (audioService != null) &&
            	        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

            	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                
            	// The manager hands the result through its static current playlist, not through
            	// the broadcast intent.
            	Playlist loadedPlaylist = Podcast36543_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		// The service's copy is aligned first so the new playlist picks up the
            		// service's current track and state before the adapter shows it.
            		syncServicePlaylist(playlist);
					
                    updateAdapter();
                    // The loaded list is saved again so the file is current for the next load.
                    savePlaylist();
                    
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    hasPlaylistControls();
                    hasPlayerControls();
                    activatesService();
                    supportInvalidateOptionsMenu();
            	}
            }
            else if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved playlist, for example one older than the max age, so the feed is
            	// expanded instead.
            	expandPlaylist();
            }
            
            else if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean serviceUsingPlaylist = (audioService != null) &&
            			((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

            	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist expandedPlaylist = Podcast36543_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    activatesService();
                    supportInvalidateOptionsMenu();
                }
            	
                // The spinner goes whether or not the manager supplied a playlist.
                hideRefreshAction();
            }
            else if ("com.meltania.juz30quran.Podcast36543.PlaylistManager.broadcast.ERROR".equals(action)) {
                String plStatus = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
                if (plStatus != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(plStatus);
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
    
    // Hands a newly loaded playlist to the audio service, keeping its current track
    
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Gives the service the new playlist version while keeping its place. With no service
        // playlist the new one is simply set; with one of a different identity nothing changes;
        // with another version of the same playlist, the current index is carried over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // isEqualTo looks at the exact version; isSameAs matches playlists with the same
                // id.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    
                    // Same playlist, different version

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // When the service's index no longer points at its current item, the item is
                    // found in the new list by item, then by URI. Example: playing old index 3,
                    // new version adds an episode at the top, indexOf finds 4.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if (serviceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies Playing, Paused or other state so rows show the right controls for the
                // new version.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty playlist with the fixed id and modes is set as current first, and the manager later
     * reports PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent(
    			"com.meltania.juz30quran.Podcast36543.PlaylistManager.action.EXPAND",
    			null,
    			getApplicationContext(),
    			Podcast36543_PlaylistManager.class);
    	
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                
        playlistExpander.playlistId = "Podcast36543/podcast_playlist_33";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.meltania.juz30quran.Podcast36543_Episode";
    	
        Playlist expandedPlaylist = playlistExpander.build();
    	// The manager gets the expander's template through its static current playlist before the
    	// EXPAND intent arrives.
    	Podcast36543_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    	
    	intent.putExtra(
    			"com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Podcast36543_track_files); 

    	intent.putExtra(
    			"com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Podcast36543_track_titles); 

    	intent.putExtra(
    			"com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Podcast36543_track_descriptions); 
    	
        intent.putExtra(
        		"com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Podcast36543_track_types);
    	
        intent.putExtra(
        		"com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
        		PLAYLIST_FILENAME); 
        
        // With this flag the manager writes the file after expanding, which is why the EXPANDED
        // handler does not save.
        intent.putExtra(
        		"com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        		true);

    	startService(intent);
    	
        // A spinner shows until the EXPANDED or ERROR_EXPANDING broadcast removes it.
        showRefreshAction();
    }
    
    /**
     * Asks the manager to load the saved file; a file older than maxSaveAgeMillisecs is handled by
     * the manager, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxSaveAgeMillisecs) {
    	Intent intent = new Intent(
    			"com.meltania.juz30quran.Podcast36543.PlaylistManager.action.LOAD",
    			null,
    			this,
    			Podcast36543_PlaylistManager.class);
    	
        intent.putExtra(
        		"com.meltania.juz30quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); 
    	
    	intent.putExtra(
    			"com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS",
    			maxSaveAgeMillisecs);

    	startService(intent);
    }
	
    private void savePlaylist() {
        Intent intent = new Intent(
        		"com.meltania.juz30quran.Podcast36543.PlaylistManager.action.SAVE",
    			null,
    			this,
    			Podcast36543_PlaylistManager.class);

    	intent.putExtra(
    			"com.meltania.juz30quran.PlaylistManager.extra.FILENAME",
    			PLAYLIST_FILENAME);	
        
        // The intent carries only the file name, so the playlist to write is handed over through
        // the manager's current playlist first.
        Podcast36543_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);        
    }
    
    /**
     * Applies a repeat mode to the service and this playlist, stores its name under REPEAT_MODE in
     * the shared preferences file, and toasts the text when one is given; menu callers pass null
     * and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // commit writes synchronously on the main thread, so the stored mode is in place once this
        // returns.
        SharedPreferences prefs = getSharedPreferences("com.meltania.juz30quran.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if ((text != null) && (text.length() > 0)) {
            if ((text != null) && (text.length() > 0)) {
                // The toast is made once with empty text and then only updated and shown.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It needs
     * mounted external storage, a valid track index and a non-live item; a ringtone also needs
     * phone service. Any failure is shown as a toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            String errorMessage = null;
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with the sound-type
                    // name in the message.
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        
                        startService(intent);
                        
                        return;
                    }
                }
                else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                errorMessage = getString(R.string.error_no_playlist);
            }
            
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        else {
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager type to the name shown in error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId = 0;

        switch (ringtoneType) {
	        case RingtoneManager.TYPE_ALARM :
	            resId = R.string.alarm_sound;
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION :
	            resId = R.string.notification_sound;
	            break;
	        case RingtoneManager.TYPE_RINGTONE :
	            resId = R.string.ringtone;
	            break;
	        default :
	            // Types other than alarm, notification and ringtone throw
	            // IllegalArgumentException.
	            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        
        return getString(resId);
	}

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Second step of the sound-setting flow: ensure storage write permission, then call
     * setRingtone. The request code 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRingtoneCode = requestCode;
        pendingRingtoneType = trackIndex;
        
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says to show a rationale, a confirm dialog explains first; OK requests
            // the permission and Cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Podcast36543.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneCode);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                        	@Override
                        	public final void onCancel(final DialogInterface dialog) {
                        		pendingRingtoneCode = -1;
                        		pendingRingtoneType = -1;                        		
                        	}
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRingtoneCode);
            }

            // Returns with the pending values still set; onRequestPermissionsResult uses and then
            // clears them.
            return;
        }

        // Permission already granted: the sound is set right away. Codes other than 1, 2 or 3 do
        // nothing.
        switch (requestCode) {
        case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            
        case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
        case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
            
        default:
            break;
        }

        pendingRingtoneCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * First step when write-settings access is missing: a confirm dialog leads to the system's
     * write-settings screen for this package. onActivityResult with code 50 checks the grant and
     * continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneCode = requestCode;
        pendingRingtoneType = trackIndex;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI opens the settings page of this app rather than a
                            // list of all apps.
                            intent.setData(Uri.parse("package:com.meltania.juz30quran"));
                            startActivityForResult(intent, 50);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneCode = -1;
                            pendingRingtoneType = -1;                            
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                	@Override
                	public final void onCancel(final DialogInterface dialog) {
                		pendingRingtoneCode = -1;
                		pendingRingtoneType = -1;
                	}
                });
    }
    
    /**
     * Starts playback of one row: moves the playlist cursor, looks the item up through the
     * adapter, hands the playlist to the service and sends a play intent with the index and any
     * saved position. Nothing is sent when the adapter, item or service is missing.
     */
    private void playTrackAt(int position) {
        // Get the audio item at the chosen position

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so with no adapter yet nothing plays.
            audioItem = (AudioItem) adapter.getItem(position);                
        }
        
        if ((audioItem != null) && (audioService != null)) {
            // Start the audio service playing the selected track
            
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // Saved cache progress becomes the start position; 0 is sent too and starts from
                // the beginning, while a negative value sends no seek.
                int seekToPos = audioCacheService.getProgress(audioItem.uri);
                if (seekToPos >= 0) {
                    audioServiceIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekToPos);
                }
            }
            
            startService(audioServiceIntent);
            
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, so the connection
            // callback can reconcile state.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(
                        audioServiceIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * The local starts as SEQUENTIAL, so the fallback to the playlist's or service's shuffle mode
     * applies only if it is null; as written the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode  = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True when the service is bound and holds a playlist with the same identity as this one;
     * player broadcasts and the previous/next buttons depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Scrolls to the row saved by saveListState under listIndex, or the top when none is saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row plus the playlist state and current index in this
     * activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get the first position that is completely visible
            
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        // playlist.state.name() throws NullPointerException if state is null.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist and cache
     * source. Then restores the scroll and, with playlist and service ready, runs any pending
     * auto-play.
     */
    private void updateAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
    	
        // The cache service may still be null here; the cache connection callback sets it on the
        // adapter later.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(
            		this,
            		this,
            		this,
            		playlist,
            		audioCacheService,
            		R.layout.podcast_list_row_podcast36543);
            
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        
        // Scroll restore runs after the playlist is in the adapter, so the saved row index refers
        // to loaded rows.
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            // Auto-play interrupts nothing: it starts only when the service is stopped, or paused
            // on a different playlist. The requested index is cleared either way.
            if (autoPlayTrack >= 0) {
            	boolean differentTrack = !playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && differentTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean differentTrack = !playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && differentTrack)) {
                    playTrackAt(0);
                }
            }
            else {
                // No auto-play requested, so the flags are left as they are.
                return;
            }
            
            autoPlayPending = false;
        }
    }
    
	/**
	 * Wraps the play intent in a service PendingIntent with flags 0, so a download can start
	 * playback later; may return null.
	 */
	static PendingIntent createPlayPendingIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String title,
			int requestCode) {
		
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                requestCode,
			createPlayIntent(
				context,
				playlist,
				trackIndex,
				title),
            0);
        
        return pendingIntent;
	}

	private static Intent createPlayIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String title) {
		
		// Play request for AudioService with track index, player type 2, playlist id, the
		// manager's action prefix and an optional title.
		Intent intent = new Intent(
				"com.meltania.juz30quran.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		
		intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
		
		if (playlist != null) {
            intent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", playlist.id);
		}

        intent.putExtra(
                "com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36543_PlaylistManager.getActionPrefix());

		if ((title != null) && (!title.isEmpty())) {
	        intent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
		}

		// Also carries a PendingIntent for the manager's load request on the same playlist file,
		// each with its own request code.
		Intent loadIntent = Podcast36543_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra(
        		"com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT",
        		PendingIntent.getService(
        				context,
        				RequestCodes.next(),
        				loadIntent,
        				0));

		return intent;
	}
	
    /**
     * A new task is created on each call, cancelling the previous one; onStop cancels the latest.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        // A new AsyncTask is made each time because an AsyncTask instance can be executed only
        // once.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }
    
    /**
     * True only for a non-empty file name whose path from the cache service exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }
	
    /**
     * Runs in the background over every playlist row to bring cache entries in line with disk and
     * with the player. The result reports whether anything changed, and onPostExecute then
     * refreshes the list.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }
        
        @Override
		protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            
            // The field is copied to a final local, so a disconnect that nulls the field mid-loop
            // does not affect this pass.
            final AudioCacheService audioCacheService = Podcast36543.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // With no external storage, flagged entries are unflagged and downloaded entries
                // reset, as if their files were gone.
                boolean keepCachedFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                
                if (audioService != null) {
	                boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
	                // AudioItem.empty() stands in when the service is on another playlist, so
	                // isSameAs never matches a row below.
	                AudioItem currentTrackItem = isCurrentTrackPlaylist ?
	                		audioService.getCurrentItem() : AudioItem.empty();
	                		
	                int trackCount = playlist.size();

	                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem item = playlist.getItem(trackIndex);
	                    if (item != null) {
	                        String fromUri = item.uri;
	                        boolean hasCurrentTrack = item.isSameAs(currentTrackItem);
	                        
	                        // Only items the cache has a record for are checked; others keep their
	                        // state.
	                        if (audioCacheService.isSaved(fromUri)) {
	                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
	                            // A flagged entry whose file vanished, or whose storage is
	                            // unavailable, loses the flag.
	                            if (cacheItem.flagged) {
	                                if (!(keepCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName))) {
	                                    audioCacheService.setFlagged(fromUri, false);
	                                    changed = true;
	                                }
	                            }
	                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                // An unflagged DOWNLOADED entry is flagged if its file is
	                                // still there, otherwise reset to NONE; either way the list
	                                // needs a refresh.
	                                if (keepCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName)) {
	                                    // Downloaded to cache in previous session; file still exists
	                                    
	                                    audioCacheService.setFlagged(fromUri, true);
	                                }
	                                else {
	                                    audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
	                                }
	                                
	                                changed = true;
	                            }
	
	                            // Queued items start downloading when auto-download is on and they
	                            // are remote non-live files; rows left PLAYING or STREAMING that
	                            // are not the service's current track become STOPPED.
	                            CacheItem.CacheState state = cacheItem.state;
	                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
	                                if (item.isRemote() && !item.type.isLiveStream()) {
	                                    audioCacheService.downloadFile(item.uri, false);
	                                }
	                            }
	                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
	                                    && (!isCurrentTrackPlaylist || !hasCurrentTrack)) {
	                                audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
	                                changed = true;
	                            }
	                        }

	                        // The service's current track is set to STREAMING or PLAYING while
	                        // playing, or PAUSED while paused; in any other state it is left and
	                        // does not count as a change.
	                        if (isCurrentTrackPlaylist && hasCurrentTrack) {
	                            if (audioService.isPlaying()) {
	                                if (audioService.isStreaming()) {
	                                	audioCacheService.setState(
	                                                fromUri,
	                                                CacheItem.CacheState.STREAMING);
	                                }
	                                else {
		                                audioCacheService.setState(
		                                        fromUri,
		                                        CacheItem.CacheState.PLAYING);
	                                }
	                            }
	                            else if (audioService.isPaused()) {
	                                audioCacheService.setState(
	                                        fromUri,
	                                        CacheItem.CacheState.PAUSED);
	                            }
	                            else {
	                                continue;
	                            }
	                            
	                            changed = true;
	                        }
	                    }
	                }
	            }
                
	            else {
	                // Without the audio service only the flag and file reconciliation runs;
	                // playback states are left untouched.
	                int trackCount = playlist.size();
	                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem item = playlist.getItem(trackIndex);
	                    if (item != null) {
	                        String fromUri = item.uri;
	                        
	                        if (audioCacheService.isSaved(fromUri)) {
	                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
	                            // A flagged entry with its file present needs nothing and is
	                            // skipped; otherwise the flag is removed.
	                            if (cacheItem.flagged) {
	                                if (keepCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName)) {
	                                    continue;
	                                }
	                                
	                                audioCacheService.setFlagged(fromUri, false);
	                            }
	                            else {
	                                // Entries that are neither flagged nor DOWNLOADED are skipped.
	                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                                    continue;
	                                }
	                                
	                                if (keepCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName)) {
	                                	// Downloaded to cache in previous session; file still exists
	                                	
	                                    audioCacheService.setFlagged(fromUri, true);
	                                }
	                                else {
	                                    audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);	                                    	
	                                }
	                            }
	                            
	                            changed = true;
	                        }
	                    }
	                }
	            }
            }

            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            
            return changed;
        }

        @Override
        protected final void onCancelled() {}
        
        @Override
        protected final void onPostExecute(final Object obj) {
            // The task returns a Boolean, so this cast matches what doInBackground produces.
            Boolean changed = (Boolean) obj;

            // Cancelled runs, unchanged results and a missing list all skip the refresh.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: state changes refresh the list, a deletion of one of
     * this playlist's items shows a toast, a load of either cache file reruns the status pass, and
     * an error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            activatesService();
            String action = intent.getAction();
            
            // Any state change can alter icons or menu options on a row, so the whole list is
            // redrawn.
            if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// Refresh the UI with the new status
            	
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                	if (playlist != null) {
                		playlist.indexOf(fromUri);
                	}
                }
            }
            
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
            	// Tell user that a cached audio file has been deleted
            	
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if ((playlist != null) && (playlist.indexOf(fromUri) != -1)) {
                        Toast.makeText(
                                Podcast36543.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            
            else if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
            	// Run a task to update the status of all UI elements
            	
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (fileName != null) {
                    // Only the shared file and this screen's own file matter; loads of other cache
                    // files are ignored.
                    boolean caching = fileName.equals("audio_cache.dat") ||
                            fileName.equals(
                                    "Podcast36543_cache.dat");

                    if (caching) {
                	    startCacheStatusTask();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            
            else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
            	// Tell the user that the download has failed
            	
                String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                // Empty or missing messages are not shown.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast36543.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors player events in the list while the service plays this playlist: state changes
     * redraw rows, position changes move the seek bar, and error messages go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Ignoring broadcasts for other playlists keeps this list from showing another
            // screen's player state.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0, and formatMillis
                    // turns it into the label text.
                    int pos = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                else {
                    hasPlayerControls();
                }
            }
            
            else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            }
            
            else if (!"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a non-null message replaces the
                // status text.
                String statusText = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }

    /**
     * Called when an info lookup finishes. It clears the task and pending item right away, then on
     * the UI thread closes the progress dialog, fills the fields and opens the info dialog at
     * scroll 0.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            // Posting to the main-thread handler lets this be called from any thread.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            
                            fillTrackInfo(item, streamInfo);
                            
                            // A new dialog starts at the top rather than at a position saved from
                            // an earlier track.
                            trackInfoScrollY = 0;
                            
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }
    
    /**
     * Sets the dialog fields from the item and stream info. With real stream info the title gets
     * the stream title two line breaks below it, and a status block lists online state, listeners,
     * peak, maximum and bitrate. Artist, album and year are cleared, so their sections are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcastText;
        
        // The reference comparison with StreamInfo.empty() treats that shared empty instance like
        // null.
        if ((info != null) && (info != StreamInfo.empty())) {
            String labelEndl = System.getProperty("line.separator");
            
            // An empty stream title leaves the item title alone, with no trailing line breaks.
            trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + labelEndl + labelEndl +
                    info.getStreamTitle() : item.title);

            // Each status line is one string resource formatted with its integer; the lines are
            // joined by the system line separator.
            shoutcastText =
                getString(
                        info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        labelEndl + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                        labelEndl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                        labelEndl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                        labelEndl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener handles both buttons; the which argument tells OK from Cancel, and the cancel
     * listener covers back or outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looked up
     * again after onStop or playTrackAt cleared the reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Removes the spinner from the refresh item, if it exists, and clears the flag that would
     * otherwise bring it back in onCreateOptionsMenu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);    
        }
        
        progressActive = false;
    }
    
    /**
     * With the menu item present the spinner goes on now and progressActive becomes false; before
     * the menu exists progressActive becomes true so onCreateOptionsMenu shows the spinner once
     * the item is created.
     */
    private void showRefreshAction() {
        boolean gotItem = true;
        
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            gotItem = false;
        }
        
        progressActive = gotItem;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; read-only and unmounted states
     * return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null any
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
    	boolean newBadHtml = (url != null) && (!url.equals(lastBadHtml));
    	
    	return newBadHtml;
    }
    
    /**
     * Constant false; callers here use it as a statement and ignore the result.
     */
    private static boolean hasPlayerControls() {
        return false;
    }
    
    private static boolean showsNowPlayingText() {
        return false;
    }
    
    /**
     * Constant true; onServiceConnected and the cache receiver call it for no result.
     */
    private static boolean activatesService() {
        return true;
    }
    
    /**
     * The repeat mode given to each playlist arriving from the manager, so loaded and expanded
     * playlists start with repeat OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    private static boolean hasPlaylistControls() {
        return false;
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow the startService
     * call in setRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            
            if (!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
