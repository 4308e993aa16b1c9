/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete and share it. Playback runs in a bound AudioService, while an AudioCacheService
 * keeps downloads, per-URI states and saved positions. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them, so any
 * service reference may be null between those points and every use checks for it. The displayed
 * episode is the index currentTrack into playlist, and most checks compare it with the service's
 * playlist and track index to decide whether the service is on this episode. Service callbacks and
 * receivers feed into shared helpers such as showTrack, showStatus, updateMenuItems and
 * updateSeekBarFromService, which rebuild the controls, status line and menus from the current
 * service and cache state.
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

import com.meltania.juz30quran.AudioService.PlaybackState;
import com.meltania.juz30quran.CacheItem.CacheState;

import java.util.Date;

public class Podcast38523_Episode extends AndromoActivity {

    /**
     * Static switch shared by every instance. It gates the download, cancel and delete items in
     * onPrepareOptionsMenu and the two download items of the context menu; updateMenuItems does
     * not read it.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Position of this podcast among the app's activities. It is looked up once in onCreate and
     * used only to build the analytics category name in showTrack.
     */
    int themeIndex = -1;
    /**
     * Index of the displayed episode in playlist, with -1 meaning none yet. Only the restored
     * instance state and showTrack (when the item exists) assign it. It is saved under "Track" in
     * onSaveInstanceState.
     */
    private int currentTrack = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it as an action.
     */
    private boolean showShareOption = true;

    /**
     * Mode used by the play button and the context menu's play item. onStart replaces it with the
     * user's default from PodcastPreferences. The context menu's stream item always passes STREAM
     * instead.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * After onServiceConnected adopts the service's matching playlist, this is the same object the
     * AudioService holds, so its current index then follows the service.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * Set only once onServiceConnected has resolved a non-null service, and cleared on disconnect
     * and in onStop.
     */
    private boolean serviceBound;
    /**
     * Marks that bindService was already called. onStart then does not bind a second time, and
     * onStop still unbinds a connection that never completed.
     */
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service. Unlike the audio connection, cacheServiceBound is
     * set even when the binder yields no service.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private final Handler handler = new Handler();

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which every updater checks before touching them.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Shared by all instances. shouldShowAds asks it through isAllowed with the "none" key whether
     * ads appear on this screen.
     */
    private static AdGate accessChecker = new AdGate();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeEnabled() {
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast38523_activity_title);
    }

    /**
     * Wires the episode controls, buttons and context menus, restores the shown track and loads
     * the banner. The playlist is normally loaded later in onStart, so both track restores here
     * run only if playlist is already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast38523_activity_title);

        // The controls come from a ViewStub. If inflation yields no view, the stub is hidden
        // instead.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout instead of being
            // given a new one.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached. Each one, and the surrounding buttons
        // area, is registered for the context menu, so a long press opens the episode actions.
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast38523");
        }

        // The restored "Track" index is shown only if a playlist already exists. Otherwise onStart
        // shows it after loading the playlist, because currentTrack keeps the restored value.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                }
            }
        }

        // With a playlist but no restored track, the launch intent's TRACK_INDEX extra chooses the
        // episode, and the playlist is reloaded from Podcast38523_PlaylistManager first.
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38523_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to derive the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Reloads the banner into the same container after the base class has loaded its ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Makes trackIndex the displayed episode and refreshes every view from its AudioItem: title,
     * position, relative date, description, artist row, cache status, duration, saved progress,
     * menus and play/pause state. Without a playlist or an item at that index nothing changes, and
     * currentTrack keeps its old value.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrack = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                // Artist is always empty here, so the artist heading, line and text below are
                // always hidden on this screen.
                String artist = "";

                String dateSpan = "";
                // The date is shown relative to now at minute resolution with abbreviated units
                // and month, such as a span for two hours ago. A date DateParser cannot read is
                // shown as its raw text, and an empty date hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateSpan = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateSpan = audioItem.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView currentTrackTextView = (TextView) findViewById(R.id.track_text);
                String trackNumber = null;
                if (currentTrack != -1 && playlist != null) {
                    // currentTrack is zero based, so index 2 in a 10-item playlist passes 3 and 10
                    // to the x_of_y string.
                    trackNumber = getString(R.string.x_of_y, currentTrack + 1,
                            playlist.size());
                    if (currentTrackTextView != null) {
                        currentTrackTextView.setText(trackNumber);
                        currentTrackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currentTrackTextView != null) {
                        currentTrackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateSpan != null && dateSpan.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateSpan);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description falls back to the no_description string; an empty string
                    // is shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                String uri = audioItem.uri;
                // Shows the cached state of the URI. The download bar is then hidden unless the
                // cache reports this URI as DOWNLOADING, so a bar left over from the previous
                // episode disappears. With no cache service, getCacheStatus returns NONE and the
                // bar is hidden.
                refreshStatus(uri);
                CacheState cacheStatus = getCacheStatus(uri);
                if (cacheStatus != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds while the seek bar counts milliseconds. For 180 seconds
                // the total text comes from formatSeconds and the bar max becomes 180000. A zero
                // or negative duration leaves the previous total and max in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // The saved progress is applied after the new max is set, since a seek bar clamps
                // any progress to its max.
                restoreProgress(uri);

                // Menus and play/pause state are recomputed because whether the service is on this
                // episode depends on currentTrack, which has just changed.
                updateGotoMenuItem();
                updateMenuItems();
                syncPlaybackState();

                // analytics event - podcast episode: show track
                getString(R.string.Podcast38523_activity_title);
                // The event category includes the activity name resolved from themeIndex; the
                // episode title is the label.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Reuses this instance for a new launch. The intent is stored so later getIntent calls see it,
     * and the manager's current playlist replaces ours when present. A TRACK_INDEX other than -1
     * is shown at once, while -1 keeps the displayed episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast38523_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Serves the play button and, while playback is not running, the whole buttons area. It starts
     * the displayed episode in streamMode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            playTrack(streamMode);

            // analytics event - podcast episode: play
            getString(R.string.Podcast38523_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast38523");
        }
    }

    /**
     * Serves the pause button and, while playback is running, the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Acts only when the service is on the displayed episode. It marks that URI PAUSED in the
     * cache, then sends the PAUSE action to AudioService through startService.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }

            Intent serviceIntent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Starts the displayed episode according to where it lives. Local files and assets play at
     * once. A remote, non-live episode plays from the cache when cached, streams when mode is
     * STREAM, and otherwise is queued for download if canDownload allows. A live stream, an item
     * that is none of these kinds, or an invalid currentTrack leaves without any action.
     */
    private void playTrack(PlayerMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // The PLAY intents below carry only an index, so a bound service is first given this
            // playlist, player type 2 and the active flag.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(audioItem.uri)) {
                                // already in the cache, play it
                                Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                                // Each PLAY intent carries the seek bar position as SEEK_TO and
                                // stores it as the URI's cache progress. For example, a bar at
                                // 90000 sends 90000 milliseconds and saves the same value.
                                int seekTo = getSeekBarProgress();
                                intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                // Chooses the label: STREAMING only when the service's current
                                // item is this URI and it is streaming, otherwise PLAYING for the
                                // cached copy.
                                showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startPlaybackService(intent);
                                return;
                            }
                            if (mode == PlayerMode.STREAM) {
                                // stream without downloading
                                Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekBarProgress();
                                intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                // The reverse choice: PLAYING when the service is already on this
                                // URI playing a local copy, otherwise STREAMING.
                                showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
                                startPlaybackService(intent);
                                return;
                            }
                            // Download-first path, taken when mode is not STREAM. It applies only
                            // if the cache does not already list the URI as queued, downloading,
                            // downloaded or playing. The current bar position is stored first, and
                            // true is passed to downloadFile where the menu's plain download
                            // passes false.
                            if (canDownload(audioItem.uri)) {
                                // download the file first
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Requires external storage. A refused download start or
                                    // missing storage is reported with a long toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekBarProgress());
                                        if (!audioCacheService.downloadFile(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Remote episodes need the bound cache service even to stream, because
                            // its cached check comes first. Without it only a toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local file or asset: played directly from the bar position. Cache progress
                    // is updated only if the cache service is bound.
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekBarProgress();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    showStatus(CacheState.PLAYING);
                    startPlaybackService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioService with the intent so it keeps running apart from any binding, then binds
     * with the same intent if not yet bound. When already bound, the seek bar is refreshed from
     * the service at once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // already bound, refresh the seek bar
            updateSeekBarFromService();
        }
    }

    /**
     * Applies AudioService broadcasts to this screen. A state change counts only if it is for
     * player type 2 and for the playlist's current item while that item is the displayed episode.
     * Any other state change resets the seek bar, shows the play button and stops blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentItem != null) {
                    if (playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {
                        // stateString must name a PlaybackState constant, since Enum.valueOf
                        // throws for a null or unknown name.
                        PlaybackState state = PlaybackState.valueOf(stateString);
                        // Playing refreshes the bar and shows the cache state, falling back to
                        // PLAYING when the cache has NONE. Paused makes the current time blink.
                        // Stopped rewinds the bar and falls back to STOPPED, which showStatus
                        // renders as an empty line.
                        updatePlayPauseButtons(state == PlaybackState.Playing);
                        if (state == PlaybackState.Playing) {
                            updateSeekBarFromService();
                            stopBlink();

                            String uri = getCurrentUri();
                            CacheState status = statusOrDefault(uri, CacheState.PLAYING);
                            showStatus(status);
                        } else if (state == PlaybackState.Paused) {
                            startBlink();

                            showStatus(CacheState.PAUSED);
                        } else if (state == PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();

                            String uri = getCurrentUri();
                            CacheState status = statusOrDefault(uri, CacheState.STOPPED);
                            showStatus(status);
                        } else if (state == PlaybackState.Preparing) {
                            stopBlink();

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(currentTrack);
                                if (item != null && item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // The goto-track item may need to change once playback runs.
                        if (state == PlaybackState.Playing) {
                            updateGotoMenuItem();
                        }
                        return;
                    }
                }

                resetSeekBar();
                updatePlayPauseButtons(false);
                stopBlink();
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Positions are matched by file URI, not by index, so a position for another
                // episode is ignored. A match moves the bar, updates the time text and saves the
                // value as that URI's progress.
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if (isCurrentTrack(uri)) {
                    int currentPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, currentPosition);
                    }
                }
                return;
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // nothing to update
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int trackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
                // Follows the service to another track only while it plays our playlist and the
                // new index differs from the one shown.
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(intentAction)) {
                // The error label appears only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the surrounding buttons area at the matching
     * listener, so a tap anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reports downloader progress, cancellation and errors. It acts only on broadcasts whose
     * FROM_URI equals the displayed episode's URI, so a missing or empty URI, or one for another
     * episode, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        long downloadedBytes = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows the downloaded amount of the total
                        // and the bar shows both converted to progress units. The bar hides once
                        // the downloaded units reach the total. Without a total, only the
                        // downloaded amount is shown and the bar is left as it was.
                        if (totalBytes > 0) {
                            // we know how much data needs to be downloaded, show the progress

                            String status = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            int kb = TimeFormatter.toProgressUnits(downloadedBytes);
                            int totalkb = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalkb);
                                downloadProgress.setProgress(kb);
                                downloadProgress.setVisibility(kb < totalkb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // total size unknown
                            // just show the total amount downloaded

                            String status = TimeFormatter.formatProgress(context, downloadedBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        showStatus(CacheState.CANCELLED);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else
            if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent
                                .getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            showStatus(CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps the status, download bar and menus in step with cache events for the displayed URI.
     * LOADED is matched by cache file name instead, against the same two names the cache
     * connection passes to setCurrentFile and mergeAndDeleteFile.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast38523_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                // A finished download and a file already in the cache are both treated as
                // DOWNLOADED.
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheState.DOWNLOADED);

                        // If the service is on this episode, its live position is stored together
                        // with the state, so the saved progress matches playback. Otherwise only
                        // the state is set.
                        if (uri != null && audioCacheService != null && playlist != null) {
                            // save the current position
                            int currentPosition = -1;
                            if (isCurrentTrackPlaying()) {
                                // isCurrentTrackPlaying is true only with a bound service, so
                                // audioService is set here.
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                audioCacheService.setProgressAndState(uri, currentPosition, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(uri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // After a delete, the deleted message stays for 4.5 seconds. The status is then
                // recomputed: PLAYING or PAUSED from the service, otherwise the cache state. The
                // menus are refreshed because delete is offered only for cached files.
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showStatus(audioCacheService.getState(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getState(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast38523_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        showStatus(CacheState.CANCELLED);

                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            showStatus(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // STATUS_CHANGE carries the URI under FILE and the state under STATUS. STATUS must
                // name a CacheState constant, or valueOf throws.
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String statusString = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
                        if (statusString != null) {
                            CacheState status = CacheState.valueOf(statusString);
                            showStatus(status);

                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the AudioService from the binder and reconciles playlists. If the service has none,
     * ours is installed. If it holds the same one, we adopt its copy so both share one object. If
     * it holds another playlist that is preparing, playing or paused, that one is left in place;
     * otherwise ours replaces it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // serviceRef may yield null. The connection is then ignored and serviceBound stays
            // false.
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBarFromService();

            if (playlist != null) {
                boolean savePlaylist = true;

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service isn't using a playlist yet
                } else {
                    // service already has a playlist assigned
                    if (playlist.isSameAs(servicePlaylist)) {
                        // same playlist, use the service's copy
                        playlist = servicePlaylist;
                        savePlaylist = false;
                    } else {
                        if (servicePlaylist.state == PlaybackState.Preparing
                                || servicePlaylist.state == PlaybackState.Playing ||
                                    servicePlaylist.state == PlaybackState.Paused) {
                            // different playlist and audio is playing, don't replace currently playing playlist
                            savePlaylist = false;
                        }
                    }
                }

                if (savePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt because the goto-track item depends on the service's
                // playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When binding finds the service already paused on the displayed episode, the
                    // paused blink is started here as well.
                    if (playlist.getCurrentIndex() == currentTrack) {
                        if (audioService.playbackState == PlaybackState.Paused) {
                            // audio is paused, check if current track matches the track playing in the service
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted only for player
                // type 2. Its activityClassName must equal this class name, or this class name
                // must contain its classNameHint. Its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {

                    String activityClassName = getClass().getName();

                    if (activityClassName.equals(servicePlaylist.activityClassName) ||
                            activityClassName.contains(servicePlaylist.classNameHint)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only clears the reference and flag; the binding itself is released in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is available, it is given the cache file names and the displayed
     * episode's status and menus are refreshed. Saved progress is restored only when the audio
     * service is unbound, or is on another playlist or track, so a live position is not replaced
     * by a stored one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast38523_cache.dat");

                if (playlist != null) {
                    // refresh status and saved progress of the current track
                    AudioItem playlistItem = playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        refreshStatus(uri);

                        boolean restoreProgress = false;
                        if (audioService != null) {
                            boolean isPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == currentTrack) {
                                    isPlaying = true;
                                }
                            }
                            if (!isPlaying) {
                                restoreProgress = true;
                            }
                        } else {
                            restoreProgress = true;
                        }
                        if (restoreProgress) {
                            restoreProgress(uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Acts only when the time view has already been looked up. It leaves the time visible, since
     * the timer may stop on an invisible tick.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blink phase. The runnable shows the time when it is true, hides it when false, and flips it
     * on each tick.
     */
    private boolean blinkOn;

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentText != null) {
                if (blinkOn) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. The bar moves only when the service
     * is on the displayed track of our playlist, and positions of 0 or less show 0:00. The chain
     * ends when the service pauses or stops, or when onStop clears the seek bar or service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() ||
                        audioService.isPaused()) {

                    boolean updateProgress = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (audioService.currentTrackIndex == currentTrack) {
                            updateProgress = true;
                        }
                    }
                    if (updateProgress) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Goto-track is visible when the service plays our playlist, the playlist has a current index
     * and it differs from the displayed one. Download needs a remote, uncached item that
     * canDownload allows; cancel needs a queued or downloading one; delete needs a remote cached
     * one. All three are hidden without downloadsEnabled, the cache service or a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playbackRequested = playlist.isSameAs(audioService.getPlaylist());
                boolean isOnCurrentTrack = false;
                int currentPlaylistItem = playlist.getCurrentIndex();
                if (currentPlaylistItem != -1) {
                    // check if current track is displayed
                    if (currentPlaylistItem == currentTrack) {
                        isOnCurrentTrack = true;
                    }
                }

                boolean showGotoTrackMenu = (playbackRequested && currentPlaylistItem != -1 && !isOnCurrentTrack);
                gotoTrackMenuItem.setVisible(showGotoTrackMenu);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem playlistItem = playlist.getItem(currentTrack);
            boolean enableMenu = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(uri);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(enableMenu && canDownload(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(enableMenu && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(uri));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Items may be absent from the inflated menu, leaving the field null, which every later
        // use checks.
        this.gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);

        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        // Share is pinned as an always-shown action with the share icon.
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The result comes from the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A toast reports a missing current track (-1)
            // or a missing playlist instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentPlaylistItem = playlist.getCurrentIndex();
                    if (currentPlaylistItem != -1) {
                        showTrack(currentPlaylistItem);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Downloads without autoplay, through the bound service when there is one.
                // Otherwise AudioCacheService is started with a DOWNLOAD intent, FROM_URI and
                // AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling works only through a bound cache service; otherwise the item does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // isPlaylistActive is true only with a bound service. The service seeks to 0 and
                // the playlist's current item gets saved progress 0; the visible bar is reset only
                // if the service is on the displayed episode.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // getSeekBar also caches the view in seekBar, so the field is set on the next
                    // line.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds title, then artist, album and date in parentheses with absent parts left
                // out, then the URI. For example, title "Ep 1" with album "B" and a parsed date
                // gives "Ep 1 (B, date) uri". With none of the three there are no parentheses.
                String shareText = "";
                String appName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        shareText = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;

                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }

                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        // Dates are shown as an abbreviated calendar date; a date
                                        // DateParser cannot read is left out.
                                        shareText += ", " + DateUtils.formatDateTime(this,
                                                publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;

                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this,
                                                publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    shareText += DateUtils.formatDateTime(this,
                                            publishDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }

                        shareText += " " + currentItem.uri;
                    }
                    // The episode text replaces the app title only when a playlist exists. Either
                    // one then fills the listening_to string sent as plain text through
                    // ACTION_SEND.
                    appName = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
                startActivity(intent);
                return true;
            case R.id.stop:
                // STOP is sent only while the service plays our playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base back handling.
        finish();
        super.onBackPressed();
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
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling a view of a destroyed activity.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * True when a bound service holds a playlist isSameAs ours, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    active = true;
                }
            }
        }
        return active;
    }

    /**
     * Also requires the service's currentTrackIndex to equal the displayed index. The service's
     * playback state is not checked, so a paused or stopped service on this track counts as well.
     */
    private boolean isCurrentTrackPlaying() {
        boolean playbackRequested = false;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (audioService.currentTrackIndex == currentTrack) {
                playbackRequested = true;
            }
        }

        return playbackRequested;
    }

    private boolean isOnCurrentTrack() {
        // Compares the playlist's own current index and does not consult the service.
        return (playlist != null && playlist.getCurrentIndex() == currentTrack);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as "Track" in onCreate.
        outState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist from Podcast38523_PlaylistManager if none is set. It shows the saved
     * track or the intent's TRACK_INDEX and reads the default play mode. It then binds the
     * services, registers receivers and syncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38523_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with a START intent but not started. It lives through the
        // binding until a PLAY intent starts it in startPlaybackService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT raising its priority
        // along with this client's. If it is still bound from an earlier start, the two cache file
        // calls are repeated instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast38523_cache.dat");
        }

        // register the receivers here; they are removed in onStop()
        if (audioReceiver == null) {
            // Each receiver is created only when null, and onStop clears them, so each start and
            // stop cycle registers each once with the LocalBroadcastManager.
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Before the service connects this only locates the bar. onServiceConnected calls it again
        // once the service exists.
        updateSeekBarFromService();
    }

    private void updateSeekBarFromService() {
        // Always looks the bar up again, then acts only with a bound service. If the service is
        // prepared and on the displayed track of our playlist, max and position come from it in
        // milliseconds, the total time is shown and polling starts while it plays. Otherwise the
        // bar shows the cache's saved progress, or 0.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playbackRequested = false;
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == currentTrack) {
                    playbackRequested = true;
                }
            }

            if (audioService.isPrepared() && playbackRequested) {
                int length = audioService.getDuration();
                seekBar.setMax(length);
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A zero or negative length shows 0:00 as the total.
                if (length > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(length));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }
                if (audioCacheService != null && audioItem != null) {
                    int currentPosition = audioCacheService.getProgress(audioItem.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or item, the bar is zeroed but the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                    // Only user drags count. The service seeks only if it is on the displayed
                    // track; in every case the value becomes the URI's saved progress, which the
                    // next PLAY intent sends as SEEK_TO.
                    if (fromTouch && audioService != null) {
                        boolean playbackRequested = false;
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == currentTrack) {
                                playbackRequested = true;
                            }
                        }

                        if (playbackRequested) {
                            audioService.seekTo(value);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(value));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), value);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar arg0) {
                }
            });

            // The pause button shows only when the service is playing and is on this episode.
            updatePlayPauseButtons(audioService.isPlaying() && playbackRequested);
        }
    }

    @Override
    public void onStop() {
        // The cache save is requested while audioCacheService is still set, before the unbinding
        // below clears it.
        super.onStop();

        // request a cache save
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds when binding completed or was only requested, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared views are looked up again by the lazy helpers. A null seek bar also ends the
        // progressUpdater chain.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 keeps the current colors. Any other value is stored and applied to the
     * controls and the header. The foreground goes to applyThemeColor, where -1 means it is
     * derived from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (backgroundLayout != null) {
                backgroundLayout.setBackgroundColor(this.backgroundColor);
            }
            backgroundLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (backgroundLayout != null) {
                backgroundLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    private int backgroundColor;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Resolves the tint and applies it to the play and pause icons, where SRC_IN paints their
     * shape in the tint, and to the time, status, track and date texts. With -1 and a toolbar
     * theme attribute of 0, the previous tintColor is reused.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                tintColor = themeColor;
            }
        } else {
            tintColor = themeColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * Adds the item only when its id is not yet present, so building the menu again does not
     * duplicate entries.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem playlistItem = playlist.getItem(currentTrack);

            // This branch covers remote episodes not yet cached; the other branch covers cached,
            // local and asset episodes.
            if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the cache already reports streaming, downloading,
                // downloaded, playing or paused for the URI.
                boolean enableStreamButton = true;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getState(uri);
                    if (status == CacheState.STREAMING ||
                            status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED ||
                            status == CacheState.PLAYING || status == CacheState.PAUSED) {
                        enableStreamButton = false;
                    }
                }
                if (enableStreamButton) {
                    addMenuItemIfMissing(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the condition is decided
                // before audioService is touched and Play is always offered.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() ||
                            !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() ||
                            !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the bar is past zero, even if nothing plays; its handler
            // then acts only for an active playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached URI, whichever branch above ran.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that return skip the analytics event at the end. Those that break (11 with an item, 14
     * and 15) fall through and log a play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerMode context;
        switch (item.getItemId()) {
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, so it carries the current playlist and track.
                        int nextRequestCode = RequestCodes.next();

                        PendingIntent autoPlayIntent = Podcast38523.createPlayPendingIntent(this, playlist, currentTrack,
                                audioItem.title, nextRequestCode);

                        if (audioCacheService != null) {
                            // The bound service receives the autoplay intent through
                            // startDownload. Otherwise the DOWNLOAD intent carries AUTOPLAY true
                            // and the same pending intent.
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Forces streaming regardless of the default mode.
                context = PlayerMode.STREAM;
                playTrack(context);
                break;
            case 15:
                // Plays in the user's default mode, like the play button.
                context = streamMode;
                playTrack(context);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // analytics event - podcast episode: play
        getString(R.string.Podcast38523_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast38523");
        return true;
    }

    /**
     * Returns the cache state unless it is NONE or no cache service is bound. For example, a
     * DOWNLOADED URI shows DOWNLOADED where the caller would default to PLAYING.
     */
    private CacheState statusOrDefault(String uri, CacheState defaultStatus) {
        CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getState(uri);
        } else {
            status = CacheState.NONE;
        }
        if (status != CacheState.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from getLabel.
     */
    private void showStatus(CacheState status) {
        if (statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * False without a cache service, or when the URI is already queued, downloading, downloaded or
     * playing.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getState(uri);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(uri) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getState(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        }
        return CacheState.NONE;
    }

    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(uri));
        }
    }

    /**
     * Nothing happens without a cache service. A saved position of 0 or less, or no seek bar,
     * resets the bar and shows 0:00.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(uri);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekBarProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Changes visibility and invalidates the menu only when the wanted state differs from the
     * current one.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackMenuItem != null) {
            boolean visible = gotoTrackMenuItem.isVisible();
            boolean showGotoTrackMenu = audioService != null && currentTrack != -1 && isPlaylistActive()
                    && !isOnCurrentTrack();
            if (visible != showGotoTrackMenu) {
                gotoTrackMenuItem.setVisible(showGotoTrackMenu);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Mirrors onPrepareOptionsMenu but compares against current visibility and invalidates only on
     * a change. Here the cancel item uses isDownloading, so a merely queued download does not show
     * it, while onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem playlistItem = playlist.getItem(currentTrack);
            boolean enableMenu = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(uri);

            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean showMenu = enableMenu && canDownload(uri);
                if (visible != showMenu) {
                    downloadMenuItem.setVisible(showMenu);
                    menuChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean showMenu = enableMenu && isDownloading(uri);
                if (visible != showMenu) {
                    cancelDownloadMenuItem.setVisible(showMenu);
                    menuChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean showMenu = playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(uri);
                if (visible != showMenu) {
                    deleteMenuItem.setVisible(showMenu);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the state straight from the service and applies the same mapping as the STATE_CHANGED
     * handler. When the service is on another track, it shows the play button and stops blinking;
     * with no service, nothing changes.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBarFromService();
                stopBlink();

                String uri = getCurrentUri();
                CacheState status = statusOrDefault(uri, CacheState.PLAYING);
                showStatus(status);
            } else if (state == PlaybackState.Paused) {
                startBlink();

                showStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();

                String uri = getCurrentUri();
                CacheState status = statusOrDefault(uri, CacheState.STOPPED);
                showStatus(status);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private String getCurrentUri() {
        // Returns "" when there is no playlist or item. Broadcast matching uses equals against
        // this value, and isCurrentTrack rejects empty strings.
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    private boolean isCurrentTrack(String uri) {
        return ((uri != null && uri.length() > 0 && uri.equals(getCurrentUri())));
    }

    /**
     * View references are filled lazily by the helpers below. onStop clears statusText and seekBar
     * so they are looked up again.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private void setStatusMessage(String status) {
        if (statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Zeroes the bar and shows 0:00 but leaves the max unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Looks the bar up once and caches it in seekBar for later direct field use.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

}
