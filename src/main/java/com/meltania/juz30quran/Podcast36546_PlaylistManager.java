/*
 * Runs playlist loading, expansion and saving on a background worker queue, one request at a time,
 * and reports each outcome through local broadcasts. Progress is kept in a PlaylistStatus that
 * setStatus writes both to a field and to private shared preferences, so the static readStatus
 * helpers can answer from other components. The playlist most recently loaded or expanded is held
 * in a static field. The broadcast helpers set that field just before sending, and AudioService is
 * told of a new playlist before any receiver hears of it. A cancel request is acted on when it
 * arrives, by flagging the loader, the expander and the service.
 */
package com.meltania.juz30quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled one by one on the IntentService worker thread, while onStartCommand and the
 * lifecycle callbacks run on the main thread, so the fields they share are volatile.
 */
public class Podcast36546_PlaylistManager extends IntentService {
	/**
	 * Request actions; the private ones only reach this service through intents built here.
	 */
	private static final String ACTION_EXPAND = "com.meltania.juz30quran.Podcast36546.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.meltania.juz30quran.Podcast36546.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.meltania.juz30quran.Podcast36546.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.meltania.juz30quran.Podcast36546.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions for receivers; each carries EXTRA_STATUS, EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID as set by the matching broadcast method below.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.meltania.juz30quran.Podcast36546.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.meltania.juz30quran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltania.juz30quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = "com.meltania.juz30quran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.meltania.juz30quran.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays the expand request reads in parallel; an absent extra
	 * reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltania.juz30quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltania.juz30quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the preferences file holding the status under STATUS_KEY, and the base of getPrefix.
	 */
	private static final String PREFS_ID = "com.meltania.juz30quran.Podcast36546.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each load or save, so a cancel from onStartCommand or onDestroy reaches only the
	 * latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by all instances; the expand and save requests take it as their input.
	 */
	private static Playlist loadedPlaylist;
	
	public Podcast36546_PlaylistManager() {
		super("Podcast36546_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix() {
		return PREFS_ID + ".";
	}
	
	/**
	 * With no stored value this returns UNKNOWN, and a stored string that is not a PlaylistStatus
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return s;
	}
	
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file of any age
	 * counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers compare the persisted status, not the field, so they reflect whatever the
	 * service last committed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a write already underway is not marked
		// cancelled by teardown.
		if (status != PlaylistStatus.SAVING) {
			// cancel any loading that's still going on
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker may be busy with a long load or
			// expansion; the intent still goes to super and is queued, but onHandleIntent has no
			// branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 × 60 × 60 × 1000, one day) applies only when
				// the extra is absent; createLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Returns null for a cancelled, failed, missing, unreadable or stale file,
					// with the reason left in status.
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over any result, so a playlist read just
					// before a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (p != null) {
							broadcastPlaylistLoaded(filename, p);
						}
						else {
							// The broadcast carries the status loadPlaylist left, such as STALE or
							// NOT_FOUND, or still LOADING when the loader failed without throwing.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static playlist of an earlier load or expansion; with
				// none, the request ends as ERROR_EXPANDING with no id.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING after expansion.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the old id and title; the other metadata is
							// copied over before expanding so the new playlist keeps it.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] oldFiles = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] tracktypes = res.getStringArray(tracktypeResId);
								
								expander.description = oldPlaylist.description;
								expander.link = oldPlaylist.link;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								// The four arrays go to expand in the order their ids were read:
								// files, titles, descriptions, track types.
								newPlaylist = expander.expand(oldFiles, titles, descs, tracktypes).build();
							}
						}
					}
					
					// A cancel can arrive from the main thread while expand runs, so the
					// expander's own flag is checked after it returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else {
						if (newPlaylist != null) {
							// The status is set before the broadcast so that receivers checking
							// readStatus already see EXPANDED. AudioService gets the expanded playlist
							// before the broadcast makes it the static one.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							
							broadcastPlaylistExpanded(newPlaylist);
							
							// Saving comes after the broadcast, so loadedPlaylist already points
							// at the expanded playlist while it is written.
							if (savePlaylist) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whichever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist oldPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(oldPlaylist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// The time is taken before reading so the load's own duration does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				
				// load from disk
				playlistStore.load(this, filename);
				
				// Cancellation or failure leaves status at LOADING and returns null;
				// onHandleIntent decides what to report.
				if (playlistStore.isCancelled()) {
					// cancelled - nothing to return
				}
				else if (playlistStore.hasFailed()) {
					// failed - nothing to return
				}
				else {
					// test the age
					final long age = now - playlistStore.timestamp;
					
					// Example with the one-day limit of 86,400,000 ms: a file stamped 90,000,000
					// ms ago is stale. A file stamped in the future gives a negative age and is
					// also stale. With a limit of 0, neither test runs.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// it's stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// it's fresh
						playlist = playlistStore.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent broadcasts it
						// and makes it the static one.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Rejects a null playlist and a null or empty filename up front, so only real writes reach the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saving loader in playlistStore makes it the one onDestroy checks, and
			// onDestroy skips it while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					// write to disk
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change passes through here, so the field used in broadcasts and the value read
	 * by readStatus stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		writeStatus(STATUS_KEY, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a receiver of the broadcast that follows already
				// reads the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The static playlist is replaced before sending, so receivers calling getLoadedPlaylist
		// get the one named by EXTRA_PLAYLIST_ID.
		loadedPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers tell the not-loaded reasons apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used for every failure and cancellation, with EXTRA_STATUS naming which; the filename and id
	 * are added only when known, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
}
