package com.meltania.juz30quran;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track or episode of a playlist. */
public class AudioItem implements Parcelable {
	/** Kind of a track, as named (case aside) in the <Screen>_track_types arrays. */
	public enum TrackType {
		ASSET, FILE, URL, LIVE_STREAM, PODCAST, UNKNOWN;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** A podcast entry is a feed: the playlist managers expand it into its episodes. */
		public boolean isFeed() {
			return this == PODCAST;
		}

		public static TrackType parse(String name) {
			try {
				return valueOf(name.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return UNKNOWN;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.UNKNOWN);

	/** File name under the playlist's asset folder, a local path, or an http(s) URL. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Publication date as the feed gives it; read with DateParser. */
	public String date;
	public String year;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A shared placeholder that matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return type == TrackType.FILE;
	}

	/** An http(s) track: it can be streamed, and downloaded unless it is a live stream. */
	public boolean isRemote() {
		return type == TrackType.URL || type == TrackType.LIVE_STREAM;
	}

	public boolean isLiveStream() {
		return type != null && type.isLiveStream();
	}

	/** Same track: same uri. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeString(year);
		out.writeInt(duration);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.year = in.readString();
			item.duration = in.readInt();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
