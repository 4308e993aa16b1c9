/*
 * Runs the audio playlist screen: it shows a list of tracks with transport controls and drives
 * playback through a bound AudioService, which it reaches through a binder and controls by
 * starting the service with action intents. The playlist is either built at once from resource
 * arrays or obtained through Audio114331_PlaylistManager, a service that loads, expands and saves
 * it and then announces the outcome by local broadcast. On each connection or broadcast, the
 * playlist held here is reconciled with the one the service holds. isPlayingPlaylist decides
 * whether service state is reflected in the seek bar, title and buttons. Repeat and shuffle modes
 * persist in a named SharedPreferences file. A per-track context menu offers setting a track as a
 * ringtone, notification or alarm sound behind a WRITE_SETTINGS and storage permission flow, plus
 * sharing, downloading, cache actions and a track info dialog.
 */
package com.meltania.juz30quran;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and serves as the PlaylistAdapter
 * callback for item clicks and context menus. It also answers the PlaylistAdapter2 theme-change
 * and activity-class queries.
 */
public class Audio114331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter2.ThemeChangeListener, PlaylistAdapter2.ActivityClassProvider
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
	/**
	 * Reassigned in onStart from PodcastPreferences; the intents built here pass player type 0
	 * explicitly rather than reading this field.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	// Audio state
	private Playlist playlist;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * in the instance bundle and compared with the no_track string to decide whether a real title
	 * is showing.
	 */
	private String statusText;
	/**
	 * Passed to AppUtils.getActivityName to build the fallback share text when no track
	 * description is available.
	 */
	int currentIndex = -1;
	
	// Permission request indices and constants
	private int permissionType = -1;
	/**
	 * Together with permissionType, this keeps a pending "set as sound" request alive across the
	 * confirm dialog, the system settings screen and the runtime permission prompt. A value of -1
	 * means nothing is pending, and every outcome path resets both fields to -1.
	 */
	private int permissionTrack = -1;
	/**
	 * Kept apart from the values 1 to 3 so that onActivityResult can tell the settings-screen
	 * return from other results.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The three sound request codes double as runtime-permission request codes, so
	 * onRequestPermissionsResult maps each one straight back to a RingtoneManager sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Colors (set in applyThemeColors)
	private int controlsColor;
	/**
	 * These are fallback tints used until applyThemeColors replaces them. The primary color marks
	 * active controls and the secondary color marks inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	// Toast
	private Toast toast = null;
	
	// Dynamic views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist comes through the PlaylistManager load and expand path instead of
	 * being built directly. onStop then saves it, onRestart reloads it, and the value survives
	 * recreation in the bundle.
	 */
	private boolean playlistExpandable;
	
	// Service management
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so that onStart and
	 * playTrack do not bind twice. onStop unbinds whenever either this flag or serviceBound is
	 * set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * When set, the first track is played once both a playlist and the service are available.
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoPlayPending;
	
	// Context menu
	private boolean ringtoneMenuEnabled = true;
	/**
	 * The four menu flags gate both the creation of context menu entries and the handling of
	 * selections in the same groups.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Options menu
	private boolean shareActionEnabled = true;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when no refresh action
	 * is wanted. startRefreshing consults it before swapping in the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it. It is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	
	// Audio state
	private boolean retainedInstance;
	
	// Audio service and receivers
	private AudioService audioService;
	/**
	 * The binding to AudioService. On connect it syncs the UI and reconciles playlists, then runs
	 * any auto-play that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service, and the result of get() is
			// null-checked below before any use of audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Sync UI with state of existing service
			refreshPlaybackUi();
			// If the service is already paused on this playlist, the blinking current-time display
			// resumes so the paused state is visible straight away.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			// Initialize the service with the current playlist (or vice versa)
			if (playlist != null && audioService != null)
			{
				// Three cases follow. If the service has no tracks, it takes this playlist. If it
				// holds the same playlist, this screen adopts the service's copy so the current
				// index and state match. If it holds a different non-empty list, that list is left
				// playing untouched.
				Playlist serviceList = audioService.getPlaylist();
				// A service playlist that is null or has size 0 is treated as absent and replaced
				// by the local one.
				if (serviceList == null || serviceList.size() == 0)
				{
					// Service has no playlist yet (or an empty one)
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 0;
					audioService.setActive(false);
				}
				else
				{
					// isSameAs compares playlist identity as defined by Playlist. A match swaps
					// the adapter onto the service's object so both screen and service share one
					// instance.
					if (playlist.isSameAs(serviceList))
					{
						// Service already has this playlist: use the service's copy
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setActive(false);
						
						// The cast assumes the adapter set by refreshPlaylistView, and
						// recyclerView is assumed to be assigned in onCreate.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				
				// Play track/auto play
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the launching intent takes precedence over the
					// generic auto-play of track 0. Both requests are consumed so they run only
					// once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Plays from the start of the list when auto-play was requested without a
					// specific track.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Show the current repeat/shuffle modes
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheServiceBound;
	/**
	 * All receivers here go through this LocalBroadcastManager, so only in-process broadcasts
	 * reach them. It is created first in onCreate, before onStart registers anything.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Track information dialog
	private View trackInfoView;
	/**
	 * These trackInfo fields are the content of the track info dialog. fillTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved in the bundle so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. When non-null it marks a pending fetch, and onCreate
	 * treats a restored value as a reason to keep the dialog state.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy. showTrackInfo clears it
	 * once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Volatile because it may be read from a fetch callback thread. isNewErrorHtml compares a URI
	 * against it to decide whether a live-stream lookup runs again.
	 */
	volatile String lastErrorHtml;
	
	// UI views
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * While playback is paused this timer toggles the current-time text between visible and
	 * invisible on each tick. stopBlinking halts it and leaves the text shown.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle visibility of the current time
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created on the activity's thread, so runnables posted from background fetch callbacks run
	 * where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	// Auto play control
	private int autoPlayTrack = -1;

	/**
	 * setAsSound checks this before anything else, because the ringtone service is given a track
	 * that needs external storage.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not inflated yet, the request is only recorded, and onCreateOptionsMenu calls
	 * back here once refreshMenuItem exists.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			startProgressWhenReady = false;
		}
		else
		{
			// The request stays pending until the menu is created or stopRefreshing clears it.
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	@Override
	protected final boolean isHomeEnabled()
    {
    	return false;
    }

	/**
	 * The list of activity classes comes from a resource array, for the PlaylistAdapter2 provider
	 * interface.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio114331_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown only if the shared gate allows this activity under the key "none".
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * This named file holds the repeat and shuffle modes. It is separate from getPreferences,
	 * which holds the list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.meltania.juz30quran.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * getSavedRepeatMode substitutes OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks below are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		// The fallback order is the local playlist, then the service, then OFF.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name; setRepeatMode writes that name.
			return Playlist.RepeatMode.valueOf(modeString);
		}
		
		return null;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeString);
		}
		
		return null;
	}
	
	/**
	 * The "listIndex" key is written by saveListPosition. It defaults to 0, the top of the list.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Called from onPause and before a refresh, so the list returns to the same spot after the
	 * view is rebuilt.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example with an empty list or a row
			// taller than the screen, so 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						// The playlist's state name and current index are saved alongside the
						// scroll position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
    
    /**
     * True only when the service exists and holds this same playlist. Most UI sync and service
     * broadcasts are ignored otherwise, so a service playing another list does not drive this
     * screen.
     */
    private boolean isPlayingPlaylist()
   	{
   		return (audioService != null &&
   				playlist != null &&
   				playlist.isSameAs(audioService.getPlaylist()));
   	}
    
    /**
     * The playlist is handed over through a static setter before the manager service is started,
     * and the manager then writes it to the json file name given in the extra.
     */
    private void savePlaylist()
    {
    	Intent saveIntent = new Intent("com.meltania.juz30quran.Audio114331.PlaylistManager.action.SAVE", null, this, Audio114331_PlaylistManager.class);
    	saveIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114331_playlist.json");
		// The static must be set before startService so the manager finds this playlist when it
		// runs.
		Audio114331_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(saveIntent);
    }

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track. For example, if the service is on a track whose URI is at index 2 of the new
	 * list, the new list's current index becomes 2. Without a service or a new playlist nothing
	 * happens.
	 */
	private void adoptPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service list no longer equals the old local playlist but matches the new
				// one by identity, the track the service is playing is located in the new list.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A service playing some unrelated playlist is left alone; the method returns
					// before touching the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is valid and points at the
					// item actually playing. Otherwise the item is searched for, first as an
					// object and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							// indexOf returns -1 when absent, and the URI search is a second try.
							// A final -1 fails isValidIndex, so the current index stays unchanged.
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the new list reports the same Playing, Paused or
				// Stopped state as the service.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// When the service had no playlist, it receives the new one without any index or state
			// copying.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * One handler serves all six control buttons, dispatched on view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				Intent intent = null;
				// The play button always pushes the local playlist to the service first, so play
				// targets this list even if another was loaded there.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Track index 0 is sent when there is no playlist.
				intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				String event = Audio114331.getEventName();
				String label = this.getString(R.string.Audio114331_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114331");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it is on this playlist. Otherwise only the
			// local cursor moves and the list is redrawn, and nothing plays.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// previous() moves the local playlist's cursor; the adapter refresh redraws rows
				// so the new current track is shown.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev: the service skips when it holds this playlist, otherwise the
			// local cursor advances with reason MANUAL.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// This is called directly when NOT playing the playlist
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * Rebuilds the playback controls from the service's current state. It is called on connect, in
	 * onStart, when a playlist arrives, and on the Playing broadcast.
	 */
	private void refreshPlaybackUi()
	{
		// Find seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Without a seek bar in the layout, no other control is updated either.
		if (seekBar == null)
			return;
		
		// Initialize whether we have media
		boolean hasMedia = (audioService != null && isPlayingPlaylist());
		// The seek bar is usable only while the service is on this playlist.
		seekBar.setEnabled(hasMedia);
		
		// No media means everything is reset to zero and "no track". The method returns before the
		// seek listener is attached, which matters little because the bar is disabled.
		if (!hasMedia)
		{
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			// Update playlist data
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			// The adapter is still notified so rows drop any playing highlight.
			return;
		}
		
		// Before the service is prepared, duration and position are not read, and the bar simply
		// shows 0.
		final boolean isLoaded = audioService.isPrepared();
		if (isLoaded)
		{
			// Initialize seek bar
			seekBar.setMax(audioService.getDuration());
			
			// Determine title of current track
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				// The title is replaced only when none is set or the placeholder is showing, so a
				// title already set by a broadcast, such as an error message, stays.
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			// Initialize current time
			int timeProgress = audioService.getPosition();
			String currentTimeString;
			// A position of -1 is treated as unknown and shown as 0:00.
			if (timeProgress != -1)
			{
				seekBar.setProgress(timeProgress);
				currentTimeString = TimeFormatter.formatMillis(timeProgress);
			}
			else
			{
				seekBar.setProgress(0);
				currentTimeString = "0:00";
			}
			setCurrentTimeText(currentTimeString);
			
			// Initialize total time
			int timeDuration = audioService.getDuration();
			String totalTimeString;
			if (timeDuration != -1)
				totalTimeString = TimeFormatter.formatMillis(timeDuration);
			else
				totalTimeString = "0:00";
			setTotalTimeText(totalTimeString);
			
			// Start playing time updater
			boolean isPlaying = audioService.isPlaying();
			// progressUpdater reposts itself every second while playing and stops when playback
			// stops, so one post here starts the ticking.
			if (isPlaying)
			{
				// Seek bar progress is in milliseconds because the bar's max was set to the
				// duration.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		
		// Attach listener to seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Only user drags react. The seek goes to the service only when it holds this
			// playlist, but the time label follows the thumb in every case.
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
			
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		
		// Play or pause visibility comes last, after the seek bar is set up.
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Builds a share line from track metadata. For example, title "A", album "B" and year "Y" give
	 * "A (B, Y)", and a remote track then has " " plus its URI appended. The result is wrapped in
	 * the listening_to format string.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackName = "";
		
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
		
				trackName = title;
				// Parentheses appear only if at least one of album, artist or year is non-empty;
				// the values are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear)
				{
					trackName += " (";
					if (hasAlbum)
					{
						trackName += album;
						if (hasArtist)
							trackName += ", " + artist;
						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasArtist)
					{
						trackName += artist;
						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasYear)
					{
						trackName += year;
					}
					trackName += ")";
				}
				
				// Remote tracks get their URI added so the shared text points at the source.
				if (track.isRemote())
				{
					if (trackName.length() > 0)
						trackName += " ";
					trackName += track.uri;
				}
			}
			else
			{
				// Without a title, the URI alone is used. With neither, an empty name goes into
				// the format string.
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					trackName = track.uri;
			}
		}
		
		return getString(R.string.listening_to, trackName);
	}
	
	/**
	 * A file counts as cached only if the cache service is bound, the name is non-empty, and the
	 * path it resolves to exists on disk.
	 */
	private boolean hasCachedFile(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * True for a non-null value that differs from lastErrorHtml. lastErrorHtml itself is not
	 * updated here.
	 */
	private boolean isNewErrorHtml(String errorHtml)
	{
		if (errorHtml != null && !errorHtml.equals(lastErrorHtml))
			return true;
		
		return false;
	}
	
	/**
	 * For every context menu entry, the item id is the track index and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An id of -1 carries no track, so it goes to the base class.
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				// Group 6 opens the progress dialog (3) rather than the info dialog.
				// onPrepareDialog(3) starts the fetch, and showTrackInfo later swaps in dialog 2.
				case 6:
					// Track info
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							// The track is stored before showDialog because onPrepareDialog reads
							// it from this field.
							trackInfoItem = track;
							showDialog(3);
						}
					}
					break;
				
				case 1:
					// Groups 1, 2 and 3 share one path. On Android M and later, without
					// WRITE_SETTINGS the user is first sent to the system settings screen, and
					// onActivityResult resumes the request with the same code and track.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsSound(REQUEST_RINGTONE, id);
						else
							requestWriteSettings(REQUEST_RINGTONE, id);
					}
					
					break;
				
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsSound(REQUEST_NOTIFICATION, id);
						else
							requestWriteSettings(REQUEST_NOTIFICATION, id);
					}
					
					break;
					
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsSound(REQUEST_ALARM, id);
						else
							requestWriteSettings(REQUEST_ALARM, id);
					}
					
					break;
					
				// Share builds a plain-text SEND intent from the track description and falls back
				// to the activity name when the text is empty.
				case 4:
					if (shareMenuEnabled)
					{
						String trackName;
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(id);
							if (track != null)
							{
								trackName = describeTrack(track);
								// A non-empty text check on the string returned by describeTrack.
								if (trackName.length() == 0)
									trackName = getString(R.string.listening_to, AppUtils.getActivityName(this, currentIndex));
					
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
							startActivity(intent);
					}
					
					break;
					
				// Download and play applies only to remote, non-live tracks. The cache download is
				// given a PendingIntent that later starts AudioService's play action for this
				// track.
				case 11:
					// Download and play
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isRemote() && !track.type.isLiveStream())
						{
							// Create PendingIntent for success action
							int autoPlayRequestCode = RequestCodes.next();
							// The playlist is captured now so the play intent carries this
							// playlist's id even if the field changes before the download
							// finishes.
							Playlist currentPlaylist = playlist;
							String title = track.title;
							// The play intent carries the track index, player type, playlist id,
							// manager action prefix and optional title. It also carries a nested
							// PendingIntent that reloads the playlist json, so the service can
							// restore the list when the download completes.
							Intent playIntent = new Intent("com.meltania.juz30quran.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_MANAGER_PREFIX", Audio114331_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.meltania.juz30quran.extra.TITLE", title);
							// The load PendingIntent gets its own RequestCodes.next() value,
							// separate from the play one, so the two service PendingIntents do not
							// share a request code.
							Intent loadIntent = Audio114331_PlaylistManager.createLoadIntent(this, "Audio114331_playlist.json");
							// Flags 0 means an existing matching PendingIntent is reused as is.
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.meltania.juz30quran.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
							// getService returns null on failure, which is handled by the error
							// toast below.
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// With the cache service bound, it is called directly. Otherwise
								// the same request goes out as a DOWNLOAD intent to
								// AudioCacheService, using the application context.
								if (cacheService != null)
								{
									cacheService.startDownload(track.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								
								String event = Audio114331.getEventName();
								String label = this.getString(R.string.Audio114331_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio114331");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				
				// Download only: the same remote, non-live checks apply, but without any auto-play
				// intent.
				case 12:
					// Download
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isRemote() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(track.uri, false);
							}
							else
							{
								Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
					
				// Needs a bound cache service, as there is no intent fallback here.
				case 13:
					// Delete paused/stopped download or stream from cache, don't delete downloaded file
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
							cacheService.cancelDownload(track.uri);
					}
					break;
					
				// Groups 14 and 15 both start playback of the chosen track.
				case 14:
				case 15:
					playTrack(id);
					
					String event = Audio114331.getEventName();
					String label = this.getString(R.string.Audio114331_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio114331");
					break;
					
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is on. Other rows are ignored.
				case 16:
					// Pause
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
					{
						// The service is marked inactive before the pause intent goes out.
						audioService.playerType = 0;
						audioService.setActive(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 17:
					// Stop
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
					{
						audioService.playerType = 0;
						audioService.setActive(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				// Rewind seeks the playing track to 0 and resets its cached progress. For any
				// other row only the cached progress is reset, which needs the cache service.
				case 18:
					// Rewind to the beginning
					boolean refreshList = false;
					if (audioService != null && playlist != null)
					{
						// The seek is applied only when this row is the track the service is
						// playing now.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							// Current playing track
							audioService.playerType = 0;
							audioService.setActive(false);
							// The seek applies directly on the bound service, without an intent.
							audioService.seekTo(0);
							
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(id), 0);
							
							refreshList = true;
						}
						else if (cacheService != null)
						{
							// Non-current rows only have the cache progress reset, so a later play
							// starts from the beginning.
							cacheService.setProgress(playlist.getUri(id), 0);
							refreshList = true;
						}
						
						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
					
				// Deletion goes to the bound cache service, or else out as a DELETE intent.
				case 19:
					// Delete download or stream from cache
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(track.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.meltania.juz30quran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", track.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
					
				// Unknown groups are passed to the base class instead of being consumed.
				default:
					return super.onContextItemSelected(item);
			}
			
			// Every handled group returns true, even when a guard inside the case skipped the
			// action.
			return true;
		}
		
		// An item id of -1 also falls through to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * groupId here is the track index. It becomes the item id of each entry, while the first
	 * argument of menu.add picks the action group handled in onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int groupId)
	{
		// No menu entries are added for an out-of-range index or a missing playlist.
		if (playlist != null && playlist.isValidIndex(groupId))
		{
			AudioItem track = playlist.getItem(groupId);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is offered only on devices with telephony, as decided by
			// hasTelephony.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, groupId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Without any TelephonyManager, the device is treated as having telephony; only
	 * PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// This matches the setAsSound rule that refuses a ringtone when hasTelephony is false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * onCreate builds the views, restores the saved state, then obtains the playlist either
	 * synchronously from resources or through the PlaylistManager service.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio114331_activity_title);
		
		// Inflate the music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub. The stub is hidden if inflation yields
		// nothing.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which applyColors
			// later looks up as the controls container.
			controlsStub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub so no empty space is taken.
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// Attach click listeners to the controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons are looked up once.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// The layout must contain the recycler; later code calls recyclerView.getAdapter without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore saved state
		boolean trackInfoPending;
		// Restores the dialog, title and menu flags saved by onSaveInstanceState. The keys must
		// match those written there.
		if (bundle != null)
		{
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A restored trackInfoItem means a fetch was underway, which counts as a pending info
			// dialog.
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// The pending spinner request and refresh flag are restored so the rebuilt menu shows
			// the same state.
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra names a track to start once playlist and service are ready;
			// -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Generic auto-play is off at creation, so only an explicit track request triggers
		// playback.
		autoPlayPending = false;
		
		// Load or build the playlist
		if (!Audio114331_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If the manager is not already loading or expanding, this decides between the two
			// sources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114331_track_types, R.array.Audio114331_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the maximum age passed to the manager for the saved
				// json. When the info dialog was showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built right away from the four resource arrays,
				// with the saved modes and this activity's class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio114331/playlist_38";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio114331_track_files,
						R.array.Audio114331_track_titles, R.array.Audio114331_track_descriptions,
						R.array.Audio114331_track_types);
				// Expand mode AUTOMATIC is set on the expander returned by addTracks before the
				// build.
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				// Built synchronously, so the list can be shown at once without waiting for a
				// broadcast.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// When the manager is busy, the expandable flag is recomputed only on a fresh start,
			// since after recreation it came from the bundle.
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114331_track_types, R.array.Audio114331_track_files);
			// A running expansion shows the spinner; the manager's broadcast will then deliver the
			// playlist.
			if (Audio114331_PlaylistManager.isExpanding(this))
				startRefreshing();
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The display rotation at creation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 means no explicit text color, so colors are taken from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the progress dialog shown while info loads.
	 * Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			case 2:	// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int button)
					{
						// Both OK and cancel clear the flag, so the dialog is not reopened after a
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
				
			// The progress dialog is indeterminate; its onPrepareDialog starts the actual fetch.
			case 3:	// Getting track info progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and forgets the pending track, so no info
				// dialog appears later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog discards the instance, so the next showDialog(3) runs
							// onCreateDialog and onPrepareDialog again and starts a fresh fetch.
							removeDialog(3);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, then keeps or drops the share and refresh items based on the
	 * flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When share is enabled, the item is forced onto the action bar with a share icon;
		// otherwise it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a refresh action is wanted, and its reference is
		// stored for the spinner.
		if (needRefreshAction)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if (startProgressWhenReady)
				startRefreshing();
        }
        else
        {
        	// Clearing the reference makes startRefreshing defer instead of touching a removed
        	// item.
        	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }
        
        // The inflater and menu are passed to the base class helper, which decides the result.
        return super.createOptionsMenu(inflater, menu);
    }

	/**
	 * The running info fetch is cancelled and the service reference dropped; the unbind itself
	 * happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The blink timer is stopped so its runnable does not keep toggling a destroyed view.
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}
    
    /**
     * Marks the shuffle and repeat sub-menu entries that match the current modes before the menu
     * opens.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Check shuffle mode (sequential or shuffle)
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleMenuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleMenuItemId = R.id.shuffle_mode_off;
				else
					shuffleMenuItemId = R.id.shuffle_mode_on;
				MenuItem selectedShuffleMenuItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (selectedShuffleMenuItem != null)
					selectedShuffleMenuItem.setChecked(true);
			}
		}
		
		// Check repeat mode (off, all tracks, or single track)
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// The OFF entry is the default, so any mode other than ONE_TRACK or ALL_TRACKS
				// checks it.
				int repeatMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedRepeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
				if (selectedRepeatMenuItem != null)
					selectedRepeatMenuItem.setChecked(true);
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * handled tracks whether this screen consumed the item; anything unconsumed goes to the base
     * class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	Playlist.RepeatMode newRepeatMode;
    	Playlist.ShuffleMode newShuffleMode;
    	
        switch (item.getItemId())
        {
        	// The go-to-current-track entry shows the no_current_track toast.
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        		
        	// Saving the list position first lets restoreListPosition return to it once the
        	// expanded playlist is shown.
        	case R.id.refresh:
        		// Refresh the playlist
        		saveListPosition();
        		expandPlaylist();
        		
    			String event = Audio114331.getEventName();
    			String label = this.getString(R.string.Audio114331_activity_title);
    			Analytics.trackEvent("Audio", "Refresh", "Audio114331");
    			
        		handled = true;
        		break;
        		
			// Menu changes pass a null message, so no toast is shown, unlike the indicator
			// buttons.
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				break;
				
			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				break;
				
			// The repeat entries act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
				
        	// The stop intent goes to the service's class, whichever playlist it holds.
        	case R.id.stop:
        		if (audioService != null)
        		{
    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
				}
				handled = true;
        		break;
        		
        	// The share text prefers the service's now-playing text, then a description of the
        	// local current track, then the activity name.
        	case R.id.share:
				String trackName = "";
				// The service text is used only once the service is prepared and when it is not
				// the no_track placeholder.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackName = getString(R.string.listening_to, title);
					
					AudioItem track = audioService.getCurrentItem();
					// Remote tracks add their URI after a space.
					if (track != null && track.isRemote())
					{
						if (trackName.length() > 0)
							trackName += " ";
						trackName += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Falls back to the local playlist's current item when the service has nothing
					// prepared.
					trackName = describeTrack(playlist.getCurrentItem());
				}
				
				// An empty result gets the same activity-name fallback as the context menu share.
				if (trackName.length() == 0)
					trackName = getString(R.string.listening_to, AppUtils.getActivityName(this, currentIndex));
				
				// Create the share intent and start the share activity
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				handled = true;
				break;
        }
        
        return (handled || super.onOptionsItemSelected(item));
 	}
     
    /**
     * Applies the mode to both the local and the service playlist, updates the icon, saves it
     * under "PLAYLIST_MODE", and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
    	// Switching to SHUFFLE reshuffles the local order; switching to SEQUENTIAL just sets the
    	// mode.
    	if (playlist != null)
    	{
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	
    	Playlist servicePlaylist = null;
    	if (audioService != null)
    		servicePlaylist = audioService.getPlaylist();
    	// The service's copy gets the same mode even when it is a different playlist from the
    	// local one.
    	if (servicePlaylist != null)
    	{
			servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			// The service list is reshuffled only when its order differs from the local list,
    			// or when there is no local list.
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
    				servicePlaylist.shuffle();
    		}
    	}
    	
    	updateShuffleIcon(shuffleMode);

    	// Save shuffle mode in preferences
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			// This key is read back by getSavedShuffleMode, so the choice persists across
    			// launches.
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			editor.commit();
    		}
    	}
        
        // Show Toast if message provided
        if (message != null && message.length() > 0)
        	showToast(message);
    }
    
    /**
     * The SEQUENTIAL and default cases set the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
    	// Update shuffle icon
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null)
    	{
    		Drawable drawable = null;
    		int tintColor;
    		switch (shuffleMode)
    		{
    			case SEQUENTIAL:
    				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
    				tintColor = secondaryColor;
    				break;
    			
    			// SHUFFLE sets no drawable, so the current image stays and only the tint switches
    			// to the primary color.
    			case SHUFFLE:
    				tintColor = primaryColor;
    				break;
    				
    			default:
    				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
    				tintColor = secondaryColor;
    				break;
    		}
    		
    		if (drawable != null)
    			shuffleButton.setImageDrawable(drawable);
    		shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * The mode goes to the service and the local playlist, then to the icon, then to preferences
     * under "REPEAT_MODE", and a toast is shown if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
    	{
    		playlist.repeatMode = repeatMode;
    	}
    	
    	updateRepeatIcon(repeatMode);
    	
    	// Save repeat mode in preferences
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			// This key is read back by getSavedRepeatMode.
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
        
        // Show Toast if message provided
        if (message != null && message.length() > 0)
        	showToast(message);
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted primary;
     * OFF is tinted secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
    	// Update repeat icon
    	ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatButton != null)
    	{
    		Drawable drawable = null;
    		int tintColor;
			switch (repeatMode)
			{
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					tintColor = secondaryColor;
					break;
				
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break;
					
				case ONE_TRACK:
					// Repeat-one has its own icon so it can be told apart from repeat-all at a
					// glance.
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					tintColor = primaryColor;
					break;
					
				default:
    				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
    				tintColor = secondaryColor;
					break;
			}
			
			if (drawable != null)
				repeatButton.setImageDrawable(drawable);
    		repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	}
    }
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing was reported and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service on another list still shows the play button here.
		isPlaying = (isPlaying && isPlayingPlaylist());
		
		// Update play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		// Update pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The time and title views are looked up lazily because onStop nulls some of them. Each setter
	 * does nothing when the layout lacks the view.
	 */
	private void setCurrentTimeText(String currentTimeString)
	{
		// Update current time
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeString);
	}
	
	private void setTotalTimeText(String totalTimeString)
	{
		// Update total time
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeString);
	}
	
	/**
	 * statusText is recorded before the view lookup, so it is saved even when no title view is
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		// refreshPlaybackUi and the broadcast handlers rely on this field to know whether a real
		// title is showing.
		statusText = text;
		
		// Update title
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	// Stops the blink timer and leaves the current time visible
	private void stopBlinking()
	{
		// Stops blinking only when the time view is known, and ends with the time visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets both the seek bar and the time label to zero; the seek bar is looked up if its
	 * reference was cleared.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * One Toast object is reused, so rapid mode toggles replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// makeText with an empty string just creates the instance; setText supplies the real
			// message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		// Determine whether system settings can be written
		boolean canWrite;
		// Settings.System.canWrite reports whether this app currently holds WRITE_SETTINGS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
			
		return canWrite;
	}
	
	/**
	 * The request is stored first so that onActivityResult can resume it after the settings screen
	 * returns.
	 */
	private void requestWriteSettings(int requestCode, final int contextItemId)
	{
		// Ask user for permission to write settings
		permissionType = requestCode;
		permissionTrack = contextItemId;
		// OK opens the system screen for this package; any other button or a cancel clears the
		// pending request.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						// The settings screen result arrives in onActivityResult under
						// REQUEST_WRITE_SETTINGS.
						case DialogInterface.BUTTON_POSITIVE:
							// Display write settings activity
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI scopes the settings screen to this app.
							intent.setData(Uri.parse("package:com.meltania.juz30quran"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						
						// The negative button shares this listener, so it reaches this branch.
						default:
							permissionType = -1;
							permissionTrack = -1;
							break;
					}
				}
			},
			
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Dismissing without a button also clears the pending request.
					permissionType = -1;
					permissionTrack = -1;
				}
			});
	}
	
	/**
	 * Both buttons use the same click listener, whose switch tells them apart by button id; back
	 * or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * On return from the settings screen, the stored request continues only if the grant is now in
	 * place; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both stored values must be set, because a cancel in the meantime resets them to
				// -1.
				if (permissionType != -1 && permissionTrack != -1)
					requestSetAsSound(permissionType, permissionTrack);
			}
			else
			{
				// No grant, so the pending request is discarded.
				permissionType = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Storage permission is checked next. Without it a rationale dialog or the runtime prompt
	 * follows; with it the sound is set at once.
	 */
	private void requestSetAsSound(int requestCode, final int contextItemId)
	{
		// Request permission to WRITE_EXTERNAL_STORAGE
		permissionType = requestCode;
		permissionTrack = contextItemId;
		// ContextCompat handles API levels before runtime permissions, where the permission counts
		// as granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog comes first when the system says one should be shown; otherwise
			// the prompt is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Ask user for permission to save files
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Proceed with file save
									ActivityCompat.requestPermissions(Audio114331.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
									break;
								
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionType = -1;
									permissionTrack = -1;
									break;
							}
						}
					},
					
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionType = -1;
							permissionTrack = -1;
						}
					});
			}
			else
			{
				// Proceed with file save
				ActivityCompat.requestPermissions(Audio114331.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else
		{
			// Already have permission, set the ringtone or notification sound now
			switch (permissionType)
			{
				// With permission already held, the stored code picks the sound type, and the
				// pending fields are cleared afterwards.
				case REQUEST_RINGTONE:
					setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_NOTIFICATION:
					setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case REQUEST_ALARM:
					setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished, so the pending state is reset for the next one.
			permissionType = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * The request code is the sound type code chosen earlier; permissionTrack still names the
	 * track.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    		case REQUEST_RINGTONE:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
    			break;
    			
    		case REQUEST_NOTIFICATION:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    			
    		case REQUEST_ALARM:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
    			break;
    		
    		default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}    	
    	
    	// The pending state is cleared after every result, granted or not, including unknown codes
    	// handed to the base class.
    	permissionType = -1;
		permissionTrack = -1;
    }
    
    /**
     * Validates storage, the playlist, the index, the track type and telephony, then has
     * SetRingtoneService do the work with the track, the playlist folder and the sound type.
     */
    private void setAsSound(int id, int soundType)
    {
    	// First verify services applicable to sound type
    	if (Audio114331.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(id))
					track = playlist.getItem(id);
				
				if (track != null)
				{
					// Live streams have no fixed file to use as a sound, so they get a toast
					// naming the sound type.
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						// A ringtone needs telephony; notification and alarm sounds do not.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Now do the actual work
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The playlist folder travels with the item so the service can resolve the
						// track's path.
						intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.meltania.juz30quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.meltania.juz30quran.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   		}
    }
    
    /**
     * Maps a RingtoneManager type to its display string for toasts.
     */
    private String getSoundTypeName(int soundType)
    {
    	int id;
    	switch (soundType)
    	{
			case RingtoneManager.TYPE_ALARM:
    			id = R.string.alarm_sound;
    			break;
    			
    		case RingtoneManager.TYPE_NOTIFICATION:
    			id = R.string.notification_sound;
    			break;
    			
    		case RingtoneManager.TYPE_RINGTONE:
    			id = R.string.ringtone;
    			break;
    			
    		default:
    			// Only the three types passed by setAsSound are expected; any other value throws.
    			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    	}
    	
    	return getString(id);
    }
	
	/**
	 * Makes the given index current, hands the playlist to the service and sends a play intent.
	 * Nothing plays without an adapter item or a service.
	 */
	private void playTrack(int track)
	{
		// Set current track
		if (playlist != null)
		{
			// The local current index is set even when playback cannot start, so the list still
			// marks the selection.
			playlist.setCurrentIndex(track);
		}
		
		// Get audio item for track
		AudioItem item = null;
		// The item is read through the adapter, so this needs the PlaylistAdapter set by
		// refreshPlaylistView.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(track);
		// Play is sent only when the item exists and a service reference is held.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meltania.juz30quran.extra.TRACK_INDEX", track);
			startService(intent);
			
			// Initialize UI once UI is available
			trackTitleView = null;
			// If not bound, the play intent is reused to bind, and onServiceConnected will refresh
			// the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// serviceBindRequested is set first so onStart will not bind a second time.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager to load the saved json. The age limit is in milliseconds, and the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadintent = new Intent("com.meltania.juz30quran.Audio114331.PlaylistManager.action.LOAD", null, this, Audio114331_PlaylistManager.class);
		loadintent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114331_playlist.json");
		// 86400000 here means a file up to 24 hours old is accepted.
		loadintent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadintent);
	}
	
	/**
	 * Has the manager expand the resource arrays into the playlist in the background, save it, and
	 * report PLAYLIST_EXPANDED; the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.meltania.juz30quran.Audio114331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114331_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio114331/playlist_38";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		// This playlist carries the id, modes and activity class but is built without addTracks;
		// the manager receives the arrays through the extras below.
		Playlist currentPlaylist = expander.build();
		// The static must be set before startService so the manager expands this playlist.
		Audio114331_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114331_track_files);
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114331_track_titles);
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114331_track_descriptions);
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114331_track_types);
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.FILENAME", "Audio114331_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		expandIntent.putExtra("com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Start progress bar
		this.startRefreshing();
	}
	
    /**
     * Puts the current playlist into the recycler, creating the adapter on first use, then
     * restores scroll and runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
		if (recyclerView == null)
			return;

    	// The adapter is created once with this activity as all three listeners; later calls only
    	// swap its playlist.
    	if (recyclerView.getAdapter() == null)
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114331));
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null)
    			adapter.setPlaylist(playlist);
    	}
    	// The scroll position saved by saveListPosition is restored after every rebuild.
    	restoreListPosition();

		// Play track/auto play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
    			// Play the track that was requested
	    		boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
	    		// Auto-play starts only if the service is stopped or paused on another list, so
	    		// active playback is never interrupted. A service paused on this same list is left
	    		// alone.
	    		if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
    				playTrack(autoPlayTrack);
    			autoPlayTrack = -1;
    			autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
    			// Play the first track just loaded/expanded
	    		boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
	    		// The same rule applies to the first track of a newly loaded list.
	    		if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
    				playTrack(0);
    			autoPlayPending = false;
			}
		}
    }
	
	/**
	 * Saves the scroll position and clears retainedInstance, which
	 * onRetainCustomNonConfigurationInstance sets again during a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Save the list position
		saveListPosition();
		
		// Remember if we are called due to a configuration change
		retainedInstance = false;
	}
	
	/**
	 * Row taps start that track; negative positions, such as a row no longer in the adapter, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// A negative position is rejected before playTrack, which would pass it to setCurrentIndex
		// and the adapter.
		if (position < 0) return;
		
		playTrack(position);
		
		// Track play when list item is clicked
		String event = Audio114331.getEventName();
		String label = this.getString(R.string.Audio114331_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114331");
	}

	/**
	 * Only expandable playlists reload here; which reload happens depends on the manager's saved
	 * status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
			
			// EXPANDED means the resources are expanded again, and SAVED means the json is loaded
			// with the 24-hour limit; any other status does nothing.
			PlaylistStatus savedStatus = Audio114331_PlaylistManager.getSavedStatus(this);
			if (savedStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (savedStatus == PlaylistStatus.SAVED)
			{
				// 86400000 ms equals 24 hours.
				loadPlaylist(86400000L);
			}
		}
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

	/**
	 * retainedInstance is set here during a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Track retained instances to know when onStop was due to configuration change
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Ticks once a second while the service is playing and stops rescheduling when it is not, so a
	 * paused track freezes the time.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// Update seek bar and current time text
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					String currentTimeText = "0:00";
					// A position of -1 leaves the label at 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.formatMillis(currentPosition);
					}
					else
					{
						// The unknown position -1 is passed to the seek bar as is; the label still
						// shows 0:00.
						seekBar.setProgress(currentPosition);
					}
					setCurrentTimeText(currentTimeText);
					
					// Update every second if playing
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * The binding to the cache service. On connect it selects the shared cache file and merges the
	 * older per-activity cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service comes from the same kind of binder reference as the audio service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Set current file name
			cacheService.setCurrentFile("audio_cache.dat");
			
			// Convert any old cache file just in case
			cacheService.mergeAndDeleteFile("Audio114331_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// The disconnect clears the flag and loadTask but keeps the cacheService reference.
			cacheServiceBound = false;
			loadTask = null;
		}
	};
	private AudioCacheService cacheService;
	private TrackInfoLoader loadTask;

	/**
	 * Returns "audio_event", built from the activity type string.
	 */
	private static String getEventName()
	{
		// Sets the event name to audio_event
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Fills the dialog fields. Without stream info only the title and description are set; with
	 * it, the stream title and listener stats are added. Artist, album and year are always
	 * cleared, which hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		// The empty instance is compared by reference, so it must be the shared object from
		// StreamInfo.empty().
		if (streamInfo == null || streamInfo == StreamInfo.empty())
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		else
		{
			// The platform line separator joins the lines of the title and stats text.
			String delimiter = System.getProperty("line.separator");
			
			String streamTitle = streamInfo.getStreamTitle();
			// For example, title "T" with stream title "S" becomes T, a blank line, then S.
			if (streamTitle.length() > 0)
				this.trackInfoTitle = item.title + delimiter + delimiter + streamTitle;
			else
				this.trackInfoTitle = item.title;
			// One line per stat: online or offline, current and unique listeners, peak, maximum,
			// then bitrate.
			this.trackInfoShoutcast =
					this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
					this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + delimiter +
					this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + delimiter +
					this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + delimiter +
					this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		
		// These sections have no data source here, so they are cleared and onPrepareDialog hides
		// them.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	
	/**
	 * Called by fetch callbacks, possibly off the UI thread. It clears the pending fetch and posts
	 * the dialog swap to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Clearing these first means onSaveInstanceState no longer records a pending fetch once a
		// result has arrived.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null)
		{
			// Dialog calls must run on the UI thread, hence the post. Dialog 3 is removed before
			// dialog 2 is shown.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove progress dialog
    				removeDialog(3);
					
        			fillTrackInfo(item, streamInfo);
					Audio114331.this.trackInfoScrollY = 0;
        			Audio114331.this.showingTrackInfo = true;
        			showDialog(2);
        			
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Binds the audio service, registers the three local receivers and refreshes the controls.
	 * onStop undoes each of these.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Determine player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds once per start; serviceBindRequested stops a second bind if playTrack already
		// asked.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
			// service if needed.
			Intent intent = new Intent("com.meltania.juz30quran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Registration is skipped when a receiver already exists, and onStop nulls each one after
		// unregistering, so there are no duplicate registrations.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.broadcast.STATE_CHANGED");
			filter.addAction("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meltania.juz30quran.broadcast.POSITION_CHANGED");
			filter.addAction("com.meltania.juz30quran.broadcast.TRACK_CHANGED");
			filter.addAction("com.meltania.juz30quran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		// The ringtone service reports success or error on these two actions.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltania.juz30quran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// These actions cover every outcome the playlist manager reports for this activity's
		// playlist.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Attach listener to seek bar
		refreshPlaybackUi();
	}
	
	/**
	 * Saves the playlist, cancels cache syncing, unbinds the service, unregisters receivers and
	 * drops view references.
	 */
	@Override
	public void onStop()
	{
		// The save happens only for expandable playlists and only if the manager is not already
		// saving or expanding, so requests do not overlap.
		super.onStop();
		
		// Save playlist
		if (playlistExpandable && !Audio114331_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel background cache task
		if (cacheTask != null)
		{
			// cancel(true) interrupts the task, and its loops check isCancelled between tracks.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind service
		if (serviceBound || serviceBindRequested)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// Unregister broadcast receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear references to views
		trackTitleView = null;
		// Nulled views are looked up again by the lazy setters and refreshPlaybackUi after the
		// next start.
		seekBar = null;
		// Stops the spinner and clears any deferred spinner request.
		stopRefreshing();
	}
	
	/**
	 * Saves the dialog state, track info fields and menu flags under the keys onCreate reads.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);
		
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		// This key must match the one read in onCreate for lastErrorHtml.
		bundle.putString("LastBad7Html", lastErrorHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog scroll position is captured only while the info dialog shows, so it can be
		// restored after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				this.trackInfoScrollY = trackInfoScrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the right fetch task for the
	 * pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:	// Track info
				// Nothing is filled unless the info dialog is meant to show and its view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					final ScrollView scrollView;
					
					// Title
					TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleText != null)
					{
						String title;
						// A missing title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
						trackInfoTitleText.setText(title);
					}
					
					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream stats, description) shows heading,
					// divider and text only when its value is non-empty, and hides all three
					// otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (trackInfoArtistText != null)
							trackInfoArtistText.setVisibility(View.GONE);
					}
					
					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (trackInfoAlbumText != null)
							trackInfoAlbumText.setVisibility(View.GONE);
					}
					
					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (trackInfoYearText != null)
							trackInfoYearText.setVisibility(View.GONE);
					}
					
					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (trackInfoShoutcastText != null)
							trackInfoShoutcastText.setVisibility(View.GONE);
					}
					
					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored only when the description is shown, since
							// that is what makes the content long.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the ScrollView
								// knows its content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio114331.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (trackInfoDescriptionText != null)
							trackInfoDescriptionText.setVisibility(View.GONE);
					}
				}
				break;
				
			// Picks a fetch for the pending track: live-stream metadata, asset file tags, or a
			// remote lookup. A missing track dismisses the dialog.
			case 3:	// Getting track info progress dialog
				final AudioItem track = trackInfoItem;
				if (track != null)
				{
					// For live streams, isNewErrorHtml decides whether a lookup starts or the
					// dialog opens at once with empty stream info.
					if (track.type.isLiveStream())
					{
						// A new lookup starts only for a URI different from lastErrorHtml.
						if (isNewErrorHtml(track.uri))
						{
							trackInfoItem = track;
							LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio114331ItemInfoCallback(this, track));
							trackInfoTask = task;
							task.execute(new String[] {track.uri});
						}
						else
						{
							// The same URI as lastErrorHtml shows just the title and description
							// without a network fetch.
							showTrackInfo(track, StreamInfo.empty());
						}
					}
					else
					{
						final String fileName;
						trackInfoItem = track;
						
						// An asset track is opened from the APK assets. The path is the playlist
						// folder joined with the URI; for example, folder "a" and URI "x.mp3" give
						// "a/x.mp3", and an empty folder leaves the URI alone.
						if (track.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio114331TrackInfoCallback(this, track));
							trackInfoTask = task;
							
							try
							{
								String uri = track.uri;
			            	    String path = playlist.folder;
								// An empty or null folder means the URI is already the asset path.
								if (path == null || "".equals(path))
									fileName = uri;
								else
									fileName = (path + "/" + uri);
				            	// openFd throws IOException for a missing or compressed asset,
				            	// which leads to the fallback below.
				            	task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
							}
			            	catch (IOException e)
			            	{
			            		// On failure the pending state is cleared and the dialog shows
			            		// just the basic details.
			            		e.printStackTrace();
			            		
			            		// Cleared so the progress dialog's cancel handler and
			            		// onSaveInstanceState do not treat the fetch as running.
			            		trackInfoTask = null;
			            		trackInfoItem = null;
			            		if (handler != null)
			            		{
				            		handler.post(new Runnable()
				            		{
										@Override
										public final void run()
										{
											showTrackInfo(track, StreamInfo.empty());
										}
				            		});
			            		}
			            	}
						}
						else
						{
							// Remote non-stream tracks are looked up by URI in the background.
							RemoteTrackInfoTask task2 = new RemoteTrackInfoTask(new Audio114331TrackInfoCallback(this, track));
							trackInfoTask = task2;
							task2.execute(new String[] {track.uri});
						}
					}
				}
				else
				{
	        		// With no pending track, the progress dialog is removed on the next loop pass
	        		// rather than while it is being prepared.
	        		if (handler != null)
	        		{
	            		handler.post(new Runnable()
	            		{
							@Override
							public final void run()
							{
				            	// No track to show, so just dismiss the dialog
				            	removeDialog(3);
							}
	            		});
	        		}
				}
				break;
		}
	}
	
	/**
	 * A background color of -1 leaves the controls background unchanged; the text color always
	 * goes to applyThemeColors.
	 */
	@Override
	protected final void applyColors(final int bgColor, final int textColor)
	{
		// The color is kept in controlsColor and applied to the inflated controls container.
		if (bgColor != -1)
		{
			// Set controls background color
			controlsColor = bgColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}
		
		applyThemeColors(textColor);
	}
	
	/**
	 * The primary color comes from the given text color, or, when it is -1, from the toolbar
	 * theme's text color. Active controls use it; the shuffle and repeat indicators use the
	 * secondary color.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		// Set default colors
		if (toolbarTextColor == -1)
		{
			// Without a toolbar theme and with -1 passed, the field defaults stay as the primary
			// color.
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = toolbarTextColor;
			}
		}
		else
		{
			primaryColor = toolbarTextColor;
		}
		// The secondary color equals the primary unless a toolbar theme dims it below.
		secondaryColor = primaryColor;
		
		// Override if themed toolbar
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		// With a themed toolbar, the secondary color is a dimmed version of the primary, so
		// inactive indicators look faded.
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		
		// Update image buttons
		ImageView imageButton;
		// Buttons are tinted with SRC_IN, which replaces the icon color with the tint while
		// keeping its shape.
		imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		// Update text views
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		
		// Update image buttons
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}
	
	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
	 * one, is handed to the service, and is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when a service exists and
				// either has no playlist or holds the old local list, so the service follows the
				// new list only if it was not on another one.
				boolean refresh = !(audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)));
				
				// Save repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The current modes are captured so the loaded file's stored modes do not override
				// the user's choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Set new playlist
				Playlist newPlaylist = Audio114331_PlaylistManager.getCurrentPlaylist();
				// A null from the manager leaves the current playlist as it is.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// adoptPlaylist keeps the service's current track in the new list before the
					// view is refreshed.
					adoptPlaylist(playlist);

					// Refresh list
					refreshPlaylistView();
					updateModeIcons();

					// Save playlist
					savePlaylist();
					
					// refresh was computed from the old state, so a service on an unrelated list
					// is left alone.
					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					// After a load the controls are resynced, and blinking resumes if the service
					// is paused on this list.
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the saved file is unavailable or too old, the playlist is rebuilt by
				// expansion.
				expandPlaylist();
			}
			else if ("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expansion follows the same replacement steps as a load but skips savePlaylist,
				// because the expand request already asked the manager to save.
				boolean refresh = !(audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)));
				
				// Save repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Set new playlist
				Playlist newPlaylist = Audio114331_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);

					// Refresh list
					refreshPlaylistView();
					updateModeIcons();
					
					// As with a load, the service follows only if it was on the old list or had
					// none.
					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}				
				
				// Stop progress bar
				stopRefreshing();
			}
			else if ("com.meltania.juz30quran.Audio114331.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name. Only ERROR_EXPANDING is acted on, by
				// stopping the spinner.
				String statusString = intent.getStringExtra("com.meltania.juz30quran.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Stop progress bar
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			// Only process messages when playlist is loaded in service
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped, so they cannot change this screen's
			// controls.
			if (!isPlayingPlaylist())
				return;
			
			if ("com.meltania.juz30quran.broadcast.STATE_CHANGED".equals(action))
			{
				// Handle service state change
				String stateString = intent.getStringExtra("com.meltania.juz30quran.extra.STATE");
				intent.getIntExtra("com.meltania.juz30quran.extra.PLAYER_TYPE", 0);
				
				// The state arrives as a PlaybackState name and drives the buttons, blinking and
				// title.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the new title and the pause button, and resets time to 0:00
					// before playback begins.
					case Preparing:
						// Update title of the new track
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
						
					// Stopped resets the time and clears the title, unless the placeholder is
					// showing.
					case Stopped:
						// Reset seek bar and current time
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Reset song name
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					// Playing rebuilds the whole UI, which also restarts the one-second progress
					// ticks.
					case Playing:
						// Update UI
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused starts the blink timer so the frozen time flashes.
					case Paused:
						// Update UI
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				
				// Update playlist data
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after any state change so per-track indicators update.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.meltania.juz30quran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar
				if (seekBar != null)
				{
					// The seek position is in milliseconds, matching the bar's max set from the
					// duration.
					int progress = intent.getIntExtra("com.meltania.juz30quran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					
					// Update current time
					String timeString = TimeFormatter.formatMillis(progress);
					setCurrentTimeText(timeString);
				}
			}
			else if ("com.meltania.juz30quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.meltania.juz30quran.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows the placeholder. Text arriving while stopped, with
				// a real title already set, blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// Display now playing text
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						// This matches the Stopped handling, which also clears a real title.
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if (!"com.meltania.juz30quran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.meltania.juz30quran.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title.
				String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.meltania.juz30quran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.meltania.juz30quran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Playlist synchronization with the cache
	private CacheSyncTask cacheTask;
	/**
	 * Checks the cache records against the files on disk and the current playback, in the
	 * background. The adapter is told to redraw only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Background work reads the playlist and services through this activity reference.
		 */
		Audio114331 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			// Needs both a playlist and the cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// External storage decides whether cached files can count as present; the
				// auto-download setting decides whether queued downloads resume.
				boolean hasDownloadPermission = StorageUtils.isExternalStorageAvailable();
				boolean hasPermission = StorageUtils.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Play states are set only for the track the service is playing, and only when
					// the service is on this playlist; AudioItem.empty() stands in otherwise.
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The empty item is used so isSameAs finds no match when the service is on
					// another list.
					AudioItem nowPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled each pass so onStop's cancel ends it early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isNowPlaying = track.isSameAs(nowPlaying);
							if (activity.cacheService.isSaved(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A flagged item whose file is gone or unreachable is unflagged.
								// An unflagged DOWNLOADED item is flagged if its file exists, and
								// reset to NONE otherwise.
								if (cacheItem.flagged)
								{
									// Unmark the download if the file is no longer present
									if (!(hasDownloadPermission && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Either outcome changes the record, so changed is set in both
									// branches.
									if (hasDownloadPermission && activity.hasCachedFile(cacheItem.fileName))
										activity.cacheService.setFlagged(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								
								// Now check that buffering/streaming cache items are properly set
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only with auto-download on, and only for
								// remote, non-live tracks.
								if (hasPermission && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Resume queued cache downloads
									if (track.isRemote() && !track.type.isLiveStream())
										activity.cacheService.downloadFile(track.uri, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING) &&
										 (!isPlayingPlaylist || !isNowPlaying))
								{
									// A track marked PLAYING or STREAMING that the service is not
									// actually playing is set to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Track currently playing in the playlist?
							if (isPlayingPlaylist && isNowPlaying)
							{
								// The current track is marked STREAMING or PLAYING while playing,
								// and PAUSED while paused. A stopped service leaves its record
								// alone.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run, with no play states.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.cacheService.isSaved(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A flagged item with its file present is skipped; otherwise it is
								// unflagged.
								if (cacheItem.flagged)
								{
									if (hasDownloadPermission && activity.hasCachedFile(cacheItem.fileName))
										continue;
									activity.cacheService.setFlagged(uri, false);
								}
								else
								{
									// Unflagged items not in DOWNLOADED state are skipped; the
									// rest are flagged or reset, as above.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (hasDownloadPermission && activity.hasCachedFile(cacheItem.fileName))
										activity.cacheService.setFlagged(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		/**
		 * Runs on the UI thread after the background pass, and redraws only if it was not
		 * cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Update the list if anything changed
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				// The recycler reference comes through the activity field, so a missing recycler
				// skips the redraw.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
