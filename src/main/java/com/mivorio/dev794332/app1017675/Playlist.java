package com.mivorio.dev794332.app1017675;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 * A screen's playlist: its {@link AudioItem}s in list order, the current track, and the repeat
 * and shuffle modes that decide what {@link #next} and {@link #previous} move to.
 * <p>
 * A playlist is built from a screen's four resource arrays (_track_files, _track_titles,
 * _track_descriptions, _track_types), one entry per track, by {@link PlaylistExpander}. The
 * _track_types entry names the track's kind ({@link AudioItem.TrackType}):
 * <ul>
 * <li>"asset": a file bundled under assets/ in the playlist's folder; the files entry is its file
 * name in that folder;</li>
 * <li>"file": a remote audio file; the files entry is its URL;</li>
 * <li>"stream": a live stream; the files entry is its URL;</li>
 * <li>"podcast": a podcast (RSS) feed; the files entry is the feed's URL. A list with such an
 * entry is expandable: the expander fetches the feed and each feed item with an enclosure
 * becomes a "file" track.</li>
 * </ul>
 * An empty type entry takes the expander's defaultTrackType, or "asset".
 * <p>
 * A playlist's id is the path its screen gives (for example "Audio578659/playlist_..."), which
 * is also its folder under assets/. {@link PlaylistLoader} saves a playlist to, and loads it from,
 * a JSON file in the app's files folder.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why the list moves on: MANUAL for the user's Next, END_OF_TRACK when the current track has
	 * finished. Repeating one track holds the current track only at END_OF_TRACK.
	 */
	public enum AdvanceReason {
		MANUAL, END_OF_TRACK
	}

	/**
	 * How {@link PlaylistExpander#build()} fills a new list: AUTOMATIC takes one track per entry
	 * of the resource arrays given to fromResources (none when they are not given), in their
	 * order.
	 */
	public enum PlaylistFillMode {
		AUTOMATIC
	}

	private static Random random;

	public String id;
	public String title;
	/** The folder under assets/ that holds the bundled tracks. */
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String category;
	public String defaultTrackType;
	/** Name of the screen class that built the list. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state as last copied from the service, kept with the list. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order while shuffling: indexes into items. */
	private int[] shuffleOrder = new int[0];
	/** Index into items of the current track, -1 for none. */
	int currentIndex = -1;

	public Playlist(String id) {
		this.id = id;
		this.folder = id;
	}

	/**
	 * Sets up what the class shares between playlists (the random source for shuffling) before
	 * the screens compare and hand over lists. Safe to call any number of times.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the types array has a "podcast" entry whose files entry is not empty, so that
	 * the list needs expanding.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromKey(types[i]) == AudioItem.TrackType.PODCAST
					&& files[i] != null && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at index, or null outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes index the current track; an index outside the list leaves none current (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Index of the first item that is the same track as item ({@link AudioItem#isSameAs}), or -1.
	 */
	public int indexOf(AudioItem item) {
		if (item != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isSameAs(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Index of the first item with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order (list order, or the shuffled order while shuffling).
	 * At END_OF_TRACK with ONE_TRACK repeat the current track stays. After the last track the
	 * list starts over only with ALL_TRACKS repeat. With no current track, the first in play
	 * order becomes current.
	 *
	 * @return false when there is no next track (the current one stays)
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[0];
			return true;
		}
		if (position + 1 < order.length) {
			currentIndex = order[position + 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[0];
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in play order; before the first, to the last only with
	 * ALL_TRACKS repeat. With no current track, the first in play order becomes current.
	 *
	 * @return false when there is no previous track (the current one stays)
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[0];
			return true;
		}
		if (position > 0) {
			currentIndex = order[position - 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[order.length - 1];
			return true;
		}
		return false;
	}

	/**
	 * Draws a new shuffled play order, with the current track (if any) first so that it is not
	 * played again before the others. The list order the screens show does not change.
	 */
	public void shuffle() {
		ensureInitialized();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	/**
	 * Same list: the same id and the same tracks in the same list order, whatever the current
	 * track, the modes or the shuffled order. A copy loaded from the file, or built again from
	 * the same arrays, is the same list; an expanded list is not the same as the unexpanded one.
	 */
	public boolean isSameAs(Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (id == null ? other.id != null : !id.equals(other.id)) {
			return false;
		}
		if (items.size() != other.items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same order: the same list ({@link #isSameAs}) that also plays in the same order, so a list
	 * already shuffled need not be shuffled again.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (!isSameAs(other)) {
			return false;
		}
		if (other == this) {
			return true;
		}
		int[] order = playOrder();
		int[] otherOrder = other.playOrder();
		if (order.length != otherOrder.length) {
			return false;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] != otherOrder[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same object: true only for this very instance.
	 */
	public boolean isSameObject(Object other) {
		return other == this;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.length == items.size()) {
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private static AudioItem.TrackType trackType(String key, String defaultKey) {
		AudioItem.TrackType type = null;
		if (key != null && key.length() > 0) {
			type = AudioItem.TrackType.fromKey(key);
		} else if (defaultKey != null) {
			type = AudioItem.TrackType.fromKey(defaultKey);
		}
		return type != null ? type : AudioItem.TrackType.ASSET;
	}

	private static String entry(String[] array, int index) {
		return (array != null && index < array.length) ? array[index] : null;
	}

	/**
	 * Makes playlists, in two forms.
	 * <p>
	 * Builder (the screens): {@code new PlaylistExpander(context)}, set path, fillMode, the modes
	 * and ownerClassName, optionally {@link #fromResources}, then {@link #build()}.
	 * <p>
	 * Expander (the playlist managers): {@code new PlaylistExpander(id, title)}, copy the header
	 * fields, {@link #expand} the four arrays (fetching each podcast feed over HTTP), then
	 * {@link #build()}. {@link #cancel()} stops an expansion from another thread; build() then
	 * gives null, as it does when a feed fails.
	 */
	public static class PlaylistExpander {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		private static final int FAILED = 3;

		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		/** The list's id and folder under assets/. */
		public String path;
		public String title;
		public String folder;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String category;
		public String defaultTrackType;
		public String ownerClassName;
		public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public int currentIndex = -1;
		public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/**
		 * Takes the four resource arrays that describe the tracks; returns this builder.
		 */
		public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
				int descriptionsArrayId, int typesArrayId) {
			Resources resources = context.getResources();
			files = resources.getStringArray(filesArrayId);
			titles = resources.getStringArray(titlesArrayId);
			descriptions = resources.getStringArray(descriptionsArrayId);
			types = resources.getStringArray(typesArrayId);
			return this;
		}

		/**
		 * Turns the arrays into tracks on the calling thread: each podcast entry is fetched and
		 * gives one "file" track per feed item with an enclosure; every other entry is a track as
		 * it stands. Returns this expander, for {@link #build()}.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (cancelled) {
				return this;
			}
			state = RUNNING;
			tracks.clear();
			for (int i = 0; files != null && i < files.length; i++) {
				if (cancelled) {
					return this;
				}
				AudioItem.TrackType type = trackType(entry(types, i), defaultTrackType);
				if (type == AudioItem.TrackType.PODCAST) {
					try {
						tracks.addAll(fetchFeed(files[i]));
					} catch (IOException e) {
						e.printStackTrace();
						if (!cancelled) {
							state = FAILED;
						}
						return this;
					}
				} else {
					tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			if (!cancelled) {
				state = DONE;
			}
			return this;
		}

		/**
		 * The playlist made so far; null when cancelled or when the expansion failed.
		 */
		public Playlist build() {
			if (cancelled || state == FAILED) {
				return null;
			}
			if (files != null && state == PENDING) {
				// Builder form: the arrays were given by fromResources, and no feed is fetched.
				for (int i = 0; i < files.length; i++) {
					tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
							trackType(entry(types, i), defaultTrackType)));
				}
				state = DONE;
			}
			Playlist playlist = new Playlist(path);
			playlist.title = title;
			if (folder != null) {
				playlist.folder = folder;
			}
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.defaultTrackType = defaultTrackType;
			playlist.ownerClassName = ownerClassName;
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (playerState != null) {
				playlist.playerState = playerState;
			}
			for (AudioItem track : tracks) {
				playlist.items.add(track);
			}
			playlist.setCurrentIndex(currentIndex != -1 ? currentIndex : 0);
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Stops a running expansion: the loop stops at its next check, and an open feed
		 * connection is closed.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isPending() {
			return state == PENDING && !cancelled;
		}

		public boolean isRunning() {
			return state == RUNNING && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private List<AudioItem> fetchFeed(String feedUrl) throws IOException {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection = urlConnection;
			InputStream in = null;
			try {
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				int code = urlConnection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("Feed " + feedUrl + " answered " + code);
				}
				in = urlConnection.getInputStream();
				return parseFeed(in);
			} finally {
				if (in != null) {
					in.close();
				}
				urlConnection.disconnect();
				connection = null;
			}
		}

		/**
		 * Reads an RSS feed: each item with an enclosure url gives a "file" track titled by the
		 * item's title, described by its description, with the item's author as artist.
		 */
		List<AudioItem> parseFeed(InputStream in) throws IOException {
			List<AudioItem> feedTracks = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				boolean inItem = false;
				String itemTitle = null;
				String itemDescription = null;
				String itemAuthor = null;
				String enclosureUrl = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (cancelled) {
						return feedTracks;
					}
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("item".equals(name)) {
							inItem = true;
							itemTitle = null;
							itemDescription = null;
							itemAuthor = null;
							enclosureUrl = null;
						} else if (inItem && "enclosure".equals(name)) {
							enclosureUrl = parser.getAttributeValue(null, "url");
						} else if (inItem && "title".equals(name)) {
							itemTitle = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText();
						} else if (inItem && ("author".equals(name) || "itunes:author".equals(name))) {
							itemAuthor = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (enclosureUrl != null && enclosureUrl.length() > 0) {
							AudioItem track = new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.TrackType.FILE);
							track.artist = itemAuthor;
							feedTracks.add(track);
						}
					}
					event = parser.next();
				}
			} catch (XmlPullParserException e) {
				throw new IOException("Bad feed: " + e.getMessage());
			}
			return feedTracks;
		}
	}

	/**
	 * Saves a playlist to, and loads it from, a JSON file in the app's files folder, stamped
	 * with the time it was saved. load() throws FileNotFoundException for a missing file and
	 * IOException for one it cannot read or parse. Setting state to CANCELLED from another
	 * thread stops a load or save at its next check.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, CANCELLED, ERROR
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved (milliseconds since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		/**
		 * Reads filename from the files folder and takes its time stamp; {@link #readPlaylist}
		 * then gives the playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			File file = new File(context.getFilesDir(), filename);
			if (!file.exists()) {
				finish(LoaderState.ERROR);
				throw new FileNotFoundException(file.getPath());
			}
			String text;
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				finish(LoaderState.ERROR);
				throw e;
			} finally {
				in.close();
			}
			try {
				JSONObject object = new JSONObject(text);
				timestamp = object.getLong("timestamp");
				// Parsed here, so a bad file fails the load rather than readPlaylist.
				playlist = fromJson(object);
			} catch (JSONException e) {
				finish(LoaderState.ERROR);
				throw new IOException("Bad playlist file " + filename + ": " + e.getMessage());
			}
			finish(LoaderState.DONE);
		}

		/**
		 * The playlist that {@link #load} read (or that this loader was made with).
		 */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist to filename in the files folder, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			byte[] data;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject object = toJson(playlist);
				object.put("timestamp", timestamp);
				data = object.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				finish(LoaderState.ERROR);
				throw new IOException("Cannot write playlist: " + e.getMessage());
			}
			if (isCancelled()) {
				return;
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(new File(context.getFilesDir(), filename));
				out.write(data);
			} catch (IOException e) {
				finish(LoaderState.ERROR);
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
			finish(LoaderState.DONE);
		}

		private synchronized boolean begin() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject object = new JSONObject();
			object.put("id", playlist.id);
			object.put("title", playlist.title);
			object.put("folder", playlist.folder);
			object.put("description", playlist.description);
			object.put("author", playlist.author);
			object.put("imageUrl", playlist.imageUrl);
			object.put("link", playlist.link);
			object.put("category", playlist.category);
			object.put("defaultTrackType", playlist.defaultTrackType);
			object.put("ownerClassName", playlist.ownerClassName);
			object.put("repeatMode", playlist.repeatMode.name());
			object.put("shuffleMode", playlist.shuffleMode.name());
			object.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int index : playlist.shuffleOrder) {
				order.put(index);
			}
			object.put("shuffleOrder", order);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.key);
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				track.put("info", item.info);
				tracks.put(track);
			}
			object.put("tracks", tracks);
			return object;
		}

		private static Playlist fromJson(JSONObject object) throws JSONException {
			Playlist playlist = new Playlist(object.getString("id"));
			playlist.title = optString(object, "title");
			playlist.folder = optString(object, "folder");
			playlist.description = optString(object, "description");
			playlist.author = optString(object, "author");
			playlist.imageUrl = optString(object, "imageUrl");
			playlist.link = optString(object, "link");
			playlist.category = optString(object, "category");
			playlist.defaultTrackType = optString(object, "defaultTrackType");
			playlist.ownerClassName = optString(object, "ownerClassName");
			playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
			JSONArray tracks = object.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem.TrackType type = AudioItem.TrackType.fromKey(track.getString("type"));
				if (type == null) {
					throw new JSONException("Unknown track type " + track.getString("type"));
				}
				AudioItem item = new AudioItem(track.getString("uri"), optString(track, "title"),
						optString(track, "description"), type);
				item.album = optString(track, "album");
				item.artist = optString(track, "artist");
				item.year = optString(track, "year");
				item.info = optString(track, "info");
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(object.optInt("currentIndex", -1));
			JSONArray order = object.optJSONArray("shuffleOrder");
			if (order != null && order.length() == playlist.items.size()) {
				playlist.shuffleOrder = new int[order.length()];
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder[i] = order.getInt(i);
				}
			} else if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		private static String optString(JSONObject object, String name) {
			return object.isNull(name) ? null : object.optString(name, null);
		}
	}
}
