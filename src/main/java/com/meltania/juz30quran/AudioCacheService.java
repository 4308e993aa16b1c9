package com.meltania.juz30quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache of the selected cache file, starts downloads, loads and saves through
 * helper services, and rebroadcasts their results as AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

	/**
	 * Also the name of the SharedPreferences file holding the "notfound_" flags. Renaming it loses
	 * every recorded flag.
	 */
	private static final String TAG = "AudioCacheService";

	/**
	 * Capacity handed to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so cache maps outlive a single service instance. Keyed by cache file name, created
     * lazily in putCache, and never null-keyed.
     */
    private static Map<String, AudioCacheMap> caches;

	private String currentFileName = ""; // name of the currently selected cache file
	private AudioCacheMap currentCache; // audio cache for the currently selected file

    /**
     * Null until onCreate registers the saver receiver. filename.equals(null) is false, so
     * startSaving still proceeds before that.
     */
    private String savingFileName; // also empty string means we are not saving anything
	private long lastChangeTime; // timestamp when last change happened
	private long lastSaveTime; // change timestamp covered by the last completed save of the cache info
	private long savingChangeTime; // change timestamp when the running save was started
	/**
	 * Only the saver receivers read and clear this. A file set here is loaded after the running
	 * save reports SAVED, CANCELLED or ERROR.
	 */
	private String pendingFileName = ""; // file to load once the running save has finished

    private String loadingFileName; // also empty string means we are not loading anything

    private TrackInfoLoader.AudioCacheListener externalListener;	// external listener notified of status changes
	LocalBroadcastManager broadcastManager; // for broadcasting changes

	private FileDownloaderReceiver downloaderReceiver; // for receiving broadcasts from FileDownloader
    private AudioCacheSaverReceiver saverReceiver;  // for receiving broadcasts from AudioCacheSaver
    private AudioCacheLoaderReceiver loaderReceiver;  // for receiving broadcasts from AudioCacheLoader
	private AudioCacheUpdaterReceiver updaterReceiver; // for receiving save and failure events from AudioCacheUpdater

	/**
	 * Raised by showForegroundNotification when a download is handed to the FileDownloader, and
	 * lowered by finishDownload. The foreground ends when it reaches 0.
	 */
	private int activeDownloads;	// number of downloads keeping the service in the foreground

	/**
	 * Null whenever no download is pending. Every reader checks for null first.
	 */
	private Set<String> pendingDownloads; // keys of the downloads we have started

	private NotificationManager notificationManager; // for showing a download progress notification while downloading
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each call counts one more holder of the foreground. Repeating startForeground with the same
	 * id only replaces the notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification); // make sure we are always in the foreground
	}

	private AudioCacheMap.AudioCacheDeleteListener cacheListener = new AudioCacheMap.AudioCacheDeleteListener() {
		/**
		 * This method is executed when a file deletion finishes:
		 * @param fileName the file that was deleted
		 * @param absolutePath the path of the file that was deleted
		 * @param success whether the deletion was successful
		 */
		@Override
		public final void onDeleteFinished(String fileName, String absolutePath, boolean success) {
			if (success) broadcastDeleted(fileName, absolutePath);
			else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, absolutePath));
		}
	};

	public AudioCacheService() {
		// A cache exists even before onCreate. Its statusListener is attached in onCreate, so
		// changes made earlier are not broadcast.
		currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        AudioCacheMap.setCacheDirectory(getExternalFilesDir(Environment.DIRECTORY_PODCASTS));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        // Covers an instance whose cache was replaced or cleared before onCreate ran.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) // initialize with an empty cache if we don't have one
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
        // Without this listener, state changes would neither be broadcast nor stamp
        // lastChangeTime, and saveIfChanged would never save them.
        currentCache.statusListener = statusListener;
		// register for broadcasts from FileDownloader:
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.meltania.juz30quran.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
        // register for broadcasts from AudioCacheSaver:
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.meltania.juz30quran.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.meltania.juz30quran.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.meltania.juz30quran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver also resets the save guard, so no save counts as
                // running.
                savingFileName = "";
            }
        }
        // register for broadcasts from AudioCacheLoader:
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.meltania.juz30quran.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.meltania.juz30quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.meltania.juz30quran.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.meltania.juz30quran.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
		// register for broadcasts from AudioCacheUpdater when a download becomes available:
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.meltania.juz30quran.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.meltania.juz30quran.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.meltania.juz30quran.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * When the service is bound to, the binder allows access to the underlying AudioCacheService
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for every bind.
		IBinder binder = new ServiceBinder<>(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
		// unregister for downloader broadcasts
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        // unregister for saver broadcasts
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // unregister for loader broadcasts
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
		// unregister for updater broadcasts
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
        // save any changes to the cache if needed:
        saveIfChanged();
        if (currentCache != null) {
            // The same map may still sit in the static caches map. Detaching the listeners stops
            // it calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.meltania.juz30quran.AudioCache.action.LOAD_CACHE")) {
			// load audio cache using Loader:
			String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
			// An empty or missing file name falls back to the selected cache file. If none is
			// selected either, startLoad ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
            startLoad(filename);
		} else if (action.equals("com.meltania.juz30quran.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.meltania.juz30quran.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, nothing is saved unless a change was stamped after the last
			// completed save.
			if (!onlyIfChanged || hasPendingChanges())
				startSave(filename);
		} else if (action.equals("com.meltania.juz30quran.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.meltania.juz30quran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.meltania.juz30quran.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
			deleteFile(key);
        }
		// The system will not restart the service with these commands after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Example: a change stamped at 2000 after a save that covered changes up to 1500 gives true.
	 * A change made while a save was running is still pending after that save completes.
	 */
	private boolean hasPendingChanges() {
		// any change that came after the last save operation means we have pending unsaved changes
		return (lastChangeTime > lastSaveTime);
	}

	final boolean isDownloading(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	private void addDownloading(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	private void removeDownloading(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			// The set is dropped when empty, so pendingDownloads == null means nothing is pending.
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	// leaves the foreground once no download holds it anymore, saving the cache first
	private void finishDownload() {
		activeDownloads--;
		// Clamped at 0, so extra finish events cannot leave the count negative and delay the next
		// stopForeground. stopForeground(true) also removes the notification.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	private void markSaved() {
		lastSaveTime = savingChangeTime;
	}

	// returns the part of the path after the last '/' or, failing that, the last '\'
	static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused for every progress update. The channel id must match the one
			// created in onCreate on Android 8+. setOnlyAlertOnce keeps repeated updates silent.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// AudioCacheUpdater receiver: for getting informed when a download becomes available
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltania.juz30quran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// download is available
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				String path = intent.getStringExtra("com.meltania.juz30quran.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
                // The autoplay intent is sent whether or not this service started the download. A
                // cancelled PendingIntent is ignored.
                if (autoplay) {
                    // send autoplay intent:
                    PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
				// Only downloads this service started hold the foreground, so only they release
				// it. Downloads from elsewhere are just announced.
				if (isDownloading(key)) {
					// remove this key from the list of pending downloads
					removeDownloading(key);
					AudioCacheService.this.broadcastDownloaded(key, path);
					// if we finished all foreground downloads, save and stop the foreground execution:
					finishDownload();
				} else {
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			} else if("com.meltania.juz30quran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				if (isDownloading(key)) {
					// remove this key from the list of pending downloads
					removeDownloading(key);
					finishDownload();
				}
			} else if("com.meltania.juz30quran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				if (isDownloading(key)) {
					// remove this key from the list of pending downloads
					removeDownloading(key);
					finishDownload();
				}
			}
		}
	}

	// FileDownloader receiver: for following the progress of the downloads
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.meltania.juz30quran.extra.AUDIO_CACHE_FILENAME");
			// whether the download belongs to the currently selected cache file
			boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
			if ("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
					String path = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
					currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
					addDownloading(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.meltania.juz30quran.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.meltania.juz30quran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					Intent source = intent;
					if (isCurrent || currentCache.hasItem(key)) {
						String path = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
						currentCache.setCached(key, true);
						currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.meltania.juz30quran.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Taken before removeDownloading, which would make isDownloading false.
						boolean wasDownloading = isCurrent || isDownloading(key);
						removeDownloading(key);
						AudioCacheService.this.broadcastDownloaded(key, path);
						if (wasDownloading) {
							finishDownload();
						}
						// played here already: the updater must not play it again
						source = new Intent(intent).putExtra("com.meltania.juz30quran.extra.AUTOPLAY", false);
					}
					// This also runs when the current cache had the key, so the download is
					// recorded in both caches.
					if (!isCurrent) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
						startUpdater(cacheFileName, key, path, source);
					}
				}
				return;
			}
			if ("com.meltania.juz30quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				// Only while a download holds the foreground: a late report would leave an ongoing notification.
				if (activeDownloads > 0 && key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
					long progressBytes = intent.getLongExtra("com.meltania.juz30quran.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.meltania.juz30quran.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.meltania.juz30quran.extra.TO_PATH");
					String name = path != null ? fileNameOf(path) : "";
					// The bar shows the share in thousandths; an unknown total shows an indeterminate bar.
					// No TO_PATH extra means an empty content text.
					boolean unknown = totalBytes <= 0;
					Notification notification = getNotificationBuilder().setContentText(name)
							.setProgress(1000, unknown ? 0 : (int) (progressBytes * 1000 / totalBytes), unknown).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.meltania.juz30quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
					currentCache.setState(key, CacheItem.CacheState.CANCELLED);
					// Downloads of the current cache file release the foreground even if not
					// pending. finishDownload clamps the count at 0.
					if (isCurrent || isDownloading(key)) {
						removeDownloading(key);
						finishDownload();
					}
				}
				return;
			}
			if ("com.meltania.juz30quran.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.meltania.juz30quran.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
					currentCache.setState(key, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						AudioCacheService.this.broadcastErrorMessage(key, message);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if (isCurrent || isDownloading(key)) {
						removeDownloading(key);
						finishDownload();
					}
				}
			}
		}
	}

    // AudioCacheSaver receiver: for getting informed when the cache info has been saved
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                // Results of any other save, for example one replaced by a save under another
                // name, are ignored.
                if (filename == null || !filename.equals(savingFileName)) return;
                // set the last saved time
                markSaved();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.meltania.juz30quran.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                // if we have pending file, load it now
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    AudioCacheService.this.startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if("com.meltania.juz30quran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;
                AudioCacheService.this.broadcastCancelled(filename);
				savingFileName = "";
				// if we have pending file, load it now
				if (pendingFileName != null && pendingFileName.length() > 0) {
					AudioCacheService.this.startLoad(pendingFileName);
					pendingFileName = "";
				}
			} else if("com.meltania.juz30quran.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;
                AudioCacheService.this.broadcastError();
				savingFileName = "";
				// if we have pending file, load it now
				if (pendingFileName != null && pendingFileName.length() > 0) {
					AudioCacheService.this.startLoad(pendingFileName);
					pendingFileName = "";
				}

			}
        }
    }

    // AudioCacheLoader receiver: for getting informed when the cache info has been loaded
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meltania.juz30quran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
				boolean mergeAndDelete = intent.getBooleanExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE", false);
				// Merges are not tracked in loadingFileName. If the cache is not in memory,
				// mergeAndDelete gives false and nothing is broadcast.
				if (mergeAndDelete) {
					if (AudioCacheService.this.mergeAndDelete(filename)) {
						markChanged();
						AudioCacheService.this.broadcastLoaded(filename);
						return;
					}
                } else if (filename.equals(currentFileName)) {
					// copyFromCurrent merges entries gathered while the load ran into the loaded
					// cache.
					AudioCacheService.this.selectCache(filename, true);
                    if (filename.equals(pendingFileName)) pendingFileName = "";
					markChanged();
					AudioCacheService.this.broadcastLoaded(filename);
					loadingFileName = "";
                }
			} else if("com.meltania.juz30quran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName)) return;
                AudioCacheService.this.broadcastCancelled(filename);
				loadingFileName = "";
            } else if("com.meltania.juz30quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Recording the file as not found stops mergeAndDeleteFile from asking for it again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFileName)) return;
                AudioCacheService.this.broadcastError();
				loadingFileName = "";
			} else if("com.meltania.juz30quran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.meltania.juz30quran.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					return;	// expected if this was from a merge and delete operation
				}
				if (filename == null || !filename.equals(loadingFileName)) return;
                AudioCacheService.this.broadcastError();
				loadingFileName = "";
			}
        }
    }

	// this listener listens to changes in AudioCacheMap class and triggers broadcasts so subscribers
	// get notified of status changes
	private TrackInfoLoader.AudioCacheListener statusListener = new TrackInfoLoader.AudioCacheListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
			// set the last changed time
			markChanged();
			// broadcast it to the world
			Intent intent = new Intent();
			intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.meltania.juz30quran.extra.STATUS", status.name());
			intent.putExtra("com.meltania.juz30quran.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);
			// notify local listener:
			if (externalListener != null)
				externalListener.onStatusChanged(fileName, status);
		}
	};

	/**
	 * Selects the cache of the given file; if none is held in memory, an empty cache is used and a load
	 * of the saved version is started
	 */
	private void selectCache(String fileName, boolean copyFromCurrent) {
		// A cache already in the static map is reused. Otherwise an empty one is registered under
		// fileName first, so the loader result can find it.
		AudioCacheMap audioCache = getCache(fileName);
		if (audioCache == null) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
			currentCache.statusListener = statusListener;

			putCache(fileName, currentCache);
			// just in case there is an old saved version, try to load it:
            startLoad(fileName);
		} else {
			audioCache.deleteListener = cacheListener;
			audioCache.statusListener = statusListener;

			// Merging a map into itself is avoided. With copyFromCurrent false, the previous
			// entries stay only in their own cache.
			if (copyFromCurrent && currentCache != null && audioCache != currentCache)
				audioCache.mergeFrom(currentCache);
			currentCache = audioCache;
		}
		currentFileName = fileName;
	}

	public final void setCurrentFile(String key) {
		// An empty key is ignored. The same key as the selected file changes nothing.
		if (key.length() <= 0) return;
		if (currentCache != null) {
			if (key.equals(currentFileName))
				return;	// not changing anything
			// Entries gathered while no file was selected are carried into the newly named cache.
			if (currentFileName == null || currentFileName.length() <= 0) {
				// take over the current entries into the new cache
				selectCache(key, true);
				return;
			}
			// save current file to cache:
			saveCurrentFile();
		}
		// now load the new file and for now we just set an empty cache
		selectCache(key, false);
	}

	private void saveCurrentFile() {
		putCache(currentFileName, currentCache);
		startSave(currentFileName);
	}

	final void startLoad(String filename) {
        // A second request for the file already loading is skipped. loadingFileName is set before
        // the loader starts, so its result can be matched.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            // start loading the file in the background:
            Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // if we set a pending file, remove it
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
	}

    private void startSave(String filename) {
        startSaving(filename, currentCache);
    }

	private void startSaving(String filename, AudioCacheMap cache) {
		// A save under the same name while one is running is skipped. The cache is put into the
		// static map first so the saver can find it by name.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			// start saving the cache in the background:
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
			savingFileName = filename;
			savingChangeTime = lastChangeTime;
			// Started as a foreground service, which on Android 8+ obliges AudioCacheSaver to call
			// startForeground soon after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	// hands a download finished for another cache file over to AudioCacheUpdater
	private void startUpdater(String cacheFileName, String key, String path, Intent source) {
		// All three values must be non-empty. Otherwise the download is not recorded in the other
		// cache file.
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.meltania.juz30quran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				// Source extras are copied first, so the explicit extras below replace any with
				// the same keys.
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.meltania.juz30quran.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			intent.putExtra("com.meltania.juz30quran.extra.KEY", key);
			intent.putExtra("com.meltania.juz30quran.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Merges the loaded cache of the given file into the current one and deletes the file
	 * @return whether the cache of the file was found and merged
	 */
	private boolean mergeAndDelete(String filename) {
		// The selected file cannot be merged into itself. Only a cache already held in the static
		// map under filename is merged.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap cache = getCache(filename);
			if (cache != null) {
				if (cache != null) {
					cache.deleteListener = cacheListener;
					cache.statusListener = statusListener;
					// take over the entries of the current cache, so that everything updates correctly
					if (cache != currentCache && currentCache != null)
						cache.mergeFrom(currentCache);
					// The merged map becomes the current cache and is stored under the current
					// file name. Its own name entry is removed below.
					currentCache = cache;
					putCache(currentFileName, currentCache);
				}
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleteResult(boolean success) {
							// if we fail to delete the file, fine
						}
					});
					fileDeleteTask.execute(path);
				}
				// Recorded whether or not the file existed or its deletion succeeds, so
				// mergeAndDeleteFile will not ask for it again.
				markNotFound(AudioCacheService.this, filename);
				// remove cached cache
				if (filename != null && filename.length() > 0 && caches != null) {
					caches.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the cache of the given file in order to merge it into the current one and delete it afterwards
	 */
	public final void mergeAndDeleteFile(String filename) {
		// Files marked not found, and the selected file, are never requested. A null filename
		// throws here.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
			intent.putExtra("com.meltania.juz30quran.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	public final boolean downloadFile(String key, boolean autoplay) {
	    PendingIntent autoplayIntent = null;
	    return startDownload(key, false, autoplay, autoplayIntent);
    }

	/**
	 * This method first checks if the file is in the cache already and if not, it starts the FileDownloader
	 * @param key the key pointing to the file to be downloaded
	 * @param overwrite force download even if the file is already cached
	 * @param autoplay whether the downloaded file should be played
	 * @param autoplayIntent intent sent to start the playback
	 * @return whether the download is going to start (or has started) (true) or couldn't even be started (false)
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending counts as started. Each download handed to the FileDownloader counts
		// one foreground holder, which finishDownload releases when the download ends.
		if (isDownloading(key)) return true;
		// Let's first check if we have the file cached locally:
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}
		// A cached entry counts only while its file still exists. Otherwise the file is downloaded
		// again.
		if (!overwrite && currentCache.isCached(key)) {
        	String path = currentCache.getFilePath(key);
        	File file = new File(path);
        	if (file.exists()) {
        		currentCache.setState(key, CacheItem.CacheState.READY);
        		broadcastAlreadyInCache(key, path);
        		return true;
			}
		}
		if (!StorageUtils.isExternalStorageAvailable()) {
			// media is not available or writeable
			return false;
		}
        currentCache.setState(key, CacheItem.CacheState.QUEUED);
		// make sure the directory for the cache files exists
		new File(currentCache.getCacheDirectory()).mkdirs();
		// The new path is stored in the map before the intent reads it back with getFilePath.
		String path = currentCache.newFilePath(key);
		// set save path to audio cache map so the FileDownloader knows where to save it to
		currentCache.setPath(key, path);
		// call FileDownloader intent:
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
		intent.putExtra("com.meltania.juz30quran.extra.TO_PATH", currentCache.getFilePath(key));
		intent.putExtra("com.meltania.juz30quran.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY", autoplay);
		// The downloader echoes this name in its broadcasts, which FileDownloaderReceiver compares
		// with the selected file to route the result.
		intent.putExtra("com.meltania.juz30quran.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.meltania.juz30quran.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.meltania.juz30quran.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.meltania.juz30quran.extra.OVERWRITE", false);
		// add unacceptable mime types list
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.meltania.juz30quran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// put a notification for the download progress:
		showForegroundNotification(getNotificationBuilder().setContentText("").setProgress(0, 0, true).build());
		// call downloader
		startService(intent);
        // Marked pending after the downloader is started. Its DOWNLOADING broadcast also adds the
        // key, which the set absorbs.
        addDownloading(key);
		return true;
	}
	
	public final void cancelDownload(String key) {
		if (currentCache == null || key == null || key.length() <= 0) return;
        CacheItem.CacheState state = currentCache.getState(key);
        // Only queued or running downloads get a cancel request. The outcome arrives as a
        // FileDownloader CANCELLED broadcast.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			// cancel downloader
			// call FileDownloader intent:
			Intent intent = new Intent("com.meltania.juz30quran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
			// supply a timestamp
			intent.putExtra("com.meltania.juz30quran.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.meltania.juz30quran.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
        }
	}

	public final boolean deleteFile(final String key) {
		// Returns false without a cache, a key or writable external storage.
		if (currentCache == null || key == null || key.length() <= 0 || !StorageUtils.isExternalStorageAvailable())
			return false;
		if (currentCache.isCached(key)) {
			final String path = currentCache.getFilePath(key);
			if (path != null && path.length() > 0) {
					File file = new File(path);
					// A missing file only has its metadata cleared, with no broadcast. An existing
					// file is deleted in the background and reported by broadcast.
					if (file.exists()) {
						FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onDeleteResult(boolean success) {
								if (success) {
									// delete metadata
									currentCache.setCached(key, false);
									currentCache.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fileDeleteTask.execute(path);
					} else {
						// just delete metadata
						currentCache.setCached(key, false);
						currentCache.setState(key, CacheItem.CacheState.READY);
					}
			}
			// True means the deletion was started or the metadata cleared, not that the file is
			// gone yet.
			return true;
		}
		return false;
	}

	public final String getFilePath(String key) {
		if (currentCache == null)
			return "";
		return currentCache.getFilePath(key);
	}

	public final String getDisplayName(String key) {
		if (currentCache == null)
			return "";
		return currentCache.getDisplayName(key);
	}

	public final boolean isCached(String key) {
		if (currentCache == null)
			return false;
		return currentCache.isCached(key);
	}

	public final boolean isSaved(String key) {
		if (currentCache == null)
			return false;
		return currentCache.hasItem(key);
	}

	public final CacheItem getItem(String key) {
		if (currentCache == null)
			return CacheItem.empty();
		return currentCache.getItem(key);
	}

	public final void setFlagged(String key, boolean flagged) {
		if (currentCache == null)
			return;
		currentCache.setCached(key, flagged);
	}

	/**
	 * This method returns the state of the specified key in the audio cache
	 * @param key
	 * @return the state of the key
	 */
	@Override
	public final CacheItem.CacheState getState(String key) {
		if (currentCache != null)
			return currentCache.getState(key);
		else return CacheItem.CacheState.NONE;
	}

	/**
	 * This method returns the recorded download progress of the specified key
	 * @param key
	 * @return the current progress of the key, a negative value means we don't have any
	 */
	@Override
	public final int getProgress(String key) {
		if (currentCache != null)
			return currentCache.getProgress(key);
		else return -1;
	}

	public final void setProgress(String key, int progress) {
		if (currentCache != null)
			currentCache.setProgress(key, progress);
	}

	public final void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		if (currentCache != null)
			currentCache.setProgressAndState(key, progress, state);
	}
	
	public final void setState(String key, CacheItem.CacheState state) {
		if (currentCache != null)
			currentCache.setState(key, state);
	}

	/**
	 * This method returns the cache directory where files will be saved
	 * @return the directory, or an empty string without a cache
	 */
	public final String getCacheDirectory() {
	    if (currentCache != null)
        	return currentCache.getCacheDirectory();
		else return "";
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
		intent.putExtra("com.meltania.juz30quran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
		intent.putExtra("com.meltania.juz30quran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", key);
		intent.putExtra("com.meltania.juz30quran.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.meltania.juz30quran.extra.FILE", file);
		intent.putExtra("com.meltania.juz30quran.extra.FROM_URI", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.meltania.juz30quran.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltania.juz30quran.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Capacity used for new cache maps
	 */
	static int defaultCacheSize() {
		return (DEFAULT_CACHE_SIZE);
	}

	/**
	 * Saves the changes to the cache if there are any, directly on a running instance or by starting the service
	 */
	static void requestSaveCache(Context context, AudioCacheService instance) {
		// A running instance saves directly. Otherwise the service is started with
		// ONLY_IF_CHANGED, so an unchanged cache is not saved.
		if (instance != null) instance.saveIfChanged();
		else {
	        // start saving files in the background:
			Intent intent = new Intent("com.meltania.juz30quran.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.meltania.juz30quran.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	public static void putCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0) return;
	    // ConcurrentHashMap rejects null values, so a null cache removes the entry instead.
	    if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
	    if (caches != null) {
	        if (cache != null) caches.put(fileName, cache);
            else caches.remove(fileName);
        }
	}

	public static AudioCacheMap getCache(String fileName) {
	    // A null or empty name never matches, since putCache never stores one.
	    if	(fileName == null || fileName.length() <= 0) return null;
		if (caches == null) return null;
		return caches.get(fileName);
	}

	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0) return;
		SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (sp != null)  {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)  {
				// The flag key is "notfound_" followed by the cache file name.
				editor.putBoolean("notfound_" + filename, true);
				// apply writes to disk in the background, but isMarkedNotFound sees the new value
				// at once.
				editor.apply();
			}
		}
	}

    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return false;
        SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (sp != null)
            return sp.getBoolean("notfound_" + filename, false);
        return false;
    }
}
