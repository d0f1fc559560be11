/*
 * Keeps tracks in list order with a current index, and derives a play order on demand. That order
 * is the identity order when sequential, or the cached shuffleOrder when shuffled, rebuilt
 * whenever the track count has changed. next and previous move currentIndex through this order.
 * Builder creates a playlist from string-array resources, and PlaylistExpander does the same while
 * replacing playlist entries with the tracks of fetched M3U files. PlaylistFile saves and loads
 * the whole playlist, including modes and current index, as JSON; its volatile state may be set to
 * CANCELLED from another thread.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current track. Rows are always the list order; shuffle keeps a
 * separate play order that next and previous follow while playlistMode is SHUFFLE.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceType { MANUAL, AUTOMATIC }

	public enum CreationMode { AUTOMATIC }

	/**
	 * Created lazily by ensureInitialized, which is synchronized so two threads do not both create
	 * it; shuffle always calls it first.
	 */
	private static Random random;

	public String id;
	public String name;
	/** Assets folder of the ASSET tracks: asset path = folder + "/" + uri. */
	public String folder;
	public String description;
	public String category;
	public String author;
	public String artwork;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; every setter here keeps it at -1 or at a valid row.
	 */
	private int currentIndex = -1;
	// Shuffled play order (list indices); null until shuffle() first runs.
	private int[] shuffleOrder = null;

	Playlist() {
	}

	/**
	 * Prepares the shared random source of the shuffle orders.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null)
			random = new Random();
	}

	/**
	 * True when any track listed in the arrays is a remote playlist (an M3U to expand).
	 */
	public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
		String[] types = ctx.getResources().getStringArray(typesRes);
		String[] files = ctx.getResources().getStringArray(filesRes);
		// Stops at the shorter array, so a type without a matching file is ignored; blank file
		// entries do not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST
					&& files[i] != null && files[i].trim().length() > 0)
				return true;
		}
		return false;
	}

	void add(AudioItem item) {
		items.add(item);
		// Any stored shuffle order is discarded because it no longer covers every row; playOrder
		// rebuilds it on demand.
		shuffleOrder = null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * An invalid index leaves no current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex != -1 && currentIndex == index;
	}

	/**
	 * Index of this very item object, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by reference, so an equal but separate item is not found.
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri == null)
			return -1;
		for (int i = 0; i < items.size(); i++) {
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * New random play order with the current track (if any) first.
	 */
	public void shuffle() {
		ensureInitialized();
		int n = items.size();
		int[] order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Fisher–Yates shuffle: each step swaps position i with a random position in 0..i, which
		// gives every permutation an equal chance.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// Swaps the current track into slot 0. For example, order [2,0,1] with current 1 becomes
		// [1,0,2], so shuffling never jumps away from what is playing.
		if (isValidIndex(currentIndex)) {
			for (int i = 0; i < n; i++) {
				if (order[i] == currentIndex) {
					order[i] = order[0];
					order[0] = currentIndex;
					break;
				}
			}
		}
		shuffleOrder = order;
	}

	/**
	 * Same tracks (by uri) in the same rows with the same shuffle order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this)
			return true;
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.same(items.get(i), other.items.get(i)))
				return false;
		}
		// Compares play orders: two sequential playlists of equal size always match here.
		// playOrder may also create a missing shuffle order as a side effect of this check.
		return Arrays.equals(playOrder(), other.playOrder());
	}

	public boolean isSameAs(Playlist other) {
		if (other == null)
			return false;
		// Identity is the id alone, so two playlists with null ids count as the same.
		return (id == null) ? (other.id == null) : id.equals(other.id);
	}

	public boolean matches(Object o) {
		return o == this;
	}

	/**
	 * AUTOMATIC (a track ended) honours repeatMode; MANUAL always moves, wrapping at the end.
	 */
	public boolean next(AdvanceType type) {
		int n = items.size();
		if (n == 0)
			return false;
		int[] order = playOrder();
		// Position -1 means there is no current track in the order. The first track of the play
		// order is then chosen, whatever the advance type and repeat mode.
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[0];
			return true;
		}
		if (type == AdvanceType.AUTOMATIC) {
			// Repeating one track keeps currentIndex and returns true, so the same track plays
			// again.
			if (repeatMode == RepeatMode.ONE_TRACK)
				return true;
			// At the last position without ALL_TRACKS, returns false and leaves the current track
			// in place; for example, n=3, position 2 with repeat OFF stops here.
			if (position + 1 >= n && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
		}
		// The modulo wraps the last position to 0, so position 2 of 3 goes to 0.
		currentIndex = order[(position + 1) % n];
		return true;
	}

	/**
	 * Moves back one track in play order, wrapping at the start; no current track goes to the last.
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0)
			return false;
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[n - 1];
			return true;
		}
		// Adding n before the modulo keeps the result non-negative: position 0 of 3 gives
		// (0-1+3)%3 = 2.
		currentIndex = order[(position - 1 + n) % n];
		return true;
	}

	private int[] playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// A length mismatch means tracks changed since the last shuffle; a fresh shuffle is
			// made with the current track first.
			if (shuffleOrder == null || shuffleOrder.length != items.size())
				shuffle();
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Builds a playlist from the four parallel resource arrays of a screen.
	 */
	public static class Builder {
		public String name;
		public String id;
		/** Set by the screens; AUTOMATIC is the only mode, so build() has nothing to carry over. */
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context ctx) {
		}

		public Builder fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			String[] files = ctx.getResources().getStringArray(filesRes);
			String[] titles = ctx.getResources().getStringArray(titlesRes);
			String[] descriptions = ctx.getResources().getStringArray(descriptionsRes);
			String[] types = ctx.getResources().getStringArray(typesRes);
			// files drives the count; a missing or null title, description or type becomes an
			// empty string through entry.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
						AudioItem.TrackType.fromString(entry(types, i))));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			// folder takes the name, so ASSET tracks are looked up under an assets folder named
			// like the playlist.
			playlist.folder = name;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			for (AudioItem item : items)
				playlist.add(item);
			// Shuffling happens only after every track is added, since each add discards the
			// shuffle order.
			if (playlistMode != null)
				playlist.playlistMode = playlistMode;
			if (playlist.playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	static String entry(String[] array, int i) {
		return (array != null && i < array.length && array[i] != null) ? array[i] : "";
	}

	/**
	 * Stores a playlist as JSON in the app's files dir. The managers set state to CANCELLED from
	 * another thread; read and write then stop early and leave it so.
	 */
	public static class PlaylistFile {
		public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.IDLE;
		/** Write time of the file (ms since the epoch). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist p) {
			playlist = p;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StoreState.FAILED;
		}

		public boolean isReading() {
			return state == StoreState.READING;
		}

		public boolean isWriting() {
			return state == StoreState.WRITING;
		}

		// Never overwrites a cancellation.
		private boolean moveTo(StoreState newState) {
			if (state == StoreState.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, IOException when it is not a playlist.
		 * A cancelled read returns with nothing read.
		 */
		public void read(Context ctx, String filename) throws IOException {
			// Cleared first, so a failed or cancelled read never leaves an older playlist behind.
			playlist = null;
			if (!moveTo(StoreState.READING))
				return;
			Reader reader = null;
			try {
				InputStream in = ctx.openFileInput(filename);
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					// Checked after each chunk of up to 4096 chars; returning leaves the state
					// CANCELLED and the playlist null.
					if (isCancelled())
						return;
					text.append(buffer, 0, count);
				}
				Playlist result = fromJson(new JSONObject(text.toString()));
				// fromJson returns null on a cancel during parsing, and moveTo refuses DONE after
				// a cancel, so either way playlist stays null.
				if (result != null && moveTo(StoreState.DONE))
					playlist = result;
			} catch (JSONException e) {
				// JSON errors, including an unknown mode name, surface as an IOException that
				// keeps the cause.
				moveTo(StoreState.FAILED);
				throw new IOException("Malformed playlist file " + filename, e);
			} catch (IOException e) {
				moveTo(StoreState.FAILED);
				throw e;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		/**
		 * A cancelled write throws InterruptedIOException, since nothing was saved.
		 */
		public void write(Context ctx, String filename) throws IOException {
			if (!moveTo(StoreState.WRITING))
				throw new InterruptedIOException("Cancelled");
			if (playlist == null) {
				moveTo(StoreState.FAILED);
				throw new IOException("No playlist to write");
			}
			OutputStream out = null;
			try {
				// The same time is stored in the file and in timestamp, and timestamp is set only
				// after the bytes are written.
				long now = System.currentTimeMillis();
				byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
				out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(data);
				timestamp = now;
				moveTo(StoreState.DONE);
			} catch (JSONException e) {
				moveTo(StoreState.FAILED);
				throw new IOException("Cannot encode playlist", e);
			} catch (IOException e) {
				moveTo(StoreState.FAILED);
				throw e;
			} finally {
				if (out != null)
					out.close();
			}
		}

		/**
		 * The playlist the last read produced, or null when nothing was read.
		 */
		public Playlist createPlaylist(Context ctx) {
			// Also returns the written playlist after a successful write, since write leaves the
			// state DONE as well.
			return (state == StoreState.DONE) ? playlist : null;
		}

		private static JSONObject toJson(Playlist p, long now) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", now);
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("folder", p.folder);
			json.put("description", p.description);
			json.put("category", p.category);
			json.put("author", p.author);
			json.put("artwork", p.artwork);
			// Saved as is, with -1 for none. fromJson passes it through setCurrentIndex, so an
			// out-of-range saved value loads as -1.
			json.put("currentIndex", p.currentIndex);
			json.put("playlistMode", p.playlistMode.name());
			json.put("repeatMode", p.repeatMode.name());
			JSONArray array = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject o = new JSONObject();
				o.put("title", item.title);
				o.put("uri", item.uri);
				o.put("description", item.description);
				o.put("artists", item.artists);
				o.put("album", item.album);
				o.put("year", item.year);
				o.put("type", item.trackType.name().toLowerCase());
				array.put(o);
			}
			json.put("items", array);
			return json;
		}

		// Returns null when cancelled part way.
		private Playlist fromJson(JSONObject json) throws JSONException {
			// timestamp is required: getLong throws JSONException when it is missing, and read
			// turns that into an IOException.
			timestamp = json.getLong("timestamp");
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.name = string(json, "name");
			p.folder = string(json, "folder");
			p.description = string(json, "description");
			p.category = string(json, "category");
			p.author = string(json, "author");
			p.artwork = string(json, "artwork");
			try {
				// Missing modes default to SEQUENTIAL and OFF. An unknown name throws from valueOf
				// and is rethrown as a JSONException, so read reports a malformed file.
				p.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			} catch (IllegalArgumentException e) {
				throw new JSONException("Unknown mode: " + e.getMessage());
			}
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				if (isCancelled())
					return null;
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "title"), string(o, "uri"), string(o, "description"),
						AudioItem.TrackType.fromString(string(o, "type")));
				item.artists = string(o, "artists");
				item.album = string(o, "album");
				item.year = string(o, "year");
				p.add(item);
			}
			// Set only after all items are added, since setCurrentIndex rejects an index beyond
			// the current size.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		private static String string(JSONObject json, String key) {
			// isNull is true for both a missing key and a JSON null, so either one reads back as
			// null.
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds the full playlist from the four arrays, fetching each `playlist` entry as an M3U over
	 * HTTP and putting its entries in its place as remote FILE tracks.
	 */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MS = 10000;

		public String description;
		public String category;
		public String author;
		public String artwork;

		private final String id;
		private final String name;
		private volatile boolean loading = true;
		private volatile boolean expanding = false;
		private volatile boolean cancelled = false;
		// Null until an expansion succeeds.
		private List<AudioItem> items = null;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Does the work on the calling thread. A failed fetch or a cancel leaves no playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Reset first, so a new run that fails or is cancelled leaves no result from an
			// earlier run.
			items = null;
			expanding = true;
			loading = false;
			try {
				if (files == null)
					return this;
				List<AudioItem> result = new ArrayList<AudioItem>();
				for (int i = 0; i < files.length; i++) {
					// Checked before each row; a cancel returns with items still null.
					if (cancelled)
						return this;
					String title = entry(titles, i);
					String desc = entry(descriptions, i);
					AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i));
					if (type == AudioItem.TrackType.PLAYLIST) {
						List<AudioItem> entries = fetchM3u(files[i], desc);
						// One failed M3U aborts the whole expansion and leaves items null.
						if (entries == null)
							return this;
						result.addAll(entries);
					} else {
						result.add(new AudioItem(title, files[i], desc, type));
					}
				}
				// A cancel that lands during the final row still discards the result.
				if (!cancelled)
					items = result;
			} finally {
				expanding = false;
			}
			return this;
		}

		/**
		 * Null when the expansion failed, was cancelled or has not run.
		 */
		public Playlist toPlaylist() {
			// cancelled is checked again, so a cancel after a successful expand still yields null.
			if (items == null || cancelled)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = name;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.artwork = artwork;
			for (AudioItem item : items)
				playlist.add(item);
			return playlist;
		}

		/**
		 * Entries resolved against the M3U's URL; title from #EXTINF, else the entry's URL.
		 * Null when the fetch fails or is cancelled.
		 */
		private List<AudioItem> fetchM3u(String m3uUrl, String desc) {
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				URL base = new URL(m3uUrl.trim());
				connection = (HttpURLConnection) base.openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				int code = connection.getResponseCode();
				if (code < 200 || code >= 300)
					return null;
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<AudioItem> entries = new ArrayList<AudioItem>();
				String pendingTitle = null;
				String line;
				while ((line = reader.readLine()) != null) {
					if (cancelled)
						return null;
					// Removes byte-order marks and surrounding whitespace; blank lines are then
					// skipped.
					line = line.replace("\uFEFF", "").trim();
					if (line.length() == 0)
						continue;
					if (line.startsWith("#")) {
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// The title is the text after the first comma, so "#EXTINF:10,Song"
							// gives "Song"; with no comma, the pending title is cleared.
							pendingTitle = (comma != -1) ? line.substring(comma + 1).trim() : null;
						}
						// Other comment lines, including an #EXTM3U header, are ignored and keep
						// any pending title.
						continue;
					}
					String uri;
					try {
						// Relative entries resolve against the M3U URL, so a line "a.mp3" in a
						// list at .../dir/list.m3u becomes .../dir/a.mp3; absolute URLs stay as
						// they are.
						uri = new URL(base, line).toString();
					} catch (MalformedURLException e) {
						// An entry that cannot form a URL is skipped, and its #EXTINF title is
						// dropped so it does not name the next entry.
						pendingTitle = null;
						continue;
					}
					String title = (pendingTitle != null && pendingTitle.length() > 0) ? pendingTitle : uri;
					entries.add(new AudioItem(title, uri, desc, AudioItem.TrackType.FILE));
					pendingTitle = null;
				}
				return entries;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
				if (connection != null)
					connection.disconnect();
			}
		}
	}
}
