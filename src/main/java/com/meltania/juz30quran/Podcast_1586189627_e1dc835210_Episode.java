/*
 * Shows one podcast episode from the playlist held by
 * Podcast_1586189627_e1dc835210_PlaylistManager, with play and pause controls, a seek bar,
 * download status, and menus to stream, download, cancel, delete, rewind, stop and share it.
 * onStart binds AudioService for playback and AudioCacheService for downloads and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. showTrack is the central path: it sets trackIndex, fills the views, reads cache
 * status and the stored position, then refreshes the menus and the player state. Most decisions
 * compare the shared playlist with the service's playlist, and trackIndex with the service's
 * current index, to tell whether the shown episode is the one the service holds.
 */
package com.meltania.juz30quran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1586189627_e1dc835210_Episode extends AndromoActivity {

    /**
     * Static, so every instance shares it; nothing shown here changes it from true. It gates the
     * download entries in both the context menu and the options menu.
     */
    private static boolean cacheOptionsEnabled = true;

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from
     * AppUtils.getActivityIndex, and showTrack uses it to name the activity in its analytics
     * event.
     */
    int themeIndex = -1;

    /**
     * Last background color passed to applyColors that was not -1; it paints the controls and
     * episode header backgrounds.
     */
    private int accentColor;
    /**
     * Tint for the play and pause icons and the text views; applyTheme replaces it with the
     * toolbar theme's text color, or with the foreground color it is given.
     */
    private int themeColor = -536870913;
    
    /**
     * Episodes this screen pages through. It may be swapped for the service's own instance so that
     * its current index and state follow the service.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 when none. It is written only by showTrack
     * and by restoring the "Track" key in onCreate.
     */
    private int trackIndex = -1;
    
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean showShareOption = true;

    /**
     * Defaults to STREAM and is reloaded from PodcastPreferences in each onStart. playTrack uses
     * it to choose, for a remote episode that is not cached, between streaming at once and
     * downloading first.
     */
    private PlayerMode playerMode = PlayerMode.STREAM; 
    
    private AudioService audioService;
    /**
     * True only after the connection delivered a non-null service, and reset on disconnect or in
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called, so a second onStart while the connection is still pending
     * does not bind again, and so onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBindRequested;
    /**
     * Reconciles this screen's playlist with the one the service already holds, then refreshes the
     * seek bar, the menu and the blink state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get the service reference
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference that may already be cleared; in that case the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;
            serviceBound = true;


            // Runs first so the seek bar and play or pause buttons reflect the service's position
            // before the playlist checks below.
            refreshSeekBar();

            // Three cases: an empty service gets this playlist with player type 2; an equal
            // playlist is adopted so both share one instance; a different playlist replaces the
            // service's only when it is not preparing, playing or paused, so running playback is
            // not cut off.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen puts in every START and PLAY intent
                    // and checks in getPlayerType and the STATE_CHANGED broadcast.
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Share the service's instance so that getCurrentIndex and state
                    // follow the service instead of a separate copy.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current-track item depends on audioService, which has only now become
                // available.
                supportInvalidateOptionsMenu();
                
                // If the shown episode is the playlist's current one and the service is paused on
                // that same item, the elapsed time starts blinking. For example, with trackIndex
                // 3, current index 3 and the service paused on that item, startBlinking runs.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own yet, the screen adopts the service's playlist only
                // when its player type is 2 and the playlist records this class, either as
                // activityClassName or through classNameHint contained in the class name.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = Podcast_1586189627_e1dc835210_Episode.this.getClass().getName();
                    // Show the service's current track when its playlist belongs to this activity
                    if (className2.equals(servicePlaylist.activityClassName) ||
                            className2.contains(servicePlaylist.classNameHint)) {
                        playlist = servicePlaylist;
                        // Shows whichever track the service is on, so reopening the screen lands
                        // on the episode that is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }   
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBindRequested is left set, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
            audioService = null;
        }
    };
    
    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * Same meaning as serviceBound, for the cache service connection.
     */
    private boolean cacheServiceBound;
    /**
     * Same role as serviceBindRequested: stops a second bind while one is pending and makes onStop
     * unbind.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Prepares the cache files, then shows the cached status and stored position of the episode on
     * screen and updates the download menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get the service reference
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The same two cache-file calls that onStart makes when already bound; on the
                // first start the service is only available here, after the bind completes.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast_1586189627_e1dc835210_cache.dat");
                

                // Cache status and stored position can only be read once this service is
                // connected, so the display done in showTrack is repeated here.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        // When the playback service is on this very track, the seek bar follows
                        // the service through refreshSeekBar and the progress updater instead of
                        // the stored cache position.
                        boolean isServicePlaylist = false;
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex) {
                            isServicePlaylist = true;
                        }

                        if (!isServicePlaylist) {
                            updateDownloadProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on the cache service that
                    // just connected.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Prefers the cache's own state for the URI and falls back only when there is no cache service
     * or it reports NONE. For example, fallback PLAYING with a cache state of DOWNLOADED yields
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveStatus(String fromUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(fromUri);
        }
        if (status != CacheItem.CacheState.NONE) return status;
        return fallback;
    }

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every user checks them
     * for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The views below are looked up lazily on first use; onStop clears statusTextView and seekBar
     * so the next use looks them up again.
     */
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Flipped on every blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean blinkVisible;
    
    /**
     * Used by the cache receiver to restore the real status 4500 ms after showing the deleted
     * message.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the elapsed-time view; ticks do nothing until that view has been looked
     * up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }        
    });

    /**
     * Bound to the play button and, when not playing, to the whole controls area through
     * updateControls.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays with the preferred mode, then records a Play analytics event for this podcast.
            playTrack(Podcast_1586189627_e1dc835210_Episode.this.playerMode);
            getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586189627_e1dc835210");
        }
    }

    /**
     * Bound to the pause button and, while playing, to the controls area.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }   
    
    /**
     * Adds the entry only when no item with that id is in the menu yet, so the same id is never
     * listed twice. Items go in group 0 with order 0, so the order of calls sets the order shown.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemResId) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null) {
            menu.add(0, menuItemId, 0, menuItemResId);
        }
    }

    /**
     * Static and shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AdGate featureGate = new AdGate();

    @Override
    protected final boolean shouldShowAds() {
        return featureGate.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        // Must contain the music_controls stub, the buttons, seekbar, time, status and text views
        // that the rest of this class looks up by id.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final boolean isHomeEnabled() {
        return true;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
    }

    @Override
    public final void loadAds() {
        // Loads whatever the base class loads, then a banner into contentAdLayout.
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which uses it to register the receivers; these broadcasts stay
        // inside the app process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(
                this);

        setActivityTitle(R.string.Podcast_1586189627_e1dc835210_activity_title);

        // Replaces the stub with the episode_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout. If inflation gives nothing, the stub is
        // hidden.
        ViewStub podcastControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (podcastControlsStub != null) {
            podcastControlsStub.setLayoutResource(R.layout.episode_controls);
            podcastControlsStub.setInflatedId(View.NO_ID);
            View podcastControls = podcastControlsStub.inflate();
            if (podcastControls == null) {
                podcastControlsStub.setVisibility(View.GONE);
            }
        }

        // Long-pressing the play button, pause button or controls area opens the context menu
        // built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = (View) findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Looked up only once; a value other than -1 is kept across calls.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast_1586189627_e1dc835210");
        }

        // Restore the last displayed item
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without "Track" selects
            // the first episode.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With no restored track, the episode comes from the TRACK_INDEX extra of the launching
        // intent, -1 when absent; showTrack ignores an index with no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex2 = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = 
                        Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex2);
            }
        }

        // Load advertisement(s)
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTheme take the tint from the toolbar theme instead of a given color.
        applyTheme(-1);
    }

    /**
     * Builds the entries from the current state: a remote episode not in the cache gets download,
     * cancel, stream, pause and stop as they apply, others get play, pause and stop; rewind
     * appears when the seek bar is past 0 and delete when the file is cached. Nothing is added
     * unless both the cache service and the playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(getCurrentUri())) {
                // Download entries need the cache flag and a state other than queued, downloading,
                // downloaded or playing.
                if (cacheOptionsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);                    
                }
                
                // Streaming is offered only when the episode is not already streaming,
                // downloading, downloaded, playing or paused; for example DOWNLOADING hides it,
                // while NONE or QUEUED keep it.
                CacheItem.CacheState status = getDownloadStatus(getCurrentUri());
                boolean streamDisabled =
                        status == CacheItem.CacheState.STREAMING ||
                        status == CacheItem.CacheState.DOWNLOADING ||
                        status == CacheItem.CacheState.DOWNLOADED ||
                        status == CacheItem.CacheState.PLAYING ||
                        status == CacheItem.CacheState.PAUSED;
                
                if (!streamDisabled) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this track and actually playing; stop also
                // accepts the paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With no service, isPlayingCurrentTrack returns false, so the first test is
                // already true and the service is never called; play is always offered here.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewinding only makes sense once the position is past the start.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            
            if (this.audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item ids match those given to addMenuItem. Cases that return true skip the code after the
     * switch; those that break, namely stream, play and a started download-and-play, go on to
     * record the Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code gives this PendingIntent its own identity, so it is
                        // not matched to an earlier play intent for another episode.
                        int lastRequestCode = RequestCodes.next();

                        // This pending intent lets the cache start playback of this track once the
                        // download completes.
                        PendingIntent intent = Podcast_1586189627_e1dc835210.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, lastRequestCode);

                        if (this.audioCacheService != null) {
                            // When bound, the download starts directly; otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the play intent so the
                            // service can start and act on its own.
                            audioCacheService.startDownload(getCurrentUri(), false, true, intent);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());

                            serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", intent);

                            startService(serviceIntent);            
                        }
                        // Leaves the switch, so the Play event after it is recorded; with no
                        // playlist or no item the method returns true at once.
                        break;
                    }
                }
                return true;
            }
        case 12:
            {
                // Plain download with no autoplay, by direct call when bound or by a DOWNLOAD
                // intent with AUTOPLAY false otherwise.
                if (this.audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());

                    serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);

                    startService(serviceIntent);            
                }
            }
            return true;

        case 13:
            {
                if (this.audioCacheService != null) {
                    // Cancelling needs the bound service; without it nothing is sent.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            return true;

        case 14:
            {
                // Streams even when the preferred mode would download first.
                playTrack(PlayerMode.STREAM);
            }
            break;

        case 15:
            {
                // Uses the preferred mode, like the play button.
                playTrack(Podcast_1586189627_e1dc835210_Episode.this.playerMode);
            }
            break;

        case 16:
            {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
            }
            return true;

        case 17:
            {
                // Stopping only applies when the service holds this screen's playlist; the STOP
                // action goes to the service as an intent.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;

        case 18:
            {
                // Rewinds the service and the stored cache position of the playlist's current item
                // to 0; the seek bar is reset only when the service is on the episode shown.
                if (isPlayingPlaylist()) {
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            return true;
            
        case 19:
            {
                if (this.audioCacheService != null) {
                    // Deletes the cached file, by direct call when bound or by a DELETE intent
                    // carrying the URI otherwise.
                    this.audioCacheService.deleteFile(getCurrentUri());
                }
                else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break, so each of them is counted as a play.
        getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586189627_e1dc835210");
        return true;
    }

    /**
     * Adopts the new intent and the manager's latest playlist, keeping the old one when the
     * manager returns null. A TRACK_INDEX of -1 or none leaves the shown episode unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex2 = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex2 != -1) {
                showTrack(trackIndex2);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the blink ticks so they do not keep firing once the screen is destroyed.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate to reopen the same episode after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist and track come first so the services and receivers that connect
     * next have an episode to compare against.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1586189627_e1dc835210_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex2;

            // An index already set, by restore or an earlier showTrack, wins over the intent
            // extra, so returning to the screen keeps the episode last shown.
            if (this.trackIndex != -1) {
                trackIndex2 = this.trackIndex;
                showTrack(trackIndex2);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex2 = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex2 != -1) {
                        showTrack(trackIndex2);
                    }
                }
            }
        }

        // Read on every start so a change made in the preferences screen applies when the user
        // returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with player type 2 is only bound here, not started; binding with
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            // The cache service is both started and bound, so as a started service it keeps
            // running after onStop unbinds it.
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);       
        }
        else {
            // Already bound means no new connection callback will fire, so the cache-file setup
            // done there is repeated here.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.mergeAndDeleteFile("Podcast_1586189627_e1dc835210_cache.dat");
            }
        }

        // Receives playback state, position, track, now-playing text and error broadcasts from
        // AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registers the AudioServiceReceiver and its intent filters
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives download progress, completion, cancellation and error broadcasts from the file
        // downloader.
        if (downloaderReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            filter2.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            filter2.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            filter2.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registers the FileDownloaderReceiver and its intent filters
                localBroadcastManager.registerReceiver(downloaderReceiver, filter2);
            }
        }

        // Receives cache events: file loaded, downloading, downloaded or already cached, deleted,
        // cancelled, error and state changes.
        if (cacheReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter3.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Registers the AudioCacheServiceReceiver and its intent filters
                localBroadcastManager.registerReceiver(cacheReceiver, filter3);
            }
        }

        // Only fills the bar when a playback service is already bound; on a first start that work
        // happens in the connection callback instead.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the service reference is dropped below; the service may still be
        // null here.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whether the connection arrived or is still pending, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Unregistering here pairs with the registration in onStart, so no update reaches a
        // stopped screen.
        if (audioReceiver != null) {
            // Unregisters the AudioServiceReceiver. It's no longer in effect.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            // Unregisters the FileDownloaderReceiver. It's no longer in effect.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            // Unregisters the AudioCacheServiceReceiver. It's no longer in effect.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on next use, after the screen has restarted.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items so onPrepareOptionsMenu and
     * updateDownloadMenuItems can toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        
        this.deleteItem = menu.findItem(R.id.delete);
        
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays pinned to the action bar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * A background of -1 leaves the layout backgrounds untouched; the foreground color is passed
     * on to applyTheme, where -1 means the toolbar theme color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.accentColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.accentColor);
            }
        }

        applyTheme(foregroundColor);
    }

    /**
     * With -1 the tint comes from the text color of the toolbar_theme attribute; a resource id of
     * 0 means the attribute is not set, and the previous themeColor stays. The tint is then
     * applied to the icons and to every text view on the episode panel.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.themeColor = newColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        TextView statusTextView2 = (TextView) findViewById(R.id.status_text);
        if (statusTextView2 != null) {
            statusTextView2.setTextColor(themeColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }

        TextView publishDateTextView = (TextView) findViewById(R.id.date_text);
        if (publishDateTextView != null) {
            publishDateTextView.setTextColor(themeColor);
        }
    }

    /**
     * Every handled item returns true after the switch; unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
        case R.id.cancel_download:
            {
                if (this.audioCacheService != null) {
                    // Cancelling needs the bound service; without it nothing is sent.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            break;
        case R.id.delete:
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentUri());
                }
                else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
            }
            break;
        case R.id.download:
            {
                // Same download without autoplay as the context-menu entry, by direct call or by a
                // DOWNLOAD intent.
                if (this.audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());

                    serviceIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);

                    startService(serviceIntent);            
                }
            }
            break;

        case R.id.goto_current_track:
            {
                // -1 means no error; a current index of -1 or a missing playlist shows a long
                // toast instead of moving.
                int errorStringId = -1;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        errorStringId = R.string.no_current_track;
                    }
                }
                else {
                    errorStringId = R.string.error_no_playlist;
                }

                if (errorStringId != -1) {
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.preferences:
            {
                // Opens the preferences screen, whose default play mode is read again in onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;
        case R.id.rewind:
            {
                // Same rewind as the context-menu entry: service to 0, stored position to 0, and
                // the bar reset only when the service is on this episode.
                if (isPlayingPlaylist()) {
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;
        case R.id.share:
            {
                // Builds "title (artist, album, date) uri", keeping only the parts present. For
                // example, title "Ep 1" with artist "A", album "B" and no date becomes "Ep 1 (A,
                // B)" followed by a space and the URI.
                String episodeName = "";

                String title = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDateString = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPublishDate = publishDateString != null && publishDateString.length() > 0;

                        if (hasArtist || hasAlbum || hasPublishDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPublishDate) {
                                    // A date that DateParser cannot parse is left out of the
                                    // shared text instead of being shown raw.
                                    Date publishDate = DateParser.parse(publishDateString);
                                    if (publishDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasPublishDate) {
                                    Date publishDate = DateParser.parse(publishDateString);
                                    if (publishDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasPublishDate) {
                                Date publishDate = DateParser.parse(publishDateString);
                                if (publishDate != null) {
                                    title += DateUtils.formatDateTime(this, publishDate.getTime(), 
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        episodeName = title + " " + audioItem.uri;
                    }
                    title = episodeName;
                }

                // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The listening_to string wraps the built title.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                startActivity(intent);
            }
            break;
        case R.id.stop:
            // Stopping sends the STOP action only when the service holds this screen's playlist.
            if (isPlayingPlaylist()) {
                intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The go-to item shows only when the service plays this playlist, has a current index, and
     * that index differs from the one shown; for example, current 4 while showing 2 shows it, and
     * current 2 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (isPlayingPlaylist && currentTrack != -1 && currentTrack != trackIndex) {
                    gotoCurrentTrackItem.setVisible(true);
                }
                else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for a remote, uncached episode whose state allows downloading; cancel for
        // one that is queued or downloading; delete for a cached one. Without the cache flag,
        // service or playlist all three are hidden.
        if (cacheOptionsEnabled && this.audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(uri);
            
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(this.audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "" when no episode is shown; isCurrentTrack and the receivers reject empty URIs, so
     * "" never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Unlike onPrepareOptionsMenu, this compares trackIndex with the playlist's own current index,
     * which follows the service only when both share one playlist instance.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem == null) return;

        boolean visible = gotoCurrentTrackItem.isVisible();
        boolean visible2 = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrackSelected();
        // The menu is rebuilt only when visibility actually changes, avoiding a rebuild on every
        // call.
        if (visible != visible2) {
            gotoCurrentTrackItem.setVisible(visible2);
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentTrack(String fromUri) {
        // Null or empty URIs never match, even when no episode is shown and getCurrentUri also
        // returns "".
        if (fromUri == null || fromUri.length() <= 0) return false;

        String currentUri = getCurrentUri();
        return fromUri.equals(currentUri);
    }

    /**
     * True when the service holds an equal playlist and its current index is the shown track; the
     * service may be playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && 
                playlist.isSameAs(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Reads the current index from this screen's playlist object, not from the service.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without the cache service or when the state is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; every other state, NONE included, allows a download.
     */
    private boolean isDownloadable(String uri) {
        if (this.audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getState(uri);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED ||
                status == CacheItem.CacheState.PLAYING) return false;
        return true;
    }

    /**
     * Drives the cancel entry in the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getState(uri);
        return status == CacheItem.CacheState.QUEUED || 
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Counts only an active download, not a queued one.
     */
    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) return false;
        return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Looked up on first use and kept afterwards.
     */
    private ProgressBar getDownloadProgressBar() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        return downloadProgressBar;
    }

    private void hideDownloadProgress() {
        if (getDownloadProgressBar() != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The cache progress is a stored playback position in milliseconds. A value of 0 or less
     * resets the bar to 0; without the cache service the bar is left as it is.
     */
    private void updateDownloadProgress(String uri) {
        // -1 stands for no cache service, so the else branch below leaves the bar alone in that
        // case. For example, a stored 90000 moves the bar to 90000 and shows that time through
        // formatMillis.
        int progress = -1;

        if (this.audioCacheService != null) {
            progress = audioCacheService.getProgress(uri);
        }

        if (progress > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
        else if (this.audioCacheService != null) {
            resetProgress();
        }
    }

    /**
     * Without the cache service the status text is left as it is.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(uri);
            showStatus(status);
        }
    }

    /**
     * An index with no item returns before anything changes, so trackIndex and the views keep the
     * previous episode.
     */
    private void showTrack(int trackIndex2) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex2);
            if (audioItem == null) return;

            this.trackIndex = trackIndex2;

            String webUri = audioItem.uri;
            String title = audioItem.title;
            String description = audioItem.description;
            int playLength = audioItem.duration;
            String publishDateString = audioItem.date;
            String publishedOn = "";
            // A parsed date shows as relative time to the minute with abbreviated month and units;
            // a string DateParser cannot read is shown as it came.
            if (publishDateString != null && publishDateString.length() > 0) {
                Date publishDate = DateParser.parse(publishDateString);
                Date now = new Date();
                if (publishDate != null) {
                    publishedOn = DateUtils.getRelativeTimeSpanString(
                            publishDate.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                }
                else {
                    publishedOn = publishDateString;
                }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(title);
            }

            TextView trackTextView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {                
                // The count is 1-based: trackIndex 0 in a playlist of 12 gives x_of_y the values 1
                // and 12.
                String itemOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackTextView != null) {
                    trackTextView.setText(itemOf);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView publishDateTextView = (TextView) findViewById(R.id.date_text);
            if (publishedOn != null && publishedOn.length() > 0) {
                if (publishDateTextView != null) {
                    publishDateTextView.setText(publishedOn);
                    publishDateTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (publishDateTextView != null) {
                    publishDateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
                // Only a null description gets the no_description text; an empty one is shown
                // empty.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionView.setText(description);
            }

            TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistNamesView = (TextView) findViewById(R.id.artist_text);
            String artistNames = "";

            if (artistNames.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistNamesView != null) {
                    artistNamesView.setText(artistNames);
                    artistNamesView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistNamesView != null) {
                    artistNamesView.setVisibility(View.GONE);
                }
            }

            // Status is set from the cache first; syncPlayerState at the end may replace it with
            // the playback state.
            refreshStatus(webUri);

            // The download bar stays only while this episode is downloading; without the cache
            // service the state is NONE and the bar is hidden.
            if (getDownloadStatus(webUri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Duration is in seconds while the seek bar works in milliseconds like the service
            // positions; 300 seconds gives a maximum of 300000. A duration of 0 or less leaves the
            // previous maximum and total time.
            if (playLength > 0) {
                setTotalTime(TimeFormatter.formatSeconds(playLength));

                if (getSeekBar() != null) {
                    seekBar.setMax(playLength * 1000);
                }
            }

            // Restores the stored position before the menus and player state are refreshed.
            updateDownloadProgress(webUri);

            updateGotoMenuItem();
            updateDownloadMenuItems();            

            // Show the play status of the newly selected track
            syncPlayerState();

            getString(R.string.Podcast_1586189627_e1dc835210_activity_title);
            // The analytics category names the activity through its theme index.
            Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.themeIndex) + ")", "Show Track", title);
        }    
    }

    /**
     * NONE without the cache service, otherwise the cache's state for the URI.
     */
    private CacheItem.CacheState getDownloadStatus(String uri) {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;

        if (this.audioCacheService != null) {
            cacheStatus = audioCacheService.getState(uri);
        }

        return cacheStatus;
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    private void showStatus(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(status.getLabel(Podcast_1586189627_e1dc835210_Episode.this));
            }
        }
    }

    /**
     * Free text for errors, buffering and download progress, bypassing the state labels.
     */
    private void setStatusText(String statusText) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }        
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * 0 when there is no seek bar; playTrack passes this as SEEK_TO and stores it as the cache
     * position.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    // Blinks the elapsed time while playback is paused
    private void startBlinking() {
        // Starts the timer whose ticks toggle the elapsed time.
        if (this.blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time visible so a blink does not stop it in the hidden phase; nothing happens
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both the bar and the time text back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call and works only with a bound service. When the
     * service is prepared and on this track, the bar takes its duration and position and the
     * updater starts if playing; otherwise it shows the cached position. It then installs the seek
     * listener and sets the buttons.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isAudioService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isAudioService && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                // The service reports duration and position in milliseconds, the same unit as the
                // seek bar.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalDuration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second position updater, which keeps rescheduling itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Away from the playing track, the bar shows the position stored for this episode,
                // so it resumes from there when played.
                if (this.audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or item, the bar goes to 0 and the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }

            // Installing the listener on each call replaces the previous one, so there is one
            // listener at a time.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                    // Only user drags seek; the program's own setProgress calls do not feed back
                    // into the service. The service is moved only when on this track, but the
                    // position is always stored, so a later play starts from it through
                    // getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isAudioService = playlist != null && playlist.isSameAs(audioService.getPlaylist());

                        if (isAudioService &&
                                audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar2) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar2) {
                }
            });

            // Pause shows only while the service is playing this very track.
            updateControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Like onPrepareOptionsMenu, but cancel is shown only during an active download, and the menu
     * is rebuilt only when some visibility really changed.
     */
    private void updateDownloadMenuItems() {
        boolean invalidated = false;
        if (this.audioCacheService != null && playlist != null) {

            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(uri);

            if (downloadItem != null && downloadItem.isVisible() != (isDownloadable && isDownloadable(uri))) { 
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
                invalidated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible() != (isDownloadable && isDownloading(uri))) { 
                cancelDownloadItem.setVisible(isDownloadable && isDownloading(uri));
                invalidated = true;
            }

            if (deleteItem != null && deleteItem.isVisible() != this.audioCacheService.isCached(getCurrentUri())) {
                deleteItem.setVisible(this.audioCacheService.isCached(getCurrentUri()));
                invalidated = true;
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) { 
                downloadItem.setVisible(false);
                invalidated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { 
                cancelDownloadItem.setVisible(false);
                invalidated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) { 
                deleteItem.setVisible(false);
                invalidated = true;
            }
        }

        if (invalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Posted on the seek bar every 1000 ms. It updates the bar only when the service is on the
     * shown track, and reschedules only while playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Keeps the seek bar in sync and reschedules itself while playing
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isAudioService = playlist != null && playlist.isSameAs(audioService.getPlaylist());

                boolean isCurrentTrack = isAudioService && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(itsSelf, 1000);
                }
            }
        }

        // Holds this runnable so run can post itself again.
        Runnable itsSelf = this;
    };            

    /**
     * Needs a valid track index. Hands the playlist to the service first so the TRACK_INDEX in the
     * PLAY intent refers to this playlist. Assets and local files play at once; a remote episode
     * plays if cached, streams when the mode is STREAM, and otherwise downloads first with its
     * position stored.
     */
    private void playTrack(PlayerMode playerMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

                    // Playback starts where the seek bar stands, and that position is also stored
                    // for the episode.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    // The status is shown at once, before the service reports its own state.
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    showStatus(status);

                    startAndBindAudio(intent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (this.audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(item.uri, seekTo);
                            }

                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            // The file is cached, but if the service is already streaming this
                            // same episode the status says STREAMING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            showStatus(status);

                            startAndBindAudio(intent);
                        }
                        else {
                            // Streams without caching, carrying the same TRACK_INDEX, PLAYER_TYPE
                            // and SEEK_TO extras as local playback.
                            if (playerMode == PlayerMode.STREAM) {
                                Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(item.uri, seekTo);
                                }

                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                // If the service is already playing this episode from a local
                                // file, the status says PLAYING instead.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                showStatus(status);

                                startAndBindAudio(intent);
                            }
                            else if (isDownloadable(item.uri)) {
                                String httpUri = item.uri;

                                if (httpUri != null && httpUri.length() > 0) {
                                    // Downloading first needs external storage; without it a toast
                                    // is shown and nothing starts.
                                    if (!StorageUtils.isExternalStorageAvailable()) {
                                        Toast.makeText(Podcast_1586189627_e1dc835210_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        if (this.audioCacheService != null) {
                                            // Stores the current bar position so playback after
                                            // the download can start from it.
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                        }

                                        // A false result means the download could not be started,
                                        // and the user gets a toast.
                                        if (!audioCacheService.downloadFile(httpUri, true)) {
                                            Toast.makeText(Podcast_1586189627_e1dc835210_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starting keeps the service alive after this screen unbinds. When not bound yet, it binds and
     * the connection callback refreshes the bar; when already bound no callback will come, so the
     * bar is refreshed now.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if (serviceBound == false) {
            this.serviceBindRequested = true;
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Acts only when the service is on the shown track; the cache entry is marked PAUSED before
     * the PAUSE action is sent.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentTrack = audioService != null && playlist != null && 
                playlist.isSameAs(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex;

        if (isPlayingCurrentTrack) {
            if (this.audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            startService(new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));            
        }
    }
    
    /**
     * true shows pause and makes a tap on the controls area pause; false shows play and makes the
     * tap play.
     */
    private void updateControls(boolean show) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsView == null) {
            controlsView = (View) findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(show ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the service's current state to the screen, the way the STATE_CHANGED broadcast does.
     * When the service is on another track, the screen goes idle; without a service nothing
     * changes.
     */
    private void syncPlayerState() {
        if (this.audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updateControls(false);
                stopBlinking();
                return;
            }
            boolean show = this.audioService.isPlaying();
            updateControls(show);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();

                // PLAYING unless the cache reports a state of its own for this URI.
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                status = resolveStatus(getCurrentUri(), status);
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // On stop the position returns to the start and the status shows the cache state
                // when it has one.
                resetProgress();
                stopBlinking();

                CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                status = resolveStatus(getCurrentUri(), status);
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Show buffering for remote audio that is not in the cache
                    if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
                        setStatusText(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Every branch except LOADED acts only when the URI in the broadcast equals the shown
     * episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Reacts only to the two cache file names this screen works with.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1586189627_e1dc835210_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A finished or already cached download hides the bar, refreshes the menus and
                    // shows DOWNLOADED.
                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                    showStatus(status);

                    // Store the playback position together with the downloaded state
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int currentPosition = -1;
                        if (audioService != null && isPlayingCurrentTrack()) {
                            currentPosition = audioService.getPosition();
                        }

                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndState(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms, then gives way to the real status:
                    // playing or paused from the service, otherwise the cache state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                CacheItem.CacheState status;

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        status = CacheItem.CacheState.PLAYING;
                                        showStatus(status);
                                    }
                                    else if (audioService.isPaused()) {
                                        status = CacheItem.CacheState.PAUSED;
                                        showStatus(status);
                                    }
                                    else if (audioCacheService != null) {
                                        status = audioCacheService.getState(getCurrentUri());
                                        showStatus(status);
                                    }
                                }
                                else if (audioCacheService != null) {
                                    status = audioCacheService.getState(getCurrentUri());
                                    showStatus(status);
                                }

                                updateDownloadMenuItems();
                            }                           
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1586189627_e1dc835210_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A cancelled download shows CANCELLED and refreshes the menus.
                    CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
                    showStatus(status);

                    updateDownloadMenuItems();
                }
            }

            else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    // A message from the service is shown inside error_message; without one the
                    // ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                        showStatus(status);
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the URI under FILE, not FROM_URI.
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
                    if (status != null) {
                        // STATUS holds the name of a CacheState constant; valueOf throws
                        // IllegalArgumentException for a name that is not one.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);

                        showStatus(cacheState);

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown episode's URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long totalBytesDownloaded = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0L);
                    long contentLength = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0L);
                    // With a known length, the text shows bytes done out of total, and the bar is
                    // set in progress units and hidden once progress reaches the total. With a
                    // length of 0 only the downloaded amount is shown.
                    if (contentLength > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                totalBytesDownloaded, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressUnits(totalBytesDownloaded);
                        int total = TimeFormatter.toProgressUnits(contentLength);
                        if (getDownloadProgressBar() != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormatter.formatProgress(context,
                                totalBytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
                    showStatus(status);

                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }

            else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                        showStatus(status);
                    }

                    // After an error the bar is hidden, whether or not a message came with it.
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
        }                   
    }

    /**
     * Follows playback broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");

                // Defaults to 0 when the extra is missing, so such broadcasts never count as this
                // screen's player.
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

                boolean isAudioService = false;
                boolean isRightItem = false;
                // Acts only when the player type is 2, the playlist's current index is the shown
                // track, and the broadcast item equals the playlist's current item. For example,
                // the service playing track 5 while track 2 is shown falls to the else branch.
                if (playerType == 2 && playlist != null && item != null) {
                    isAudioService = playlist.getCurrentIndex() == trackIndex;
                    isRightItem = item.isSameAs(playlist.getCurrentItem());
                }

                if (isAudioService && isRightItem) {
                    // STATE holds the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    boolean show = state == AudioService.PlaybackState.Playing;
                    
                    updateControls(show);

                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();

                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        status = resolveStatus(getCurrentUri(), status);
                        showStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        showStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                        status = resolveStatus(getCurrentUri(), status);
                        showStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            // Show buffering for remote audio that is not in the cache
                            if (item2 != null && item2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item2.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }                   

                    // Playing may make the service's current track differ from the shown one, so
                    // the go-to item is checked again.
                    if (AudioService.PlaybackState.valueOf(extra) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    // A state change for some other track or player makes this screen idle: bar at
                    // the start, play button shown, no blinking.
                    resetProgress();
                    
                    updateControls(false);
                    stopBlinking();
                }
            }
            else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                // The FILE extra must equal the shown episode's URI; the position then updates the
                // bar and is stored in the cache.
                if (isCurrentTrack(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (Podcast_1586189627_e1dc835210_Episode.this.audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            }
            else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing on this screen shows the now-playing text
            }
            else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it holds this playlist and the
                // new index differs from the one shown.
                int trackIndex2 = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
                // The service moved to another track of this playlist, and the screen follows it.
                if (trackIndex2 != trackIndex && isPlayingPlaylist()) {
                    showTrack(trackIndex2);
                }
            }
            else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }   
    }
}
