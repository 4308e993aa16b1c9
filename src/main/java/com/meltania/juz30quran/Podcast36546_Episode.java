/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stop, rewind,
 * download, cancel, delete and share it. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions in onStart, and releases both in onStop.
 * Between those calls, three local broadcast receivers keep the screen in step with the services.
 * showTrack is the central refresh: it fills the views for currentTrack, then updates the cache
 * status, saved progress, menus and play buttons. User actions reach the services either as direct
 * calls when bound, or as service intents when the cache service is not bound.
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

public class Podcast36546_Episode extends AndromoActivity {

    /**
     * Bound to the looper of the thread that constructs the activity; it is used only to delay the
     * status refresh that follows a DELETED broadcast.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Shared by every method here. It is filled from Podcast36546_PlaylistManager in onStart or
     * onNewIntent, or taken from the audio service when the service already holds this activity's
     * playlist.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none. Only showTrack assigns it, and
     * only when the index resolves to an item. onSaveInstanceState stores it under "Track".
     */
    private int currentTrack = -1;
    /**
     * Captured in onCreateOptionsMenu and null until then; updateGotoMenu and onPrepareOptionsMenu
     * check for null before touching it.
     */
    private MenuItem gotoTrackItem;

    private boolean showShareItem = true;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Two flags per service: the "requested" flag is set just before bindService, and the
     * "connected" flag is set in onServiceConnected. onStart binds only when both are false, which
     * prevents a second bind while one is pending.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Same pairing as the audio flags. cacheService stays null until the connection callback runs,
     * so every cache call in this class is guarded against null.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;

    private View buttonsView;

    private LocalBroadcastManager broadcastManager;

    /**
     * Lazily resolved in onCreate through AppUtils.getActivityIndex; showTrack uses it to build
     * the analytics category name.
     */
    int preferenceId = -1;

    /**
     * Set only when applyColors receives a primary color other than 0xFFFFFFFF; otherwise the
     * layout's own backgrounds stay.
     */
    private int highlightColor;
    /**
     * Starting tint for the play and pause icons and the time, status, track and date texts, until
     * applyTint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Static, so it applies to every instance. When false, onCreateContextMenu and
     * onPrepareOptionsMenu leave out the download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode. The play button and context
     * item 15 pass it to startPlayback, while context item 14 always forces STREAM.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * Kept as fields so updatePlayButtons can swap buttonsView's click handler between the same
     * two instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected final boolean isHomeEnabled() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast36546_activity_title);
    }

    /**
     * Ads are shown exactly when the shared AdGate allows this activity for the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        if (!accessChecker.isAllowed(this, "none")) {
            return false;
        }

        return true;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A primary of 0xFFFFFFFF leaves the control and header backgrounds untouched. The dark value
     * always goes on to applyTint, where the same white value means "use the toolbar theme's text
     * color".
     */
    @Override
    protected final void applyColors(int primary, int dark) {
        if (primary != 0xFFFFFFFF) {
            highlightColor = primary;
            LinearLayout mediaPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaPlayer != null) {
                mediaPlayer.setBackgroundColor(highlightColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(highlightColor);
            }
        }

        applyTint(dark);
    }

    /**
     * Resolves tintColor and then applies it to the two icons and five text views that exist. If
     * the theme attribute resolves to 0, tintColor keeps its previous value, which is 0xDFFFFFFF
     * on the first call.
     */
    private void applyTint(int color) {
        if (color == 0xFFFFFFFF) {
            // No explicit color: take it from the toolbar theme
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            tintColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color, so the glyph is drawn
            // fully in tintColor.
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView bigDateText = (TextView) findViewById(R.id.date_text);
        if (bigDateText != null) {
            bigDateText.setTextColor(tintColor);
        }
    }

    @Override
    public void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
     * Download and delete actions work even when the cache service is unbound, by starting
     * AudioCacheService with an intent that carries the same data.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Download and play: a PendingIntent built by Podcast36546.buildPlayPendingIntent for
            // this playlist and track is handed to the cache service, together with the autoplay
            // flag, so that playback can start once the file arrives.
            case 11:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        String title = track.title;
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast36546.buildPlayPendingIntent(this, playlist, currentTrack, title, requestCode);
                        // Bound path and intent path carry the same request: the DOWNLOAD action
                        // with FROM_URI, AUTOPLAY true and the play PendingIntent as
                        // AUTOPLAY_INTENT.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
                            intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getString(R.string.Podcast36546_activity_title);
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36546");
                    }

                } else {
                    // Without a playlist the selection is still reported as handled, so the menu
                    // closes without the superclass seeing it.
                    result = true;
                }
                break;

            // Download only: the same DOWNLOAD request as item 11, but with AUTOPLAY false and no
            // play intent.
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }

                result = true;
                break;

            // Cancel works only through a bound cache service; there is no intent fallback, so
            // nothing happens when the service is unbound.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                result = true;
                break;

            // Stream forces PlayerMode.STREAM whatever the saved preference, so an uncached remote
            // episode plays without being downloaded first.
            case 14:
                startPlayback(PlayerMode.STREAM);
                getString(R.string.Podcast36546_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36546");
                break;

            case 15:
                startPlayback(playerMode);
                getString(R.string.Podcast36546_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36546");
                break;

            // Pausing is limited to the case where the shown track is the one the service plays;
            // pausing another track of the same playlist is ignored.
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                result = true;
                break;

            // Stop needs only the service to hold this playlist, even when it plays a different
            // track of it.
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            // isPlaylistPlaying is true only when audioService is non-null, so seekTo is reached
            // only with a bound service. The saved progress is zeroed for the playlist's current
            // item, and the seek bar is reset only when that item is the one on screen.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                result = true;
                break;

            case 19:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Inflates the player controls, wires the buttons to the click listeners and the context menu,
     * and keeps any saved track index. The playlist itself is loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast36546_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Passing -1, which is View.NO_ID, makes the inflated root keep the id from
            // episode_controls instead of taking the stub's id.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Tapping runs the click listener; a long press opens the menu built in
            // onCreateContextMenu. buttonsView gets its click handler later, from
            // updatePlayButtons.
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

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (preferenceId == -1) {
            preferenceId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36546");
        }

        if (savedInstanceState != null) {
            // The index written by onSaveInstanceState is put back into currentTrack; onStart then
            // prefers it over the intent's TRACK_INDEX when it shows a track.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast36546_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is the same int as 0xFFFFFFFF, so applyTint takes the toolbar-theme branch here.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Entries are added only
     * when both the cache service and the playlist are present; otherwise the menu has only its
     * header. addContextItem skips ids that are already present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(currentTrack);
            // Remote and not cached. Example: state QUEUED makes canDownload false and
            // isQueuedOrDownloading true, so only Cancel is offered among the download items, and
            // Stream is also added because isCacheEmpty does not exclude QUEUED.
            if (track != null && track.isRemote() && !cacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String currentUri = getCurrentUri();
                if (isCacheEmpty(currentUri)) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause appears only while the service is playing this exact track; Stop also
                // appears while it is paused on this track.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service isCurrentPlaying() is false, so the || stops before
                // audioService is used, and Play is always offered.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addContextItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addContextItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addContextItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only after the seek bar has moved from 0, whether from playback or
            // from a restored saved position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, local or remote, regardless of which branch
            // above ran.
            if (cacheService.isCached(getCurrentUri())) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items whose visibility changes at run time; onPrepareOptionsMenu and
     * the update helpers toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        boolean shareButton = showShareItem;
        // When sharing is enabled, the share item is forced into the action bar with the share
        // icon; otherwise it is removed from the menu entirely.
        if (shareButton) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The inflated menu is passed to the superclass's createOptionsMenu, and its result
        // decides whether the menu is shown.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling a view of a destroyed activity.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles a relaunch of this activity. setIntent makes later getIntent calls, such as the one
     * in onStart, see the new TRACK_INDEX. The playlist is replaced only when the manager has one
     * loaded, and an index of -1 leaves the screen as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast36546_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Options-menu versions of the download, cancel, delete, rewind and stop actions behave the
     * same as the matching context-menu cases. The menu also adds jumping to the playing track,
     * opening preferences and sharing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                    startService(intent);
                }

                result = true;
                break;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                result = true;
                break;

            // Jumps to the playlist's own current index. A toast is shown instead when that index
            // is -1 or no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;

            case R.id.preferences:
                Intent settings = new Intent(this, PodcastPreferences.class);
                startActivity(settings);
                result = true;
                break;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                result = true;
                break;

            // Builds the shared sentence. Example: title "Ep 1", artist "A", empty album and a
            // parsable date give "Ep 1 (A, formatted date) " followed by the track uri; with only
            // album "B" it gives "Ep 1 (B) uri". Without a playlist, the activity title is shared
            // instead.
            case R.id.share:
                String shareText = "";
                String titleText = getTitle().toString();

                String trackName = "";
                String artistName = "";
                String albumName = "";
                String dateValue = "";

                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        trackName = track.title;
                        artistName = track.artist;
                        albumName = track.album;
                        dateValue = track.date;

                        boolean haveArtistName = (artistName != null) && (artistName.length() > 0);
                        boolean haveAlbumName = (albumName != null) && (albumName.length() > 0);
                        boolean haveDate = (dateValue != null) && (dateValue.length() > 0);

                        String itemDescription = trackName;

                        if (haveArtistName || haveAlbumName || haveDate) {
                            String details = " (";

                            if (haveArtistName) {
                                details = details + artistName;

                                if (haveAlbumName) {
                                    details = details + ", " + albumName;
                                }

                                if (haveDate) {
                                    // A date that DateParser cannot parse is left out; the parts
                                    // before it still appear.
                                    Date date = DateParser.parse(dateValue);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (haveAlbumName) {
                                details = details + albumName;

                                if (haveDate) {
                                    Date date = DateParser.parse(dateValue);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (haveDate) {
                                Date date = DateParser.parse(dateValue);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }

                            details = details + ")";

                            itemDescription = trackName + details;
                        }

                        shareText = itemDescription + " " + track.uri;
                    }

                    // Whenever a playlist is loaded, the composed track text replaces the activity
                    // title as the shared value.
                    titleText = shareText;
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The chosen text is placed inside the listening_to string resource and sent as a
                // plain-text ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the options menu is shown. "Go to current track" is visible only when the
     * service holds this playlist, that playlist has a current index, and the index differs from
     * the one shown. The download items depend on the cache state of the shown episode, and all
     * three are hidden when downloads are off, the cache is unbound or no playlist is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrent && (current != -1) && (current != currentTrack));
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            boolean shouldDownload = false;

            final String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(currentTrack);
            // A download is considered only for a remote item that is not yet cached; local files
            // never show download or cancel.
            if (track != null && track.isRemote() && !cacheService.isCached(currentUri)) {
                shouldDownload = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(shouldDownload && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(shouldDownload && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(currentUri));
            }
        } else {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved; the playlist is reloaded from
        // Podcast36546_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist, shows the track, reads the play-mode preference, binds both services and
     * registers the three receivers. The binds are asynchronous, so the connection callbacks later
     * refresh the seek bar, cache state and menus once the services arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36546_PlaylistManager.getLoadedPlaylist();
        }

        // The index already held in currentTrack, from saved state or an earlier start, wins over
        // the intent's TRACK_INDEX.
        int trackIndex = -1;
        if (playlist != null) {
            if (currentTrack != -1) {
                trackIndex = currentTrack;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);

                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, with BIND_AUTO_CREATE creating it if
        // needed. PLAY requests started through startAndBindAudio are what start it.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast36546_cache.dat");
        }

        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and sets it back to null, so each start/stop pair registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
            filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // At this point audioService is usually still null because binding has not completed, so
        // only the seek bar view is looked up; the audio connection callback calls updateSeekBar
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the reference is dropped below; cacheService may already be
        // null here.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding happens for any bind that was requested. Clearing the flags lets the next
        // onStart bind again.
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes them be looked up again. Because progressUpdater
        // checks seekBar for null, a pending update does nothing after onStop and does not
        // reschedule itself.
        statusText = null;
        seekBar = null;
    }

    /**
     * When the shown track is the one the prepared service plays, the seek bar shows the service's
     * duration and position in milliseconds and polls every 1000 ms while playing. Otherwise it
     * shows the position saved in the cache for this track. The user-drag listener is installed
     * each time, and the buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaying = isCurrentPlaying();
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int playerPosition = audioService.getPosition();
                // A zero or negative position shows 0:00 instead of a formatted time.
                if (playerPosition > 0) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTime(TimeFormatter.formatMillis(playerPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int playerDuration = audioService.getDuration();
                setTotalTime(playerDuration > 0 ? TimeFormatter.formatMillis(playerDuration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrack);
                }

                // In this branch the seek bar maximum is not changed; it keeps the value showTrack
                // set from item.duration seconds times 1000.
                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act. The service is seeked only when this track is
                    // current, but the cache always stores the new position, so a later play
                    // starts from it through getSeekPosition.
                    if (fromUser && (audioService != null)) {
                        boolean isPlaying = isCurrentPlaying();
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // isPlaying is the isCurrentPlaying result taken at the start of this block, so pause
            // shows only when this exact track is playing.
            updatePlayButtons(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Compares with the playlist's own current index, not the service's, so it works without a
     * bound service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    /**
     * Stricter than isPlaylistPlaying: the service's currentTrackIndex must also equal the track
     * on screen.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrack);
        }

        return result;
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent is sent, so the status label is
     * right before the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrack);
            if (isCurrentlyPlaying) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUri(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Needs a valid currentTrack. Local files and assets play directly. A remote, non-live item
     * plays directly if cached, streams in STREAM mode, and is otherwise downloaded. Items for
     * which isLiveStream() is true match neither branch here.
     */
    private void startPlayback(PlayerMode playerMode) {
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // The service gets this playlist and player type before the PLAY intent, so the
                // TRACK_INDEX in that intent refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            int startTrack = currentTrack;
            AudioItem item = playlist.getItem(startTrack);
            if (item != null) {
                String uri = item.uri;
                boolean isLocalFile = item.isLocalFile();
                boolean isPodcastFile = item.isAsset();
                boolean isExternalFile = item.isLiveStream();
                boolean isStreamable = item.isRemote();

                int seekPosition = 0;

                if (isLocalFile || isPodcastFile) {
                    Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                    // The start point is the seek bar's progress, which holds a restored or
                    // dragged position. Writing it back to the cache keeps both in agreement; for
                    // example, a bar at 90000 sends SEEK_TO 90000 and saves 90000.
                    seekPosition = getSeekPosition();
                    intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    CacheState status = CacheState.PLAYING;
                    showCacheState(status);
                    startAndBindAudio(intent);
                } else if (!isExternalFile && isStreamable) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // The status shows STREAMING only when the service is already on this
                            // track and streaming it; otherwise the cached file is reported as
                            // PLAYING.
                            CacheState status = (audioService != null
                                    && isCurrentTrackUri(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                            showCacheState(status);
                            startAndBindAudio(intent);
                        } else if (playerMode == PlayerMode.STREAM) {
                            Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // The reverse test: PLAYING only when the service already plays this
                            // track from a local copy, otherwise STREAMING.
                            CacheState status = (audioService != null
                                    && isCurrentTrackUri(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal()) ? CacheState.PLAYING : CacheState.STREAMING;
                            showCacheState(status);
                            startAndBindAudio(intent);
                        } else if (canDownload(uri)) {
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    seekPosition = getSeekPosition();
                                    cacheService.setProgress(item.uri, seekPosition);
                                    if (!cacheService.downloadFile(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points buttonsView's click at the action of the
     * visible button.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The same PLAY intent both starts and binds the service. When already connected, the seek bar
     * is refreshed at once; otherwise onServiceConnected refreshes it after the bind.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack. The broadcast handlers
     * reject empty uris before comparing, so a broadcast never matches an empty current uri.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                uri = item.uri;
            }
        }

        return uri;
    }

    /**
     * False when the cache is unbound or the file is already queued, downloading, downloaded or
     * playing; every other state, including NONE, allows a download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getState(uri);
        boolean canDownload = (status != CacheState.QUEUED)
                && (status != CacheState.DOWNLOADING)
                && (status != CacheState.DOWNLOADED)
                && (status != CacheState.PLAYING);
        return canDownload;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getState(uri);
        boolean isQueuedOrDownloading = (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
        return isQueuedOrDownloading;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED file is not counted.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getState(uri);
        boolean isDownloading = (status == CacheState.DOWNLOADING);
        return isDownloading;
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String uri) {
        CacheState status = CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getState(uri);
        }
        return status;
    }

    /**
     * False when the cache is unbound, so the Stream item is not offered then; otherwise true for
     * any state other than the five listed.
     */
    private boolean isCacheEmpty(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getState(uri);
        boolean isCacheEmpty = (status != CacheState.STREAMING)
                && (status != CacheState.DOWNLOADING)
                && (status != CacheState.DOWNLOADED)
                && (status != CacheState.PLAYING)
                && (status != CacheState.PAUSED);
        return isCacheEmpty;
    }

    /**
     * Null or empty uris never match, even when no track is shown and getCurrentUri also returns
     * "".
     */
    private boolean isCurrentTrackUri(String uri) {
        String currentUri = getCurrentUri();
        return (uri != null) && (uri.length() > 0) && (uri.equals(currentUri));
    }

    /**
     * The view is looked up lazily because onStop clears statusText.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Lazily finds the seek bar. Callers test the return value and then use the seekBar field
     * directly, which this call has just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * The menu is invalidated only when the computed visibility differs from the current one, so
     * frequent broadcasts do not rebuild it each time.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean newVisibility = ((audioService != null) && (currentTrack != -1)
                    && isPlaylistPlaying()
                    && !isCurrentTrack());
            if (isVisible != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except that Cancel is shown only for DOWNLOADING, while
     * onPrepareOptionsMenu also accepts QUEUED. Delete here also requires a remote item. Changes
     * are collected and the menu is invalidated at most once.
     */
    private void updateMenuItems() {
        boolean needInvalidate = false;

        if (cacheService != null && playlist != null) {
            boolean shouldDownload = false;

            final String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(currentTrack);
            if (track != null && track.isRemote()) {
                boolean isCached = cacheService.isCached(currentUri);
                if (!isCached) {
                    shouldDownload = true;
                }
            }

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean canDownload = shouldDownload && canDownload(currentUri);
                if (isVisible != canDownload) {
                    downloadItem.setVisible(canDownload);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean isDownloading = shouldDownload && isDownloading(currentUri);
                if (isVisible != isDownloading) {
                    cancelDownloadItem.setVisible(isDownloading);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean deleteVisibility = track != null && track.isRemote() && cacheService.isCached(currentUri);
                if (isVisible != deleteVisibility) {
                    deleteItem.setVisible(deleteVisibility);
                    needInvalidate = true;
                }
            }
        } else {
            boolean isVisible = downloadItem != null && downloadItem.isVisible();
            if (isVisible) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }

            isVisible = cancelDownloadItem != null && cancelDownloadItem.isVisible();
            if (isVisible) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }

            isVisible = deleteItem != null && deleteItem.isVisible();
            if (isVisible) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void refreshCacheState(String uri) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(uri);
            showCacheState(state);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label from
     * getLabel.
     */
    private void showCacheState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String text;
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                text = state.getLabel(this);
            } else {
                text = "";
            }
            statusText.setText(text);
        }
    }

    /**
     * A saved position above 0 is shown on the bar and the time text; otherwise the display is
     * reset to 0:00. Nothing happens when the cache is unbound.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Adds the item in group 0 with order 0 only when no item with that id is present yet.
     */
    private static void addContextItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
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
     * Maps a broadcast playback state onto the buttons, the blink and the status. Example: Paused
     * starts the blink and shows the PAUSED label. Preparing shows the buffering text only for a
     * remote file that is not cached, and returns without changing the cache status.
     */
    private void onPlayerStateChanged(AudioService.PlaybackState state) {
        updatePlayButtons(state == AudioService.PlaybackState.Playing);
        CacheState cacheState;

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();

            // While playing, the cache's own state wins over PLAYING unless it is NONE; a
            // downloaded episode therefore still shows its DOWNLOADED label.
            cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
        } else if (state == PlaybackState.Paused) {
            startBlink();

            cacheState = CacheState.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem currentTrackItem = playlist.getItem(currentTrack);
                if (currentTrackItem != null) {
                    boolean isStreamable = currentTrackItem.isRemote();
                    if (isStreamable && (cacheService == null || !cacheService.isCached(currentTrackItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }

        showCacheState(cacheState);
    }

    /**
     * Same mapping as onPlayerStateChanged, but it reads the state from the bound service. It
     * first resets the buttons and stops the blink when the service is not on this track.
     */
    private void updatePlayerState() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayButtons(false);
                stopBlink();
                return;
            }
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheState cacheState;

            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                startBlink();
                cacheState = CacheState.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentTrackItem = playlist.getItem(currentTrack);
                    if (currentTrackItem != null) {
                        boolean isStreamable = currentTrackItem.isRemote();
                        if (isStreamable && (cacheService == null || !cacheService.isCached(currentTrackItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }

            showCacheState(cacheState);
        }
    }

    /**
     * Resets the bar and the time text but leaves the cache's saved progress unchanged.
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

    private void startBlink() {
        BlinkTimer blinker = this.blinker;
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the time text visible, so a blink stopped in its hidden phase does not leave it
     * invisible.
     */
    private void stopBlink() {
        BlinkTimer blinker = this.blinker;
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: with the cache unbound, the state is NONE, so the default passed in, such as
     * PLAYING, is returned.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultState) {
        CacheState state = cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
        if (state == CacheState.NONE) {
            return defaultState;
        }
        return state;
    }

    /**
     * Refreshes the screen for trackIndex. An index with no item leaves currentTrack and the views
     * unchanged. After the text fields, it updates the cache status, the progress bar, the seek
     * bar range and position, both menus and the player state, then records an analytics event.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrack = trackIndex;

                String title = item.title;
                String description = item.description;

                String artist = "";

                String bigDate = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parsable date is shown relative to now; a date that cannot be parsed
                        // is shown as its raw string.
                        bigDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        bigDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);

                if (currentTrack != -1 && playlist != null) {
                    // Shown 1-based: index 0 of a 12-item playlist gives 1 and 12 to the x_of_y
                    // string.
                    String trackLabel = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView bigDateText = (TextView) findViewById(R.id.date_text);

                if (bigDate != null && bigDate.length() > 0) {
                    if (bigDateText != null) {
                        bigDateText.setText(bigDate);
                        bigDateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bigDateText != null) {
                        bigDateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                refreshCacheState(item.uri);

                CacheState state = getCacheState(item.uri);
                // The download bar stays visible only while this episode is downloading; its
                // progress broadcasts show it again as needed.
                if (state != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                int totalTime = 0;
                if (item.duration > 0) {
                    totalTime = item.duration;
                    setTotalTime(TimeFormatter.formatSeconds(totalTime));
                    if (getSeekBar() != null) {
                        // item.duration is in seconds and the bar works in milliseconds, like the
                        // service positions: 300 gives a maximum of 300000. The maximum is set
                        // before restoreCachedProgress, because a SeekBar clamps progress to its
                        // maximum.
                        seekBar.setMax(totalTime * 1000);
                    }
                }
                restoreCachedProgress(item.uri);

                updateGotoMenu();
                updateMenuItems();
                updatePlayerState();

                getString(R.string.Podcast36546_activity_title);
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, preferenceId) + ")", "Show Track", title);
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // The play button uses the preferred mode read in onStart and records the same
            // analytics event as the Play context items.
            startPlayback(playerMode);
            getString(R.string.Podcast36546_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36546");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles the service's playlist with this one. An empty service list receives ours; an
     * equal one replaces ours so the shared instance is used; a different one is replaced only
     * when the service is not preparing, playing or paused. With no playlist of its own, the
     * activity adopts the service's playlist if it belongs to this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference yields no service, nothing is marked connected and no
            // state changes.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                audioConnected = true;
                updateSeekBar();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        AudioService.PlaybackState state = servicePlaylist.state;
                        if ((state != AudioService.PlaybackState.Preparing)
                                && (state != AudioService.PlaybackState.Playing)
                                && (state != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // Invalidating lets onPrepareOptionsMenu recompute the go-to item now that the
                    // service is known.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // After reconnecting to a service that is paused on the shown track, the
                        // blink resumes so the paused display matches.
                        if (playlist.getCurrentIndex() == currentTrack) {
                            AudioService.PlaybackState state = audioService.playbackState;
                            if (state == AudioService.PlaybackState.Paused) {
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        // Adopted only when the list is non-empty, was set for the same player
                        // type 2 this activity sends, and names this class exactly or contains its
                        // hint.
                        boolean validPlaylist = (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2);
                        if (validPlaylist) {
                            String thisClass = getClass().getName();
                            boolean sameClass = thisClass.equals(servicePlaylist.activityClassName);
                            if (sameClass || thisClass.contains(servicePlaylist.classNameHint)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioBindRequested stays set, so onStart does not bind again, while onStop still
            // unbinds.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Points the cache at the shared file and merges this podcast's own cache file into it. It
     * then shows the track's cache state and, unless the track is the one playing, its saved
     * position; a playing track's live position comes from updateSeekBar instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Podcast36546_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        refreshCacheState(item.uri);

                        boolean isCurrent = (audioService != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == currentTrack);
                        if (!isCurrent) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service is playing. A pause yields
            // one last update, and a null seekBar after onStop ends the loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = isCurrentPlaying();
                if (isPlaying) {
                    int playerPosition = audioService.getPosition();

                    if (playerPosition > 0) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(TimeFormatter.formatMillis(playerPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the elapsed time and then flips the flag, so successive
            // ticks alternate.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reacts to AudioService broadcasts. A STATE_CHANGED applies only to player type 2, and only
     * when the playlist's current index is the shown track and the broadcast item matches it. Any
     * other state change returns the display to idle. The state extra must be an exact
     * PlaybackState constant name, because Enum.valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
                int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

                if ((playerType == 2)
                        && (playlist != null)
                        && (item != null)
                        && (playlist.getCurrentIndex() == currentTrack)
                        && item.isSameAs(playlist.getCurrentItem())) {
                    onPlayerStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file uri under FILE. They move the bar and also store
                // the position in the cache as the resume point.
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if (isCurrentTrackUri(uri)) {
                    int seekPositionInt = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPositionInt);
                        setCurrentTime(TimeFormatter.formatMillis(seekPositionInt));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(uri, seekPositionInt);
                    }
                }
            } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
                // A changed track index in the service, on this playlist, moves the screen to that
                // track, as long as it differs from the one shown.
                if (trackIndex != currentTrack && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
                // An audio error is shown only while the service is bound.
                if (audioService != null) {
                    CacheState status = CacheState.ERROR;
                    showCacheState(status);
                }
            }
        }
    }

    /**
     * Follows FileDownloader progress, cancel and error broadcasts for the shown episode only;
     * uris for other episodes are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);
                    // A known total gives "x of y" text and a progress bar. An unknown or zero
                    // total shows only the bytes received and leaves the bar as it is.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);

                        // ProgressBar takes int values, so both byte counts go through
                        // TimeFormatter.toProgressUnits before use.
                        int downloadProgressInt = TimeFormatter.toProgressUnits(progress);
                        int downloadTotalInt = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(downloadTotalInt);
                            downloadProgress.setProgress(downloadProgressInt);
                            // The bar hides itself once progress reaches the total: 500 of 1000
                            // stays visible, 1000 of 1000 is hidden.
                            downloadProgress.setVisibility(downloadProgressInt < downloadTotalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    CacheState status = CacheState.CANCELLED;
                    showCacheState(status);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheState status = CacheState.ERROR;
                        showCacheState(status);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows AudioCacheService broadcasts. A LOADED for the shared or the per-podcast cache file
     * refreshes the menu, and the other events apply only to the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if ((filename != null)
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast36546_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheState status = CacheState.DOWNLOADED;
                    showCacheState(status);

                    // The download state is stored together with the service's current position,
                    // so the resume point survives. When the bound audio service does not hold
                    // this track, only the state is stored.
                    if (uri != null && cacheService != null && playlist != null) {
                        int position = -1;
                        if (isCurrentPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgressAndState(uri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    // The "deleted" text stays for 4500 ms. The delayed task then shows PLAYING or
                    // PAUSED if the service is in one of those states, otherwise the cache's
                    // state, and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheState(cacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast36546_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    CacheState status = CacheState.CANCELLED;
                    showCacheState(status);
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheState status = CacheState.ERROR;
                        showCacheState(status);
                    }
                    updateMenuItems();
                }
            } else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be an exact CacheState constant name, as
                        // Enum.valueOf throws for any other string.
                        CacheState state = CacheState.valueOf(status);
                        showCacheState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
