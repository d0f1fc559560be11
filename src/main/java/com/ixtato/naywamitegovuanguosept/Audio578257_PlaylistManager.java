/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records
 * progress as a status name in private SharedPreferences and reports results as local broadcasts.
 * LOAD reads a file through a Playlist.PlaylistFile, checks the file's age and stores the result
 * in the static currentPlaylist. EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's metadata, then replaces currentPlaylist and can save it; SAVE writes
 * currentPlaylist to a file. CANCEL is handled in onStartCommand on the main thread, which is why
 * the fields shared with the worker thread are volatile.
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

public class Audio578257_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus, which also persists it; broadcasts of errors and of a failed
     * load copy its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with other components through
     * the accessors below; replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker thread may still be reading or writing it.
     */
    private volatile Playlist.PlaylistFile store = null;

    /**
     * Created for each EXPAND and left in place afterwards; cancelled from the main thread by
     * CANCEL or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Once set by a CANCEL it is never cleared in this instance, so any LOAD or EXPAND still
     * queued to the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Prepended to every action and broadcast name used by this service.
     */
    public static String getActionPrefix() {
        return "com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, because it treats values of 0 or
     * less as no limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio578257_PlaylistManager.class);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag work already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(null != intent) {
            final String action = intent.getAction();
            if(null != action) {
                if((getActionPrefix() + "action.CANCEL").equals(action)) {
                    cancelled = true;
                    if(null != store) {
                        store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                    }
                    if(null != expander) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(null == intent) {
            /*
             * nothing to do if I don't have an intent
             */
            return;
        }

        final String action = intent.getAction();
        if((getActionPrefix() + "action.LOAD").equals(action)) {
            /*
             * load a specific playlist into store
             */
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if((null != filename) && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because the flags can change on the main
                // thread mid-read; it overrides any playlist that was returned.
                if(cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(null == playlist) {
                    // Here status holds whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS", status.name());
                    statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
                else {
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", filename);
                    statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            }
            else {
                // Reached for a null or empty filename; no read is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            /*
             * build an expanded playlist from the file, title, description and track type string arrays
             */
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy, because the static field may be replaced while this expansion runs.
            final Playlist myCurrentPlaylist = currentPlaylist;
            if(null != myCurrentPlaylist) {
                final String myCurrentPlaylistId = myCurrentPlaylist.id;
                // A missing id extra yields 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; if saving is requested, savePlaylist then
                // rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                // A CANCEL received earlier on this instance skips expansion entirely.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myCurrentPlaylist.id);
                }
                else if(null != myCurrentPlaylist) {
                    final Resources resources = getResources();
                    if(null != resources) {
                        expander = new Playlist.PlaylistExpander(myCurrentPlaylist.id, myCurrentPlaylist.name);
                        if(null != expander) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = myCurrentPlaylist.description;
                            expander.category = myCurrentPlaylist.category;
                            expander.author = myCurrentPlaylist.author;
                            expander.artwork = myCurrentPlaylist.artwork;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // A cancel arriving during expand takes precedence over a non-null result, so a
                // cancelled expansion is never published.
                if((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myCurrentPlaylist.id);
                }
                else if(null != newPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the new, expanded playlist.
                    AudioService.notifyPlaylistExpanded(newPlaylist);

                    if(null != newPlaylist) {
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }

                    // savePlaylist sets its own SAVING and SAVED or ERROR_SAVING status,
                    // overwriting EXPANDED.
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, myCurrentPlaylistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if((getActionPrefix() + "action.SAVE").equals(action)) {
            /*
             * save currentPlaylist to filename specified in extras
             */
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME");

            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if((getActionPrefix() + "action.CANCEL").equals(action)) {
            /*
             * cancelling is handled in onStartCommand
             */
        }
    }

    @Override
    public void onDestroy() {
        // A store being written during SAVING is not cancelled, so an in-progress save can finish;
        // reads and other writes are cut short.
        if((status != PlaylistStatus.SAVING) && (null != store) && (store.isReading() || store.isWriting())) {
            store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }

        // Only an expander that is still loading or expanding is cancelled.
        if((null != expander) && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the file is within
     * maxAge; otherwise null with the reason in status. A cancelled or failed read without an
     * exception leaves status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        /*
         * replace the current store
         */
        store = new Playlist.PlaylistFile();

        /*
         * read new store from filename
         */
        if(null != store) {
            try {
                // Taken before the read, so the time spent reading does not count towards the
                // file's age.
                final long now = System.currentTimeMillis();
                store.read(this, filename);
                if(!store.isCancelled() && !store.isFailed()) {
                    final long age = now - store.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an
                    // age beyond the limit, so the result is STALE and null. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.notifyPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes through a fresh PlaylistFile built from the playlist, and sends PLAYLIST_SAVED on
     * success; any invalid input or IOException falls through to the error at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if(null == store) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent statusIntent = new Intent();
                statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);
                return;
            }
            catch(final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing or the write threw; the filename, if
        // any, goes in the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written synchronously on the worker thread
     * before the next step runs and is visible to readStatus.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;

        final SharedPreferences sp = getSharedPreferences("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager", Context.MODE_PRIVATE);
        if(null != sp) {
            final SharedPreferences.Editor editor = sp.edit();
            if(null != editor) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, adding the filename and playlist id only when they are
     * non-null; callers set the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS", status.name());
        if(null != filename) {
            statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.FILENAME", filename);
        }
        if(null != playlistId) {
            statusIntent.putExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Lets other components read the persisted status without binding to the service; UNKNOWN if
     * nothing was stored. valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.ixtato.naywamitegovuanguosept.Audio578257.PlaylistManager", Context.MODE_PRIVATE);
        if((null != sp) && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving here.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio578257_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio578257_PlaylistManager.class.getSimpleName());
    }
}
