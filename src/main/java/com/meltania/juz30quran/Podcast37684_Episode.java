/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, status text
 * and download, cancel and delete actions, and keeps them in step with a playback service and a
 * download cache service. onStart picks up the shared playlist, draws the track, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. The field currentTrack is the
 * index every helper reads through getCurrentSource. Cache and downloader broadcasts are acted on
 * only when their URI equals that source, and playback broadcasts only when the service is on the
 * track shown. Seek positions are in milliseconds and are also saved per URI in the cache, so a
 * track reopens where it was left.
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

public class Podcast37684_Episode extends AndromoActivity {
    /**
     * Gates the download entries in both the context menu and the options menu. No code here
     * assigns it, so it stays true.
     */
    private static boolean showDownloadOptions = true;
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it, passing "none", whether ads
	 * may be shown.
	 */
	private static AndromoActivity.AdGate adsGate = new AndromoActivity.AdGate();

	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop. Null
	 * means not bound yet, which is why almost every helper checks it before use.
	 */
	private AudioService audioService;

	/**
	 * serviceBindRequested is set before bindService so that onStart and startAndBindService do
	 * not bind twice while a connection is pending. serviceBound is set only once a non-null
	 * service arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested, serviceBound;

	/**
	 * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it to build
	 * the analytics category.
	 */
	int podcastId = -1;

	/**
	 * Receives playback broadcasts from AudioService between onStart and onStop and mirrors them
	 * in the buttons, seek bar, blinking time text and status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");

				// Player type 2 is the type this screen gives the service. The broadcast counts
				// only if the playlist's current index is the track on screen and the broadcast
				// item matches that playlist item; otherwise the else branch shows the stopped
				// look.
				if (playerType == 2 && playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs the exact constant name; a null or unknown state string
					// throws.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateControls(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing)
					{
						refreshSeekBar();
						stopBlinking();

						// The cache's state wins over the default unless it is NONE. For example,
						// if the cache reports DOWNLOADED while the player plays, the DOWNLOADED
						// label is shown instead of PLAYING.
						CacheState cacheState = resolveCacheState(getCurrentSource(), CacheState.PLAYING);
						updateStatusText(cacheState);

						// Playing may follow a track change inside the service, so the visibility
						// of the go-to-current-track menu item is recomputed.
						updateGotoItem();
					}
					else if (playbackState == PlaybackState.Paused)
					{
						// A paused track keeps its position, so the time text blinks instead of
						// being reset as it is on Stopped.
						startBlinking();

						CacheState cacheState = CacheState.PAUSED;
						updateStatusText(cacheState);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();

						CacheState cacheState = resolveCacheState(getCurrentSource(), CacheState.STOPPED);
						updateStatusText(cacheState);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopBlinking();

						// Buffering is shown only for remote items that are not cached; local
						// files and cached copies keep whatever status they had.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentTrack);

							if (item != null &&
								item.isRemote() &&
								(audioCacheService == null || !audioCacheService.isCached(item.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				else
				{
					// Reached for other player types and other tracks, including another track of
					// this same playlist, so the controls here always fall back to not playing.
					resetProgress();
					updateControls(false);
					stopBlinking();
				}
			}
			else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts carry the URI under the FILE extra, not FROM_URI, and are
				// dropped unless it matches the shown track.
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

				if (isCurrentSource(from_uri))
				{
					// The position is in milliseconds, the same unit as the seek bar max set in
					// showTrack (duration seconds times 1000) and in refreshSeekBar.
					int position = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
					{
						// Saving each position per URI is what lets updateProgressFromCache resume
						// the bar when the screen is reopened.
						audioCacheService.setProgress(from_uri, position);
					}
				}
			}
			else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action))
			{
				// A new track has started
				int track = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);

				// Redraws only when the service, on this playlist, moves to a track other than the
				// one shown.
				if (track != currentTrack && isPlaylistPlaying())
				{
					// showTrack sets currentTrack, redraws every field and resyncs the controls
					// with the service.
					showTrack(track);
				}
			}
			else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the playback service is bound; with no service the
				// status line is left alone.
				if (audioService != null)
				{
					CacheState cacheState = CacheState.ERROR;
					updateStatusText(cacheState);
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts between onStart and onStop. Apart from LOADED, each branch
	 * acts only when the broadcast URI equals the shown track's source.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");

				if (filename != null)
				{
					// These are the shared cache file and this podcast's own file, the same two
					// names that cacheConnection and onStart pass to setCurrentFile and
					// mergeAndDeleteFile.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast37684_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				// An empty or missing URI is rejected first, because getCurrentSource returns ""
				// when no track is shown and the two would otherwise match.
				if (from_uri != null && from_uri.length() > 0)
				{
					if (from_uri.equals(getCurrentSource()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0)
				{
					if (from_uri.equals(getCurrentSource()))
					{
						// A finished download no longer needs the progress bar; the menu swaps
						// Download for Delete through updateMenuItems.
						hideDownloadProgress();
						updateMenuItems();

						CacheState cacheState = CacheState.DOWNLOADED;
						updateStatusText(cacheState);

						// Update cache state
						if (audioCacheService != null && playlist != null)
						{
							// A position of -1 means the player is not on this track. In that case only
							// the state is stored and the saved progress is left alone.
							int position = -1;

							// When the service is on this very track, the live position is saved
							// together with the state; otherwise the stored progress is kept.
							if (isPlayingCurrentTrack())
							{
								position = audioService.getPosition();
							}

							if (position != -1)
							{
								audioCacheService.setProgressAndState(from_uri, position, cacheState);
							}
							else
							{
								audioCacheService.setState(from_uri, cacheState);
							}
						}
					}
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// The "deleted" message stays for 1500 * 3 = 4500 ms, after which the
						// runnable works out the real status again.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Order of precedence: a playing service shows PLAYING, a paused
								// one PAUSED, otherwise the cache's own state for the source.
								// Without a bound service only the cache state is used.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										CacheState cacheState = CacheState.PLAYING;
										updateStatusText(cacheState);
									}
									else if (audioService.isPaused())
									{
										CacheState cacheState = CacheState.PAUSED;
										updateStatusText(cacheState);
									}
									else
									{
										if (audioCacheService != null)
										{
											CacheState cacheState = audioCacheService.getState(getCurrentSource());
											updateStatusText(cacheState);
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										CacheState cacheState = audioCacheService.getState(getCurrentSource());
										updateStatusText(cacheState);
									}
								}

								// Run after the delay as well, because the Delete item must now
								// disappear and Download reappear.
								updateMenuItems();
							}
						}, 1500 * 3);
					}

					// The toast appears at once, without waiting for the delayed status refresh.
					Toast.makeText(Podcast37684_Episode.this,
								   context.getString(R.string.downloaded_file_deleted),
								   Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					CacheState cacheState = CacheState.CANCELLED;
					updateStatusText(cacheState);
					updateMenuItems();
				}
			}
			else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

					// A non-empty message from the cache is shown in the error_message format;
					// otherwise the generic ERROR label is used.
					if (message != null && message.length() > 0)
					{
						String status = context.getString(R.string.error_message, message);
						setStatusMessage(status);
					}
					else
					{
						CacheState cacheState = CacheState.ERROR;
						updateStatusText(cacheState);
					}

					updateMenuItems();
				}
			}

			else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Like POSITION_CHANGED, this broadcast uses the FILE extra for its URI.
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					String sstate = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");

					if (sstate != null)
					{
						// The status string must name a CacheState constant exactly, or valueOf
						// throws.
						CacheState state = CacheState.valueOf(sstate);

						updateStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives byte-level progress from the downloader and drives the download progress bar and
	 * status text for the shown track between onStart and onStop.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					// Set progress
					long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

					// A total of zero or less means the size is unknown, so only the bytes
					// received so far are shown and the bar is left untouched.
					if (total > 0)
					{
						String status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);

						// Both counts go through the same TimeFormatter.toProgressUnits conversion
						// before reaching the ProgressBar, so the bar receives int values instead
						// of raw byte counts and both share one scale.
						int progressThousandths = TimeFormatter.toProgressUnits(progress);
						int totalThousandths = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalThousandths);
							downloadProgress.setProgress(progressThousandths);
							// The bar stays visible only while progress is below total, so it
							// hides itself on the final progress broadcast.
							downloadProgress.setVisibility((progressThousandths < totalThousandths) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String status = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}

					updateMenuItems();
				}
			}
			else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					CacheState cacheState = CacheState.CANCELLED;
					updateStatusText(cacheState);
					// The bar is hidden on cancel and on error as well, since no more progress
					// broadcasts will come for this download.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");

				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentSource()))
				{
					String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0)
					{
						String status = context.getString(R.string.error_message, message);
						setStatusMessage(status);
					}
					else
					{
						CacheState cacheState = CacheState.ERROR;
						updateStatusText(cacheState);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * The playlist shown. It comes from Podcast37684_PlaylistManager in onStart or onNewIntent, or
	 * from the service when the connection adopts the service's playlist.
	 */
	private Playlist playlist;
	private ProgressBar downloadProgress;
	/**
	 * Decides in playWithMode whether an uncached remote item is streamed or downloaded. onStart
	 * reloads it from PodcastPreferences each time.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Index of the item on screen, -1 while none is shown. Only showTrack changes it after
	 * startup, and only for an index the playlist returns an item for; onSaveInstanceState stores
	 * it as "Track".
	 */
	private int currentTrack = -1;

	/**
	 * These view references are looked up lazily the first time they are needed. onStop clears
	 * statusText and seekBar so they are looked up again afterwards.
	 */
	private TextView currentTimeText, totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity and used only to delay the status refresh after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists; every update helper skips a
	 * null item.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When true, the share item is promoted to the action bar; otherwise it is removed from the
	 * menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Cache service bookkeeping, the counterpart of serviceBound and serviceBindRequested, cleared
	 * together in onStop.
	 */
	private boolean cacheBound, cacheBindRequested;

	/**
	 * Returns the cache state, falling back to defaultState when the cache is unbound or has NONE.
	 * For example, an unbound cache with default STOPPED yields STOPPED.
	 */
	private CacheState resolveCacheState(String fileLocalUri, CacheState defaultState)
	{
		CacheState cacheState = (audioCacheService != null) ?
								 audioCacheService.getState(fileLocalUri) :
								 CacheState.NONE;

		if (cacheState == CacheState.NONE)
		{
			cacheState = defaultState;
		}

		return cacheState;
	}

	/**
	 * Set in cacheConnection and cleared on disconnect and in onStop. Methods that need it check
	 * for null, and most fall back to an intent to the service or do nothing.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The service is started before it is bound so it keeps playing after onStop unbinds. When
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBindService(Intent serviceIntent)
	{
		startService(serviceIntent);

		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * The context menu is rebuilt on each long press, and this helper keeps an id from being added
	 * twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleResId)
	{
		MenuItem item = menu.findItem(menuId);

		if (item == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
		}
	}

	/**
	 * Ids of the context menu entries, matched in onContextItemSelected; each case label must be
	 * distinct.
	 */
	private static final int MENU_PLAY = 15;
	private static final int MENU_STOP = 17;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;
	private static final int MENU_PLAY_STREAM = 14;

	/**
	 * Handler for the play button and for the buttons container while not playing; it plays with
	 * the preferred mode and logs an analytics event.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playerMode);

			String from = getString(R.string.Podcast37684_activity_title);
			String category = "Podcast Episode";
			String action = "Play";
			String label = "Podcast37684";

			Analytics.trackEvent(category, action, label);
		}
	}

	/**
	 * Handler for the pause button and for the buttons container while playing.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}


	/**
	 * When the cache binds, it first points the cache at the shared file and folds in this
	 * podcast's old file. It then shows the cached status for the displayed track and, unless the
	 * player is on that track, restores the saved position. It ends by updating the menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			// cacheBound is set even when the reference yields null, unlike audioConnection, which
			// returns early in that case.
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast37684_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);

					if (item != null)
					{
						refreshCacheState(item.uri);

						// If the player is already on this track, the live position shown by
						// refreshSeekBar is kept instead of the cached one.
						boolean isPlaying = (audioService != null &&
											 playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack);

						if (!isPlaying)
						{
							updateProgressFromCache(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * Like resolveCacheState but without a fallback: NONE means either no entry or no bound cache.
	 */
	private CacheState getCacheState(String fileLocalUri)
	{
		return (audioCacheService != null) ?
				audioCacheService.getState(fileLocalUri) :
				CacheState.NONE;
	}

	/**
	 * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this for the cancel item,
	 * while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String from)
	{
		boolean downloading = false;

		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(from);
			downloading = (state == CacheState.DOWNLOADING);
		}

		return downloading;
	}

	private boolean isQueuedOrDownloading(String from)
	{
		boolean queuedOrDownloading = false;

		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(from);
			queuedOrDownloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}

		return queuedOrDownloading;
	}

	/**
	 * Returns false while the cache is unbound. Any state other than the four listed, such as
	 * NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String from)
	{
		boolean canDownload = false;

		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(from);

			// Can download unless already queued, downloading, downloaded or playing
			canDownload = (state != CacheState.QUEUED &&
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING);
		}


		return canDownload;
	}


	/**
	 * Shows free text, such as buffering or byte progress. updateStatusText is used instead to
	 * show a CacheState label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns without changing anything when the playlist is null or has no item at the index, so
	 * currentTrack always names a real item. It fills in the text views, restores the saved
	 * progress, then syncs the menu items and playback controls and logs an analytics event.
	 */
	private void showTrack(int track)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(track);

		if (item == null)
		{
			return;
		}

		currentTrack = track;

		String title = item.title;
		String description = item.description;
		String author = "";
		String dateString = item.date;

		String date = "";

		// A parseable date becomes a relative span at minute resolution with abbreviated month; an
		// unparseable one is shown as the raw string; an empty one hides the date view.
		if (dateString != null && dateString.length() > 0)
		{
			Date pubDate = DateParser.parse(dateString);

			Date now = new Date();

			if (pubDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
														   now.getTime(),
														   DateUtils.MINUTE_IN_MILLIS,
														   DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			else
			{
				date = dateString;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
		{
			titleText.setText(title);
		}

		// Track Number and total
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if ((currentTrack != -1) && playlist != null)
		{
			// The display is 1-based: track 0 of a 10-item playlist shows x_of_y with 1 and 10.
			String trackFormat = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

			if (trackText != null)
			{
				trackText.setText(trackFormat);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				trackText.setVisibility(View.GONE);
			}
		}

		// Date
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
			{
				dateText.setVisibility(View.GONE);
			}
		}


		// Description
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}

		// Author
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// author is always the empty string here, so the artist heading, line and text are always
		// hidden.
		if (author != null && author.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// The status comes from the cache first; syncPlaybackState below may overwrite it with the
		// live player state.
		refreshCacheState(item.uri);

		// Hide download progress if not currently downloading
		CacheState cacheState = getCacheState(item.uri);

		// A progress bar left over from another track's download is hidden unless this track is
		// itself downloading.
		if (cacheState != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// Progress and total time
		if (item.duration > 0)
		{
			String totalTimeAsString = TimeFormatter.formatSeconds(item.duration);

			setTotalTime(totalTimeAsString);

			if (getSeekBar() != null)
			{
				// Set Max in thousandths-of-a-second
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved position is applied first; syncPlaybackState and refreshSeekBar then replace
		// it with the live one when the player is on this track.
		updateProgressFromCache(item.uri);

		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();

		String from = getString(R.string.Podcast37684_activity_title);
		String category = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
		String action = "Show Track";
		String label = title;

		Analytics.trackEvent(category, action, label);
	}


	/**
	 * Null or empty never matches, so a broadcast without a URI is ignored even when no track is
	 * shown and the current source is "".
	 */
	private boolean isCurrentSource(String file)
	{
		boolean isCurrent = false;
		
		if (file != null && file.length() > 0)
		{
			String currentSource = getCurrentSource();
			isCurrent = file.equals(currentSource);
		}
		
		return isCurrent;
	}


	/**
	 * Does nothing while the cache is unbound, leaving the previous status text.
	 */
	private void refreshCacheState(String fileLocalUri)
	{
		if (audioCacheService != null)
		{
			CacheState cacheState = audioCacheService.getState(fileLocalUri);
			updateStatusText(cacheState);
		}
	}

	/**
	 * Tries each way to play in order: asset or local file directly; live or non-remote items not
	 * at all; a cached remote copy locally; otherwise stream or download according to mode. The
	 * service is handed this playlist as type 2 first, when bound. An invalid currentTrack returns
	 * before any of this.
	 */
	private void playWithMode(PlayerMode playerMode)
	{
		if (playlist == null || !playlist.isValidIndex(currentTrack))
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(currentTrack);

		if (item == null)
		{
			return;
		}

		if (item.isAsset() || item.isLocalFile())
		{
			// Play from external URI or local file URI
			Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
			playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

			// Playback starts from where the bar stands, and that same position is saved, so a
			// dragged bar decides the start point.
			int seekProgress = getSeekPosition();

			playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekProgress);

			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.uri, seekProgress);
			}

			CacheState cacheState = CacheState.PLAYING;

			updateStatusText(cacheState);

			startAndBindService(playIntent);

			return;
		}

		// Live streams and items that are neither local nor remote are not handled on this screen,
		// so play does nothing for them.
		if (item.isLiveStream() || !item.isRemote())
		{
			// Nothing to play
			return;
		}

		if (audioCacheService != null)
		{
			if (audioCacheService.isCached(item.uri))
			{
				// Play local Cached copy
				Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(),
						AudioService.class);
				playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

				int seekProgress = getSeekPosition();

				playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekProgress);

				audioCacheService.setProgress(item.uri, seekProgress);

				// The label is STREAMING only when the service is already on this source and
				// reports streaming; otherwise PLAYING.
				CacheState cacheState = ((audioService != null) &&
										  isCurrentSource(audioService.getCurrentItem().uri) &&
										  audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;

				updateStatusText(cacheState);

				startAndBindService(playIntent);

				return;
			}

			// Streaming needs no storage, so the external storage check is only made on the
			// download path.
			if (playerMode == PlayerMode.STREAM)
			{
				// Stream
				Intent playerIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, getApplicationContext(),
						AudioService.class);
				playerIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", currentTrack);
				playerIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

				int seekProgress = getSeekPosition();
				playerIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekProgress);

				audioCacheService.setProgress(item.uri, seekProgress);

				CacheState cacheState = ((audioService != null) &&
										  isCurrentSource(audioService.getCurrentItem().uri) &&
										  audioService.isPlayingLocal()) ? CacheState.PLAYING : CacheState.STREAMING;

				updateStatusText(cacheState);

				startAndBindService(playerIntent);
			}
			else
			{
				// Download
				if (canDownload(item.uri))
				{
					String source = item.uri;

					if (source != null && source.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							audioCacheService.setProgress(item.uri, getSeekPosition());

							// The current bar position is saved before the download starts, and a
							// false result from downloadFile is reported with a toast.
							if (!audioCacheService.downloadFile(source, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		else
		{
			// Remote items cannot be played or downloaded without the cache service, so the user
			// is told instead.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns 0 when the seek bar is not found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekProgress = 0;
		if (getSeekBar() != null)
		{
			seekProgress = seekBar.getProgress();
		}
		return seekProgress;
	}

	/**
	 * Returns "" when there is no playlist or item, which the receivers never treat as a match
	 * because they reject empty URIs first.
	 */
	private String getCurrentSource()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Does nothing while the cache is unbound, so the bar keeps whatever it showed.
	 */
	private void updateProgressFromCache(String from)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(from);

			// Only a positive saved position is applied. Zero resets the bar and the time text.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Pauses only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the service is told, so the status is right when the PAUSE intent is handled.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
		{
			return;
		}

		if (playlist != null)
		{
			boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;

			if (isPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setState(getCurrentSource(), CacheState.PAUSED);
				}

				startService(new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Looks up the bar lazily; onStop clears the field, so this must be used instead of the field
	 * after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * The go-to item shows only while this playlist plays a track other than the one on screen;
	 * the menu is invalidated only when its visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (goToTrackItem != null)
		{
			boolean wasVisible = goToTrackItem.isVisible();
			boolean isVisible = (audioService != null &&
								 currentTrack != -1 &&
								 (isPlaylistPlaying() && !isOnCurrentTrack()));
			if (wasVisible != isVisible)
			{
				goToTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null &&
			    playlist != null &&
			    playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Stricter than isPlaylistPlaying: the service's own track index must also equal the track on
	 * screen.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null &&
			    playlist != null &&
			    playlist.isSameAs(audioService.getPlaylist()) &&
			    audioService.currentTrackIndex == currentTrack);
	}

	private boolean isOnCurrentTrack()
	{
		// Compares the playlist's current index, not the service's currentTrackIndex, with the track on
		// screen.
		return (playlist != null &&
			    playlist.getCurrentIndex() == currentTrack);
	}

	/**
	 * Recomputes the visibility of the Download, Cancel and Delete items and invalidates the menu
	 * once, only if at least one changed. With no cache or no playlist, all three are hidden. The
	 * options menu's onPrepareOptionsMenu repeats the same rules when it is invalidated.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if (audioCacheService != null && playlist != null)
		{
			String fileLocalUri = getCurrentSource();

			AudioItem item = playlist.getItem(currentTrack);
			// Downloadable means a remote item with no cached copy; Delete uses the opposite
			// cached test.
			boolean isFileDownloadable = (item != null && item.isRemote() && !audioCacheService.isCached(fileLocalUri));

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (isFileDownloadable && canDownload(fileLocalUri));

				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (isFileDownloadable && isDownloading(fileLocalUri));

				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentSource()));

				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			boolean wasVisible = (downloadItem != null) ? downloadItem.isVisible() : false;
			boolean isVisible = false;

			if (wasVisible != isVisible)
			{
				if (downloadItem != null)
				{
					downloadItem.setVisible(isVisible);
				}

				invalidate = true;
			}

			wasVisible = (cancelDownloadItem != null) ? cancelDownloadItem.isVisible() : false;

			if (wasVisible != isVisible)
			{
				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible(isVisible);
				}

				invalidate = true;
			}

			wasVisible = (deleteItem != null) ? deleteItem.isVisible() : false;
			isVisible = false;

			if (wasVisible != isVisible)
			{
				if (deleteItem != null)
				{
					deleteItem.setVisible(isVisible);
				}

				invalidate = true;
			}
		}

		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * Reads the bound service directly and applies the same state-to-view mapping as the
	 * STATE_CHANGED receiver. showTrack uses it after a track is drawn. It does nothing while
	 * unbound; if the service is on another track, the controls show stopped.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
		{
			return;
		}

		if (!isPlayingCurrentTrack())
		{
			updateControls(false);
			stopBlinking();
			return;
		}

		boolean isPlaying = audioService.isPlaying();

		// Only Playing shows the pause button; Paused, Stopped and Preparing all show play.
		updateControls(isPlaying);

		PlaybackState playbackState = audioService.getPlaybackState();

		if (playbackState == PlaybackState.Playing)
		{
			refreshSeekBar();
			stopBlinking();

			CacheState cacheState = resolveCacheState(getCurrentSource(), CacheState.PLAYING);
			updateStatusText(cacheState);
		}
		else if (playbackState == PlaybackState.Paused)
		{
			startBlinking();

			CacheState cacheState = CacheState.PAUSED;
			updateStatusText(cacheState);
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();

			CacheState cacheState = resolveCacheState(getCurrentSource(), CacheState.STOPPED);
			updateStatusText(cacheState);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			stopBlinking();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);

				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points a tap on the buttons container at whichever
	 * action that button would take.
	 */
	private void updateControls(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * STOPPED and READY blank the line rather than show a label; all other states show their own
	 * label.
	 */
	private void updateStatusText(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}


	/**
	 * Always looks the bar up again, since onStop clears the field. If the player is not prepared
	 * or is on another track, it shows the saved position. Otherwise it shows the live position
	 * and duration and, while playing, schedules progressUpdater. It does nothing while the
	 * service is unbound.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
		{
			return;
		}

		boolean isPlaylistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		boolean isPlaying = isPlaylistPlaying && audioService.currentTrackIndex == currentTrack;

		if (!audioService.isPrepared() || !isPlaying)
		{
			AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;

			// Player not prepared, check cache state
			if (audioCacheService != null && item != null)
			{
				int seekProgress = audioCacheService.getProgress(item.uri);

				// For example, a saved 90000 shows the bar at 90000 and the time formatted from
				// 90000 ms; 0 or less shows 0:00.
				if (seekProgress > 0)
				{
					seekBar.setProgress(seekProgress);
					setCurrentTime(TimeFormatter.formatMillis(seekProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener reacts only to user drags: it seeks the live player only when it is on
			// this track, but always updates the time text and the saved progress, so a drag on a
			// stopped track sets where play will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
											audioService.currentTrackIndex == currentTrack;

						if (isPlaying)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentSource(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// audioService.isPlaying alone could be true for another track, so isPlaying for this
			// track must also hold.
			updateControls(audioService.isPlaying() && isPlaying);

			return;
		}

		// Player prepared and playing playlist, track is current track
		seekBar.setMax(audioService.getDuration());

		int seekProgress = audioService.getPosition();

		if (seekProgress > 0)
		{
			seekBar.setProgress(seekProgress);
			setCurrentTime(TimeFormatter.formatMillis(seekProgress));
		}
		else
		{
			seekBar.setProgress(0);
			setCurrentTime("0:00");
		}

		int duration = audioService.getDuration();

		setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
										audioService.currentTrackIndex == currentTrack;

					if (isPlaying)
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(getCurrentSource(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		if (audioService.isPlaying())
		{
			// First tick one second from now; progressUpdater then reschedules itself while
			// playback continues.
			seekBar.postDelayed(progressUpdater, 1 * 1000);
		}

		updateControls(audioService.isPlaying() && isPlaying);
	}

	/**
	 * Zeroes the bar and the time text without touching the saved progress in the cache.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Ticks once a second: updates the bar only when the service is on this track, and reschedules
	 * only while playing. A pause stops the loop after one last update; a stop or unbind ends it
	 * at once.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlaylistPlaying = (playlist != null &&
										     playlist.isSameAs(audioService.getPlaylist()));

				boolean isPlaying = isPlaylistPlaying && (audioService.currentTrackIndex == currentTrack);

				if (isPlaying)
				{
					int seekProgress = audioService.getPosition();

					if (seekProgress > 0)
					{
						seekBar.setProgress(seekProgress);
						setCurrentTime(TimeFormatter.formatMillis(seekProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1 * 1000);
				}
			}
		}
	};


	/**
	 * Toggled on each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible;

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up, and it leaves the text visible after
	 * the timer stops.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time text's visibility. It is started on pause and stopped on
	 * play, stop, prepare and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText == null)
				return;

			currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	});


	/**
	 * Sorts out which playlist the service and this screen use once bound. With its own playlist,
	 * the screen hands it to a service that has none, replaces a different one only when it is
	 * idle, or adopts the service's instance when they match. The screen then starts blinking if
	 * its track is paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();

			if (audioService == null)
			{
				return;
			}

			// serviceBound is set only after a non-null service is obtained, so a null reference
			// leaves the bind as requested but not bound.
			serviceBound = true;
			refreshSeekBar();

			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist == null || activePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (!playlist.isSameAs(activePlaylist))
				{
					// A different playlist is replaced only while it is not preparing, playing or
					// paused, so opening this screen does not cut off other playback.
					PlaybackState state = activePlaylist.state;

					if (state != PlaybackState.Preparing &&
						state != PlaybackState.Playing &&
						state != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// The same playlist is shared by reference, so the service's current index and
					// state are read from the object it updates.
					playlist = activePlaylist;
				}

				supportInvalidateOptionsMenu();

				// Despite its name, this flag means the service is paused on the track shown,
				// which is the case that needs the time text to blink.
				boolean isPlaying = (audioService != null &&
									 playlist.getCurrentIndex() == currentTrack &&
									 audioService.playbackState == PlaybackState.Paused);

				if (isPlaying)
				{
					AudioItem item = playlist.getCurrentItem();
					isPlaying = (item != null && item.isSameAs(audioService.getCurrentItem()));

					if (isPlaying)
					{
						startBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist only when
				// it is non-empty, has player type 2, and the playlist's activityClassName equals this
				// class or this class name contains its classNameHint. The screen then jumps to that
				// playlist's current index.
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist != null &&
					activePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2)
				{
					// Matching is by this class's full name, either equal to activityClassName or
					// containing classNameHint.
					String classname = Podcast37684_Episode.this.getClass().getName();

					if (classname.equals(activePlaylist.activityClassName) ||
						classname.contains(activePlaylist.classNameHint))
					{
						playlist = activePlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Lets the base activity show the home navigation.
	 */
	@Override
	protected boolean isHomeEnabled()
	{
		return true;
	}


	@Override
	public String[] getActivityClasses()
	{
		// The base activity reads this resource array through this override.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast37684_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		// Ads are shown only when the shared gate allows them for this activity.
		return adsGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}
		

	/**
	 * Default tint until applyTint replaces it from the theme or from a caller's colour.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * A backgroundColor of -1 keeps the layout's own background. onCreate passes -1 for both, so
	 * only the tint is set, taken from the toolbar theme.
	 */
	@Override
	protected void applyColors(int backgroundColor, int tintColor)
	{
		if (backgroundColor != -1)
		{
			this.backgroundColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.backgroundColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.backgroundColor);
			}
		}

		applyTint(tintColor);
	}

	private int backgroundColor;

	/**
	 * With -1 the tint comes from the toolbar theme's text colour; if that attribute does not
	 * resolve, the previous tintColor stays. The tint is then applied to the buttons and all the
	 * time, status, track and date texts.
	 */
	private void applyTint(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);

		if (currentText != null)
		{
			currentText.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);

		if (statusTextView != null)
		{
			statusTextView.setTextColor(tintColor);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);

		if (totalText != null)
		{
			totalText.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);

		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);

		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
	

	@Override
	public void loadAds()
    {
		super.loadAds();

		// Loads the banner again into the content ad container after the base class loads its ads.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the screen closes in either case.
		finish();
		
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// This local forces stream mode for the stream entry, while MENU_PLAY uses the field,
		// which holds the user's preferred mode.
		PlayerMode playerMode = PlayerMode.STREAM;

		switch (item.getItemId())
		{
			case MENU_PLAY:
			{
				playWithMode(this.playerMode);

				String from = getString(R.string.Podcast37684_activity_title);
				String category = "Podcast Episode";
				String action = "Play";
				String label = "Podcast37684";

				Analytics.trackEvent(category, action, label);
				break;
			}
			case MENU_PLAY_STREAM:
			{
				playWithMode(playerMode);

				String from = getString(R.string.Podcast37684_activity_title);
				String category = "Podcast Episode";
				String action = "Play";
				String label = "Podcast37684";

				Analytics.trackEvent(category, action, label);
				break;
			}
			case MENU_STOP:
				// Stop is sent only when the service holds this playlist, on any of its tracks.
				if (isPlaylistPlaying())
				{
					startService(new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case MENU_PAUSE:
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			case MENU_REWIND:
				// Rewinds the service and clears the saved progress of the playlist's current
				// item, the one playing. The bar here is zeroed only if that item is also the one
				// on screen.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();

						if (rewindItem != null)
						{
							audioCacheService.setProgress(rewindItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Starts a download that autoplays this track when done, either through the bound
			// cache or, when unbound, by sending the same request to the cache service as an
			// intent.
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem playItem = playlist.getItem(currentTrack);

				if (playItem == null)
				{
					return true;
				}

				// A request code from RequestCodes.next goes into the PendingIntent. The system
				// shares PendingIntents that have the same request code and an equal intent.
				int requestCode = RequestCodes.next();
				PendingIntent autoplayIntent = Podcast37684.playPendingIntent(this, playlist, currentTrack, playItem.title, requestCode);

				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentSource(), false, true, autoplayIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentSource());
					downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoplayIntent);

					startService(downloadIntent);
				}

				String from = getString(R.string.Podcast37684_activity_title);
				String category = "Podcast Episode";
				String action = "Play";
				String label = "Podcast37684";

				Analytics.trackEvent(category, action, label);

				break;
			}
			// Plain download without autoplay; the intent route is used when the cache is not
			// bound yet.
			case MENU_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentSource(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentSource());

					downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
				break;
			// Cancel has no intent fallback, so it does nothing while the cache is unbound.
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentSource());
				}
				break;
			case MENU_DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentSource());
				}
				else
				{
					Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
													 getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentSource());

					startService(deleteIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the control stub and wires the play and pause buttons and their context menus. It
	 * then works out the podcast index and the track to show, loads the banner and applies
	 * colours. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast37684_activity_title);

		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
			// stub's.
			musicControlsView.setInflatedId(-1);
			View view = musicControlsView.inflate();

			if (view == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Long-pressing the buttons opens the context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = (View) findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

        if (podcastId == -1)
        {
            podcastId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast37684");
        }

		if (savedInstanceState != null)
		{
			// The restored index stays in currentTrack, and onStart then draws it once the
			// playlist is loaded.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1)
			{
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37684_PlaylistManager.getCurrentPlaylist();

				showTrack(track);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Enable hardware volume controls for this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Done last so every view the tint touches has already been inflated.
        applyColors(-1, -1);
	}


	/**
	 * Single listener instances, swapped onto the buttons container by updateControls and set on
	 * the buttons in onCreate.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Rebuilt from the current cache and playback state on each long press. With no bound cache or
	 * no playlist, the menu has only its header title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		// options: stream, download, download and play
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);

			// Remote items without a cached copy get the download and stream options; other items
			// get the plain play, pause and stop entries.
			boolean isFileDownloadable = ((item != null) && item.isRemote() && (!audioCacheService.isCached(getCurrentSource())));

			if (isFileDownloadable)
			{
				if (showDownloadOptions && canDownload(getCurrentSource()))
				{
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentSource()))
				{
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;

				if (audioCacheService != null)
				{
					CacheState state = audioCacheService.getState(getCurrentSource());

					// Streaming is offered only when the cache shows nothing active for the
					// source; states such as NONE, CANCELLED or ERROR allow it.
					canStream = (state != CacheState.STREAMING &&
							     state != CacheState.DOWNLOADING &&
							     state != CacheState.DOWNLOADED &&
							     state != CacheState.PLAYING &&
							     state != CacheState.PAUSED);
				}

				if (canStream)
				{
					addMenuItemIfMissing(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// While unbound, isPlayingCurrentTrack is false, so the condition below is decided
				// before audioService is read and Play is always offered.
				if (audioService == null)
				{
					// Can't find player service, allow starting
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar has moved past zero; a null bar field, as after
			// onStop, hides it.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentSource()))
			{
				addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps the menu items that the update helpers toggle. The share item is either pinned to the
	 * action bar with its icon or removed, depending on showShareItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// Stops blinking callbacks so they do not outlive the screen.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}


	/**
	 * A new intent reuses this screen. The manager's current playlist replaces the field when
	 * present, and a TRACK_INDEX other than -1 is drawn.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast37684_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);

			if (track != -1)
			{
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Stop is sent only when the service holds this playlist.
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					startService(new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.rewind:
				// Same rewind as the context menu: the service seeks to 0 and the playing item's
				// saved progress is cleared.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem rewindItem = playlist.getCurrentItem();

						if (rewindItem != null)
						{
							audioCacheService.setProgress(rewindItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// This local shadows the field and holds the playlist's current index;
					// showTrack then makes it the field's value.
					int currentTrack = playlist.getCurrentIndex();

					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentSource(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentSource());

					downloadIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentSource());
				}
				return true;
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentSource());
				}
				else
				{
					Intent deleteIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
													 getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentSource());

					startService(deleteIntent);
				}
				return true;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Builds share text as title, then the available artist, album and date in
			// parentheses, then the URI. For example artist A, no album and a parseable date give
			// title (A, date) uri. With no item, the text ends up empty; with no playlist, the
			// window title is shared.
			case R.id.share:
			{
				String text = "";
				String title = getTitle().toString();

				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(currentTrack);

					if (shareItem != null)
					{
						String trackTitle = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						// song (artist, album)
						if (hasArtist || hasAlbum || hasDate)
						{
							title = trackTitle + " (";

							if (hasArtist)
							{
								title += artist;

								if (hasAlbum)
								{
									title += ", " + album;
								}

								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);

									if (pubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
																				 pubDate.getTime(),
																				 DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);

									if (pubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
																				 pubDate.getTime(),
																				 DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date pubDate = DateParser.parse(date);

								if (pubDate != null)
								{
									// With only a date, no comma is added, so the result reads
									// title (date).
									title += DateUtils.formatDateTime(this,
																	  pubDate.getTime(),
																	  DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}
						else
						{
							title = trackTitle;
						}

						text = title;
						text += " ";

						text += shareItem.uri;
					}

					title = text;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT,
						 getString(R.string.listening_to, title)); 
				
				startActivity(shareIntent);
				
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to item is visible when this playlist plays and its current index is set and
		// differs from the track on screen.
		if (goToTrackItem != null)
		{
			boolean canGoto;

			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				canGoto = isPlaylistPlaying && (currentTrack != -1) && (currentTrack != this.currentTrack);
				goToTrackItem.setVisible(canGoto);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}

		boolean canDisplayDownloadOptions = showDownloadOptions;

		// Download and Delete use the same tests as updateMenuItems, but Cancel here counts QUEUED
		// as well as DOWNLOADING.
		if (canDisplayDownloadOptions && audioCacheService != null && playlist != null)
		{
			String fileLocalUri = getCurrentSource();

			AudioItem item = playlist.getItem(currentTrack);
			boolean isFileDownloadable = ((item != null) && item.isRemote() && (!audioCacheService.isCached(fileLocalUri)));

			if (downloadItem != null)
			{
				downloadItem.setVisible((isFileDownloadable && canDownload(fileLocalUri)));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible((isFileDownloadable && isQueuedOrDownloading(fileLocalUri)));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible((item != null && item.isRemote() && audioCacheService.isCached(getCurrentSource())));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate as currentTrack, so rotation keeps the same episode on screen.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Order matters: the playlist and track are drawn first, then the services are bound and the
	 * receivers registered, and a final refreshSeekBar covers a service that is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// After a restart the playlist field survives, so the manager is asked only the first
		// time.
		if (playlist == null)
		{
			playlist = Podcast37684_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (currentTrack != -1)
			{
				showTrack(currentTrack);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1)
					{
						showTrack(track);
					}
				}
			}
		}

		// Re-read on every start so a change made in PodcastPreferences takes effect when
		// returning to this screen.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with player type 2; startAndBindService starts it
		// when the user plays.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent audioServiceIntent = new Intent("com.meltania.juz30quran.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);

			bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it can keep downloading after onStop
		// unbinds. If it is already bound, the shared cache file is set again and this podcast's
		// file merged.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent audioCacheServiceIntent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
														getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent);

			bindService(audioCacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_DEBUG_UNBIND);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast37684_cache.dat");
		}

		// Set up and register receiver
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Set up and register receiver
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Set up and register receiver
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Right after onStop the service field is null, so this returns early and the real refresh
		// happens when audioConnection connects.
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Asks for the cache to be saved before the cache service is unbound below; the field may
		// already be null.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind service
		if (serviceBound || serviceBindRequested)
		{
			// Unbinds even when only a request was made, then clears both flags so onStart binds
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister broadcast receiver
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clear references to views
		statusText = null;
		seekBar = null;
	}
}
