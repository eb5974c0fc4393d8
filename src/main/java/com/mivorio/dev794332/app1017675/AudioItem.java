package com.mivorio.dev794332.app1017675;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: where it is (uri), what it is called, and its kind (type).
 * A bundled track's uri is its file name inside the playlist's folder under assets/; the other
 * kinds carry an http URL. Parcelable, so the screens can put it in Bundles and Intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named in a screen's _track_types array by the strings in
	 * {@link Playlist}'s description.
	 */
	public enum TrackType {
		/** A file bundled under assets/, in the playlist's folder. Type string "asset". */
		ASSET("asset"),
		/** A remote audio file, played from its URL or from the download cache. Type string "file". */
		FILE("file"),
		/** A live stream. Type string "stream". */
		STREAM("stream"),
		/** A podcast feed, which the expander turns into one FILE track per episode. Type string "podcast". */
		PODCAST("podcast");

		public final String key;

		TrackType(String key) {
			this.key = key;
		}

		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * The type for a type string, or null when the string names none.
		 */
		public static TrackType fromKey(String key) {
			if (key != null) {
				for (TrackType type : values()) {
					if (type.key.equalsIgnoreCase(key.trim())) {
						return type;
					}
				}
			}
			return null;
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String album;
	public String artist;
	public String year;
	public String info;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		String typeName = in.readString();
		type = typeName != null ? TrackType.valueOf(typeName) : null;
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		info = in.readString();
	}

	/**
	 * An item with no uri, no title and the ASSET type, which no playlist holds; it stands where
	 * the screens need "no item" without a null.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/**
	 * True when both are null, or both name the same track (see {@link #isSameAs}).
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameAs(b);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True when the uri is an http(s) URL: remote files, streams and feeds.
	 */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * True for a remote track that can be downloaded into the cache (not a stream, not a feed).
	 */
	public boolean isCacheable() {
		return type == TrackType.FILE && isRemote();
	}

	/**
	 * Same track: same uri and same type (titles may differ between a loaded and an expanded
	 * copy).
	 */
	public boolean isSameAs(AudioItem other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		return type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(info);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
