package com.meltania.juz30quran;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache of one cache file: a CacheItem per key (track URL), the least recently used
 * first. Past the capacity the oldest item is dropped and its file deleted. Every change is told to
 * the statusListener. The methods are synchronized: the screens' sync tasks and the saver use the
 * map from other threads.
 */
public class AudioCacheMap {

	public interface AudioCacheDeleteListener {
		void onDeleteFinished(String key, String absolutePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 0x41430001; // record file: magic and version

	private static String cacheDirectory = ""; // where downloaded files go, set by AudioCacheService

	public TrackInfoLoader.AudioCacheListener statusListener;
	public AudioCacheDeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, AudioCacheDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	static void setCacheDirectory(File directory) {
		cacheDirectory = directory != null ? directory.getAbsolutePath() : "";
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			changed(item);
		}
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		if (item.progress != progress) {
			item.progress = progress;
			changed(item);
		}
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.progress != progress || item.state != state) {
			item.progress = progress;
			item.state = state;
			changed(item);
		}
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	public synchronized void setCached(String key, boolean cached) {
		CacheItem item = item(key);
		if (item.flagged != cached) {
			item.flagged = cached;
			changed(item);
		}
	}

	/**
	 * The file of a known key; a path that is no key is returned as it is; "" otherwise
	 */
	public synchronized String getFilePath(String keyOrPath) {
		CacheItem item = keyOrPath != null ? items.get(keyOrPath) : null;
		if (item != null) return item.fileName;
		return keyOrPath != null && keyOrPath.startsWith("/") ? keyOrPath : "";
	}

	public synchronized void setPath(String key, String absolutePath) {
		CacheItem item = item(key);
		if (!item.fileName.equals(absolutePath)) {
			item.fileName = absolutePath;
			changed(item);
		}
	}

	/**
	 * A path in the cache directory, named after the key, that no file and no item uses yet
	 */
	public synchronized String newFilePath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(cacheDirectory, name);
		for (int i = 1; file.exists() || pathInUse(file.getAbsolutePath()); i++)
			file = new File(cacheDirectory, i + "_" + name);
		return file.getAbsolutePath();
	}

	public String getDisplayName(String key) {
		return AudioCacheService.fileNameOf(getFilePath(key));
	}

	/**
	 * Copies the other map's items in; the other's win (they are newer)
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> newer = other.snapshot();
		synchronized (this) {
			for (CacheItem item : newer) put(item);
		}
	}

	/**
	 * Writes the record file: version, count, then each item
	 */
	public void writeTo(OutputStream stream) throws IOException {
		List<CacheItem> all = snapshot();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FILE_VERSION);
		out.writeInt(all.size());
		for (CacheItem item : all) {
			out.writeUTF(item.key);
			out.writeUTF(item.fileName);
			out.writeBoolean(item.flagged);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	/**
	 * Reads a record file written by writeTo into this map
	 */
	public synchronized void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != FILE_VERSION) throw new IOException("not an audio cache file");
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			item.key = in.readUTF();
			item.fileName = in.readUTF();
			item.flagged = in.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
			put(item);
		}
	}

	private synchronized List<CacheItem> snapshot() {
		List<CacheItem> all = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) all.add(item.copy());
		return all;
	}

	private boolean pathInUse(String path) {
		for (CacheItem item : items.values())
			if (item.fileName.equals(path)) return true;
		return false;
	}

	private void put(CacheItem item) {
		items.put(item.key, item);
		trim();
	}

	// the item of the key, created if absent
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			put(item);
		}
		return item;
	}

	private void changed(CacheItem item) {
		if (statusListener != null) statusListener.onStatusChanged(item.key, item.state);
	}

	// drops the least recently used items past the capacity, deleting their files
	private void trim() {
		Iterator<CacheItem> oldest = items.values().iterator();
		while (capacity > 0 && items.size() > capacity) {
			final CacheItem item = oldest.next();
			oldest.remove();
			if (item.flagged && item.fileName.length() > 0) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleteResult(boolean success) {
						if (deleteListener != null) deleteListener.onDeleteFinished(item.key, item.fileName, success);
					}
				}).execute(item.fileName);
			}
		}
	}
}
