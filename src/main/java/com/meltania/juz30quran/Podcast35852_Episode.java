/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services, an audio player service and an audio cache service. onStart fetches the shared
 * playlist, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them, so the service references are only non-null between those
 * two calls. trackIndex selects the shown item; showTrack fills the header views and then pulls
 * cache status, saved progress and playback state for it. Play requests reach the audio service as
 * PLAY intents carrying track index, player type and seek position, while download, cancel and
 * delete go to the cache service directly when bound or as start intents otherwise. Incoming
 * broadcasts update the buttons, seek bar, status text and menu visibility, in most cases only
 * when they name the URI of the shown item.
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

public class Podcast35852_Episode extends AndromoActivity {
	/**
	 * Index of the podcast activity, used in the analytics label in showTrack; -1 means not yet
	 * resolved, and onCreate looks it up once.
	 */
	int sourceId = -1;
	/**
	 * Set only in onServiceConnected once a non-null service is obtained; onStop clears it
	 * together with the reference.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before each bindService call so onStart does not bind again while a connection is
	 * pending; onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Created in the instance initializer near the end of the class with blinkableInterface as its
	 * tick action.
	 */
	private BlinkTimer blinker;
	/**
	 * Flipped on every blink tick and decides whether the current time text is shown or made
	 * invisible on that tick.
	 */
	private boolean statusTextVisible;
	private int backgroundColor;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Position of the shown item in playlist; -1 means none, and getCurrentFileUri then yields an
	 * empty string.
	 */
	private int trackIndex = -1;
	private MenuItem gotoCurrentTrackItem;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Static switch that gates the download-related context menu entries and option items.
	 */
	private static boolean downloadsEnabled = true;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean shareEnabled = true;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Replaced in onStart by the stored preference; STREAM is only the value before the first
	 * onStart.
	 */
	private PlayerMode playMode = PlayerMode.STREAM;
	/**
	 * Created with the activity; used to post the delayed status restore after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

	private int themeColor = -536870913;

	/**
	 * Lets a more specific cache state win over a playback default: with the cache reporting
	 * DOWNLOADED while playing, DOWNLOADED is shown instead of PLAYING. NONE, or an unbound cache
	 * service, yields the fallback.
	 */
	private CacheState statusOrDefault(String url, CacheState fallback) {
		CacheState state = cacheService != null ? cacheService.getState(url) : CacheState.NONE;
		return state != CacheState.NONE ? state : fallback;
	}

	/**
	 * The service is always started so it keeps running apart from this binding. It is bound only
	 * while not yet bound; if it already is, onServiceConnected will not run again, so progress is
	 * refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Adds the entry only when no entry with that id exists yet, so each id appears at most once
	 * in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its own label. The view is looked
	 * up lazily and cached; onStop drops the cached view so the next call finds it again.
	 */
	private void showStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Shows either the play or the pause button and points the click listener of the whole buttons
	 * container at the matching action, so a tap on the container pauses while playing and plays
	 * otherwise. Views are looked up lazily and any missing one is skipped.
	 */
	private void setPlayingState(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the shown track in the play mode chosen by preference and records a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
			getString(R.string.Podcast35852_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35852");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Does nothing unless the playlist exists and trackIndex is valid. When the audio service is
	 * bound it first receives this playlist, so the index in the PLAY intent refers to it. Local
	 * files and assets play directly; live streams and other non-remote items are ignored. Remote
	 * items play from the cache when cached, stream in STREAM mode, and otherwise start a download
	 * if canDownload allows it. Without a bound cache service, remote items only raise a toast.
	 */
	private void playTrack(PlayerMode playMode2) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
					// The seek bar position is in milliseconds, since showTrack sets its maximum
					// to duration times 1000. It is sent as the start point and also stored as the
					// item's saved progress.
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekTo);
					}
					showStatus(CacheState.PLAYING);
					startAudioService(playIntent);
				} else if (item.isLiveStream() || !item.isRemote()) {
					// nothing to play
				} else {
					if (cacheService != null) {
						if (cacheService.isCached(item.uri)) {
							Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.uri, seekTo);
							// STREAMING is shown only when the service is already streaming this
							// same file; a freshly started play from the cache shows PLAYING.
							showStatus(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(playIntent);
						} else if (playMode2 == PlayerMode.STREAM) {
							Intent streamIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							streamIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", trackIndex);
							streamIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							streamIntent.putExtra("com.meltania.juz30quran.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.uri, seekTo);
							// The reverse of the cached case: PLAYING is shown only when the
							// service already plays this file locally, otherwise STREAMING.
							showStatus(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(streamIntent);
						} else if (canDownload(item.uri)) {
							final String uri = item.uri;
							// An empty or null URI skips the download silently, without a toast.
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(item.uri, getSeekPosition());
									if (!cacheService.downloadFile(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
											.show();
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
	 * Returns false while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING and true for
	 * every other state, NONE, CANCELLED and ERROR included. Without a bound cache service it is
	 * always false.
	 */
	private boolean canDownload(final String fileUri) {
		if (cacheService == null) {
			return false;
		} else {
			final CacheState state = cacheService.getState(fileUri);
			return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
		}
	}

	@Override
	protected final void applyColors(final int backgroundColor, final int themeColor) {
		// -1 keeps the current background; any other value is stored and applied to the controls
		// bar and the episode header. The theme color is applied in both cases.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mainLayout != null) {
				mainLayout.setBackgroundColor(this.backgroundColor);
			}

			mainLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (mainLayout != null) {
				mainLayout.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColor(themeColor);
	}

	/**
	 * -1 resolves the color from the text color of the toolbar theme attribute; if that attribute
	 * resolves to 0 the previous themeColor stays. The color tints the play and pause icons with
	 * SRC_IN and colors the time, status, track and date texts.
	 */
	private void applyThemeColor(final int themeColor) {
		if (themeColor == -1) {
			final int colorResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorResource != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResource));
			}
		} else {
			this.themeColor = themeColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	@Override
	protected final boolean isHomeEnabled() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names come from the string array resource that lists the app's activities.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast35852_activity_title);
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED item returns false here.
	 */
	private boolean isDownloading(final String fileUri) {
		if (cacheService == null) {
			return false;
		} else {
			final CacheState state = cacheService.getState(fileUri);
			return (state == CacheState.DOWNLOADING);
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the static gate allows the key none for this activity.
		return accessChecker.isAllowed(this, "none");
	}

	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

	/**
	 * An index that yields no item leaves the screen and trackIndex unchanged. trackIndex is set
	 * first because the helpers called below, such as getCurrentFileUri and isCurrentTrackActive,
	 * read it to find the new item.
	 */
	private void showTrack(final int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				final String title = item.title;
				final String description = item.description;

				String dateText = "";
				// A parsed date becomes an abbreviated relative span to now with minute
				// resolution; a date string that DateParser cannot parse is shown as it stands,
				// and an empty one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					final Date date = DateParser.parse(item.date);
					final Date now = new Date();
					if (date != null) {
						dateText = DateUtils
								.getRelativeTimeSpanString(
										date.getTime(),
										now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The counter is 1-based: trackIndex 0 in a 12-item playlist formats x_of_y
					// with 1 and 12.
					final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description != null ? description : getString(R.string.no_description));
				}

				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View line = findViewById(R.id.artist_line);
				final TextView artist = (TextView) findViewById(R.id.artist_text);

				// The artist string is a fixed empty literal here, so the else branch runs and the
				// artist heading, line and text are hidden.
				final String artists = "";
				if (artists.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(artists);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// Status comes from the cache; the download bar stays visible only while this item
				// is DOWNLOADING, so switching away from a downloading track hides it.
				refreshCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// item.duration is in seconds and the seek bar works in milliseconds: 95 seconds
				// gives a maximum of 95000. A duration of 0 or less leaves the previous maximum
				// and total time in place.
				if (item.duration > 0) {
					showTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Saved progress is applied after the maximum is set so a stored position is not
				// clamped to an old, shorter maximum.
				restoreProgress(item.uri);

				// Menu visibility and play or pause state are brought in line with the new track
				// last, once trackIndex and the views are updated.
				updateGotoItem();
				updateMenuItems();
				syncPlaybackState();

				getString(R.string.Podcast35852_activity_title);
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Used where a cancel entry should appear for both queued and running downloads.
	 */
	private boolean isQueuedOrDownloading(final String fileUri) {
		if (cacheService == null) {
			return false;
		} else {
			final CacheState state = cacheService.getState(fileUri);
			return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
	}

	/**
	 * Empty and null URIs never count as current, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentFile(final String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	private CacheState getCacheStatus(String fileUri) {
		return cacheService != null ? cacheService.getState(fileUri) : CacheState.NONE;
	}

	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * With no bound cache service the status text is left as it is.
	 */
	private void refreshCacheStatus(String fileUri) {
		if (cacheService != null) {
			CacheState state = cacheService.getState(fileUri);
			showStatus(state);
		}
	}

	/**
	 * A saved position above 0 is shown on the bar and as formatted time; 0 or less resets to the
	 * start. Nothing happens without a bound cache service.
	 */
	private void restoreProgress(String fileUri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				showCurrentTime(TimeFormatter.formatMillis(progress));
			} else {
				resetProgress();
			}
		}
	}

	private void showTotalTime(String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

	/**
	 * Lazily finds and caches the seek bar; onStop clears the cache so a later call finds it
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void showCurrentTime(String ctime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(ctime);
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's own current index with the shown track and does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track, which in turn
	 * guarantees audioService is non-null for callers.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Only pauses when the service is playing this exact track of this playlist. The cache entry
	 * is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.meltania.juz30quran.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class));
		}
	}

	/**
	 * Falls back to 0 when the seek bar cannot be found, so play starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns an empty string rather than null when there is no playlist or item, so callers can
	 * call equals on the result.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The binder carries a reference to the service; if that reference is gone the connection is
	 * left unmarked and nothing else happens.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;
			refreshProgress();

			// Reconciles playlists: an equal service playlist replaces ours so both share one
			// instance and its state; a different one that is preparing, playing or paused is left
			// alone; otherwise ours is installed. An empty or missing service playlist always gets
			// ours.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state == PlaybackState.Preparing
							|| servicePlaylist.state == PlaybackState.Playing
							|| servicePlaylist.state == PlaybackState.Paused) {
						// not same playlist, but service is playing or preparing
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// new service, set playlist as current
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The goto-current-track item depends on the service, so the options menu is
				// rebuilt now that it is bound.
				supportInvalidateOptionsMenu();

				// When the shown track is the one paused in the service, the time text stops
				// blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only
				// when that playlist uses player type 2 and names this activity class exactly or
				// by a contained hint, and then shows the service's current track.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					final String className2 = getClass().getName();
					if (className2.equals(servicePlaylist.activityClassName)
							|| className2.contains(servicePlaylist.classNameHint)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioBindRequested stays set, so onStart will not bind again and onStop still
			// unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};

	@Override
	public final void loadAds() {
		super.loadAds();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 match the entries added in onCreateContextMenu. Cases that break (download and
	 * play with an item, stream, play) fall through to the analytics event at the end; every other
	 * case returns straight away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					// A fresh request code is drawn for the pending intent that plays this track,
					// which travels with the download as its autoplay intent.
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast35852.createPlayPendingIntent(this, playlist,
							trackIndex, item2.title, requestCode);
					if (cacheService != null) {
						cacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
					} else {
						// Without a bound cache service the same request is sent as a DOWNLOAD
						// start intent with the URI, autoplay flag and play intent as extras.
						intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
						intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 12:
			if (cacheService != null) {
				// Plain download: the second argument false, matching the AUTOPLAY false sent in
				// the intent path.
				cacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14:
			// Stream always uses STREAM mode, while play uses the preferred mode.
			playTrack(PlayerMode.STREAM);
			break;
		case 15:
			playTrack(playMode);
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				intent = new Intent("com.meltania.juz30quran.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Only the playlist is checked, so the service seeks to 0 on whichever track it is
				// playing; that track's saved progress is reset, and the on-screen bar only when
				// the service is on the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						cacheService.setProgress(item2.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only from cases that break out of the switch.
		getString(R.string.Podcast35852_activity_title);
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast35852");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast35852_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id.
		// If inflation yields no view the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Play, pause and the buttons container are registered for the context menu, so a long
		// press on them opens onCreateContextMenu.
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

		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "com.meltania.juz30quran.Podcast35852");
		}

		// The saved track index is restored; the track is shown here only if a playlist already
		// exists, otherwise onStart shows it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// The playlist is refetched from the manager and the intent's TRACK_INDEX shown; a missing
		// extra passes -1.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35852_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor resolve the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final View view,
			final ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

		// Entries are only built when both the cache service and playlist are present; otherwise
		// the menu has just its header.
		if (contextMenu == null) {
			return;
		}

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote items not yet cached get download, cancel, stream, pause and stop entries;
			// local or cached items get play, pause and stop.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUri())) {
				if (downloadsEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileUri2 = getCurrentFileUri();
				final boolean canStream;
				CacheState state;
				// Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
				// or PAUSED; the state is read inside the condition.
				canStream = cacheService != null && (state = cacheService.getState(fileUri2)) != CacheState.STREAMING
						&& state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING && state != CacheState.PAUSED;
				if (canStream) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackActive is checked first, which ensures audioService is non-null
				// before isPlaying is called.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// local or already cached track: plain playback controls
				if (audioService == null || !isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the bar has moved past 0; the seek bar field may be null
			// after onStop until it is looked up again.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any cached item, in both branches above.
			if (cacheService.isCached(getCurrentFileUri())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateMenuItems and onPrepareOptionsMenu can change their
		// visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareEnabled) {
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

		// The base activity's createOptionsMenu supplies the final result.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped so it does not keep ticking after the activity is gone.
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one so later getIntent calls see it. A null playlist
			// from the manager keeps the current one; a missing TRACK_INDEX leaves the shown track
			// unchanged.
			setIntent(intent);
			final Playlist p = Podcast35852_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			final int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Option items mirror the context menu actions; only preferences and share break to
		// startActivity below, the others return.
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int playingTrack = playlist.getCurrentIndex();
				if (playingTrack != -1) {
					showTrack(playingTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						cacheService.setProgress(item2.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			// Share text is the title, then in parentheses the author, subtitle and short date
			// that exist, joined by commas, then a space and the URI. With author A, no subtitle
			// and a parseable date this is Title (A, date) uri. An unparseable date is dropped but
			// the parentheses stay, and without a playlist the activity title is used.
			String theTitle = "";
			final String episodeInfo = getTitle().toString();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					theTitle = item2.title;
					String author = item2.artist;
					String subtitle = item2.album;
					String dateText = item2.date;
					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
					boolean hasDateText = (dateText != null && dateText.length() > 0);
					if (hasAuthor || hasSubtitle || hasDateText) {
						theTitle += " (";
						if (hasAuthor) {
							theTitle += author;
							if (hasSubtitle) {
								theTitle += ", " + subtitle;
							}
							if (hasDateText) {
								final Date date = DateParser.parse(dateText);
								if (date != null) {
									theTitle += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasSubtitle) {
							theTitle += subtitle;
							if (hasDateText) {
								final Date date = DateParser.parse(dateText);
								if (date != null) {
									theTitle += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDateText) {
							final Date date = DateParser.parse(dateText);
							if (date != null) {
								theTitle += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						theTitle += ")";
					}
					theTitle += " ";
					theTitle += item2.uri;
				}
			} else {
				theTitle = episodeInfo;
			}
			// The composed text is wrapped in the listening_to string and sent as a plain-text
			// share.
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, theTitle));
			intent = share;
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.meltania.juz30quran.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Goto is visible only when the service holds this playlist, the playlist has a current
		// track, and that track is not the one shown.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int playingTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && playingTrack != -1 && playingTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download needs a remote uncached item plus canDownload; cancel needs a remote uncached
		// item that is queued or downloading; delete needs a remote cached item. Disabled
		// downloads or a missing service or playlist hide all three.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote() && !cacheService.isCached(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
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

		// Stored under Track, the key onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched from the manager when none is held, then the remembered track or
		// the intent's TRACK_INDEX is shown.
		if (playlist == null) {
			playlist = Podcast35852_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		// Play mode is read on every start, so a change in preferences takes effect on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// audioBindRequested blocks a second bindService while the first bind is still pending.
		// Both flags are cleared together in onStop whenever a bind had been requested.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			// The audio service is only bound here, not started; startAudioService starts it when
			// playback is requested.
			Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is both started and bound, with BIND_IMPORTANT raising the
			// binding's priority. When it is already bound, the cache file selection and merge
			// from cacheConnection are repeated.
			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound) {
				if (cacheService != null) {
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.mergeAndDeleteFile("Podcast35852_cache.dat");
				}
			}
		}

		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// them so every start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// With no bound audio service this only finds the seek bar; onServiceConnected refreshes
		// again later.
		refreshProgress();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved while cacheService is still set, before the unbinding below clears
		// it.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Both flags and the reference are cleared together so the next onStart binds afresh.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped so lazy lookups find them again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Playback broadcasts from the audio service update the controls of the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				final int playerType = intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.meltania.juz30quran.extra.CURRENT_ITEM");
				// State changes apply only for player type 2 when the item in the broadcast is the
				// playlist's current item and that is the shown track; any other state change
				// resets the bar, shows the play button and blinks.
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf requires the extra to name a PlaybackState constant exactly.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					setPlayingState(playbackState == PlaybackState.Playing);
					CacheState cacheState;
					if (playbackState == PlaybackState.Playing) {
						refreshProgress();
						startBlinking();
						cacheState = statusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						cacheState = CacheState.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						cacheState = statusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null
									&& item2.isRemote()
									&& (cacheService == null || !cacheService.isCached(item2.uri))) {
								showStatusText(getString(R.string.buffering));
							}
						}
						return;
					} else {
						return;
					}
					showStatus(cacheState);

					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					setPlayingState(false);
					startBlinking();
				}
			} else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
				// Positions for other files are ignored. The position is also saved as cache
				// progress, so the shown track resumes from it later.
				if (isCurrentFile(fromUri)) {
					final int seekPosition = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fromUri, seekPosition);
					}
				}
			} else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen switches only when the service, on this playlist, moves to a track
				// other than the one shown.
				final int newTrackIndex = intent.getIntExtra("com.meltania.juz30quran.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.meltania.juz30quran.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Download broadcasts for the shown item's URI update the status text, the progress bar and
	 * menu visibility.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					final long progress = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0);

					// With a known total the text shows both sizes and the bar tracks the
					// download; the bar hides once downloaded reaches total. An unknown total (0)
					// shows only the downloaded size.
					if (total > 0) {
						showStatusText(TimeFormatter.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Byte counts are converted with toProgressUnits; the bar's maximum comes
						// from total and its progress from the downloaded bytes.
						int max = TimeFormatter.toProgressUnits(progress);
						int progress2 = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(progress2);
							downloadProgressBar.setProgress(max);
							downloadProgressBar.setVisibility(max < progress2 ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusText(TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showStatus(CacheState.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					// A non-empty message from the broadcast is shown; otherwise the generic ERROR
					// label.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Cache service broadcasts refresh the status and menu items of the shown item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.meltania.juz30quran.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				// Loading either of the two cache files may change which items are cached, so menu
				// visibility is recomputed.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast35852_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheState.DOWNLOADED);
					// The service's current position is stored together with DOWNLOADED. When the
					// service is not on this track, the position stays -1 and only the state changes.
					if (fromUri != null && cacheService != null && playlist != null) {
						int seekPosition = -1;
						if (isCurrentTrackActive()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							cacheService.setProgressAndState(fromUri, seekPosition, CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted notice stays for 4500 ms; then status reverts to playing or
						// paused from the service, or to the cache state when neither applies or
						// the service is unbound.
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else if (cacheService != null) {
										showStatus(cacheService.getState(getCurrentFileUri()));
									}
								} else {
									if (cacheService != null) {
										showStatus(cacheService.getState(getCurrentFileUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast35852_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileName = intent.getStringExtra("com.meltania.juz30quran.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
					final String state = intent.getStringExtra("com.meltania.juz30quran.extra.STATUS");
					if (state != null) {
						// The status extra must name a CacheState constant exactly for valueOf to
						// accept it.
						CacheState cacheState = CacheState.valueOf(state);
						showStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Connection to the cache service; on connect it selects the shared cache file and refreshes
	 * the shown item's status.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Marked bound even when the reference is gone, so onStop still unbinds.
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Podcast35852_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						boolean isCurrent = (audioService != null && playlist.isSameAs(audioService
								.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						// Saved progress is applied only when the service is not playing this
						// track; otherwise the service position shown by refreshProgress takes
						// precedence.
						if (!isCurrent) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only this connection's state is cleared; cacheBindRequested stays set so onStop
			// still unbinds.
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Needs currentTimeText to have been looked up already, which showCurrentTime does; the text
	 * is made visible at once rather than waiting for the first tick.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The goto item is visible when the service holds this playlist and the playlist's current
	 * track is not the shown one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean wasVisible = gotoCurrentTrackItem.isVisible();
			final boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Each item's new visibility is compared with its old one and the options menu is invalidated
	 * at most once, only if something changed. Without the cache service or playlist all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean invalidate = false;
			boolean canDownload = (item != null && item.isRemote() && !cacheService.isCached(fileUri));
			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = (canDownload && canDownload(fileUri));
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate |= true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				// Cancel here uses isDownloading, so a merely QUEUED item keeps it hidden until
				// the next menu preparation.
				final boolean newVisible = (canDownload && isDownloading(fileUri));
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate |= true;
				}
			}
			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = (item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate |= true;
				}
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate |= true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate |= true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate |= true;
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the service's current playback state to the shown track, the same per-state handling
	 * as the STATE_CHANGED broadcast but read directly from the service. If the service is on
	 * another track, the play button shows and blinking stops.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isCurrentTrackActive()) {
				setPlayingState(false);
				stopBlinking();
				return;
			}
			setPlayingState(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			CacheState cacheState;
			if (playbackState == PlaybackState.Playing) {
				refreshProgress();
				startBlinking();
				cacheState = statusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				cacheState = CacheState.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				cacheState = statusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
			} else if (playbackState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null && item2.isRemote()
							&& (cacheService == null || !cacheService.isCached(item2.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}
			showStatus(cacheState);
		}
	}

	/**
	 * Lazily finds the download bar and hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the bar back to 0 and the time to 0:00, finding the seek bar if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	private void refreshProgress() {
		// The seek bar is always looked up again here rather than taken from the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			final boolean isCurTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

			// When the service is prepared on this track, the bar's maximum is the service
			// duration in milliseconds and the position comes from the service; while playing,
			// progressUpdater is scheduled one second ahead.
			if (audioService.isPrepared() && isCurTrack) {
				seekBar.setMax(audioService.getDuration());

				final int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					showCurrentTime(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				final int ms = audioService.getDuration();
				showTotalTime(ms > 0 ? TimeFormatter.formatMillis(ms) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the saved cache progress is shown, or 0 when there is no cache service
				// or item.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					final int seekPos = cacheService.getProgress(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						showCurrentTime(TimeFormatter.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// User drags seek the service only when it is on the shown track, but always update
			// the time text and saved progress: dragging to 60000 stores 60000, and the next PLAY
			// sends SEEK_TO 60000.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService
								.getPlaylist()));
						final boolean isCurTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
						if (isCurTrack) {
							audioService.seekTo(progress);
						}
						showCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUri(), progress);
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
			// Pause shows only when the service is playing the shown track.
			setPlayingState(audioService.isPlaying() && isCurTrack);
		}
	}

	// toggles the current time text on each tick of the blink timer
	private Runnable blinkableInterface = new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				// The flag's value before flipping decides this tick, so consecutive ticks
				// alternate visible and invisible.
				currentTimeText.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
				statusTextVisible = !statusTextVisible;
			}
		}
	};

	{
		// Instance initializers run in textual order, so blinkableInterface, declared just above,
		// is already set here; placing this block before it would hand the timer null.
		blinker = new BlinkTimer(blinkableInterface);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs while playing or paused and updates the bar only for the shown track. It
			// reposts itself every 1000 ms while playing, so a pause ends the chain after one last
			// update.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				final boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				final boolean isCurTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
				if (isCurTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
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
}
