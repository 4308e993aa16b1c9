package com.meltania.juz30quran;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a list screen, with the current track and the play order. List positions are the
 * track indexes everywhere; shuffling changes only the play order.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Whether playback goes on to the next track by itself when a track ends. */
	public enum ExpandMode { MANUAL, AUTOMATIC }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the track ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/** Asset sub-folder of the asset tracks. */
	public String folder;
	/** Full class name of the screen that shows the tracks. */
	public String activityClassName;
	/** First segment of the id (the list screen's name). */
	public String classNameHint;
	public ExpandMode expandMode = ExpandMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int[] order = new int[0];
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The place of a track in play order: the shuffled order with shuffle on, else the list order. */
	private int position(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int p = 0; p < order.length; p++) {
			if (order[p] == index) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. A track that ends is repeated
	 * with ONE_TRACK; playback ends (-1) after it with ExpandMode.MANUAL, or at the end of the list
	 * unless ALL_TRACKS wraps around. A manual step stays on the last track.
	 */
	public int advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return currentIndex = -1;
		}
		if (reason == AdvanceReason.AUTOMATIC) {
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return currentIndex;
			}
			if (expandMode == ExpandMode.MANUAL) {
				return currentIndex = -1;
			}
		}
		int pos = position(currentIndex) + 1;
		if (pos >= order.length) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				pos = 0;
			} else if (reason == AdvanceReason.AUTOMATIC) {
				return currentIndex = -1;
			} else {
				pos = order.length - 1;
			}
		}
		return currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
	}

	/** Moves to the previous track in play order; from the first, ALL_TRACKS wraps to the last. */
	public int previous() {
		if (items.isEmpty()) {
			return currentIndex = -1;
		}
		int pos = position(currentIndex) - 1;
		if (pos < 0) {
			pos = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? order.length - 1 : 0;
		}
		return currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
	}

	/** Makes the play order follow shuffleMode: a new random order, current track first, or the list order. */
	public void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(rest, new Random());
			if (isValidIndex(currentIndex)) {
				rest.add(0, currentIndex);
			}
		} else {
			rest.clear();
			for (int i = 0; i < items.size(); i++) {
				rest.add(i);
			}
		}
		order = new int[rest.size()];
		for (int p = 0; p < order.length; p++) {
			order[p] = rest.get(p);
		}
	}

	/** Same playlist identity: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object, or the same id and the same tracks. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		return isEqualTo(other) && java.util.Arrays.equals(order, other.order);
	}

	/** True when an entry of the track types array is a feed, which a playlist manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
		for (String type : context.getResources().getStringArray(trackTypesArrayId)) {
			if (AudioItem.TrackType.parse(type).isFeed()) {
				return true;
			}
		}
		return false;
	}

	/** Called by each screen before it syncs with the service's playlist; nothing needs doing. */
	public static void prepare() {
	}

	/**
	 * Builds a playlist: a screen fills it from its four resource arrays (addTracks), a playlist
	 * manager expands the arrays' feed entries from the network (expand), then build().
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** Adds one track for each entry of the four parallel arrays. */
		public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
				int descriptionsArrayId, int trackTypesArrayId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArrayId);
			String[] titles = res.getStringArray(titlesArrayId);
			String[] descriptions = res.getStringArray(descriptionsArrayId);
			String[] types = res.getStringArray(trackTypesArrayId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.parse(entry(types, i))));
			}
			return this;
		}

		/**
		 * Adds the entries, each feed entry as one track per episode of the downloaded feed. Runs on
		 * the caller's thread; a failed download or feed leaves nothing to build.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state != PlaylistLoader.LoaderState.CANCELLED) {
					state = PlaylistLoader.LoaderState.RUNNING;
				}
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i));
					if (type.isFeed()) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
				finish(PlaylistLoader.LoaderState.FINISHED);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				finish(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		private synchronized void finish(PlaylistLoader.LoaderState end) {
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = end;
			}
		}

		private static String entry(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		private static boolean isEmpty(String s) {
			return s == null || s.length() == 0;
		}

		/** Reads an RSS 2.0 feed: one track per item with an enclosure; the channel fills empty fields. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String channelTitle = null;
				AudioItem item = null;
				boolean inImage = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
						event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						if ("item".equals(tag)) {
							if (item.uri != null) {
								items.add(item);
							}
							item = null;
						} else if ("image".equals(tag)) {
							inImage = false;
						}
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(tag)) {
						item = new AudioItem(null, "", "", AudioItem.TrackType.URL);
						item.album = channelTitle;
					} else if (item != null) {
						if ("enclosure".equals(tag)) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							item.title = parser.nextText();
						} else if ("description".equals(tag)) {
							item.description = parser.nextText();
						} else if ("pubDate".equals(tag)) {
							item.date = parser.nextText();
						} else if ("itunes:duration".equals(tag)) {
							item.duration = parseDuration(parser.nextText());
						} else if ("itunes:author".equals(tag) || "author".equals(tag)) {
							item.artist = parser.nextText();
						}
					} else if ("image".equals(tag)) {
						inImage = true;
					} else if (inImage) {
						if ("url".equals(tag) && isEmpty(imageUrl)) {
							imageUrl = parser.nextText();
						}
					} else if ("title".equals(tag)) {
						channelTitle = parser.nextText();
						if (isEmpty(title)) {
							title = channelTitle;
						}
					} else if ("description".equals(tag) && isEmpty(description)) {
						description = parser.nextText();
					} else if ("itunes:author".equals(tag) && isEmpty(author)) {
						author = parser.nextText();
					} else if ("itunes:image".equals(tag) && isEmpty(imageUrl)) {
						imageUrl = parser.getAttributeValue(null, "href");
					} else if ("link".equals(tag) && isEmpty(link)) {
						link = parser.nextText();
					}
				}
				in.close();
			} finally {
				connection.disconnect();
			}
		}

		/** Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.folder = playlistId;
			playlist.classNameHint = playlistId == null ? null : playlistId.split("/")[0];
			playlist.activityClassName = activityClassName;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.expandMode = expandMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.items.addAll(items);
			playlist.shuffle();
			return playlist;
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads (load, then createPlaylist) or writes (save) one playlist file, a JSON object in the
	 * app's files folder that holds its save time in timestamp.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				try {
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				finish();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist of the loaded file. */
		public Playlist createPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist loaded");
			}
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.link = json.optString("link", null);
				p.folder = json.optString("folder", null);
				p.activityClassName = json.optString("activityClassName", null);
				p.classNameHint = json.optString("classNameHint", null);
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.currentIndex = json.getInt("currentIndex");
				JSONArray tracks = json.getJSONArray("tracks");
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.date = t.optString("date", null);
					item.year = t.optString("year", null);
					item.duration = t.optInt("duration");
					p.items.add(item);
				}
				p.order = new int[order.length()];
				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try {
				Playlist p = playlist;
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", p.id).put("title", p.title).put("description", p.description);
				out.put("author", p.author).put("imageUrl", p.imageUrl).put("link", p.link);
				out.put("folder", p.folder).put("activityClassName", p.activityClassName);
				out.put("classNameHint", p.classNameHint).put("expandMode", p.expandMode.name());
				out.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name());
				out.put("currentIndex", p.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("date", item.date).put("year", item.year)
							.put("duration", item.duration).put("type", item.type.name()));
				}
				out.put("tracks", tracks);
				JSONArray order = new JSONArray();
				for (int index : p.order) {
					order.put(index);
				}
				out.put("order", order);
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				finish();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private synchronized boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
