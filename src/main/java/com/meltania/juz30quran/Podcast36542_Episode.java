/*
 * Shows one podcast episode from a shared playlist and drives its playback and download controls
 * through two bound services: an audio player service and an audio cache service. onStart picks
 * the track from saved state or the launch intent, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service and receiver reference may be null outside that window. loadTrack
 * fills the views, seek bar, status text and menus for trackIndex. Connection callbacks and
 * broadcasts then keep the buttons, blinking time, status text and menu visibility in step with
 * the services.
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

/**
 * Overrides the base activity's hooks for layout, title, colors, ads and shared activity classes.
 * The fields below hold the view, menu and service state that loadTrack, the menu callbacks and
 * the three receivers read and update.
 */
public class Podcast36542_Episode extends AndromoActivity {
  /**
   * Starting value for the formatted date in loadTrack, kept when the item carries no date.
   */
  private static final String UNKNOWN_DATE = "";
  /**
   * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
   */
  private static final String STATE_CURRENT_TRACK = "Track";
  /**
   * Gates the download items in onPrepareOptionsMenu and the download entries of the context menu;
   * nothing in this class assigns it.
   */
  private static boolean downloadEnabled = true;
  /**
   * Ad policy consulted by shouldShowAds; being static, it is shared by every instance of this
   * activity.
   */
  private static AndromoActivity.AdGate policy = new AndromoActivity.AdGate();
  /**
   * Tint for the play and pause icons and the time, status, track and date texts. applyThemeColor
   * replaces it with the theme's text color or with the color passed to applyColors.
   */
  private int toolbarColor = 0xDFFFFFFF;
	/**
	 * The playlist shown here. Once the audio service connects, this may be swapped for the
	 * service's own instance when both describe the same list, so reads see the live current
	 * index.
	 */
	private Playlist playlist = null;
	/**
	 * Activity index looked up once in onCreate; loadTrack uses it to name the podcast in
	 * analytics events.
	 */
	int podcastId = -1;
  /**
   * Index of the shown item in playlist, or -1 when none is shown. loadTrack sets it only after
   * the item is found, and onCreate restores it from saved state.
   */
  private int trackIndex = -1;
  private int headerColor;
  
  /**
   * Decides in onCreateOptionsMenu whether the share item is forced onto the action bar or
   * removed.
   */
  private boolean showShareAction = true;
  
  /**
   * Options menu items cached in onCreateOptionsMenu. They stay null until the menu is created,
   * which is why every user checks them for null.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

	/**
	 * Views looked up lazily on first use. onStop clears statusText and seekBar so they are
	 * fetched again after the activity restarts.
	 */
	private TextView statusText;
  private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
  /**
   * One listener instance of each kind, shared by the buttons and the buttons panel, so
   * updatePlayPauseButtons can swap the panel's click action between them.
   */
  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();
  private View buttonsPanel;
  /**
   * Play mode used by the play button and context item 15. onStart overwrites it from the podcast
   * preferences; only STREAM plays an uncached remote file directly.
   */
  private PlayerMode playMode = PlayerMode.STREAM;
  private ProgressBar downloadProgress;
	
	/**
	 * Used by the cache receiver to restore the status text a few seconds after a deletion
	 * message.
	 */
	private final Handler handler = new Handler();
  /**
   * Bound flags turn true in onServiceConnected. The requested flags turn true as soon as
   * bindService is called, so onStart does not bind twice while a connection is pending. onStop
   * unbinds when either flag is set and clears all four.
   */
  private boolean cacheBound;
  private boolean audioBound;
  private boolean cacheBindRequested;
  private boolean audioBindRequested;

  /**
   * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
   * non-null receiver means it is registered.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioService audioService;
  private AudioCacheService cacheService;
  
  /**
   * Adopts the audio service on connection and reconciles its playlist with this activity's
   * playlist before refreshing the seek bar and menus.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder hands back the service through serviceRef. When that yields null, the
      // connection is ignored and audioBound stays false.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      if (audioService == null) return;
      audioBound = true;

      // Runs before the playlist reconciliation below, so it compares the service against whatever
      // playlist this activity already holds.
      updateSeekBar();

      if (playlist != null) {
        Playlist serviceList = audioService.getPlaylist();
        // Three cases. When the service is empty, it takes our playlist. When it holds the same
        // list, we adopt its instance. When it holds a different list, ours replaces it only if
        // nothing is preparing, playing or paused.
        if (serviceList == null || serviceList.size() == 0) {
          // The service has no playlist, so give it ours
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          // The service has a playlist
          if (playlist.isSameAs(serviceList)) {
            // Same playlist, so point to it
            playlist = serviceList;
          } else {
            // A different playlist, so play ours if the current one is not playing
            if (serviceList.state != AudioService.PlaybackState.Preparing &&
                serviceList.state != AudioService.PlaybackState.Playing &&
                serviceList.state != AudioService.PlaybackState.Paused) {
              // Not playing, so play ours
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        // Redraws the menu so the go-to-current-track item is recomputed against the newly
        // connected service.
        supportInvalidateOptionsMenu();
        
        // When the shown track is the playlist's current one and the service is paused on that
        // same item, the blinking time display is stopped, matching the Paused handling elsewhere.
        if (audioService != null) {
          if (playlist.getCurrentIndex() == Podcast36542_Episode.this.trackIndex) {
            if (Podcast36542_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
              AudioItem item = playlist.getCurrentItem();
              if (item != null && item.isSameAs(Podcast36542_Episode.this.audioService.getCurrentItem())) {
                stopBlink();
              }
            }
          }
        }
      } else {
        // No playlist, so initialize from the service
        Playlist playlist = audioService.getPlaylist();
        // The local playlist shadows the field, so the field is assigned through the qualified
        // this. The service's list is adopted only when its player type is 2 and it was recorded
        // for this activity class or one whose name contains its hint; then the playlist's current
        // track is loaded.
        if (playlist != null && playlist.size() > 0) {
          // The playlist exists, now make sure it is the correct one
          // and that the class and topic match this activity
          if (audioService.getPlayerType() == 2) {
            String activityClassName = Podcast36542_Episode.this.getClass().getName();
            if (activityClassName.equals(playlist.activityClassName) || activityClassName.contains(playlist.classNameHint)) {
              Podcast36542_Episode.this.playlist = playlist;
              Podcast36542_Episode.this.loadTrack(Podcast36542_Episode.this.playlist.getCurrentIndex());
              return;
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clears the reference so every caller's null check treats playback as unavailable until the
      // service reconnects.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // cacheBound turns true even when the reference yields null; the block below then does
      // nothing, and menu items stay as they were.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      if (cacheService != null) {
        // Points the cache at the shared data file and folds this podcast's own cache file into
        // it. onStart repeats this when the service is already bound.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeAndDeleteFile("Podcast36542_cache.dat");
        
        if (playlist != null) {
          // Shows the cached state for the displayed track. Saved progress is restored only when
          // the service is not playing this track, because in that case updateSeekBar and
          // progressUpdater own the seek bar.
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // File loaded
            refreshCacheStatus(item.uri);
            boolean isPlaying = audioService != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
            if (!isPlaying) refreshProgress(item.uri);
          }
          
          // Runs whenever a playlist exists, even when trackIndex names no item; updateMenuItems
          // then hides the items for a non-remote item.
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Each tick toggles the current-time text. When blinkVisible is true it shows the text and then
   * flips the flag, so the next tick hides it. Started while playing, stopped or preparing;
   * stopped when paused or when another track is playing.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeText != null) { 
        if (blinkVisible) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Toggle state read and flipped by the blinker runnable only.
   */
  private boolean blinkVisible;

  /**
   * Refreshes the seek bar once a second from the service position. It writes to the bar only when
   * the service plays this playlist at trackIndex. It reposts itself only while the service is
   * playing, so a pause or stop ends the chain until updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isPlaying = isPlaylistPlaying() &&
              audioService.currentTrackIndex == trackIndex;
          if (isPlaying) {
            int seekPosition = audioService.getPosition();
            // A zero or negative position shows 0:00; a position such as 65000 ms is written to
            // the bar as is and formatted by TimeFormatter.
            if (seekPosition > 0) {
              seekBar.setProgress(seekPosition);
              String time = TimeFormatter.formatMillis(seekPosition);
              setCurrentTime(time);
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          
          if (audioService.isPlaying()) {
            // Set next update
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Reports NONE while the cache service is unbound, which callers treat the same as an untracked
   * file.
   */
  private CacheItem.CacheState getCacheStatus(final String file) {
    if (cacheService != null) return cacheService.getState(file);
    return CacheItem.CacheState.NONE;
  }

  /**
   * Treats NONE as unknown. For example, an uncached remote file playing yields NONE, so the
   * caller's PLAYING default is shown instead.
   */
  private CacheItem.CacheState resolveCacheStatus(final String file, final CacheItem.CacheState defaultStatus) {
    CacheItem.CacheState status = getCacheStatus(file);
    if (status != CacheItem.CacheState.NONE) return status;
    return defaultStatus;
  }

  /**
   * False while the cache is unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
   * or PLAYING allows a new download, so NONE, PAUSED, CANCELLED or ERROR all return true.
   */
  private boolean canDownload(final String file) {
    if (cacheService == null) return false;
    CacheItem.CacheState status = cacheService.getState(file);
    return status != CacheItem.CacheState.QUEUED &&
           status != CacheItem.CacheState.DOWNLOADING &&
           status != CacheItem.CacheState.DOWNLOADED &&
           status != CacheItem.CacheState.PLAYING;
  }

  private boolean isDownloading(final String file) {
    if (cacheService == null) return false;
    CacheItem.CacheState status = cacheService.getState(file);
    return status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Used by onPrepareOptionsMenu and the context menu for the cancel entry, so a queued download
   * can also be cancelled there. updateMenuItems checks only isDownloading.
   */
  private boolean isQueuedOrDownloading(final String file) {
    if (cacheService == null) return false;
    CacheItem.CacheState status = cacheService.getState(file);
    return status == CacheItem.CacheState.QUEUED ||
           status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Null and empty names never match, so a broadcast without a file name cannot be taken for the
   * shown track.
   */
  private boolean isCurrentTrack(final String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentItemUri());
  }

  /**
   * STOPPED and READY clear the text; every other state shows its label. The view is fetched on
   * first use and silently skipped when the layout lacks it.
   */
  private void setStatusText(final CacheItem.CacheState status) {
    if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
    if (statusText == null) return;
    
    if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
      statusText.setText("");
    } else {
      statusText.setText(status.getLabel(this));
    }
  }

  private void setStatusMessage(final String message) {
    if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
    if (statusText == null) return;
    statusText.setText(message);
  }

  /**
   * Does nothing while the cache service is unbound, leaving the previous text in place.
   */
  private void refreshCacheStatus(final String file) {
    if (cacheService != null) setStatusText(cacheService.getState(file));
  }

  /**
   * Progress is stored in milliseconds. A value of 0 resets the seek bar.
   */
  private void refreshProgress(final String file) {
    // Saved progress is in milliseconds, the same unit as the seek bar's max, which loadTrack sets
    // from the duration times 1000. For example, a stored 90000 puts the bar at 90000 and shows
    // the formatted time. Anything not above zero resets both.
    if (cacheService != null) {
      int progress = cacheService.getProgress(file);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      } else {
        resetProgress();
      }
    }
  }

  /***
   * Sets the text of the current play time.
   */
  private void setCurrentTime(final String time) {
    // Same lazy lookup as the other view setters: fetch once, then reuse the field until onStop
    // clears it.
    if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) currentTimeText.setText(time);
  }

  /***
   * Sets the text of the total play time.
   */
  private void setTotalTime(final String time) {
    if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) totalTimeText.setText(time);
  }

  /**
   * Callers check the return for null and then use the seekBar field directly, relying on this
   * method to fill it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * Resets both the bar and the time text, even when no seek bar exists in the layout.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Position in milliseconds taken from the seek bar, or 0 without one. playWithMode sends it as
   * the start position and stores it in the cache.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
     return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. Receivers compare
   * broadcast URIs with this value only after rejecting empty ones.
   */
  private String getCurrentItemUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) return item.uri;
    }
    return "";
  }

  private void hideDownloadProgress() {
    // Same lazy lookup as the text views; the bar is shown again only by the downloader's progress
    // broadcasts.
    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    if (downloadProgress == null) return;
    downloadProgress.setVisibility(View.GONE);
  }

	/***
	 * Inflates the player controls and binds them to their listeners.
	 */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the audio, cache and downloader services arrive through this manager
    // once onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    this.setActivityTitle(R.string.Podcast36542_activity_title);

    // Initialize the controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // Replaces the stub with the episode controls. NO_ID leaves the inflated root with the id from
    // its own layout; when inflation yields nothing, the stub is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    // Bind to the controls
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsPanel == null) buttonsPanel = (View)findViewById(R.id.buttons);
    if (buttonsPanel != null) registerForContextMenu(buttonsPanel);

    // Looked up only while podcastId still holds the -1 sentinel, so a recreated instance looks it
    // up again.
    if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36542");

    // The restored index is loaded by onStart, which calls loadTrack for any trackIndex other than
    // -1 once the playlist is available.
    if (savedInstanceState != null) {
      // Restore value of members from saved state
      trackIndex = savedInstanceState.getInt(STATE_CURRENT_TRACK);
      if (playlist != null) {
        if (trackIndex != -1) loadTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      // The track id wasn't set, attempt to read it from the intent
      Intent intent = getIntent();
      if (intent != null) {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast36542_PlaylistManager.getLoadedPlaylist();
        loadTrack(newTrackIndex);
      }
    }

    // Show an ad unit
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Places a banner in the content ad layout; loadAds repeats this when the base activity asks
    // for ads again.
    AdManager.loadBanner(this, adLayout);

    // Respond to the hardware volume buttons by adjusting the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Passing -1 makes applyThemeColor take the tint from the theme's toolbar attribute.
    applyThemeColor(-1);
  }
  
  @Override
  protected final boolean isHomeEnabled() {
    return true;
  }

  /***
   * Returns the activity classes which can share the play and cache services.
   */
  @Override
  public final String[] getActivityClasses() {
    // Names of the activity classes listed in the string array resource, returned to the base
    // activity.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  public void onDestroy() {
    // Stops the blinker so its runnable no longer toggles the time view after the activity is
    // gone.
    if (blinker != null) blinker.stop();
    super.onDestroy();
  }
  
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    savedInstanceState.putInt(STATE_CURRENT_TRACK, trackIndex);
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore UI state from the savedInstanceState.
    // This bundle has also been passed to onCreate.
  }

  private void updateSeekBar() {
    // Fetches the seek bar on every call. Without a seek bar or a connected audio service, it
    // returns before installing the listener or updating the buttons.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null) return;
    
    boolean isPlaylistPlaying = playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
    boolean isPlaying = isPlaylistPlaying &&
        audioService.currentTrackIndex == trackIndex;
    // When the service is prepared on this playlist and track, its duration becomes the bar's max
    // and its position the progress. The updater chain is started only while it is actually
    // playing.
    if (audioService.isPrepared() && isPlaying) {
      // Set the max
      seekBar.setMax(audioService.getDuration());

      // Get the current position and format it
      int seekPosition = audioService.getPosition();
      if (seekPosition > 0) {
        seekBar.setProgress(seekPosition);
        String time = TimeFormatter.formatMillis(seekPosition);
        setCurrentTime(time);
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      // Get the total play time and format it
      int totalPlayTime = audioService.getDuration();
      // A zero duration shows 0:00 rather than a formatted time.
      String time = totalPlayTime > 0 ? TimeFormatter.formatMillis(totalPlayTime) : "0:00";
      setTotalTime(time);
      
      // Start the updates
      if (audioService.isPlaying()) {
        // Set next update
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      // When this track is not the one playing, the bar shows the progress saved in the cache for
      // the item. Without a cache or an item, only the bar is zeroed and the time text is left as
      // it was.
      AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
      if (cacheService != null && item != null) {
        int progress = cacheService.getProgress(item.uri);
        if (progress > 0) {
          seekBar.setProgress(progress);
          String time = TimeFormatter.formatMillis(progress);
          setCurrentTime(time);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      } else {
        seekBar.setProgress(0);
      }
    }
    
    // User events
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic updates from the service or the cache also fire this callback, so they are
        // ignored here to avoid feeding positions back into the service.
        if (!fromUser) return;
        if (audioService != null) {
          boolean isPlaying = playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              audioService.currentTrackIndex == trackIndex;
          // Seeks the service only when it plays this track. The dragged value is stored in the
          // cache in any case, so a later play starts there: dragging to 30000 stores 30000, and
          // playWithMode sends SEEK_TO 30000.
          if (isPlaying) {
            audioService.seekTo(progress);
          }
          String time = TimeFormatter.formatMillis(progress);
          setCurrentTime(time);
          if (cacheService != null) cacheService.setProgress(getCurrentItemUri(), progress);
        }
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    
    // The pause button appears only when the service is playing this playlist at the shown track.
    updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
  }

  /**
   * Changes visibility only where it differs from the wanted state, and invalidates the menu only
   * then. The redraw reruns onPrepareOptionsMenu, which applies its own rules to the same items.
   * Without a cache service or a playlist, all three download items are hidden.
   */
  private void updateMenuItems() {
    boolean redrawMenu = false;
    if (cacheService == null || playlist == null) {
      // Turn off the download menu items
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        redrawMenu = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        redrawMenu = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        redrawMenu = true;
      }
    } else {
      String uri = getCurrentItemUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isOnline = item != null && item.isRemote();
      // Download is offered only for a remote item that is not cached and whose state allows a new
      // download. Delete is offered only for a remote item already cached.
      boolean isDownloadable = isOnline && !cacheService.isCached(uri);
      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        boolean showDownload = isDownloadable && canDownload(uri);
        if (isVisible != showDownload) {
          downloadItem.setVisible(showDownload);
          redrawMenu = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        // Unlike onPrepareOptionsMenu, only an active download shows the cancel item here; a
        // queued one does not.
        boolean showCancelDownload = isDownloadable && isDownloading(uri);
        if (isVisible != showCancelDownload) {
          cancelDownloadItem.setVisible(showCancelDownload);
          redrawMenu = true;
        }
      }
      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        boolean showDelete = isOnline && cacheService.isCached(getCurrentItemUri());
        if (isVisible != showDelete) {
          deleteItem.setVisible(showDelete);
          redrawMenu = true;
        }
      }
    }
    
    // If any menu items changed visibility, redraw the menu
    if (redrawMenu) {
      supportInvalidateOptionsMenu();
    }
  }

  private boolean isPlaylistPlaying() {
    // True when the service holds this activity's playlist, regardless of which track it plays.
    return audioService != null &&
        playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isOnCurrentTrack() {
    // Compares against the playlist's own current index rather than the service's current track
    // index.
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isPlayingCurrentTrack() {
    // True only when the service holds this playlist and its current track index equals the shown
    // track.
    return audioService != null &&
        playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  private void pausePlayback() {
    // Does nothing unless this exact track is playing. The cache state is set to PAUSED before the
    // PAUSE intent is sent through startService.
    if (audioService != null && playlist != null) {
      boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == trackIndex;
      if (isPlaying) {
        if (cacheService != null) cacheService.setState(getCurrentItemUri(), CacheItem.CacheState.PAUSED);
        Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(playIntent);
      }
    }
  }

  /***
   * Synchronizes the play and pause controls with the playlist state
   */
  private void updatePlayPauseButtons(boolean audioPlaying) {
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (buttonsPanel == null) buttonsPanel = (View)findViewById(R.id.buttons);
    
    if (buttonsPanel != null) buttonsPanel.setOnClickListener(audioPlaying ? pauseListener : playListener);
    if (playButton != null) {
      playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /***
   * Synchronizes the control state with the playback state by updating the controls for
   * the playing, paused, stopped, or preparing states.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      if (!isPlayingCurrentTrack()) {
        updatePlayPauseButtons(false);
        stopBlink();
        return;
      }
      updatePlayPauseButtons(audioService.isPlaying());

      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        startBlink();
        setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlink();
        setStatusText(CacheItem.CacheState.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startBlink();
        setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote()) {
            // Buffering is shown only for a remote item that is not cached, or whose cache state
            // cannot be checked because the cache is unbound.
            if (cacheService == null || !cacheService.isCached(item.uri)) {
              // Update the text to preparing / buffering
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  public void onResume() {
    super.onResume();
  }

  public void onPause() {
    super.onPause();
  }

  private void stopBlink() {
    if (blinker != null) blinker.stop();
  }

  private void startBlink() {
    // Does nothing until the time view has been looked up; the view is made visible so blinking
    // starts from a shown state.
    if (blinker != null && currentTimeText != null) {
      blinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * An index with no item leaves trackIndex and the views unchanged. Otherwise the text views,
   * total time, seek bar max, saved progress, menus and playback controls are rebuilt for the new
   * index, and an analytics event is sent.
   */
  private void loadTrack(int trackNumber) {
    if (playlist == null) return;
    AudioItem item = playlist.getItem(trackNumber);
    if (item == null) return;
    trackIndex = trackNumber;
    final String title = item.title;
    final String description = item.description;
    final String artist = "";
    final String postDate = item.date;
    
    // Format the displayed post date based on the time elapsed since it was posted
    String dateString = UNKNOWN_DATE;
    if (postDate != null && postDate.length() > 0) {
      Date parsedDate = DateParser.parse(postDate);
      Date now = new Date();
      if (parsedDate != null) {
        // Formats the age at minute resolution with abbreviated units, for example a post from
        // three hours ago shows a short relative span. A date the parser cannot read is shown as
        // the raw text instead.
        dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        dateString = postDate;
      }
    }
    
    TextView titleText = (TextView)findViewById(R.id.title_text);
    if (titleText != null) titleText.setText(title);

    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null) {
      // Shown as a 1-based position: index 0 in a 12-item playlist formats x_of_y with 1 and 12.
      String trackNumberText = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (trackText != null) {
        trackText.setText(trackNumberText);
        trackText.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackText != null) trackText.setVisibility(View.GONE);
    }

    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateString != null && dateString.length() > 0) {
      if (dateText != null) {
        dateText.setText(dateString);
        dateText.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateText != null) dateText.setVisibility(View.GONE);
    }

    TextView descriptionText = (TextView)findViewById(R.id.description_text);
    if (descriptionText != null) {
      String descriptionValue = description == null ? this.getString(R.string.no_description) : description;
      descriptionText.setText(descriptionValue);
    }

    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);
    boolean artistPresent = artist.length() > 0;
    if (artistPresent) {
      if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) artistHeading.setVisibility(View.GONE);
      if (artistLine != null) artistLine.setVisibility(View.GONE);
      if (artistText != null) artistText.setVisibility(View.GONE);
    }

    // If the user was on the page before the file finished downloading, the menu will not have updated
    refreshCacheStatus(item.uri);
    // Hides the download bar unless this file is downloading, so a bar left from another track
    // does not linger.
    if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }

    // Set the total play time 
    if (item.duration > 0) {
      // Set the total time
      setTotalTime(TimeFormatter.formatSeconds(item.duration));
      
      // Set the max
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }

    // If there is a download in progress, the progress indicator will not have updated
    refreshProgress(item.uri);
    
    // Refresh the menu
    updateGotoMenu();
    // Both menu refreshes run before syncPlaybackState, which then sets the buttons and status for
    // the new trackIndex.
    updateMenuItems();

    syncPlaybackState();
    
    // Track the screen view
    this.getString(R.string.Podcast36542_activity_title);
    // Event label combines the podcast's activity name with the track title.
    Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
  }

	private void applyThemeColor(int color) {
    // -1 means use the theme: the toolbar theme attribute is resolved, and its text color is
    // taken. When that attribute resolves to 0, the previous toolbarColor is kept.
    if (color == -1) {
      int themeTextColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeTextColor != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeTextColor));
      }
    } else {
      toolbarColor = color;
    }
    
    final ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      // SRC_IN recolors the icon's visible pixels with the tint while keeping its shape.
      playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
    if (timeCurrentText != null) {
      timeCurrentText.setTextColor(toolbarColor);
    }

    final TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(toolbarColor);
    }

    final TextView timeTotalText = (TextView)findViewById(R.id.time_total);
    if (timeTotalText != null) {
      timeTotalText.setTextColor(toolbarColor);
    }

    final TextView titleText = (TextView)findViewById(R.id.track_text);
    if (titleText != null) {
      titleText.setTextColor(toolbarColor);
    }

    final TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(toolbarColor);
    }
  }

	@Override
  protected final void applyColors(int headerColor, int toolbarColor) {
    // A header color of -1 leaves the backgrounds untouched. The toolbar color is passed on, so -1
    // there falls back to the theme color.
    if (headerColor != -1) {
      this.headerColor = headerColor;
      LinearLayout playView = (LinearLayout)findViewById(R.id.music_controls);
      if (playView != null) {
        playView.setBackgroundColor(this.headerColor);
      }
      LinearLayout contentView = (LinearLayout)findViewById(R.id.episode_header);
      if (contentView != null) {
        contentView.setBackgroundColor(this.headerColor);
      }
    }
    applyThemeColor(toolbarColor);
  }
  
  @Override
  public final void loadAds() {
    // Reloads the banner into the same layout onCreate uses.
    super.loadAds();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

	@Override
	protected final String getActivityTitle() {
	  return this.getString(R.string.Podcast36542_activity_title);
	}
	
  @Override
  protected final String getActivityType() { return "Podcast Episode"; }
  
  @Override
  protected final boolean shouldShowAds() {
    // Asks the shared ad gate, with the "none" argument, whether this activity may show ads.
    return policy.isAllowed(this, "none");
  }
  
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    // The items are cached for updateMenuItems and updateGotoMenu, which toggle them outside the
    // menu callbacks.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    // The share item is forced onto the action bar with its icon; otherwise it is removed from the
    // menu.
    if (showShareAction) {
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
    
    // Hands the inflated menu to the base activity's createOptionsMenu, whose result becomes the
    // return value.
    return super.createOptionsMenu(inflater, menu);
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to item is shown when the service holds this playlist, the playlist has a current
    // track, and that track differs from the shown one. Viewing track 2 while track 4 is current
    // shows it, and choosing it loads track 4.
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        boolean showGotoCurrentTrack = playlistIsPlaying && currentTrack != -1 && currentTrack != trackIndex;
        gotoTrackItem.setVisible(showGotoCurrentTrack);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    // Recomputes the download items on every menu preparation. Unlike updateMenuItems, this also
    // checks downloadEnabled and lets a queued download show the cancel item.
    if (downloadEnabled && cacheService != null && playlist != null) {
      String uri = getCurrentItemUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isOnline = item != null && item.isRemote();
      boolean isDownloadable = isOnline && !cacheService.isCached(uri);

      if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(uri));
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
      if (deleteItem != null) deleteItem.setVisible(isOnline && cacheService.isCached(getCurrentItemUri()));
    } else {
      if (downloadItem != null) downloadItem.setVisible(false);
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
      if (deleteItem != null) deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private void updateGotoMenu() {
    // Change the visibility of the goto menu element for whether the playlist screen is on the current track
    // or a different track.  If it is a different track, the element appears and takes the user to the track
    // that is currently playing.  If it is the current track, it is hidden.
    if (gotoTrackItem != null) {
      // Same goal as the check in onPrepareOptionsMenu, but driven by isOnCurrentTrack. It
      // invalidates the menu only when visibility changes.
      boolean wasVisible = gotoTrackItem.isVisible();
      boolean isVisible = audioService != null &&
          trackIndex != -1 &&
          isPlaylistPlaying() &&
          !isOnCurrentTrack();
      if (wasVisible != isVisible) {
        gotoTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    // The header is set whenever a menu exists; entries are added only while the cache service and
    // playlist are both available.
    if (menu == null) return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    if (cacheService == null || playlist == null) return;
    AudioItem item = playlist.getItem(trackIndex);
    boolean isOnline = item != null && item.isRemote();
    boolean isDownloadable = isOnline && !cacheService.isCached(getCurrentItemUri());
    // A remote, uncached item offers download, cancel, stream, pause and stop entries as its state
    // allows. Any other item goes to the local branch below.
    if (isDownloadable) {
      if (downloadEnabled && canDownload(getCurrentItemUri())) {
        Podcast36542_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        Podcast36542_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentItemUri())) {
        Podcast36542_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }
  
      // Streaming is not offered while the file is already streaming, downloading, downloaded,
      // playing or paused.
      boolean canStream = true;
      String currentUri = getCurrentItemUri();
      if (cacheService != null) {
        CacheItem.CacheState status = cacheService.getState(currentUri);
        if (status == CacheItem.CacheState.STREAMING ||
            status == CacheItem.CacheState.DOWNLOADING ||
            status == CacheItem.CacheState.DOWNLOADED ||
            status == CacheItem.CacheState.PLAYING || 
            status == CacheItem.CacheState.PAUSED) {
          canStream = false;
        }
      } else {
        canStream = false;
      }
      if (canStream) Podcast36542_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      
      // Pause needs this exact track playing; stop also accepts it paused.
      if (isPlayingCurrentTrack() && audioService.isPlaying()) {
        Podcast36542_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
  
      if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        Podcast36542_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    } else {
      // File is local
      if (audioService == null) {
        // Play is offered unless this track is already playing. isPlayingCurrentTrack is false
        // without a service, so the second test is never reached then.
        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
          Podcast36542_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      } else {
        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
          Podcast36542_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
  
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          Podcast36542_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
  
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          Podcast36542_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
    }

    // Rewind is offered only when the bar has moved past zero.
    if (seekBar != null && seekBar.getProgress() > 0) {
      Podcast36542_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    
    // Delete is offered for any cached file, local or remote; cacheService is non-null here
    // because of the earlier return.
    if (cacheService.isCached(getCurrentItemUri())) {
      Podcast36542_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  public boolean onContextItemSelected(MenuItem item) {
    // Ids 11 to 19 are the ones added by onCreateContextMenu through addMenuItem; any other id
    // goes to the base class.
    switch (item.getItemId()) {
      case 11: {
        Intent playIntent = null;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(this.trackIndex);
          if (trackItem != null) {
            // Create pending intent to implement the play action
            int requestCode = RequestCodes.next();
            // The pending intent reopens playback of this track, and it is handed to the download
            // so the file plays when complete. Without a bound cache, the same request goes to the
            // cache service as an intent.
            PendingIntent contentIntent = Podcast36542.buildPendingPlayIntent(this, playlist, this.trackIndex, trackItem.title, requestCode);
  
            if (cacheService != null) {
              cacheService.startDownload(getCurrentItemUri(), false, true, contentIntent);
            } else {
              playIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              playIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
              playIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
              playIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", contentIntent);
              this.startService(playIntent);
            }
            this.getString(R.string.Podcast36542_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36542");
          }
        }
        return true;
      }
      case 12: {
        if (cacheService != null) {
          // The false argument starts the download without autoplay, matching the AUTOPLAY extra
          // in the fallback intent.
          cacheService.downloadFile(getCurrentItemUri(), false);
          return true;
        } else {
          Intent playIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          playIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
          playIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
          this.startService(playIntent);
          return true;
        }
      }
      case 13: {
        // Cancel download
        if (cacheService != null) cacheService.cancelDownload(getCurrentItemUri());
        
        return true;
      }
      case 14: {
        // Streams regardless of the preferred play mode.
        playWithMode(PlayerMode.STREAM);
        this.getString(R.string.Podcast36542_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36542");
        return true;
      }
      case 15: {
        // Start or resume playback
        playWithMode(playMode);
        this.getString(R.string.Podcast36542_activity_title);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36542");
        return true;
      }
      case 16: {
        // Pause playback
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        
        return true;
      }
      case 17: {
        // Stop playback
        if (isPlaylistPlaying()) {
          // Stops whatever track the service is playing, provided it holds this playlist.
          Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(playIntent);
        }
        
        return true;
      }
      case 18: {
        // Rewind to the beginning
        if (isPlaylistPlaying()) {
          // Reset the seek position in the service
          audioService.seekTo(0);
          
          // Reset the seek position in the cache
          if (cacheService != null && playlist != null) {
            AudioItem trackItem = playlist.getCurrentItem();
            if (trackItem != null) cacheService.setProgress(trackItem.uri, 0);
          }
          
          // Reset the seek bar if we're on the current track
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case 19: {
        // Delete completed download
        if (cacheService != null) {
          // The fallback intent asks the cache service to delete the file when it is not bound.
          cacheService.deleteFile(getCurrentItemUri());
        } else {
          Intent playIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          playIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
          this.startService(playIntent);
        }
        
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
  }


  /**
   * Adds an item only when its id is not already in the menu, so repeated checks for the same
   * action do not duplicate entries.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
    MenuItem menuItem = menu.findItem(itemId);
    if (menuItem == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Preferences and share break out of the switch to start the intent built for them; every
    // other handled case returns directly.
    Intent intent;

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // Shows a toast naming why there is no track to jump to: either the playlist has no
        // current track or there is no playlist.
        int stringResId = 0;
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            loadTrack(currentTrack);
            return true;
          } else {
            stringResId = R.string.no_current_track;
          }
        } else {
          stringResId = R.string.error_no_playlist;
        }
        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.download: {
        // Start download
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentItemUri(), false);
        } else {
          Intent playIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          playIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
          playIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
          this.startService(playIntent);
        }
        
        return true;
      }
      case R.id.cancel_download: {
        // Cancel download
        if (cacheService != null) cacheService.cancelDownload(getCurrentItemUri());
        
        return true;
      }
      case R.id.delete: {
        // Delete completed download
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentItemUri());
        } else {
          Intent playIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          playIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentItemUri());
          this.startService(playIntent);
        }
        
        return true;
      }
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      case R.id.stop: {
        if (isPlaylistPlaying()) {
          Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(playIntent);
        }
        
        return true;
      }
      case R.id.rewind: {
        // Rewind to the beginning
        if (isPlaylistPlaying()) {
          // Reset the seek position in the service
          audioService.seekTo(0);
          
          // Reset the seek position in the cache
          if (cacheService != null && playlist != null) {
            AudioItem trackItem = playlist.getCurrentItem();
            if (trackItem != null) cacheService.setProgress(trackItem.uri, 0);
          }
          
          // Reset the seek bar if we're on the current track
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.share: {
        String title = this.getTitle().toString();
        String message = "";
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            message = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String date = currentItem.date;
            
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              message += " (";
              if (hasArtist) {
                message += artist;
                if (hasAlbum) {
                  message += ", " + album;
                }
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                message += album;
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null) {
                  message += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              message += ")";
            }

            message += " " + currentItem.uri;
          }
          title = message;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The built text is wrapped in the listening_to string resource and sent as plain text.
        intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
        break;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
    startActivity(intent);
    return true;
  }
  
  /***
   * Handles a new launch intent by loading the track it names.
   * @param intent The intent which carries the track index
   */
  public void onNewIntent( Intent intent ) {
    if (intent == null) return;
    this.setIntent(intent);//must store the new intent unless getIntent() will return the old one
    
    // The playlist is replaced only when the manager has one loaded, and an index of -1 leaves the
    // shown track as it is.
    Playlist newPlaylist = Podcast36542_PlaylistManager.getLoadedPlaylist();
    if (newPlaylist != null) playlist = newPlaylist;

    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    if (newTrackIndex != -1) loadTrack(newTrackIndex);
  };

	/***
   * Handles the play button click which allows the user to start or resume playback
   * of the audio track.
   */
  final class PlayClickListener implements View.OnClickListener {
    public void onClick(View view) {
      // Plays in the preferred mode and records a play event.
      playWithMode(playMode);
      Podcast36542_Episode.this.getString(R.string.Podcast36542_activity_title);
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast36542");
    }
  }

  /***
   * Handles the pause button click which allows the user to pause the audio playback.
   */
  final class PauseClickListener implements View.OnClickListener {
    public void onClick(View view) {
      // Pauses only when this exact track is playing; otherwise the click does nothing.
      pausePlayback();
    }
  }

  /**
   * Does nothing for an index outside the playlist. When the service is connected, it receives
   * this playlist with player type 2 and is activated before the PLAY intent, so TRACK_INDEX
   * refers to this list. The seek position from the bar is stored in the cache and sent as
   * SEEK_TO.
   */
  private void playWithMode( PlayerMode playMode ) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null) {
        Intent intent;
        // Local files and assets play directly; live streams start nothing here; remote items
        // depend on the cache state.
        if (currentItem.isLocalFile() || currentItem.isAsset()) {
          // Play the local file
          intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekPosition();
          intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
          if (cacheService != null) cacheService.setProgress(currentItem.uri, seekTo);
          setStatusText(CacheItem.CacheState.PLAYING);
          startAudioService(intent);
        } else if (currentItem.isLiveStream()) {
          // Do nothing - internal file or content provider
        } else if (currentItem.isRemote()) {
          if (cacheService != null) {
            if (cacheService.isCached(currentItem.uri)) {
              // The file is cached, so play it
              intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
              cacheService.setProgress(currentItem.uri, seekTo);
              // Labels the status STREAMING only when the service is already on this URI and
              // streaming; otherwise it shows PLAYING.
              setStatusText(audioService != null &&
                  isCurrentTrack(audioService.getCurrentItem().uri) &&
                  audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
              startAudioService(intent);
            } else {
              // An uncached remote file streams in STREAM mode. In any other mode it downloads
              // with autoplay, and only when canDownload allows it and external storage is
              // available; errors are reported with toasts.
              if (playMode == PlayerMode.STREAM) {
                // The file is not cached, so stream it
                intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
                cacheService.setProgress(currentItem.uri, seekTo);
                setStatusText(audioService != null &&
                    isCurrentTrack(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingLocal() ?
                        CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
              } else {
                if (canDownload(currentItem.uri)) {
                  final String downloadUrl = currentItem.uri;
                  if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                      cacheService.setProgress(currentItem.uri, getSeekPosition());
                      
                      if (!cacheService.downloadFile(downloadUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                      }
                    } else {
                      Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          } else {
            // A remote item cannot be played or downloaded without the cache service, so the user
            // gets a toast instead.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /***
   * Loads the track, binds the audio and cache services, and registers the
   * broadcast receivers.
   *
   * @see android.app.Activity#onStart()
   */
  public void onStart() {
    super.onStart();
    
    // Load the saved playlist if available
    if (playlist == null) {
      // A new instance takes the playlist held by the playlist manager. The track then comes from
      // trackIndex, restored in onCreate, or from the TRACK_INDEX extra of the launch intent.
      playlist = Podcast36542_PlaylistManager.getLoadedPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1) loadTrack(newTrackIndex);
        }
      }
    }
    
    // Set the play mode based on the preference
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    
    // Bind to the audio and cache services, so we can connect to the playlist, play and pause the music, and update the download cache
    if (!audioBound && !audioBindRequested) {
      // Set before binding so a second onStart before the connection callback does not bind again.
      audioBindRequested = true;
      Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && cacheService != null) {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Podcast36542_cache.dat");
    }
    
    // Initialize broadcast receivers
    if (audioReceiver == null) {
      // Each receiver listens only on the app's local broadcast manager for its service's actions.
      IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
      filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
      filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
      filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, filter);
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
    }
    
    // Does nothing until the audio service is connected; onServiceConnected then calls it again.
    updateSeekBar();
  };

  /***
   * Requests a save of the cache, unbinds the services and unregisters the
   * broadcast receivers.
   * 
   * @see android.app.Activity#onStop()
   */
  public void onStop() {
    super.onStop();

    // Runs before unbinding, while cacheService may still reference the bound service.
    AudioCacheService.requestSaveCache(this, cacheService);

    // Unbinds even when only a request is pending, then clears the flags so the next onStart binds
    // again.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cleared so the next lookups fetch the views again rather than reuse stale references.
    statusText = null;
    seekBar = null;
  }

  /***
   * Finishes the activity on a back button press.
   * 
   * @see android.app.Activity#onBackPressed()
   */
  public void onBackPressed() {
    // Finishes the activity, then lets the base class handle the back press as well.
    this.finish();

    super.onBackPressed();
  }

  private void startAudioService(final Intent intent) {
    // The intent starts the service first. If not yet bound, the same intent is used to bind so
    // onServiceConnected syncs the controls; if bound, the seek bar is refreshed at once.
    this.startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /***
   * Updates the player controls when the audio service reports a change of state,
   * position or track, or an error.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the state, position, track and error broadcasts registered in onStart. The
      // now-playing text action is registered but has no branch here.
      String action = intent.getAction();
      
      if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
        int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
        AudioItem eventItem = (AudioItem)intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

        // Acts only for player type 2 events whose item is the playlist's current item and the
        // shown track. Any other event resets the bar, shows play and starts blinking.
        if (playerType == 2 &&
            playlist != null &&
            eventItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            eventItem.isSameAs(playlist.getCurrentItem())) {
          // stateText must name a PlaybackState constant, because valueOf throws for any other
          // name or for null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
          updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemote()) {
                if (cacheService == null || !cacheService.isCached(item.uri)) {
                  // Update the text to preparing / buffering
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }

          // Only a transition to Playing refreshes the go-to menu item.
          if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
            updateGotoMenu();
            return;
          }
        } else {
          // Reset the seek bar
          resetProgress();
          updatePlayPauseButtons(false);
          startBlink();
        }
      } else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions for other files are ignored. A position for the shown track updates the bar
        // and time and is saved to the cache as the resume point.
        String file = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
        if (isCurrentTrack(file)) {
          int seekPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            String time = TimeFormatter.formatMillis(seekPosition);
            setCurrentTime(time);
          }
          if (cacheService != null) cacheService.setProgress(file, seekPosition);
        }
      } else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
        // The track has changed, so update the view to reflect the new track
        int trackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
        // Reload only when the service holds this playlist and the index differs from the shown
        // track, so the same track is not rebuilt twice.
        if (trackIndex != Podcast36542_Episode.this.trackIndex && isPlaylistPlaying()) {
          loadTrack(trackIndex);
        }
      } else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
        // Shows the error label only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    };
  }

  /***
   * Updates the status text and menu when the cache service reports a change
   * for the current file.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Cache events are filtered by the shown track's URI; LOADED instead matches either of the
      // two cache file names used in the connection callback.
      if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast36542_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          updateMenuItems();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          // A finished or already cached download hides the bar, refreshes the menus and shows
          // DOWNLOADED before the cache entry is updated.
          hideDownloadProgress();
          updateMenuItems();
          setStatusText(CacheItem.CacheState.DOWNLOADED);
          if (cacheService != null && playlist != null) {
            // -1 marks that no position is available because the audio service is unbound or on
            // another track. In that case only the state is stored and the saved progress is kept.
            int seekPosition = isPlayingCurrentTrack() ?
                audioService.getPosition() :
                  -1;
            if (seekPosition != -1) {
              cacheService.setProgressAndState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
            } else {
              cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          // Shows a deleted message, then after 4500 ms restores the status from the service
          // (PLAYING or PAUSED) or from the cache state, and refreshes the menus. The toast
          // appears at once.
          setStatusMessage(context.getString(R.string.status_deleted));
          final Handler handler = Podcast36542_Episode.this.handler;
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                  } else {
                    if (cacheService != null) {
                      CacheItem.CacheState state = cacheService.getState(getCurrentItemUri());
                      setStatusText(state);
                    }
                  }
                } else {
                  if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(getCurrentItemUri());
                    setStatusText(state);
                  }
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast36542_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          // Menus are refreshed so the download item returns after a cancelled download.
          setStatusText(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentItemUri())) {
            // A message carried with the error is shown in the error_message format; without one,
            // the generic ERROR label is used.
            String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
        if (file != null && file.length() > 0) {
          if (file.equals(getCurrentItemUri())) {
            String status = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
            if (status != null) {
              // The status extra must name a CacheState constant, since valueOf throws otherwise.
              CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
              setStatusText(cacheStatus);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /***
   * Updates the status text with the download progress of the current file.
   * Cancellations and download errors are shown in the status text.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only progress, cancel and error actions have branches; the registered DOWNLOADED action is
      // left to the cache receiver's own broadcast.
      String action = intent.getAction();
      if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          long progressBytes = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0L);
          // With a known total, the bar is sized in TimeFormatter's progress units and hidden once
          // the completed units reach the max. With a total of 0, only the byte count is shown as
          // text.
          if (totalBytes > 0) {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            int completed = TimeFormatter.toProgressUnits(progressBytes);
            int maxSize = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            if (downloadProgress != null) {
              downloadProgress.setMax(maxSize);
              downloadProgress.setProgress(completed);
              downloadProgress.setVisibility(completed < maxSize ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      } else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // A cancel hides the download bar and refreshes the menus so download is offered again.
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          setStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
          String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusText(CacheItem.CacheState.ERROR);
          }
          // On an error, the bar is hidden and the menus refreshed, so download is offered again
          // where canDownload allows it.
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
}
