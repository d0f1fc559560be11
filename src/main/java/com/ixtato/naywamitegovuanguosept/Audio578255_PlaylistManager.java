/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Every step records a status through setStatus, which keeps it in a
 * field and also writes it under "STATUS" in private shared preferences, so static helpers such as
 * readStatus can check progress from any context. A successful load or expansion stores the
 * playlist in a static field, and the EXPAND and SAVE actions later read that field, so one of
 * them needs a LOAD or setLoadedPlaylist first. CANCEL is caught in onStartCommand on the main
 * thread and sets volatile flags that the worker checks once a load or expansion returns.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578255_PlaylistManager extends IntentService {

	/**
	 * Sends a max age of 0L, which loadPlaylist treats as no age limit, so any readable,
	 * uncancelled file is accepted; the 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				Audio578255_PlaylistManager.getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio578255_PlaylistManager.class);
		intent.putExtra(
				"com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, unreadable or cancelled file, and the status set here
	 * tells which one it was. Only the fresh path notifies AudioService. The PlaylistFile goes in
	 * a field so that onDestroy and onStartCommand can mark it cancelled while it is being read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Taken before the read, so the time the read takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				this.playlistFile.read(this, fileName);
				// A cancelled file sets no status here and returns null, so the status stays
				// LOADING. The caller then reports it as cancelled. A failed read throws.
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
					// A negative age, where the timestamp is after now, counts as stale. With the
					// 86,400,000 ms default, a file written 90,000,000 ms ago is STALE.
					long loadAge = (now - this.playlistFile.timestamp);
					// With maxAgeMillisecs of 0 or less, any timestamp, even one in the future, is
					// accepted as FRESH.
					if ((maxAgeMillisecs <= 0)
							|| ((loadAge >= 0) && (loadAge <= maxAgeMillisecs))) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException fileError) {
				fileError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Opens the same preferences file as setStatus and returns UNKNOWN when no status was ever
	 * written. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The substring drops the prefix's trailing "."; setStatus builds the file name the same
		// way, and the two must match.
		SharedPreferences preferences = context.getSharedPreferences(
				Audio578255_PlaylistManager.getActionPrefix().substring(
						0, Audio578255_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ixtato.naywamitegovuanguosept.Audio578255.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio578255_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends the same way as an IOException:
	 * ERROR_SAVING and an error broadcast. A successful write returns early after PLAYLIST_SAVED,
	 * so the error tail below is skipped.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null)
				&& (fileName != null)
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", fileName);
				this.broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException fileError) {
				fileError.printStackTrace();
			}
		}
		// Reached on invalid input or a failed write, and only after the status is set, because
		// broadcastError copies the current status into its extras.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another thread sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
						Audio578255_PlaylistManager.getActionPrefix().substring(
								0, Audio578255_PlaylistManager.getActionPrefix().length() - 1),
						Context.MODE_PRIVATE);
		if ((preferences != null)) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, because the broadcast carries this.status. The file name
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return Audio578255_PlaylistManager.loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, so they report the last value written, even one left
	 * by an earlier instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	public Audio578255_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super(Audio578255_PlaylistManager.class.getSimpleName());
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so no intent may be handled before onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// mark an ongoing file load or save as cancelled:
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistFile != null)) {
			if (this.playlistFile.isReading()
					|| this.playlistFile.isWriting()) {
				this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isExpanding()
					|| this.playlistExpander.isLoading()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit is 24 * 3600 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load: on the service, the file and the
					// expander.
					if (this.cancelled
							|| ((this.playlistFile != null)
								&& this.playlistFile.isCancelled())
							|| ((this.playlistExpander != null)
								&& this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio578255_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, as left by
						// loadPlaylist, or LOADING if loadPlaylist set nothing.
						broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", fileName);
						this.broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expands the stored compact playlist into a full one from four string-array
				// resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compactPlaylist = Audio578255_PlaylistManager.loadedPlaylist;
				Playlist playlist = null;
				if (compactPlaylist != null) {
					String playlistId = compactPlaylist.id;
					// Each resource id must be supplied, since getStringArray throws
					// Resources.NotFoundException for an id that names no resource, and the
					// default is 0.
					int filesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterFileName = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpansion = ((!"".equals(saveAfterFileName))
							&& intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before this point skips the expansion entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.playlistExpander;
								expander.description = compactPlaylist.description;
								expander.category = compactPlaylist.category;
								expander.author = compactPlaylist.author;
								expander.artwork = compactPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							}
						}
					}
					// This catches a cancel made through the expander while expand() was running.
					if (((this.playlistExpander != null)
							&& this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compact one, so a later SAVE
							// writes the expanded form.
							Audio578255_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpansion) {
							savePlaylist(playlist, saveAfterFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static field holds; if no playlist was loaded, savePlaylist
				// receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio578255_PlaylistManager.loadedPlaylist,
						intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME") );
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing resets this flag, so for the rest of this instance's life every LOAD
				// reports CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Asks the service to stop, which runs onDestroy's own cancellation of a file or
				// expander that is still busy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * This is static, so it outlives each service instance and is shared by every caller of
	 * getLoadedPlaylist and setLoadedPlaylist in the process.
	 */
	private static Playlist loadedPlaylist;
}
