/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel a download of, or delete that episode. onStart binds a player
 * service and a cache service and onStop unbinds them, so both references are null until their
 * connection callbacks run and every method checks them first. Three local broadcast receivers,
 * registered in onStart, feed player state, position, track changes, download progress and cache
 * events back into the screen, each ignoring URIs other than the shown track's. The playlist and
 * trackIndex fields are the shared state, and showTrack redraws the header, seek bar, status text
 * and menus from them.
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

public class Podcast36543_Episode extends AndromoActivity {

	/**
	 * Static and shared by every instance. When false, onCreateContextMenu adds no download
	 * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean autoDownloadEnabled = true;

	/**
	 * -1 means the index has not been looked up yet. onCreate resolves it once, and showTrack uses
	 * it to build the analytics category name.
	 */
	int activityId = -1;

	/**
	 * Static gate shared by all instances. shouldShowAds asks it whether ads may be shown for the
	 * key "none".
	 */
	private static AdGate accessChecker = new AdGate();
	/**
	 * Index of the shown episode in playlist, or -1 for none. Only showTrack assigns it, and only
	 * when the playlist has an item at that index. It is saved under "Track" so the episode
	 * survives recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;

	// Dynamic UI stuff
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These menu items are cached by onCreateOptionsMenu and stay null until the options menu
	 * exists, so every user checks them for null before toggling visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;

	// notifier
	private LocalBroadcastManager broadcastManager;
	/**
	 * A non-null receiver means it is registered. onStart registers only when the field is null
	 * and onStop unregisters and clears it, so each registration is matched by exactly one
	 * unregister.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Replaced in onStart with the user's default play mode. It decides between streaming and
	 * download-then-play for the play button and for the context menu's play entry.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * bound is set by the connection callback, while bindRequested is set as soon as bindService
	 * is called. onStart skips binding when either is set, which prevents a second bind while one
	 * is pending. onStop unbinds when either is set, so a pending bind is released too.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound and requested pair as the player service, with the same rules, applied to the
	 * cache service connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	private int backgroundColor;
	private int textColor = -536870913;

	private View controlsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Created during field initialisation on the thread that builds the activity. The DELETED
	 * handler uses it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blink tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean textBlinkVisible;
	/**
	 * While started, each tick toggles the current time label, which makes the paused position
	 * blink. It is started for the paused state and stopped for every other state and in
	 * onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily by setCurrentTimeText, so it may not exist yet when
			// the first tick fires.
			if (currentTimeText != null) {
				if (textBlinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Self-reposting poll that moves the seek bar once a second while the player is playing. It
	 * only moves the bar when the player holds this playlist and is on the shown track. The chain
	 * ends once the player stops playing, or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack) {
					final int currentPosition = audioService.getPosition();
					// A zero or negative position is shown as 0:00 rather than being formatted.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// The runnable reposts itself only while playing, so pausing freezes the bar.
				// updateSeekBar posts it again when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Fixed type label for the base activity. The play events below log the same literal as their
	 * analytics category.
	 */
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	/**
	 * Class names come from a string array resource rather than from code.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// Common ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Ads are shown only when the shared gate allows them for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected final boolean isHomeEnabled() {
		return true;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast36543_activity_title);
	}

	/**
	 * The layout contains the music_controls stub that onCreate inflates with the episode
	 * controls.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * -1 means no primary color was supplied, in which case the header and control backgrounds
	 * keep their layout colors. The text color is always passed on, because applyTextColor
	 * resolves -1 itself.
	 */
	@Override
	protected final void applyColors(int defaultPrimaryColor, int defaultTextColor) {
		if (defaultPrimaryColor != -1) {
			backgroundColor = defaultPrimaryColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(backgroundColor);
			}

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (mainLayout != null)
				mainLayout.setBackgroundColor(backgroundColor);
		}

		applyTextColor(defaultTextColor);
	}

	/**
	 * For -1, takes the text color of the toolbar theme. If that theme attribute does not resolve
	 * (0), textColor keeps its previous value. It then applies textColor to the play and pause
	 * icons and to five labels, skipping any view missing from the layout.
	 */
	private void applyTextColor(int defaultTextColor) {
		if (defaultTextColor == -1) {
			// take the text color from the toolbar theme
			int toolbarThemeRef = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0) {
				defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRef));
				textColor = defaultTextColor;
			}
		} else {
			textColor = defaultTextColor;
		}

		final ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null) {
			// SRC_IN keeps the icon's alpha shape but replaces all of its pixels with textColor,
			// so the icon is recolored without changing its outline.
			playButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(textColor);
		}

		final TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(textColor);
		}

		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(textColor);
		}

		final TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(textColor);
		}

		final TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(textColor);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. When the cache service
	 * is bound, the call goes to it directly. Otherwise the same request is sent as an intent that
	 * starts the service, so the action is still carried out while binding is pending. Any other
	 * id is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case 11: // download and play
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						// A fresh request id is used for the play pending intent. That intent is
						// then given to the cache service together with the auto-play flag, so
						// playback of this track can follow the download.
						int requestId = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast36543.createPlayPendingIntent(this, playlist, trackIndex, item2.title, requestId);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						} else {
							// Fallback while the cache service is unbound: the URI, the auto-play
							// flag and the pending intent travel as extras of a DOWNLOAD intent.
							intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, /* data */
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
							intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						getString(R.string.Podcast36543_activity_title);
						Analytics.trackEvent("Podcast Episode", /* category */
								"Play", /* action */
								"Podcast36543"); /* label */
						return true;
					}
				}
				// Returns true even when the shown index has no item, so the click still counts as
				// handled.
				return true;

			// Plain download with auto-play false. Playback does not start when the file arrives.
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, /* data */
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancelling has no intent fallback. It only works while the cache service is bound.
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case 14: // stream
				playTrack(PlayerMode.STREAM);
				getString(R.string.Podcast36543_activity_title);
				Analytics.trackEvent("Podcast Episode", /* category */
						"Play", /* action */
						"Podcast36543"); /* label */
				return true;

			case 15: // play
				playTrack(playerMode);
				getString(R.string.Podcast36543_activity_title);
				Analytics.trackEvent("Podcast Episode", /* category */
						"Play", /* action */
						"Podcast36543"); /* label */
				return true;

			case 16: // pause
				// Pauses only when the player is on the shown track of this playlist. Otherwise
				// the click does nothing.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17: // stop
				// Stops the player whenever it holds this playlist, even if it is playing a
				// different track of it.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, /* data */
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				// Seeks the player to 0 and stores 0 as the saved progress of the playlist's
				// current item. The on-screen bar is reset only when the shown track is the one
				// playing.
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, /* data */
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order of setup: controls are inflated from the stub, then the buttons are wired, then
		// the saved index is read, and finally the ad, the volume stream and the text color are
		// set. Binding to services and choosing a playlist are left to onStart.
		super.onCreate(savedInstanceState);

		// create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Apply toolbar
		setActivityTitle(R.string.Podcast36543_activity_title);

		// Set up the player controls for use with this activity
		final ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
		if (headerStub != null) {
			// Replaces the stub with episode_controls. With NO_ID as the inflated id, the inflated
			// root keeps the id from its own layout.
			headerStub.setLayoutResource(R.layout.episode_controls);
			headerStub.setInflatedId(View.NO_ID);
			final View headerView = headerStub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (headerView == null) {
				headerStub.setVisibility(View.GONE);
			}
		}

		// player buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the controls container opens the
			// context menu that onCreateContextMenu builds.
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
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		if (activityId == -1) {
			activityId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36543");
		}

		// The saved index is kept in trackIndex. onStart then shows it through showTrack as soon
		// as a playlist is available.
		if (savedInstanceState != null) {
			// the track index to use
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36543_PlaylistManager.getCurrentPlaylist();
				showTrack(desiredTrackIndex);
			}
		}

		// Common ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize theme colors
		applyTextColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
				if (autoDownloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				if (canStream(getCurrentFileUri())) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With the player unbound, isCurrentTrackPlaying is false, so only play is
				// offered. The calls on audioService in this branch are never reached because the
				// check short-circuits first.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the bar shows progress. That includes a saved position
			// restored from the cache while nothing is playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id the menu already has, so repeated calls never duplicate an entry. All entries
	 * use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemStringId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, // groupId
					menuItemId, 0, // order
					menuItemStringId); // title
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu and caches the items whose visibility changes often. The share item is
		// pinned to the toolbar with its icon, or removed when sharing is off. The base class then
		// finishes building the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		// cache my frequently changed items to avoid lookups on them
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the timer so no tick touches the time label after the screen is destroyed.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// TRACK_INDEX extra.
			setIntent(intent);

			// The playlist is replaced only when the manager currently has one, so a null result
			// keeps the existing playlist.
			Playlist updatedPlaylist = Podcast36543_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				playlist = updatedPlaylist;
			}

			// Without the extra (-1), the currently shown track stays on screen.
			int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (desiredTrackIndex != -1) {
				showTrack(desiredTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case R.id.share:
				// Builds "title (artist, album, date) uri" from whichever of the three fields are
				// non-empty. For example, an empty artist, album "S2" and a parsable date give
				// "title (S2, formatted date) uri". A date that fails to parse is left out, and
				// without a playlist the screen title is shared instead.
				String title = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						title = currentItem.title;

						String numbers = currentItem.artist;
						String season = currentItem.album;
						String date = currentItem.date;
						boolean hasNumbers = numbers != null && numbers.length() > 0;
						boolean hasSeason = season != null && season.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasNumbers || hasSeason || hasDate) {
							title += " (";
							if (hasNumbers) {
								title += numbers;
								if (hasSeason) {
									title += ", " + season;
								}
								if (hasDate) {
									Date episodeDate = DateParser.parse(date);
									if (episodeDate != null) {
										title += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSeason) {
								title += season;
								if (hasDate) {
									Date episodeDate = DateParser.parse(date);
									if (episodeDate != null) {
										title += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date episodeDate = DateParser.parse(date);
								if (episodeDate != null) {
									title += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}

						title += " ";
						title += currentItem.uri;
					}
					shareText = title;
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The assembled text is inserted into the listening_to format string before it is
				// handed to the system share chooser.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(sharingIntent);
				return true;

			case R.id.rewind:
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.goto_current_track:
				Playlist currentPlaylist = this.playlist;
				if (currentPlaylist != null) {
					// Jumps to the playlist's own current index. A toast explains when there is no
					// current track or no playlist.
					final int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Same bound-or-intent pattern as the context menu download, with auto-play false.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", /* action */
							null, /* data */
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", /* action */
							null, /* data */
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.stop:
				if (isPlayingCurrentPlaylist()) {
					Intent playerIntent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, /* data */
							getApplicationContext(), AudioService.class);
					startService(playerIntent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int playerTrackIndex = playlist.getCurrentIndex();

				boolean enable = playingCurrentPlaylist && playerTrackIndex != -1 && (playerTrackIndex != trackIndex);

				gotoCurrentTrackItem.setVisible(enable);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// auto download?
		if (autoDownloadEnabled && audioCacheService != null && playlist != null) {
			final String currentFileUri = getCurrentFileUri();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			// Only remote items that are not cached yet can be downloaded. Delete depends only on
			// the item being cached.
			final boolean currentTrackItemIsDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFileUri);

			// download
			if (downloadItem != null) {
				downloadItem.setVisible(currentTrackItemIsDownloadable && canDownload(currentFileUri));
			}

			// cancel download
			if (cancelDownloadItem != null) {
				// Cancel appears while the file is either queued or downloading.
				cancelDownloadItem.setVisible(currentTrackItemIsDownloadable && isQueuedOrDownloading(currentFileUri));
			}

			// delete
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && audioCacheService.isCached(currentFileUri));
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
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Picks the playlist from the manager if none is set, then shows the saved index or else
		// the intent's TRACK_INDEX. It reads the play mode, binds both services, registers the
		// three receivers and refreshes the seek bar.
		super.onStart();

		// check playlist again before using it
		if (playlist == null) {
			playlist = Podcast36543_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (desiredTrackIndex != -1) {
						showTrack(desiredTrackIndex);
					}
				}
			}
		}

		// Re-read on every start so a preference changed elsewhere takes effect when the user
		// returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to the player service
		if (!audioServiceBound && !audioServiceBindRequested) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives will not bind again, and onStop can release the pending bind.
			audioServiceBindRequested = true;

			Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", /* action */
					null, /* data */
					getApplicationContext(), AudioService.class);

			// Player type 2 is passed with every player request from this screen. The state
			// receiver reacts only to broadcasts carrying the same type.
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;

			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", /* action */
					null, /* data */
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps the service running after
			// onStop unbinds.
			startService(intent);

			// BIND_IMPORTANT asks the system to give the cache service the same importance as this
			// activity while it is bound.
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, cacheServiceConnection, flags);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Same cache file calls as cacheServiceConnection makes on connect, repeated when the
			// service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast36543_cache.dat");
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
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

		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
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
			final IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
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

		// Looks up the seek bar again after onStop cleared it. With the player still unbound, it
		// stops after that lookup, and the player connection callback repeats it later.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache service to persist its state before the binding is dropped.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// dis-associate from the player
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		// dis-associate from cache service
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		// unregister the update notifier
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropping the cached views forces fresh lookups. Clearing seekBar also ends the
		// progressUpdater chain, which stops once the bar is null.
		statusText = null;
		seekBar = null;
	}

	/**
	 * False while the cache service is unbound. Otherwise any state except queued, downloading,
	 * downloaded or playing allows a download, so NONE, CANCELLED and ERROR do.
	 */
	private boolean canDownload(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getState(fromUri);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	/**
	 * Streaming is refused when the file is streaming, downloading, downloaded, playing or paused.
	 * A queued file can still be streamed.
	 */
	private boolean canStream(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheState cacheState = audioCacheService.getState(fromUri);
		return cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
	}

	/**
	 * Drives the cancel entry in the context menu and the options menu.
	 */
	private boolean isQueuedOrDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheState cacheState = audioCacheService.getState(fromUri);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Narrower than isQueuedOrDownloading. updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheState cacheState = audioCacheService.getState(fromUri);
		return cacheState == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack(String forUri) {
		// A null or empty URI never matches, so an empty broadcast value cannot match the empty
		// string that getCurrentFileUri returns when no item is shown.
		return forUri != null && forUri.length() > 0 && forUri.equals(getCurrentFileUri());
	}

	/**
	 * Shown when the player holds this playlist and the shown track is not the playlist's current
	 * one. The menu is invalidated only when visibility actually changes, which avoids needless
	 * toolbar rebuilds.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean currentTrackItemVisible = gotoCurrentTrackItem.isVisible();

			boolean enable = false;
			if (audioService != null && trackIndex != -1) {
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

				if (playingCurrentPlaylist && !isCurrentTrackSelected()) {
					enable = true;
				}
			}

			if (currentTrackItemVisible != enable) {
				gotoCurrentTrackItem.setVisible(enable);
				supportInvalidateOptionsMenu(); // This part of toolbar may have changed
			}
		}
	}

	/**
	 * True only when the player holds this playlist and its track index equals the shown index.
	 */
	private boolean isCurrentTrackPlaying() {
		// currently playing current track in current playlist ?
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * Compares the playlist's own current index, not the player's, with the shown index.
	 */
	private boolean isCurrentTrackSelected() {
		return playlist != null && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Ignores which track is playing. It only requires the player to hold this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void showTrack(int trackIndex) {
		// An index with no item is ignored and leaves trackIndex unchanged. Otherwise it fills in
		// the title, the position, the relative date and the description, syncs status and
		// progress from the cache, updates both menus, matches the controls to the player state
		// and logs the view.
		if (playlist != null) {
			final AudioItem item2 = playlist.getItem(trackIndex);
			if (item2 != null) {
				this.trackIndex = trackIndex;

				final String title = item2.title;
				final String description = item2.description;
				final String publishDate = item2.date;
				String formattedDate = "";
				if (publishDate != null && publishDate.length() > 0) {
					// A date that DateParser cannot read is shown as its raw string. A readable
					// one becomes a relative span with minute resolution, measured from now.
					Date episodeDate = DateParser.parse(publishDate);
					Date now = new Date();
					if (episodeDate != null) {
						formattedDate = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						formattedDate = publishDate;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 12-item playlist is rendered through x_of_y
					// with 1 and 12.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackString);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(formattedDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description falls back to the no_description string.
					descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLineSeparator = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0)
				{
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (artistLineSeparator != null) {
						artistLineSeparator.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText("");
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}

					if (artistLineSeparator != null) {
						artistLineSeparator.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// synchronize status with actual state
				refreshCacheStatus(item2.uri);
				// The download bar stays visible only while this URI is downloading.
				if (getCacheStatus(item2.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// duration is in seconds and the seek bar works in milliseconds, so 125 seconds
				// gives a max of 125000. A zero duration leaves the previous total time and max in
				// place.
				if (item2.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item2.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item2.duration * 1000);
					}
				}
				// Restores the position the cache service holds for this URI onto the seek bar, or
				// shows 0:00 when it holds none.
				refreshDownloadProgress(item2.uri);

				// update menu
				updateGotoItem();

				// update contextual menu items
				updateMenuItems();

				// adjust player state
				syncPlaybackState();

				getString(R.string.Podcast36543_activity_title);
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", /* category */
						"Show Track", /* action */
						title); /* label */
			}
		}
	}

	private void updateMenuItems() {
		// Same visibility rules as onPrepareOptionsMenu, except that cancel requires an active
		// download. It records whether anything changed and invalidates the toolbar only then.
		// Without the cache service or a playlist, every visible cache item is hidden.
		if (audioCacheService != null && playlist != null) {
			String currentfileUri = getCurrentFileUri();

			final AudioItem item2 = playlist.getItem(trackIndex);
			final boolean currentTrackItemIsDownloadable = item2 != null && item2.isRemote() && !audioCacheService.isCached(currentfileUri);

			boolean refreshMenu = false;

			// download
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = currentTrackItemIsDownloadable && canDownload(currentfileUri);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					refreshMenu = true;
				}
			}

			// cancel download
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = currentTrackItemIsDownloadable && isDownloading(currentfileUri);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					refreshMenu = true;
				}
			}

			// delete cached file
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = item2 != null && audioCacheService.isCached(currentfileUri);
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					refreshMenu = true;
				}
			}

			if (refreshMenu) {
				supportInvalidateOptionsMenu(); // This part of toolbar may have changed
			}
		} else {
			boolean refreshMenu = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}

			if (refreshMenu) {
				supportInvalidateOptionsMenu(); // This part of toolbar may have changed
			}
		}
	}

	private void updateSeekBar() {
		// Always looks the seek bar up again, since onStop clears it. Nothing else happens until
		// the player service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			final boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);

			// With the player prepared on the shown track, the bar takes the player's duration and
			// position in milliseconds, and the one-second poll starts when the player is playing.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				final int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				// Otherwise the bar shows the position the cache saved for this item, so a paused
				// or stopped episode reopens where it was left.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && currentItem != null) {
					final int progress = audioCacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache entry the bar resets, but the time label keeps its text.
					seekBar.setProgress(0);
				}
			}

			// register the seeker listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled, so programmatic setProgress calls do not loop
					// back into seeking. The player seeks only when it is on this track. The saved
					// progress is updated in every case, so getSeekPosition makes the next play
					// start from the dragged spot.
					if (fromUser && audioService != null) {
						final boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						final boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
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

			// Shows the pause button only while the player is playing the shown track.
			setControlsVisible((audioService.isPlaying()) && isCurrentTrack);
		}
	}

	private void setControlsVisible(boolean playing) {
		// Looks the views up lazily. The container's click then performs whichever action is
		// visible: pause while playing, play otherwise.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
			controlsView.setOnClickListener(listener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void playTrack(PlayerMode playerMode) {
		// Nothing happens for a missing playlist or an invalid index. When the player is bound,
		// this playlist becomes the player's and the player is marked active with type 2 before
		// any request is sent.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// make this playlist the current one at the player
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem item2 = playlist.getItem(trackIndex);
			if (item2 != null) {
				// Local files and assets are played directly. Remote items need the cache service,
				// which supplies a cached copy, a stream, or a download followed by playback, in
				// that order of preference.
				if (!item2.isLocalFile() && !item2.isAsset()) {
					if (!item2.isLiveStream() && item2.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item2.uri)) {
								// already downloaded: play the cached file
								Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, /* data */
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
								// The start position is taken from the seek bar, so playback
								// resumes where the bar shows. The same value is stored in the
								// cache.
								int seekPosition = getSeekPosition();
								intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item2.uri, seekPosition);
								// The label reads STREAMING if the player is already streaming
								// this track, and PLAYING otherwise.
								updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(intent);
								return;
							}

							if (playerMode == PlayerMode.STREAM) {
								Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, /* data */
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item2.uri, seekPosition);
								// The mirror case: PLAYING if the player is already playing a
								// local copy of this track, STREAMING otherwise.
								updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(intent);
								return;
							}

							// download first, then play
							if (canDownload(item2.uri)) {
								String fileUri = item2.uri;
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item2.uri, getSeekPosition());
										// Passes true where the plain download actions pass false.
										// If the service refuses to start, a toast reports it.
										if (!audioCacheService.downloadFile(fileUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									// Reached only when external storage is unavailable.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// local item: play it directly
					Intent intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, /* data */
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item2.uri, seekPosition);
					}
					updateStatusText(CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * After stopping, the label is forced visible, because the timer may stop during an invisible
	 * phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private String getCurrentFileUri() {

		if (playlist != null) {
			final AudioItem item2 = playlist.getItem(trackIndex);
			if (item2 != null)
				return item2.uri;
		}

		return "";
	}

	private void updateStatusText(CacheState cacheState) {
		// STOPPED and READY clear the status line. Every other state shows its own label.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void refreshDownloadProgress(String fromUri) {
		// Does nothing while the cache service is unbound. A saved position of 0 or less resets
		// the bar and label.
		if (audioCacheService != null) {
			final int progress = audioCacheService.getProgress(fromUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void refreshCacheStatus(String forUri) {
		if (audioCacheService != null) {
			final CacheState cacheState = audioCacheService.getState(forUri);
			updateStatusText(cacheState);
		}
	}

	/**
	 * Each of these helpers looks its view up once and caches it. If the layout lacks the view,
	 * the call does nothing.
	 */
	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeString);
		}
	}

	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTimeString);
		}
	}

	/**
	 * May still return null, so callers check the result before touching seekBar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Pauses playback of the current track
	private void pausePlayback() {
		// Acts only when the player is on the shown track. The cache entry is marked PAUSED before
		// the PAUSE intent is sent to the player service.
		if (audioService != null && playlist != null) {
			final boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			final boolean currentTrack = currentPlaylist && (audioService.currentTrackIndex == trackIndex);
			if (currentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
				}
				final Intent intent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", /* action */
						null, /* data */
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String cacheFilePath) {
		if (audioCacheService != null) {
			return audioCacheService.getState(cacheFilePath);
		} else {
			return CacheState.NONE;
		}
	}

	/**
	 * The bar's progress is in milliseconds because its max is set from a duration in
	 * milliseconds. It is 0 when no bar exists.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;

		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	private void setStatusText(String statusTextString) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusTextString);
		}
	}

	private void syncPlaybackState() {
		// Called from showTrack. If the player is not on the shown track, the play button is shown
		// and blinking stops. Otherwise the player's current state is applied with the same
		// effects as updatePlaybackState, except that the buttons follow isPlaying.
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				setControlsVisible(false);
				stopBlinking();
				return;
			}
			setControlsVisible(audioService.isPlaying());

			final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
			} else {
				if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
					updateStatusText(CacheState.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlinking();

					// update status
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						// "Buffering" appears only for remote items without a cached copy. Cached
						// or local items keep their current status while preparing.
						if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}

		}
	}

	private void updatePlaybackState(AudioService.PlaybackState playbackState) {
		// Driven by STATE_CHANGED broadcasts for the shown track. Playing restarts the seek bar
		// poll, Paused starts the blinking, Stopped resets progress, and Preparing may show
		// buffering.
		setControlsVisible(playbackState == AudioService.PlaybackState.Playing);

		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();

			// update status
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null && item2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item2.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// Returns the cached state of the file, or the given state if the cache has none
	private CacheState resolveCacheStatus(String fileUri, CacheState defaultState) {
		// For example, a downloaded file that starts playing shows the DOWNLOADED label, while a
		// file the cache has never seen (NONE) shows PLAYING.
		CacheState cachedState;
		if (audioCacheService != null) {
			cachedState = audioCacheService.getState(fileUri);
		} else {
			cachedState = CacheState.NONE;
		}

		if (cachedState != CacheState.NONE) {
			return cachedState;
		}
		return defaultState;
	}

	// Stores the state of the file together with the player position, if known
	private void saveCacheState(String fromUri, CacheState cacheState) {
		// Saves the player's position with the state when the player is on this track. Otherwise,
		// only the state is saved.
		if (fromUri != null && audioCacheService != null && playlist != null) {
			// -1 marks an unknown position. The player's live position is stored with the state
			// only while it is on the shown track, so the saved position of another track is never
			// overwritten.
			int seekPosition;
			if (isCurrentTrackPlaying()) {
				seekPosition = audioService.getPosition();
			} else {
				seekPosition = -1;
			}

			if (seekPosition != -1) {
				audioCacheService.setProgressAndState(fromUri, seekPosition, cacheState);
				return;
			}
			audioCacheService.setState(fromUri, cacheState);
		}
	}

	private void resetProgress() {
		// Sets the bar to 0 and the label to 0:00 without touching the saved progress in the
		// cache.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The pause button and, while playing, the controls container both use this listener.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in the mode read from preferences and logs the play.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerMode);

			// log this selection
			getString(R.string.Podcast36543_activity_title);
			Analytics.trackEvent("Podcast Episode", /* category */
					"Play", /* action */
					"Podcast36543"); /* label */
		}
	}

	private void startAudioService(final Intent intent) {
		// Starting the service lets it outlive this screen. If the player is not bound yet, a bind
		// is requested and the connection callback later refreshes the seek bar. Otherwise the bar
		// is refreshed at once.
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when connection to the particular service has been established
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			updateSeekBar();

			// Reconciles playlists: an empty player receives this playlist; a matching one
			// replaces this screen's instance; a different one is replaced only when it is not
			// preparing, playing or paused. A busy player therefore keeps its own playlist.
			if (playlist != null) {
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// Reset the playlist at the back-end
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(oldPlaylist)) {
						// Adopting the player's instance keeps this screen's current index and
						// state in step with the player.
						playlist = oldPlaylist;
					} else {
						if (oldPlaylist.state != AudioService.PlaybackState.Preparing && oldPlaylist.state != AudioService.PlaybackState.Playing && oldPlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// update contextual menu item
				supportInvalidateOptionsMenu(); // This part of toolbar may have changed
				// if playback of the current track is paused then update controls
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
				return;
			}
			// no playlist yet: take the one running in the player service if it belongs to this activity
			else {
				// With no playlist yet, the screen takes over the player's playlist, but only when
				// it is non-empty, uses player type 2 and names this activity class or a hint
				// contained in its name. It then shows that playlist's current track.
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						final String thisActivityClassName = Podcast36543_Episode.this.getClass().getName();
						final String activityClassName = oldPlaylist.activityClassName;
						if (thisActivityClassName.equals(activityClassName) || thisActivityClassName.contains(oldPlaylist.classNameHint)) {
							playlist = oldPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The connection stays requested, so onStop still unbinds it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Marks the service bound, then loads the cache file and folds the screen's own file
			// into it. It refreshes the status of the shown track and its menu items.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// load audio cache file and update the cache menu
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast36543_cache.dat");

				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						// caution: base this on our current playlist state only
						refreshCacheStatus(item2.uri);

						// The saved progress is restored only when the player is not on the shown
						// track, because the player's live position owns the bar otherwise.
						if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
							refreshDownloadProgress(item2.uri);
						}
					}

					// contextual/specific updates
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Every branch except LOADED acts only on the shown track's URI, and each branch returns once
	 * its action matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// loaded
			if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				// Only the two cache files this screen uses trigger a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36543_cache.dat"))) {
					updateMenuItems();
				}

				return;
			}

			// downloading
			if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// update menu
					updateMenuItems();
				}

				// done
				return;
			}

			if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Hides the download bar, refreshes the menus and status, and stores
					// DOWNLOADED, together with the player position when the player is on this
					// track.
					hideDownloadProgress();

					// update menu
					updateMenuItems();
					updateStatusText(CacheState.DOWNLOADED);

					saveCacheState(fromUri, CacheState.DOWNLOADED);
				}

				// done
				return;
			}

			// already downloaded
			if ("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheState.DOWNLOADED);

					saveCacheState(fromUri, CacheState.DOWNLOADED);
				}

				// done
				return;
			}

			// deleted
			if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Shows a deleted status for 4.5 seconds, then recomputes it from the player
					// when it is playing or paused, or else from the cache state. A toast is shown
					// as well.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												updateStatusText(CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												updateStatusText(CacheState.PAUSED);
											} else {
												if (audioCacheService != null) {
													updateStatusText(audioCacheService.getState(getCurrentFileUri()));
												}
											}
										} else {
											if (audioCacheService != null) {
												updateStatusText(audioCacheService.getState(getCurrentFileUri()));
											}
										}

										// update the button states
										updateMenuItems();
									}
								}, 4500L);
					}

					Toast.makeText(
							Podcast36543_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}

				// done
				return;
			}

			// cancelled
			if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}

				// done
				return;
			}

			// error
			if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
				return;
			}

			// changed
			if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra, unlike the others. valueOf
				// throws IllegalArgumentException for a status string that is not a CacheState
				// name.
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String cacheStatus = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
					if (cacheStatus != null) {
						CacheState cacheState = CacheState.valueOf(cacheStatus);
						updateStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				// The playback state arrives as an enum name and is parsed with valueOf.
				String updatedPlaylistState = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				final int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");
				// only handle the podcast player while it plays the shown track
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					updatePlaybackState(AudioService.PlaybackState.valueOf(updatedPlaylistState));

					// A change to Playing may change whether the go-to item should be visible.
					if (AudioService.PlaybackState.valueOf(updatedPlaylistState) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					setControlsVisible(false);
					stopBlinking();
				}
				return;
			}

			if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				// ignore tracks in other playlists
				String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
				// Moves the bar and the label to the broadcast position in milliseconds and saves
				// it in the cache, so the position survives leaving the screen.
				if (isCurrentTrack(fileName)) {
					int seekPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}

				// done
				return;
			}

			if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// done
				return;
			}

			if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
				// Follows the player to its new track only while it plays this playlist and the
				// index differs from the shown one.
				if (newTrackIndex != trackIndex && isPlayingCurrentPlaylist()) {
					showTrack(newTrackIndex);
				}
				return;
			}

			if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// Player errors are shown only while the player service is bound.
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// progress
			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// With a known total, the status shows bytes done out of the total, and both
					// counts are scaled by toProgressUnits so the int-based ProgressBar can hold
					// them. For example, 50 of 100 units keeps the bar visible, while 100 of 100
					// hides it. With a total of 0 only the bytes done are shown and the bar is
					// left alone.
					final long progressBytes = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0L);
					if (totalBytes > 0L) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						int iprogressBytes = TimeFormatter.toProgressUnits(progressBytes);
						int itotalBytes = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(itotalBytes);
							downloadProgressBar.setProgress(iprogressBytes);

							if (iprogressBytes < itotalBytes) {
								downloadProgressBar.setVisibility(View.VISIBLE);
							} else {
								downloadProgressBar.setVisibility(View.GONE);
							}
						}
					} else {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}

				return;
			}

			// cancelled
			if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Also hides the download bar, since no more progress broadcasts follow.
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

				// done
				return;
			}

			// error
			if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// ignore tracks in other playlists
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Prefers the service's error text when there is one, and otherwise falls back
					// to the generic ERROR label.
					String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
