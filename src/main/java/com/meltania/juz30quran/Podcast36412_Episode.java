/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, rewind,
 * share or delete it. Playback goes through a bound AudioService and downloads, cache states and
 * saved positions go through a bound AudioCacheService. Both services answer through local
 * broadcasts, as does a file downloader. onStart loads the playlist and shows the chosen track,
 * binds both services and registers three receivers, and onStop undoes all of that. The shared
 * fields playlist and currentIndex pick the shown item, and getCurrentFile turns them into the URI
 * that each receiver compares against to drop events for other tracks.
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

import com.meltania.juz30quran.CacheItem.CacheState;

import java.util.Date;

public class Podcast36412_Episode extends AndromoActivity {

	/**
	 * Static, so every instance of this screen shares it. It gates the options-menu download
	 * entries and the context-menu download entries; when false, those entries stay hidden.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Bundle key for currentIndex. onSaveInstanceState writes it and onCreate reads it back before
	 * looking at the intent's TRACK_INDEX extra.
	 */
	private static final String INSTANCE_STATE_TRACK_KEY = "Track";

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. It is used only in
	 * showTrack to build the analytics category name.
	 */
	int episodeId = -1;

	// General stuff
	private int backgroundColor;

	// Ad gate
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	// Audio services
	private int currentIndex = -1;
	/**
	 * Can be swapped for the service's own Playlist instance in onServiceConnected when both hold
	 * the same episodes, so that both sides share one object and its current index.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Every use is
	 * guarded by a null check or by a helper such as isCurrentTrackPlaying that checks it first.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set before bindService is called, so a second onStart or startAndBind does not bind again
	 * before the connection callback has arrived. onStop unbinds when either this flag or
	 * audioServiceBound is set, and clears both.
	 */
	private boolean audioBindRequested;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set when onStart has both started and bound the cache service. It plays the same role for
	 * cacheConnection that audioBindRequested plays for audioConnection, and onStop clears it.
	 */
	private boolean cacheServiceStarted;
	/**
	 * When true, the share item always shows as an action with its own icon; when false, it is
	 * removed from the menu in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true;

	// Play mode
	private PlayerMode playerMode = PlayerMode.STREAM;

	// Timer and handler stuff
	private final Handler handler = new Handler();
	/**
	 * Built in the constructor. It runs a toggle of timeCurrentView's visibility, and
	 * startBlinking uses it while playback of the shown track is paused.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * The visibility to apply on the next blink tick. It flips after every tick, so the time text
	 * alternates between hidden and shown.
	 */
	private boolean blinkVisible;

	// Color theme related stuff
	private int textColor = 0xDFFFFFFF;

	// UI stuff
	private ImageButton playButton, pauseButton;
	/**
	 * Container around the play and pause buttons. updatePlayButtons swaps its click listener, so
	 * a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;

	/**
	 * Looked up on first use by the download-progress code and by hideDownloadProgress. After that
	 * it is kept, unlike seekBar and statusTextView, which onStop clears.
	 */
	private ProgressBar downloadProgressBar;

	// Menu items
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	// Listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Created once and reused, so updatePlayButtons can switch buttonsView between the same two
	 * listener objects.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/* ServiceConnection listener, called when connected to service */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service that can come back null. In that case
			// the method returns at once and leaves audioServiceBound false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null) { return; }

			audioServiceBound = true;
			// Runs as soon as the service is known, so the seek bar shows the live position and
			// duration when the service is already on this track.
			setupSeekBar();

			if (playlist != null) {
				// A playlist is already loaded
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service has no episodes, it takes ours. If it holds the same
				// episodes, we adopt its instance. If it holds different episodes, it keeps them
				// while Preparing, Playing or Paused; otherwise it is given ours.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service doesn't have a playlist yet
					// Just set the service to the same and let's play
					audioService.setPlaylist(playlist);
					// The same player type value 2 goes into every START and PLAY intent, is
					// checked again in the branch below, and is compared in STATE_CHANGED
					// broadcasts.
					audioService.playerType = 2;

				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service is playing the same playlist
					playlist = servicePlaylist;
				} else {
					// This playlist is different than what the service is playing
					// Replace the service's playlist if it isn't playing
					if (servicePlaylist.state == AudioService.PlaybackState.Preparing
							|| servicePlaylist.state == AudioService.PlaybackState.Playing
							|| servicePlaylist.state == AudioService.PlaybackState.Paused) {
						// Service is playing
						// Leave things as they are
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto-current-track item depends on the service's playlist, which may have
				// just changed, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				// If the service is paused on the very item this screen shows, the current time
				// starts blinking right away, just as a later Paused state broadcast would make
				// it.
				if (audioService != null && playlist.getCurrentIndex() == currentIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					// This is the current track and the service is paused
					AudioItem itemInPlaylist = playlist.getCurrentItem();
					if (itemInPlaylist != null && itemInPlaylist.isSameAs(audioService.getCurrentItem())) {
						// Service has the same track
						// Blink the time while paused
						startBlinking();
					}
				}

			} else {
				// With no playlist of its own, this screen adopts the service's playlist. That
				// requires the service playlist to have items and player type 2, and its stored
				// activity class name must equal this class's name or appear within it as
				// classNameHint. The service's current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					// Show the current playlist of the service if we are the same kind of activity
					final String activityClassName = Podcast36412_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName)
							|| activityClassName.contains(servicePlaylist.classNameHint)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the service dies unexpectedly. The next onStart then binds again only if
			// audioBindRequested was also cleared by onStop.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/* ServiceConnection listener, called when connected to service */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheServiceBound is set even when the reference is null, so the onStart branch that
			// re-sends the file names later finds no service and skips.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// Tell audio cache service which file to load
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Podcast36412_cache.dat");

				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(currentIndex);
					if (currentItem != null) {
						// Status text and saved position for the shown item are only known once
						// the cache service is available, so they are refreshed here.
						refreshCacheStatus(currentItem.uri);

						boolean skipShowProgress = false;
						if (audioService != null
								&& playlist.isSameAs(audioService.getPlaylist())) {
							// This is the same playlist as the service's. Check if it's the same track
							if (audioService.currentTrackIndex == currentIndex) {
								// The service is playing this track
								skipShowProgress = true;
							}
						}
						if (!skipShowProgress) {
							refreshProgress(currentItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	public Podcast36412_Episode() {
		// With blinkVisible starting false, the first tick hides the current time, the second
		// shows it, and so on. When timeCurrentView is still null, a tick does nothing and does
		// not flip the flag.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast36412_activity_title);

		// The controls layout is inflated into the stub. With the inflated id set to View.NO_ID,
		// the inflated root keeps whatever id its own layout gives it. If inflation returns null,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control gets a click listener and is also registered for a context menu, so a long
		// press opens the menu built in onCreateContextMenu.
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

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (episodeId == -1) {
			episodeId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36412");
		}

		// Handle saved instance state first, before the intent extras
		if (savedInstanceState != null) {
			// Restore the current track
			currentIndex = savedInstanceState.getInt(INSTANCE_STATE_TRACK_KEY);
			if (playlist != null && currentIndex != -1) {
				showTrack(currentIndex);
			}
		}

		if (playlist != null && currentIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36412_PlaylistManager.getLoadedPlaylist();
				showTrack(i);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Global setting to use media volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyThemeColor take the text color from the toolbar theme and tint the
		// controls with it.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the index is saved. The playlist is found again through
		// Podcast36412_PlaylistManager in onStart.
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track
		savedInstanceState.putInt(INSTANCE_STATE_TRACK_KEY, currentIndex);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent is stored so that a later onStart calling getIntent sees its
			// TRACK_INDEX rather than the old one.
			setIntent(intent);

			// Check if a new playlist was received
			Playlist p = Podcast36412_PlaylistManager.getLoadedPlaylist();
			// A null loaded playlist keeps the current one, so an intent with only a new index
			// still works on the existing playlist.
			if (p != null) {
				// This is a new playlist - replace the current one
				playlist = p;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// Check whether there is a new playlist in memory
			playlist = Podcast36412_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			int index;
			// With no track chosen yet, the intent's TRACK_INDEX decides, and -1 leaves the screen
			// empty. Otherwise the current track is shown again so the views reflect any changes
			// made while the screen was stopped.
			if (currentIndex == -1) {
				// Check if the activity's intent passed a track index
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			} else {
				index = currentIndex;
				showTrack(index);
			}
		}

		// Read again on every start, so a change made in PodcastPreferences takes effect on the
		// next play-button tap.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound) {
			if (audioBindRequested == false) {
				// Start to bind to the service - only if not started yet
				audioBindRequested = true;
				// The START action together with player type 2 is handed to the service in the
				// binding intent. BIND_AUTO_CREATE creates the service if it is not running.
				Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
				bindService(intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service is both started and bound. A started service keeps running after
		// onStop unbinds from it, so downloads can continue while this screen is stopped.
		// BIND_IMPORTANT raises the priority of the binding.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent,
					cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Already bound from earlier, so only the cache-file calls from onServiceConnected are
			// repeated.
			if (cacheService != null) {
				// Tell audio cache service which file to load
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Podcast36412_cache.dat");
			}
		}

		// Register broadcast receiver for audio playback messages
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

		// Register broadcast receiver for audio downloading messages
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

		// Register broadcast receiver for audio caching messages
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs after the services are requested, but the connection callbacks usually come later.
		// Until then audioService is null and this call changes nothing.
		setupSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the unbinding below, while cacheService still refers to the bound service.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from service
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}

		// Unregister broadcast receiver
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

		// Clear references
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stopped here so the blink runnable no longer toggles views after the activity is gone.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the play mode read from preferences in onStart. The context-menu STREAM entry
			// instead forces PlayerMode.STREAM.
			playEpisode(playerMode);

			getString(R.string.Podcast36412_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast36412");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseEpisode();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu items for use in the action bar
		MenuInflater menuInflater=getMenuInflater();
		// The four item references are kept for onPrepareOptionsMenu and updateDownloadMenu. Until
		// this method runs they are null, and both of those methods skip null items.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Returns whatever the base class's createOptionsMenu reports for the inflated menu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	protected final boolean isHomeEnabled() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast36412_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show is decided by the shared static adGate, called with the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls and header colors unchanged. The text color is
		// passed on as-is, and in applyThemeColor -1 means the toolbar theme's text color.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.backgroundColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Handle the list menu item
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylistActive && index != -1 && index != currentIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download is offered for a remote, uncached item whose state still allows a download.
		// Cancel is shown while the state is QUEUED or DOWNLOADING. Delete is shown once a remote
		// item is cached. Without the cache service or the playlist, all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();

			final AudioItem item = playlist.getItem(currentIndex);
			final boolean canCache = item != null && item.isRemote() && !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(currentFile));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		// Most cases handle the action and return true. share and preferences only build an intent
		// and break out to the shared startActivity call at the end.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			int message;
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				// A current index of -1 means the playlist has no current track, so a toast says
				// so instead of moving the screen.
				if (index != -1) {
					showTrack(index);
					return true;
				} else {
					message = R.string.no_current_track;
				}
			} else {
				message = R.string.error_no_playlist;
			}
			Toast.makeText(Podcast36412_Episode.this, message, Toast.LENGTH_LONG).show();
			return true;

		case R.id.download:
			{
				// When bound, the cache service is called directly. Otherwise a DOWNLOAD intent
				// with the same URI and autoplay off starts the service, which then handles the
				// request.
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					// Ask the cache service to download without autoplay
					final Intent startIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
					startIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			}

		case R.id.delete:
			{
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					final Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}

		case R.id.cancel_download:
			{
				// There is no intent fallback here: without a bound cache service the cancel
				// request is silently dropped.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

		case R.id.rewind:
			{
				// Rewinding needs the service to hold this playlist. The stored progress is reset
				// for the playlist's current item, and the seek bar only when the shown track is
				// the one the service is on.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) {
							cacheService.setProgress(currItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

		case R.id.stop:
			{
				// The stop is sent as a STOP intent to AudioService instead of a direct call.
				if (isPlaylistActive()) {
					// Stop the player
					intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

		case R.id.share:
			{
				// Builds "title (artist, album, date) uri", dropping the parts that are missing.
				// For example, title "Ep 1", artist "Ann", album "Talks" and an unparseable date
				// give "Ep 1 (Ann, Talks) " followed by the URI. If only an unparseable date is
				// present, the result is "Ep 1 () " plus the URI. Without a playlist, the activity
				// title is shared instead.
				String text = "";
				String name = getTitle().toString();
				Playlist p = playlist;
				if (p != null) {
					AudioItem audioItem = p.getItem(currentIndex);
					if (audioItem != null) {
						String itemName = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							itemName += " (";

							if (hasArtist) {
								itemName += artist;
								if (hasAlbum) {
									itemName += ", " + album;
								}
								if (hasDate) {
									final Date dateTimeStamp = DateParser.parse(date);
									if (dateTimeStamp != null) {
										itemName += ", " + DateUtils.formatDateTime(this, dateTimeStamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemName += album;
								if (hasDate) {
									final Date dateTimeStamp = DateParser.parse(date);
									if (dateTimeStamp != null) {
										itemName += ", " + DateUtils.formatDateTime(this, dateTimeStamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date dateTimeStamp = DateParser.parse(date);
								if (dateTimeStamp != null) {
									itemName += DateUtils.formatDateTime(this, dateTimeStamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemName += ")";
						}

						// Give both name and url
						itemName += " ";
						text = itemName + audioItem.uri;
					}
					name = text;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Add data to the intent, the receiving app will decide of these data
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));

				break;
			}

		case R.id.preferences:
			// Go to the preferences
			intent = new Intent(this, PodcastPreferences.class);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Long-press menu for the play, pause and button container views. Entries are added only
		// when both the cache service and a playlist are present; otherwise only the header title
		// is set.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem currentItem = playlist.getItem(currentIndex);
			final boolean canCache = currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFile());

			// For a remote, uncached item, the menu offers download with and without autoplay,
			// cancel while queued or downloading, stream unless the cache state is already busy,
			// and pause or stop when the service is on this track.
			if (canCache) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, ContextMenus.DOWNLOAD_AUTOPLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ContextMenus.DOWNLOAD_NO_AUTOPLAY, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, ContextMenus.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is left out once the cache state is STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, so the same file is not started twice.
				boolean canStream = true;
				if (cacheService != null) {
					CacheState state = cacheService.getState(getCurrentFile());
					if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING
							|| state == CacheState.DOWNLOADED || state == CacheState.PLAYING
							|| state == CacheState.PAUSED) {
						canStream = false;
					}
				}
				if (canStream) {
					addMenuItem(menu, ContextMenus.STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying() == true) {
					addMenuItem(menu, ContextMenus.PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ContextMenus.STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// This branch covers local, asset or already cached items. With audioService null,
				// isCurrentTrackPlaying returns false, so the negated first operand is true and
				// isPlaying is never called on the null reference.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || audioService.isPlaying() != true) {
						addMenuItem(menu, ContextMenus.PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || audioService.isPlaying() != true) {
						addMenuItem(menu, ContextMenus.PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying() == true) {
						addMenuItem(menu, ContextMenus.PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, ContextMenus.STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is only offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, ContextMenus.REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is added whenever the current file is cached. For a remote, uncached item
			// that check is false, so only the cached branch can reach it.
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, ContextMenus.DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Ids 11 to 19 for the context-menu entries. All are added in group 0 with order 0, and
	 * onContextItemSelected switches on them.
	 */
	private static class ContextMenus {
		static final int DOWNLOAD_AUTOPLAY = 11;
		static final int DOWNLOAD_NO_AUTOPLAY = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int STREAM = 14;
		static final int PLAY = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int REWIND = 18;
		static final int DELETE = 19;
	}

	/**
	 * An id already in the menu is not added again, so each entry appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textId);
		}
	}

	/**
	 * PLAY, STREAM and a successful DOWNLOAD_AUTOPLAY break out of the switch to the analytics
	 * event at the end. Every other handled id returns true directly, and unknown ids go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case ContextMenus.PLAY:
			playEpisode(playerMode);
			break;

		case ContextMenus.PAUSE:
			if (isCurrentTrackPlaying()) {
				pauseEpisode();
			}
			return true;

		case ContextMenus.STOP:
			if (isPlaylistActive()) {
				// Stop the player
				intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case ContextMenus.STREAM:
			playEpisode(PlayerMode.STREAM);
			break;

		case ContextMenus.DOWNLOAD_AUTOPLAY:
			{
				if (playlist != null) {
					final AudioItem currentAudioItem = playlist.getItem(currentIndex);
					if (currentAudioItem != null) {

						// Do a direct download and play
						// Request pending play intent
						final int requestCode = RequestCodes.next();
						final PendingIntent playIntent = Podcast36412.createPlayPendingIntent(this, playlist, currentIndex, currentAudioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, playIntent);
						} else {
							// Start indirectly - play as soon as the download is complete
							final Intent startIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
							startIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
							startIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", playIntent);
							startService(startIntent);
						}
						// Only this path logs the play event. With no playlist or no item at
						// currentIndex, the case returns true without logging.
						break;
					}
				}
				return true;
			}

		case ContextMenus.DOWNLOAD_NO_AUTOPLAY:
			{
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					// Ask the cache service to download without autoplay
					final Intent startIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
					startIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			}

		case ContextMenus.DELETE:
			{
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					final Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}

		case ContextMenus.CANCEL_DOWNLOAD:
			{
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

		case ContextMenus.REWIND:
			{
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

		default:
			return super.onContextItemSelected(item);
		}

		getString(R.string.Podcast36412_activity_title);
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast36412");
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Once either cache file has loaded, the cached states are known, so the download-menu
			// items are recomputed.
			if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");

				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast36412_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Every branch below except STATUS_CHANGE reads FROM_URI and drops events whose
				// URI is empty or differs from getCurrentFile. Events about other tracks therefore
				// never touch this screen.
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore downloading event if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the download event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				updateDownloadMenu();

			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore downloading event if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the download event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				// Covers both a finished download and a file that was already in the cache. The
				// progress bar is hidden, the menu shows Delete instead of Download, and the
				// status reads as downloaded.
				hideDownloadProgress();
				updateDownloadMenu();
				showCacheStatus(CacheState.DOWNLOADED);

				if (fromUri != null && cacheService != null) {
					if (playlist != null) {
						// Set cache state
						int progress = -1;
						// The live position is taken only when the service is on the shown track
						// of this playlist.
						if (isCurrentTrackPlaying()) {
							progress = audioService.getPosition();
						}
						// progress stays -1 when the service is not on this track. Then only the
						// state is written, and the stored position is left as it was.
						if (progress != -1) {
							cacheService.setProgressAndState(fromUri, progress, CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}

			} else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore downloading event if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the download event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				// Only the status text and menu change here. The download progress bar stays as it
				// was, unlike in the file-downloader CANCELLED handler.
				showCacheStatus(CacheState.CANCELLED);

				updateDownloadMenu();

			} else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore downloading event if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the download event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				// Check error message
				final String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				// A non-empty error text from the service is shown through the error_message
				// format. Otherwise the generic ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					showCacheStatus(CacheState.ERROR);
				}

				updateDownloadMenu();

			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore downloading event if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the deleted event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				// "Deleted" stays on screen for 4500 ms. After that it is replaced by the live
				// state: PLAYING or PAUSED from the audio service, otherwise the cache service's
				// state for the file, and the menu is updated.
				setStatusText(context.getString(R.string.status_deleted));

				if (handler != null) {
					// Delay showing the actual status after a set time
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showCacheStatus(CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									showCacheStatus(CacheState.PAUSED);
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getState(getCurrentFile()));
								}
							} else if (cacheService != null) {
								showCacheStatus(cacheService.getState(getCurrentFile()));
							}
							updateDownloadMenu();
						}
					}, 4500);
				}
				Toast.makeText(Podcast36412_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

			} else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This event carries the file under the FILE extra instead of FROM_URI, but is
				// filtered against the current file in the same way.
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

				// Ignore the status event if it has not a file
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Ignore the status event if it is not the current track
				if (!fromUri.equals(getCurrentFile())) {
					return;
				}

				String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
				if (state != null) {
					// The STATUS extra must be the exact name of a CacheState constant, because
					// Enum.valueOf throws IllegalArgumentException for any other string.
					CacheState cacheState = CacheState.valueOf(state);
					showCacheStatus(cacheState);

					updateDownloadMenu();
				}

			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore download progress if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					// With a known total, the status shows "x of y" and the bar uses the sizes
					// converted by TimeFormatter.toProgressUnits. The bar hides once progress
					// reaches the total, for example 500 of 500 units. With a total of 0, only the
					// byte count is shown and the bar is left as it was.
					long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(context,
								progress,
								total,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int intProgress = TimeFormatter.toProgressUnits(progress);
						int intTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(intTotal);
							downloadProgressBar.setProgress(intProgress);
							if (intProgress < intTotal) {
								downloadProgressBar.setVisibility(View.VISIBLE);
							} else {
								downloadProgressBar.setVisibility(View.GONE);
							}
						}
					} else {
						// The total size isn't known (yet)
						setStatusText(TimeFormatter.formatProgress(context,
								progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}

			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
				// Errors for the current file either show the service's message or the ERROR
				// label, and hide the progress bar so it does not stay half-filled.
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore download progress if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					// Check error message
					String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}

					// Hide download progress
					hideDownloadProgress();

					updateDownloadMenu();
				}

			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download of the current file shows CANCELLED, hides the bar and lets
				// the Download entry reappear.
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// Ignore download progress if it has not a from URI
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if (fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}

			}
		}
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one, whatever
	 * its playback state is: paused or stopped on this track also counts.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == currentIndex;
	}

	/**
	 * Compares only the playlist's own current index with the shown one. It does not check whether
	 * the service holds the playlist.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentIndex;
	}

	/**
	 * True when the bound service holds the same episodes as this screen, regardless of which
	 * track is selected.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Start playing current audio file
	 */
	private void playEpisode(PlayerMode playerMode) {
		// A missing playlist or an out-of-range currentIndex ends the call before the service is
		// touched.
		if (playlist == null || !playlist.isValidIndex(currentIndex)) {
			// Check if there is a selected file
			return;
		}
		// Check if there is a service
		if (audioService != null) {
			// Unlike onServiceConnected, this replaces the service's playlist even if it is
			// playing something else, because the user explicitly asked to play this item.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(currentIndex);
		if (item == null) { return; }

		Intent intent;

		// Local files and assets play at once from the seek bar position. That position is stored
		// in the cache as well, so the screen can show it again later.
		if (item.isLocalFile() || item.isAsset()) {
			intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentIndex);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();

			intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekPosition);
			}

			showCacheStatus(CacheState.PLAYING);

			startAndBind(intent);

			return;

		} else if (!item.isLiveStream() && item.isRemote()) {
			// Check if cache service is available
			if (cacheService == null) {
				// We have no cache service available
				Toast.makeText(Podcast36412_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// We won't cache this type of audio (e.g. stream)
			return;
		}

		if (!cacheService.isCached(item.uri)) {

			// In stream mode the remote URI is played directly, starting from the seek bar
			// position. The status reads PLAYING when the service is already playing this file
			// locally, and STREAMING otherwise.
			if (playerMode == PlayerMode.STREAM) {
				// Stream the file instead of caching
				intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();

				intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);

				if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
						&& audioService.isPlayingLocal()) {
					// The track is currently playing
					showCacheStatus(CacheState.PLAYING);

				} else {
					showCacheStatus(CacheState.STREAMING);
				}

				startAndBind(intent);
				return;

			} else if (canDownload(item.uri)) {

				final String fromUri = item.uri;

				// Start downloading file, then play the resulting file
				if (fromUri != null && fromUri.length() > 0) {

					// Check if external storage is available
					if (StorageUtils.isExternalStorageAvailable()) {

						// The seek bar position is stored first, so playback after the download
						// can resume from it. A false return from downloadFile means the download
						// did not start, and the user gets a toast.
						cacheService.setProgress(item.uri, getSeekPosition());
						if (!cacheService.downloadFile(fromUri, true)) {
							Toast.makeText(Podcast36412_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}


						return;

					} else {
						// Can't read or write to external storage
						Toast.makeText(Podcast36412_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}

		} else {
			// Play the item from cache
			intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentIndex);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();

			intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(item.uri, seekPosition);

			if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
					&& audioService.isStreaming()) {
				// The track is currently streaming
				showCacheStatus(CacheState.STREAMING);

			} else {
				showCacheStatus(CacheState.PLAYING);
			}

			startAndBind(intent);
			return;
		}

		return;
	}

	// Start the service if it isn't started yet
	// and bind to it
	private void startAndBind(Intent intent) {
		// startService delivers the PLAY intent even while already bound. Binding happens only
		// when not bound yet; once bound, only the seek bar is refreshed.
		startService(intent);
		if (audioServiceBound == false) {
			audioBindRequested = true;
			bindService(intent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Null or empty URLs never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentTrack(String url) {
		return url != null
				&& url.length() > 0
				&& url.equals(getCurrentFile());
	}

	/**
	 * Pause the current audio file
	 */
	private void pauseEpisode() {
		// Pausing is only sent when the service is on this playlist and on the shown track, so a
		// tap here cannot pause another episode.
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()) == false
					|| audioService.currentTrackIndex != currentIndex) {
				// This is not the same playlist or it is not the same track
				return;
			}
		} else {
			// Playlist not instantiated
			return;
		}
		Intent intent;

		// Check if cache service is available
		if (cacheService != null) {
			// The cache state is set to PAUSED before the PAUSE intent goes out, so the stored
			// state is correct even before the service broadcasts its own state change.
			cacheService.setState(getCurrentFile(), CacheState.PAUSED);
		}

		intent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Looks the bar up again after onStop has cleared it. It stays null if the layout has no
	 * seekbar view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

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
	 * Returns the bar's progress, which the code treats as milliseconds (its max is the duration
	 * in ms), or 0 without a bar. Every PLAY intent uses it as SEEK_TO.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Always looks the seek bar up again and does nothing without the bar or a bound service. When
	 * the service is prepared on this track, it shows the live position and duration; otherwise it
	 * shows the position stored in the cache service.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrackPlaying = false;
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				// Check if the service is still playing the track
				if (audioService.currentTrackIndex == currentIndex) {
					isCurrentTrackPlaying = true;
				}
			}
			if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TimeFormatter.formatMillis(total));
				} else {
					setTotalTime("0:00");
				}
				// Start progress updater
				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater chain, which reposts itself for as
					// long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not playing this track, so the position stored in the cache for the shown item
				// is shown instead. Without that, the bar is set to 0 and the time text is left as
				// it was.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(currentIndex);
				}
				if (cacheService != null && audioItem != null) {
					// Shouldn't be playing. Use progress value to show numbers
					int progress = cacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Set listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only drags by the user count. Programmatic setProgress calls from the
					// updater and the receivers must not feed back into a seek.
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentTrackPlaying = false;
							if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
								// Check if the service is still playing the track
								if (audioService.currentTrackIndex == currentIndex) {
									isCurrentTrackPlaying = true;
								}
							}
							if (isCurrentTrackPlaying) {
								// Seeks the service only when it is on this track. The new
								// position is still shown and stored, so a later play starts from
								// it.
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));

							// Remember the position in the cache
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}
			});

			// The pause button shows only when the service is actually playing this track.
			updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}

	/* Shows the item that goes to the current track when useful
	 */
	private void updateGotoItem() {
		// The menu is rebuilt only when the visibility actually changes, so repeated calls stay
		// cheap.
		if (gotoCurrentTrackItem == null) { return; }

		boolean oldVisible = gotoCurrentTrackItem.isVisible();
		boolean newVisible = audioService != null && currentIndex != -1
				&& isPlaylistActive() && !isOnCurrentTrack();
		if (oldVisible != newVisible) {
			gotoCurrentTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Update the view based on the new track
	 * @param trackIndex
	 */
	private void showTrack(int trackIndex) {
		// With no playlist or no item at trackIndex, nothing changes, including currentIndex.
		if (playlist == null) { return; }

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) { return; }

		currentIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String artist = null;
		String dateDisplay = "";
		if (item.date != null && item.date.length() > 0) {
			Date dateTimeStamp = DateParser.parse(item.date);
			Date now = new Date();
			if (dateTimeStamp != null) {
				// Relative time at minute resolution with abbreviated units and months. A date
				// string that cannot be parsed is shown as it is.
				dateDisplay = DateUtils.getRelativeTimeSpanString(dateTimeStamp.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateDisplay = item.date;
			}
		}

		// Show data
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (currentIndex != -1 && playlist != null) {
			// Shown 1-based: index 0 of a 12-item playlist reads as "1 of 12" through the x_of_y
			// string.
			String detailText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(detailText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateDisplay != null && dateDisplay.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateDisplay);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionView.setText(description);
		}

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		if (artist != null && artist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Update download progress for current file
		refreshCacheStatus(item.uri);
		if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The duration is in seconds, so a 125-second item gives a total time of 125 seconds and a
		// seek bar max of 125000 ms.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Shows the stored position first. syncPlaybackState then calls setupSeekBar when the
		// service is playing this track, so the live position wins.
		refreshProgress(item.uri);

		updateGotoItem();
		updateDownloadMenu();
		syncPlaybackState();

		getString(R.string.Podcast36412_activity_title);
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Without a bound cache service, the status text is left as it was.
	 */
	private void refreshCacheStatus(String url) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getState(url));
		}
	}

	private void refreshProgress(String url) {
		if (cacheService != null) {
			int currPosition = cacheService.getProgress(url);
			// A stored position of 0 or less resets the bar.
			if (currPosition > 0) {
				SeekBar bar = getSeekBar();
				if (bar != null) {
					bar.setProgress(currPosition);
					setCurrentTime(TimeFormatter.formatMillis(currPosition));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Compares each item's old and new visibility and rebuilds the menu only when at least one
	 * changed. Unlike onPrepareOptionsMenu, Cancel here depends on the DOWNLOADING state alone.
	 */
	private void updateDownloadMenu() {
		boolean visibilityChanged = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			AudioItem item = playlist.getItem(currentIndex);

			final boolean canCache = item != null && item.isRemote() && !cacheService.isCached(currentFile);

			// Show or hide "Download" menu
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = canCache && canDownload(currentFile);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					// Item changed
					visibilityChanged = true;
				}
			}
			// Show or hide "Cancel download" menu
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = canCache && isDownloading(currentFile);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					// Item changed
					visibilityChanged = true;
				}
			}
			// Show or hide "Delete" menu
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && cacheService.isCached(currentFile);
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					visibilityChanged = true;
				}
			}

		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				// Item changed
				visibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				// Item changed
				visibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				visibilityChanged = true;
			}
		}

		if (visibilityChanged) {
			supportInvalidateOptionsMenu();
		}

	}

	/**
	 * True for QUEUED or DOWNLOADING, false for any other state or without a bound cache service.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) { return false; }
		CacheState state = cacheService.getState(url);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isDownloading(String url) {
		if (cacheService == null) { return false; }
		CacheState state = cacheService.getState(url);
		if (state == CacheState.DOWNLOADING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without a bound service this returns false. Otherwise any state other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download, including NONE, CANCELLED and ERROR.
	 */
	private boolean canDownload(String url) {
		if (cacheService == null) { return false; }
		CacheState state = cacheService.getState(url);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING
				|| state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The view is looked up again after onStop has cleared it. Nothing is shown if the layout
	 * lacks status_text.
	 */
	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState state) {
		if (state == CacheState.STOPPED || state == CacheState.READY) {
			setStatusText("");
		} else {
			setStatusText(state.getLabel(this));
		}
	}

	/**
	 * Falls back to NONE while the cache service is not bound.
	 */
	private CacheState getCacheState(String url) {
		if (cacheService != null) {
			return cacheService.getState(url);
		}
		return CacheState.NONE;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at currentIndex. Receivers and
	 * cache calls use this value as the key for the shown file.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * With -1, the text color comes from the toolbar theme style. If that style is not found, the
	 * current textColor is kept. The play and pause icons are tinted with SRC_IN, and the time,
	 * status, track and date texts are recolored.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(textColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(textColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(textColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(textColor);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and the container's click does the
	 * opposite of the current state.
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
	 * Only starts the timer. The ticks then toggle the current time between visible and hidden.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The current time is made visible again, so stopping never leaves it hidden mid-blink. When
	 * the view has not been looked up yet, the timer is not stopped.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show a playback state reported by the audio service
	 */
	private void showPlaybackState(AudioService.PlaybackState state) {
		// Playing refreshes the seek bar and stops blinking. Paused starts blinking. Stopped
		// resets the bar to 0. In each of these, the status text is then taken from the cache
		// state, with the playback state as the fallback. Preparing only shows "buffering" for a
		// remote file that is not cached, and any other state leaves the status untouched.
		updatePlayButtons(state == AudioService.PlaybackState.Playing);

		CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();

			stopBlinking();

			cacheState = resolveState(getCurrentFile(), CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();

			cacheState = CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();

			stopBlinking();

			cacheState = resolveState(getCurrentFile(), CacheState.STOPPED);
		} else {
			if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				// Show "buffering" on status while the file isn't cached yet
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
					if (item != null && item.isRemote()
							&& (cacheService == null || !cacheService.isCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			// Ignore other states
			return;
		}

		showCacheStatus(cacheState);
	}

	/**
	 * Sync play state with audio playback service
	 */
	private void syncPlaybackState() {
		// Same mapping as showPlaybackState, but the state is read from the service. When the
		// service is on another track, the buttons and blinking go back to idle instead.
		if (audioService == null) { return; }

		if (!isCurrentTrackPlaying()) {
			updatePlayButtons(false);
			stopBlinking();
			return;
		}

		updatePlayButtons(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getPlaybackState();

		CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();

			stopBlinking();

			cacheState = resolveState(getCurrentFile(), CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();

			cacheState = CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();

			stopBlinking();

			cacheState = resolveState(getCurrentFile(), CacheState.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();

			// Show "buffering" on status while the file isn't cached yet
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentIndex);
				if (item != null && item.isRemote()
						&& (cacheService == null || !cacheService.isCached(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
			return;
		} else {
			// Ignore other states
			return;
		}

		showCacheStatus(cacheState);
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Prefers the cache service's state. For example, a DOWNLOADED file that starts playing keeps
	 * its downloaded label, while a file with state NONE or no bound service shows the default.
	 */
	private CacheState resolveState(String fileUrl, CacheState defaultState) {
		CacheState cacheState;
		if (cacheService != null) {
			cacheState = cacheService.getState(fileUrl);
		} else {
			cacheState = CacheState.NONE;
		}
		if (cacheState == CacheState.NONE) {
			cacheState = defaultState;
		} else {
			// Found the cache state set by cache service
		}
		return cacheState;
	}

	/**
	 * Refreshes the bar once a second while the service plays this track. While paused, it updates
	 * once and stops rescheduling. When the service is neither playing nor paused, or the seek bar
	 * was cleared, the chain ends until setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null
						&& (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentTrackPlaying = false;
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentTrackIndex == currentIndex) {
						// Playing the current track
						isCurrentTrackPlaying = true;
					}
					if (isCurrentTrackPlaying) {
						// Playing the current track - Show progress
						int pos = audioService.getPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatMillis(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						// Another track is playing - don't show progress
					}
					// Rescheduling depends on the service playing, not on the track, so the chain
					// keeps running while another track plays and resumes showing progress if the
					// service returns to this one.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					// Don't check again until audio starts again
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The STATE extra must name a PlaybackState constant, because valueOf throws
			// otherwise. A state is shown only for player type 2, when the playlist's current
			// index is the shown one and the item matches; any other event resets the screen to
			// idle.
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");

				final int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == currentIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// This is the current item
					showPlaybackState(AudioService.PlaybackState.valueOf(state));

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}

				} else {
					// For other items, show the default state
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}

			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

				// The position goes into both the seek bar and the cache service, so the stored
				// position keeps up with playback.
				if (isCurrentTrack(fromUri)) {
					// Update seek bar
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					// Update cache
					if (cacheService != null) {
						cacheService.setProgress(fromUri, position);
					}
				}

			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to show for now playing text

			} else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track on this playlist; a repeat of the
				// shown index changes nothing.
				if (index != currentIndex && isPlaylistActive()) {
					showTrack(index);
				}

			} else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// The status only changes while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}

			}
		}
	}


}
