/*
 * Shows one episode of a playlist and lets the user play, pause, rewind, stream, download to the
 * cache, cancel a download or delete a cached copy. On start it takes the current playlist from
 * the playlist manager, binds to the audio service and the audio cache service, and registers
 * three local broadcast receivers; on stop it undoes each of these. The shown episode is
 * trackIndex within playlist, and most helpers compare that playlist and index with the audio
 * service's own to decide whether the shown episode is the one being played. Playback requests
 * reach the audio service as intents; download and delete requests call the cache service directly
 * when it is bound and fall back to intents otherwise. The screen then follows both services
 * through the broadcasts they send.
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

public class Podcast36544_Episode extends AndromoActivity {
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Activity index looked up once in onCreate; it is used only to build the analytics category
	 * in showTrack.
	 */
	int startTrack = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack and the
	 * saved-state restore in onCreate assign it, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean shareEnabled = true;
	/**
	 * Static switch that gates the download entries in both the options menu and the context menu.
	 */
	private static boolean downloadsEnabled = true;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped on every blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean statusBlinkOn;

	/**
	 * One instance shared by all instances of this activity; shouldShowAds asks it whether ads may
	 * be shown.
	 */
	private static AdGate checker = new AdGate();

	private int headerColor;
	/**
	 * Mode used by the play button and the context Play entry. onStart replaces it with the
	 * preference each time, so a preference change applies on the next start.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager must be set here because onStart registers the receivers with it and
		// onStop unregisters them.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast36544_activity_title);

		// The controls layout is swapped into the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id given in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are registered for a context menu, so a long press opens
		// onCreateContextMenu; a plain click goes to the play or pause listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only while still -1, so a value that is already set is kept.
		if (startTrack == -1) {
			startTrack = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast36544");
		}

		// A restored index is shown only when a playlist is already held. Otherwise onStart shows
		// it once it has fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Without a restored index, the TRACK_INDEX extra of the launching intent picks the
		// episode; -1 shows nothing.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36544_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyThemeColor to derive the color from the toolbar theme instead of using a
		// given one.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy() {
		// Stops the blink callbacks so they no longer toggle the time view after destruction.
		if (blinkTimer != null) blinkTimer.stop();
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
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated activity reopens the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Fetches the playlist lazily, so a playlist adopted from the audio service in an earlier
		// start is kept.
		if (playlist == null) {
			playlist = Podcast36544_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int index = -1;
			// A restored or already shown index takes priority over the intent's TRACK_INDEX
			// extra.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		IntentFilter filter;

		// The requested flag prevents a second bindService call while a bind is still pending;
		// onStop clears both flags.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// The START intent is tagged with player type 2, the same value the state receiver and
			// the service-connection callback check for.
			Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// When it is already bound, the same cache-file calls as in cacheConnection are repeated.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast36544_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every start registers a fresh one.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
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
			filter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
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

		// Re-reads the seek bar. The services connect later, so at this point audioService is
		// usually null and only the view lookup happens; the connection callback calls this again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cache state is saved while audioCacheService still holds the bound instance, before the
		// unbind below clears it.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinds even when the bind was only requested, because bindService was already called
		// with this connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		// Both views are dropped, and the helpers look them up again on next use. A null seekBar
		// also ends the progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so onPrepareOptionsMenu, updateGotoItem and
		// updateDownloadMenu can toggle them later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled, the share entry is always shown as an action with its own icon;
		// otherwise it is removed from the menu.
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

		// Lets the base activity add its own entries and decide the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shown only when this playlist is the one loaded in the service, the service has a
		// current index, and that index is not the shown one. Example: showing index 2 while index
		// 5 plays makes it visible.
		if (gotoTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = (matchesService && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			gotoTrackItem.setVisible(visible);
		}

		// Download and cancel entries are offered only for remote items that are not cached yet;
		// delete only for cached remote items. Without the cache service or a playlist, all three
		// are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();

			boolean storageOK = false;
			// storageOK is true only for a remote item that is not cached yet. A null item leaves
			// it false.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				storageOK = item.isRemote();
				if (storageOK) {
					boolean cached = audioCacheService.isCached(fileUri);
					storageOK = !cached;
				}
			}

			if (downloadItem != null) {
				boolean visible = (storageOK) && isDownloadable(fileUri);
				downloadItem.setVisible(visible);
			}

			if (cancelDownloadItem != null) {
				// Cancel appears while the file is queued or downloading.
				boolean visible = (storageOK) && isQueuedOrDownloading(fileUri);
				cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null) {
				// Delete depends on cache presence alone, not on storageOK, so a cached remote
				// item can be removed.
				boolean visible = (item != null && item.isRemote()) && audioCacheService.isCached(fileUri);
				deleteItem.setVisible(visible);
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
		Intent intent;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		// A stop is sent only when the service holds this playlist, so it never stops a different
		// playlist.
		case R.id.stop:
			if (isPlaylistLoaded()) {
				intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;

		// Seeks the service to 0 and records progress 0 for the playlist's current item, which is
		// the playing item and not necessarily the shown one. The seek bar and time text are reset
		// only when the shown episode is the one playing.
		case R.id.rewind:
			if (isPlaylistLoaded()) {
				// Rewind to beginning.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						audioCacheService.setProgress(currentTrack.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;

		// Jumps the screen to the episode the playlist marks as current, or shows a toast when
		// there is none or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int playedTrackIndex = playlist.getCurrentIndex();
				if (playedTrackIndex != -1) {
					showTrack(playedTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		// Downloads without autoplay. When the cache service is not bound, the same request goes
		// through a DOWNLOAD intent, which also starts that service.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// Cancel has no intent fallback, so it does nothing while the cache service is unbound.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;

		// Builds "title (artist, album, date) uri". Empty parts are left out, and an unparsable
		// date is dropped. Example: title "Ep 1", artist "A", no album, a parsable date gives "Ep
		// 1 (A, <abbreviated date>) <uri>".
		case R.id.share: {
			String text = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String trackName = currentItem.title;

					String artist = currentItem.artist;
					String album = currentItem.album;
					String dateString = currentItem.date;
					boolean addedArtist = (artist != null && artist.length() > 0);
					boolean addedAlbum = (album != null && album.length() > 0);
					boolean addedDate = (dateString != null && dateString.length() > 0);

					if (addedArtist || addedAlbum || addedDate) {
						trackName += " (";

						if (addedArtist) {
							trackName += artist;
							if (addedAlbum) {
								trackName += ", " + album;
							}
							if (addedDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									trackName += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (addedAlbum) {
							trackName += album;
							if (addedDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									trackName += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (addedDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								trackName += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackName += ")";
					}
					trackName += " ";
					trackName += currentItem.uri;

					text = trackName;
				}

				// With a playlist, the built text replaces the activity title as the shared text,
				// even when it stayed empty because no item was found.
				title = text;
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The listening_to format string wraps the chosen text, which is sent as plain text
			// through a share chooser.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls in onStart see this intent, not the original
			// one.
			setIntent(intent);
			Playlist playlist = Podcast36544_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one. An index of -1 keeps the
			// current episode.
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The context menu stays empty except for its header unless both the cache service and a
		// playlist are available.
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Branch for a remote item that is not cached; the other branch covers cached or local
			// items.
			if (currentItem != null && currentItem.isRemote()
					&& !audioCacheService.isCached(getCurrentFileUri())) {
				// Remote file that is not in the cache.

				if (downloadsEnabled && (isDownloadable(getCurrentFileUri()))) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				// Stream mode
				String currentFilename = getCurrentFileUri();
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState status = audioCacheService.getState(currentFilename);
					canStream = (status != CacheState.STREAMING
							&& status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING
							&& status != CacheState.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
				}

				// Pause is offered only when the shown episode is the service's current track and
				// is playing. Stop is offered when it is playing or paused.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				// File is already cached or doesn't need to be.
				if (audioService == null) {
					// Audio service is not active.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_REWIND,
						R.string.audio_context_menu_rewind);
			}

			// Delete appears for any cached file, whichever branch was taken above.
			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id that is already in the menu, so no entry is added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	/**
	 * Item ids for the context menu, matched in onContextItemSelected. Each value must differ from
	 * the others.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_PAUSE_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Stream and Play leave the switch with break, so only they reach the analytics call after
		// the switch; every other case returns early.
		case CONTEXT_MENU_STREAM:
			playTrack(PlayerMode.STREAM);
			break;
		// Download-and-play attaches a pending intent that plays this episode when tapped. A fresh
		// request code from RequestCodes.next keeps it distinct from earlier pending intents,
		// which would otherwise be reused. The break inside the item check means analytics is
		// logged only when an item was found.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String shortTrackName = currentItem.title;
					int requestCode = RequestCodes.next();
					PendingIntent onTapIntent = Podcast36544.createPlayPendingIntent(this,
							playlist, trackIndex, shortTrackName, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true,
								onTapIntent);
					} else {
						intent = new Intent(
								"com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
								getCurrentFileUri());
						intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
						intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT",
								onTapIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case CONTEXT_MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
						getCurrentFileUri());
				intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case CONTEXT_MENU_PLAY:
			playTrack(playerMode);
			break;
		case CONTEXT_MENU_PAUSE:
			// Pause acts only when the shown episode is the service's current track.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case CONTEXT_MENU_REWIND:
			// Same rewind as in the options menu: the service seeks to 0, progress 0 is stored for
			// the playlist's current item, and the UI resets only while the shown episode plays.
			if (isPlaylistLoaded()) {
				// Rewind to beginning.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case CONTEXT_MENU_PAUSE_STOP:
			if (isPlaylistLoaded()) {
				intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI",
						getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getString(R.string.Podcast36544_activity_title);
		// Logged for the Stream and Play entries and for a successful download-and-play.
		Analytics.trackEvent("Podcast Episode", "Play",
				"Podcast36544");

		return true;
	}

	/**
	 * Does nothing when there is no playlist or trackIndex is not a valid index.
	 */
	private void playTrack(PlayerMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Hands this playlist to the service before the PLAY intent, so TRACK_INDEX refers
				// to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				Intent intent;
				// Local files and assets play directly from the seek bar's position. That position
				// is also stored as the file's progress in the cache.
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekPosition();
					intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekTo);
					}

					CacheState newCacheState = CacheState.PLAYING;
					showStatus(newCacheState);
					startAudioIntent(intent);
				} else if (audioItem.isLiveStream() || (!audioItem.isRemote())) {
					// No further action required.
				} else {
					// Remote file.
					if (audioCacheService != null) {
						// A cached remote file plays from the cache. The status shows STREAMING
						// instead of PLAYING only when the service is already streaming this same
						// file.
						if (audioCacheService.isCached(audioItem.uri)) {
							// File is already in the local cache.
							intent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);

							intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE",
									2);

							int seekTo = getSeekPosition();
							intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);

							CacheState newCacheState = CacheState.PLAYING;
							if (audioService != null
									&& isCurrentTrack(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								newCacheState = CacheState.STREAMING;
							}
							showStatus(newCacheState);
							startAudioIntent(intent);
							return;
						} else {
							// In stream mode an uncached file plays remotely. The status shows
							// PLAYING only when the service is already playing this file from a
							// local copy.
							if (mode == PlayerMode.STREAM) {
								intent = new Intent("com.meltania.juz30quran.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);

								intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE",
										2);

								int seekTo = getSeekPosition();
								intent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(audioItem.uri, seekTo);

								CacheState newCacheState = CacheState.STREAMING;
								if (audioService != null
										&& isCurrentTrack(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocal()) {
									newCacheState = CacheState.PLAYING;
								}
								showStatus(newCacheState);
								startAudioIntent(intent);
								return;
							} else {
								// Download into the cache first.
								if (isDownloadable(audioItem.uri)) {
									String fileUri = audioItem.uri;
									if (fileUri != null && fileUri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											final boolean AUTO_PLAY_WHEN_COMPLETE = true;

											int seekTo = getSeekPosition();
											audioCacheService.setProgress(
													audioItem.uri, seekTo);
											boolean result = audioCacheService
													.downloadFile(fileUri,
															AUTO_PLAY_WHEN_COMPLETE);
											if (!result) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG)
														.show();
											}
										} else {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
								return;
							}
						}
					} else {
						// A remote item cannot be played or downloaded without the cache service,
						// so only a toast is shown.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Connection to the audio service. On connect it reconciles this activity's playlist with the
	 * service's, then refreshes the seek bar and the menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// Get service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The binder holds a reference that can come back null. In that case serviceBound
			// stays false and nothing else runs.
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			updateSeekBar();

			// The service gets this playlist when it has none or an empty one. When it holds the
			// same playlist, its instance is adopted so both sides share the current index. When
			// it holds another playlist that is preparing, playing or paused, that playlist is
			// left alone. Otherwise this playlist replaces it.
			if (playlist != null) {
				Playlist previousPlaylist = audioService.getPlaylist();
				if (previousPlaylist == null || previousPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(previousPlaylist)) {
					playlist = previousPlaylist;
				} else if (previousPlaylist.state == PlaybackState.Preparing
						|| previousPlaylist.state == PlaybackState.Playing
						|| previousPlaylist.state == PlaybackState.Paused) {
					// Leave the playlist that is in use.
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the shown episode is the paused current track, blinking stops.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					AudioItem previousTrack = playlist.getCurrentItem();
					if (previousTrack != null && previousTrack.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// Without a playlist of its own, the activity adopts the service's playlist and
				// shows its current track. This happens only for player type 2, and when the
				// playlist names this activity class or its class-name hint is contained in that
				// name.
				Playlist previousPlaylist = audioService.getPlaylist();
				if (previousPlaylist != null && previousPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = getClass().getName();
						if (activityName.equals(previousPlaylist.activityClassName)
								|| activityName
										.contains(previousPlaylist.classNameHint)) {
							playlist = previousPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};
	private boolean serviceBound;
	private boolean serviceBindRequested;

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// Get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// cacheBound is set even when the reference is null; the calls below run only for a
			// live instance.
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast36544_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						// Stored progress is applied only when the service is not playing this
						// episode, because updateSeekBar shows the live position in that case.
						boolean isCurrentTrack = (audioService != null
								&& (playlist.isSameAs(audioService.getPlaylist())
										&& audioService.currentTrackIndex == trackIndex));
						if (!isCurrentTrack) {
							updateCacheProgress(currentItem.uri);
						}
					}

					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Starts the service so it keeps running on its own. It binds when not bound yet, so the
	 * connection callback refreshes the screen; when already bound, the seek bar is refreshed now.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * A null or empty uri never matches the shown episode.
	 */
	private boolean isCurrentTrack(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri
				.equals(getCurrentFileUri()));
	}

	/**
	 * True when the service holds this playlist and its current track index equals the shown
	 * index, whatever the playback state.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index and does not consult the service.
	 */
	private boolean isTrackSelected() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist, whichever track is current.
	 */
	private boolean isPlaylistLoaded() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Downloadable unless the file is queued, downloading, downloaded or playing. Without the
	 * cache service it is never downloadable.
	 */
	private boolean isDownloadable(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getState(fileUri);
		return (status != CacheState.QUEUED
				&& status != CacheState.DOWNLOADING
				&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}

	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getState(fileUri);
		return (status == CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getState(fileUri);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	/**
	 * Falls back to NONE while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fileUri);
		}
		return CacheState.NONE;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; callers treat
	 * empty as matching nothing.
	 */
	private String getCurrentFileUri() {
		String fileUri = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				fileUri = currentItem.uri;
			}
		}
		return fileUri;
	}

	private void showStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void showStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			String statusMessage = "";

			// STOPPED and READY show a blank status line; every other state shows its label.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusMessage = "";
			} else {
				statusMessage = status.getLabel(this);
			}

			statusText.setText(statusMessage);
		}
	}

	private void updateCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getState(fileUri);
			showStatus(status);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * A saved position of 0 or less resets the seek bar to 0.
	 */
	private void updateCacheProgress(String fileUri) {
		// Nothing happens while the cache service is unbound. A missing seek bar also falls
		// through to the reset.
		if (audioCacheService != null) {
			int seconds = audioCacheService.getProgress(fileUri);
			if (seconds > 0 && getSeekBar() != null) {
				seekBar.setProgress(seconds);
				showCurrentTime(TimeFormatter.formatMillis(seconds));
			} else {
				resetSeekBar();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Always looks the view up again, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null && playlist
					.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex);
			// With a prepared service on the shown episode, the bar shows the live position
			// against the service's duration. The 1000 ms progress loop is scheduled only while it
			// plays.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seconds = audioService.getPosition();
				if (seconds > 0) {
					seekBar.setProgress(seconds);
					showCurrentTime(TimeFormatter.formatMillis(seconds));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				showTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime)
						: "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the progress stored in the cache is shown, or 0 when there is none or
				// the cache service is unbound.
				AudioItem currentItem = (playlist != null ? playlist
						.getItem(trackIndex) : null);
				if (audioCacheService != null && currentItem != null) {
					int seconds = audioCacheService.getProgress(currentItem.uri);
					if (seconds > 0) {
						seekBar.setProgress(seconds);
						showCurrentTime(TimeFormatter.formatMillis(seconds));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A fresh listener is attached on every call. Only user drags act: the service seeks
			// when the shown episode is current, and the new position is always stored as the
			// file's progress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrent = (playlist != null && playlist
									.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if (isCurrent) {
								audioService.seekTo(progress);
							}
							showCurrentTime(TimeFormatter.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUri(),
										progress);
							}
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

			// The pause button shows only when the service is playing the shown episode.
			updateButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				// trackIndex changes only for an index with an item, so an invalid index leaves
				// the screen as it was.
				trackIndex = index;

				String trackName = item.title;

				String description = item.description;
				String info = "";

				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A parsable date shows as a span relative to now, rounded to minutes and
						// abbreviated. An unparsable date string is shown as is.
						info = DateUtils.getRelativeTimeSpanString(date.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						info = item.date;
					}
				}

				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackName);
				}

				text = (TextView) findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null) {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					// Displays a 1-based position. Example: index 0 in a playlist of 12 passes 1
					// and 12 to x_of_y.
					String or = getString(R.string.x_of_y,
							trackIndex + 1,
							playlist.size());
					if (text != null) {
						text.setText(or);
						text.setVisibility(View.VISIBLE);
					}
				}

				text = (TextView) findViewById(R.id.date_text);
				if (info != null && info.length() > 0) {
					if (text != null) {
						text.setText(info);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					if (description == null) {
						text.setText(getString(R.string.no_description));
					} else {
						text.setText(description);
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText("");
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				// The download bar stays visible only while this file is downloading.
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The seek bar's maximum is duration times 1000 while the total text formats
				// duration as seconds. Example: duration 90 sets max 90000. Setting max first
				// keeps the saved progress from being clamped by an older, smaller max.
				if (item.duration > 0) {
					showTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateCacheProgress(item.uri);

				// The menu entries are refreshed because the shown episode may have changed.
				updateGotoItem();
				updateDownloadMenu();

				// Brings the buttons, blink and status in line with the service for the newly
				// shown episode.
				syncPlaybackState();

				getString(R.string.Podcast36544_activity_title);
				Analytics.trackEvent("Podcast ("
						+ AppUtils.getActivityName(this, startTrack) + ")",
						"Show Track", trackName);
			}
		}
	}

	private void syncPlaybackState() {
		if (audioService != null) {
			// When the service is on another track or playlist, the screen shows the idle state:
			// play button and no blinking.
			if (!isPlayingCurrentTrack()) {
				updateButtons(false);
				stopBlink();
				return;
			}
			boolean playing = audioService.isPlaying();

			updateButtons(playing);

			PlaybackState status = audioService.getPlaybackState();
			// Playing, paused, stopped and preparing are handled the same way as in the
			// STATE_CHANGED broadcast.
			if (status == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				String fileUri = getCurrentFileUri();
				CacheState cacheState = resolveCacheState(fileUri,
						CacheState.PLAYING);
				showStatus(cacheState);
			} else if (status == PlaybackState.Paused) {
				stopBlink();
				showStatus(CacheState.PAUSED);
			} else if (status == PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				String fileUri = getCurrentFileUri();
				CacheState cacheState = resolveCacheState(fileUri,
						CacheState.STOPPED);
				showStatus(cacheState);
			} else if (status == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						boolean cacheExists = (audioCacheService != null && audioCacheService
								.isCached(currentItem.uri));
						if (!cacheExists) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Prefers the cache's state for the file and uses targetState only when the cache reports NONE
	 * or is unbound. Example: a DOWNLOADED file shows DOWNLOADED while playing; an unknown file
	 * shows PLAYING.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState targetState) {
		CacheState cacheState = (audioCacheService != null ? audioCacheService
				.getState(fileUri) : CacheState.NONE);
		if (cacheState == CacheState.NONE) {
			cacheState = targetState;
		}
		return cacheState;
	}

	private void updateButtons(boolean isCurrentTrackPlaying) {
		boolean playing = isCurrentTrackPlaying;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Clicking anywhere on the button row toggles too: it pauses while playing and plays
		// otherwise.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener
					: playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateGotoItem() {
		boolean visible = false;
		if (gotoTrackItem != null) {
			visible = gotoTrackItem.isVisible();

			boolean show = false;
			if (audioService != null && trackIndex != -1) {
				// Shown when the service holds this playlist, an episode is shown and it is not
				// the playlist's current one. The menu is invalidated only when visibility
				// actually changes.
				show = true && (isPlaylistLoaded()) && (!isTrackSelected());
			}
			if (visible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenu() {
		// Without the cache service or a playlist, all three download entries are hidden, and the
		// menu is invalidated only if one was visible.
		if (audioCacheService == null || playlist == null) {
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}

			if (changed) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Same rules as onPrepareOptionsMenu, except the cancel entry here appears only while
			// downloading, not while queued.
			String fileUri = getCurrentFileUri();
			boolean changed = false;

			boolean storageOK = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				storageOK = item.isRemote();
				if (storageOK) {
					boolean cached = audioCacheService.isCached(fileUri);
					storageOK = !cached;
				}
			}

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();

				boolean visible = (storageOK) && isDownloadable(fileUri);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();

				boolean visible = (storageOK) && isDownloading(fileUri);
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();

				boolean visible = (item != null && item.isRemote())
						&& audioCacheService.isCached(getCurrentFileUri());
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}

			// The menu is invalidated only when at least one entry changed.
			if (changed) {
				supportInvalidateOptionsMenu();
			}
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

	private void applyThemeColor(int color) {
		// -1 derives the color from the toolbar theme's text color. If that theme attribute is
		// missing, the previous themeColor is kept.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context actualColor = ThemeUtils.getThemedContext(this, themeId);
				color = ThemeUtils.getTextColor(actualColor);
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// The same color tints the play and pause icons and the time, status, track and date
		// texts.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}

	private PlayClickListener playListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the mode from preferences, then logs the play.
			playTrack(playerMode);

			getString(R.string.Podcast36544_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play",
					"Podcast36544");
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	private void pausePlayback() {
		// Acts only when the shown episode is the service's current track. The cache is marked
		// PAUSED before the PAUSE intent is sent.
		if (isPlaylistLoaded() && isPlayingCurrentTrack()) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.meltania.juz30quran.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Lazily re-resolves the view, which onStop may have nulled.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void showCurrentTime(String totalText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(totalText);
		}
	}

	private void showTotalTime(String totalText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalText);
		}
	}

	@Override
	protected final void setContentLayout() {
		// Layout used by the base activity as the content view.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// Reloads the banner into the content ad container after the base activity's own ad
		// loading.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Receives the audio service's broadcasts and mirrors state, position, track changes and
	 * errors for the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.meltania.juz30quran.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.meltania.juz30quran.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

				// A state change is applied only for player type 2, when the shown index is the
				// playlist's current one and the broadcast item matches it. Any other state change
				// resets the seek bar and buttons and starts blinking.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws when the extra does not name a PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(stateString);
					updateButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						String fileUri = getCurrentFileUri();
						CacheState cacheState = resolveCacheState(
								fileUri, CacheState.PLAYING);
						showStatus(cacheState);
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						showStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						String fileUri = getCurrentFileUri();
						CacheState cacheState = resolveCacheState(
								fileUri, CacheState.STOPPED);
						showStatus(cacheState);
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem playerCurrentItem = playlist
									.getItem(trackIndex);
							if (playerCurrentItem != null
									&& playerCurrentItem.isRemote()) {
								boolean cacheExists = (audioCacheService != null && audioCacheService
										.isCached(playerCurrentItem.uri));
								if (!cacheExists) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Playing may make the go-to-current-track entry change visibility.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updateButtons(false);
					startBlink();
				}
			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FILE");
				// Positions for other files are ignored. Positions for the shown file update the
				// UI and are copied into the cache as its progress.
				if (isCurrentTrack(fileUri)) {
					int seconds = intent.getIntExtra(
							"com.meltania.juz30quran.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seconds);
						showCurrentTime(TimeFormatter.formatMillis(seconds));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, seconds);
					}
				}
			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra(
						"com.meltania.juz30quran.extra.TRACK_INDEX", -1);
				// A change on another playlist or to the track already shown is ignored.
				if (index != trackIndex && isPlaylistLoaded()) {
					showTrack(index);
				}

			} else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives the file downloader's broadcasts, but only for the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
					long total = intent
							.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads "x of y" and the bar shows the
					// progress, hiding itself once progress reaches the total. With an unknown
					// total, only the downloaded amount is shown.
					if (total > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context,
								progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int intProgress = TimeFormatter.toProgressUnits(progress);
						int intTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE
									: View.GONE);
						}
					} else {
						showStatusMessage(TimeFormatter.formatProgress(context,
								progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					// A cancel marks the status, hides the bar and refreshes the download entries.
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0
						&& fileUri.equals(getCurrentFileUri())) {
					String message = intent
							.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown; otherwise the generic
					// error label is used.
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(
								R.string.error_message, message));
					} else {
						showStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Receives the cache service's broadcasts. Each one except LOADED is filtered to the shown
	 * episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				if (cacheFilename != null) {
					// Only loads of the two cache files this activity selects refresh the download
					// entries.
					if (cacheFilename.equals("audio_cache.dat")
							|| cacheFilename.equals("Podcast36544_cache.dat")) {
						updateDownloadMenu();
					}
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					// Already-cached and finished downloads are handled alike: the bar is hidden,
					// the entries are refreshed and DOWNLOADED is shown.
					hideDownloadProgress();
					updateDownloadMenu();
					showStatus(CacheState.DOWNLOADED);

					// Stores the player's current position together with the DOWNLOADED status, so
					// playback of the cached file can resume there. When the audio service is not
					// playing this episode, only the status is changed.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						int seconds = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
						if (seconds != -1) {
							audioCacheService.setProgressAndState(fromUri, seconds, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					showStatusMessage(context
							.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms. Then the status is restored from the
					// player when it plays or pauses, otherwise from the cache, and the entries
					// are refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showStatus(audioCacheService
												.getState(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showStatus(audioCacheService
											.getState(getCurrentFileUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast36544_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					showStatus(CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					String message = intent
							.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(
								R.string.error_message, message));
					} else {
						showStatus(CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the file under the FILE extra, not FROM_URI as the others
				// do.
				String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					String statusString = intent
							.getStringExtra("com.meltania.juz30quran.extra.STATUS");
					if (statusString != null) {
						// valueOf throws when the extra does not name a CacheState constant.
						CacheState status = CacheState.valueOf(statusString);
						showStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	@Override
	protected final boolean isHomeEnabled() {
		return true;
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared gate whether ads may be shown on this screen.
		return checker.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	/**
	 * Used only to post the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms while the service plays. It stops once playback pauses or
	 * stops, or once onStop nulls seekBar; updateSeekBar starts it again. The bar moves only while
	 * the shown episode is current.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null && playlist
						.isSameAs(audioService.getPlaylist()));
				boolean isCurrentTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack) {
					int seconds = audioService.getPosition();

					if (seconds > 0) {
						seekBar.setProgress(seconds);
						showCurrentTime(TimeFormatter.formatMillis(seconds));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Fallback color used until a theme color or an explicit color replaces it.
	 */
	private int themeColor = -536870913;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast36544_activity_title);
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	protected final void applyColors(int headerColor, int color) {
		// -1 keeps the previous header color. Any other value colors both the controls bar and the
		// episode header.
		if (headerColor != -1) {
			this.headerColor = headerColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.headerColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.headerColor);
			}
		}

		applyThemeColor(color);
	}
}
