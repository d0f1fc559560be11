package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixtato.naywamitegovuanguosept.Playlist.PlaylistExpander;
import com.ixtato.naywamitegovuanguosept.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio578260_PlaylistManager extends IntentService {

	public Audio578260_PlaylistManager() {
		super("Audio578260_PlaylistManager");
	}

	/* Encapsulates the playlist instance which was most recently loaded or expanded */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	//	ACTIONS
	//

	private final static String prefix = "com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager.";
	static public String getPrefix() {
		return prefix;
	}

	// Name of the preference file holding the last known status
	private final static String PREFS_NAME = "com.ixtato.naywamitegovuanguosept.Audio578260.PlaylistManager";

	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	private static final String broadcastPrefix = prefix + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = broadcastPrefix + "ERROR";

	//
	//	EXTRADATA KEYS
	//

	private final static String extraPrefix = "com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.";

	// Intent extras
	public static final String EXTRA_STATUS = extraPrefix + "STATUS";
	public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

	// Extras for expanding
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

	//
	//	INTENT CREATION HELPER METHODS
	//

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio578260_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads and returns the status of the most recent playlist load or save operation.
	 * This may be called from any context.
	 * The last recorded status is stored in a preference file, and retrieved from there
	 * when needed.
	 * @return Last known status of playlist loading or saving
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			foundStatus = PlaylistStatus.valueOf(statusName);
		}
		return foundStatus;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any file operation or expansion still in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = PlaylistFile.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isLoading() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Absent this extra, files older than 24 hours (86400000 ms) count as stale;
			// createLoadIntent always sends 0, which turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// If no filename was specified, then we can't load
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load the playlist from the file, using the specified max age
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// If cancelled, then skip any further processing
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// The status carried here (STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist) tells receivers why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else if (loadedPlaylist != null) {
					// Send broadcast announcing that the playlist has been loaded
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					// Remember the playlist that was loaded
					Audio578260_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist collapsedPlaylist = loadedPlaylist;
			if (collapsedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured up front so error broadcasts after expansion still name the collapsed
			// playlist.
			final String collapsedPlaylistId = collapsedPlaylist.id;

			// Get resource IDs
			final int filesResId = intent.getIntExtra(Audio578260_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Audio578260_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Audio578260_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Audio578260_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			// Get the filename to use when (optionally) saving the new expanded
			// playlist after expanding it
			final String filename = intent.getStringExtra(Audio578260_PlaylistManager.EXTRA_FILENAME);

			// If the user wants to save the playlist, the filename
			// must be valid
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(Audio578260_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand playlist (call must be synchronous to check its result before
			// saving the playlist)
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylistId);
			} else if (collapsedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create PlaylistExpander object
					playlistExpander = new PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);

					// If creation was successful
					if (playlistExpander != null) {
						// Retrieve audio data arrays from resources
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Set other fields of expander, from playlist-level fields of collapsed playlist
						playlistExpander.description = collapsedPlaylist.description;
						playlistExpander.category = collapsedPlaylist.category;
						playlistExpander.author = collapsedPlaylist.author;
						playlistExpander.artwork = collapsedPlaylist.artwork;

						// Expand collapsed playlist, blocking until the operation completes,
						// so we can follow up appropriately
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Abort if expansion was cancelled
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Announce on two channels. First, update the audio service
				AudioService.notifyPlaylistExpanded(expandedPlaylist);

				// Then broadcast it as an intent, to update the UI
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					/* Save the expanded playlist to the intent service's loadedPlaylist member variable */
					loadedPlaylist = expandedPlaylist;
					/* Send the expanded playlist's playlist ID */
					broadcast.putExtra(Audio578260_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Save expanded playlist if save-after-expanding flag is set
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, collapsedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Save the loaded playlist to the file
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no playlist loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Intercept the cancel intent, so we process it even if this service is busy
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Mark it cancelled, then stop any file operation in progress
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.StoreState.CANCELLED;
				}

				// Stop expanding the playlist
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Instruct service to shut down
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long time = System.currentTimeMillis();
				playlistFile.read(this, filename);

				// Don't proceed any further if loading was stopped
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return loadedPlaylist;
				}

				long fileAge = (time - playlistFile.timestamp);
				// Zero or negative max age skips the check. A timestamp in the future
				// (negative age) also counts as stale. Example: max age 86400000 and a file
				// written 25 hours ago gives an age of 90000000, so the status becomes STALE,
				// no playlist is created, and null is returned.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service
					AudioService.notifyPlaylistLoaded(loadedPlaylist);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Any path that does not return after a successful write ends in ERROR_SAVING plus an error
	 * broadcast: null playlist, null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist to the file
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Announce to listeners (e.g., playlist load/save buttons) that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so setStatus must be called before this.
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
