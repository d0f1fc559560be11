/*
 * Runs an Android service that keeps a map of audio URLs to cached files for one named cache file
 * at a time, and drives separate downloader, saver, loader and updater services through local
 * broadcasts. Callers switch the named file with setCurrentFile, queue or cancel downloads, and
 * query item status. Each request becomes an intent for a worker service, and the worker's result
 * broadcasts return to four inner receivers registered in onCreate and removed in onDestroy. The
 * receivers update item status in the current map and rebroadcast to listeners, tracking work in
 * flight through activeDownloads, pendingUrls, savingFilename and loadingFilename. Status changes
 * stamp lastChangeTime, and a save starts when the last download ends or the service is destroyed,
 * but only if that stamp is newer than the last completed save.
 */
package com.ixtato.naywamitegovuanguosept;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Name of the cache file whose map is in cache, empty until setCurrentFile first succeeds.
   * Downloads are tagged with it, and downloader results carrying the same name update the map
   * even for URLs it does not track.
   */
  private String currentFilename = "";
  /**
   * Read after each save result and cleared by loadFile and the loader receiver; when it is
   * non-empty at the end of a save, that name is loaded next.
   */
  private String pendingFilename = "";

  @Override
  public IBinder onBind(Intent intent) {
    // Binding clients get a LocalBinder built around this instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Needed before any receiver registration below and by every broadcast helper; a
    // LocalBroadcastManager only delivers within this app's process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The id "audio_cache" must match the one
    // getNotificationBuilder uses, and the channel is low importance, hidden on the lock screen,
    // and has no badge, lights or vibration, so progress updates stay quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel downloadChannel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      downloadChannel.setShowBadge(false);
      downloadChannel.enableLights(false);
      downloadChannel.enableVibration(false);
      notificationManager.createNotificationChannel(downloadChannel);
    }

    // The field initializer has already built a map, so it is replaced only when missing or when
    // it is the shared EMPTY instance; a map already present is kept.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(cacheListener);
    }
    // Status changes in the map reach cacheStatusListener, which stamps lastChangeTime and
    // rebroadcasts; without this hook nothing would count as changed and saveIfChanged would never
    // write.
    cache.statusListener = cacheStatusListener;
    // Each receiver is created and registered only while its field is null, so none is registered
    // twice; onDestroy unregisters and nulls them the same way.
    if (downloaderReceiver == null) {
      // The downloader's results are matched to a URL by the FROM_URI extra and to a cache file by
      // AUDIO_CACHE_FILENAME.
      IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in flight; startSaver compares against this name to drop duplicate
        // saves.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);

        // Starts with no load in flight; loadFile compares against this name to drop duplicate
        // loads.
        loadingFilename = "";
      }
    }
    // The updater reports on downloads that finished for a cache file other than the current one,
    // and its results settle the counters for those URLs.
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so results arriving later no longer touch this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Starts a final save of the current map if it changed since the last completed save; the
    // saver receiver is already unregistered here, so this instance does not see that save's
    // result.
    saveIfChanged();
    // The map may still be held in the static caches registry, so its listeners are cut to stop it
    // calling back into this destroyed service.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    // Each start request names one action, and unknown actions are ignored. START_NOT_STICKY means
    // the system does not recreate the service to redeliver requests after killing it.
    String action = intent.getAction();
    if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.START")) {
      // Nothing to do.
    } else if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
      // An empty or missing FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the
      // save is skipped unless hasChangedSinceSave is true. Example: with no extras and
      // currentFilename "a", "a" is saved unconditionally.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      boolean changedOnly = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.ONLY_IF_CHANGED", false);
      if (!changedOnly || hasChangedSinceSave()) saveFile(filename);
    } else if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
      // Same fallback as SAVE_CACHE; loadFile then ignores the request if the name is empty or
      // already loading.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      loadFile(filename);
    } else if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.DOWNLOAD")) {
      // The extras map onto downloadWithOptions; the AUTOPLAY_INTENT is sent later by a receiver
      // once the download or the updater reports success.
      String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT");
      downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.ixtato.naywamitegovuanguosept.AudioCache.action.DELETE")) {
      // Deletes the cached file for this URL under the conditions checked in deleteCacheItem.
      String uri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
      deleteCacheItem(uri);
    }

    return START_NOT_STICKY;
  }

  /**
   * Registers or removes a map under a cache file name in the process-wide registry. A null map
   * removes the entry, and a null or empty name is ignored. The registry is created lazily as a
   * ConcurrentHashMap.
   */
  public static void putCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (caches == null) caches = new ConcurrentHashMap<>();
      if (caches != null) {
        if (cache != null) {
          caches.put(filename, cache);
        } else {
          caches.remove(filename);
        }
      }
    }
  }

  public static AudioCacheMap getCache(String filename) {
    // Returns null for an empty name, before anything has been registered, and for a name with no
    // entry.
    if (filename != null && filename.length() > 0 && caches != null) {
      return caches.get(filename);
    } else return null;
  }

  private void saveIfChanged() {
    // Writes the current map under currentFilename only when a status change is newer than the
    // last completed save; startSaver still drops the request if the name is empty or already
    // being saved.
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Records in private preferences, under the key notfound_ plus the name, that a merge source
   * file is missing; mergeFile reads the same key and skips such names. apply writes to disk in
   * the background, but the in-memory value changes at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Allows one save per name at a time. A request for the name already being saved is dropped,
   * while a different name starts at once and replaces savingFilename, so the saver receiver then
   * ignores results for the earlier name. The map is registered in caches first because the intent
   * carries only the filename.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(savingFilename)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts; SAVED later copies it into lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later, where the started service
        // must then put itself in the foreground shortly after it starts.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
      }
    }
  }

  /**
   * Makes the map registered under filename current. If none is registered, a fresh empty map is
   * installed, registered and loaded from disk, so until LOADED arrives the service answers from
   * an empty map. Otherwise the registered map gets this service's listeners and, when merge is
   * set, first calls mergeFrom with the map it replaces. Example: switchCache("b", false) with "b"
   * registered simply adopts that map.
   */
  private void switchCache(String filename, boolean merge) {
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
      this.cache = new AudioCacheMap(cacheListener);
      this.cache.statusListener = cacheStatusListener;
      putCache(filename, this.cache);
      loadFile(filename);
    } else {
      cache.deleteListener = cacheListener;
      cache.statusListener = cacheStatusListener;
      if (merge) {
        if (this.cache != null && cache != this.cache) {
          cache.mergeFrom(this.cache);
        }
      }
      this.cache = cache;
    }
    // Set in both branches so that the LOADED result for this name passes the current-file check
    // in AudioCacheLoaderReceiver.
    currentFilename = filename;
  }

  private boolean hasChangedSinceSave() {
    // Both stamps start at zero, so nothing counts as changed before the first status change.
    // Example: a change at 1000, a save started at 1200 and confirmed, then a change at 1300 gives
    // 1300 > 1200, so another save is due.
    return lastChangeTime > lastSaveTime;
  }

  private void addPendingUrl(String uri) {
    // The set is created on first use, and the receivers set it back to null once it is emptied,
    // so isPending treats null as empty.
    if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
    pendingUrls.add(uri);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused for the foreground notification and every progress update. Because the
    // builder is shared, content text and progress set for one notification stay in later builds
    // until changed again.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void saveFile(String filename) {
    // Saves whether or not anything changed; saveIfChanged is the conditional form.
    startSaver(filename, cache);
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Static, so it is shared across instances and not cleared by onDestroy; maps stay registered by
   * filename until putCache or the merge path removes them.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Millisecond stamp of the latest status change or applied load, compared with lastSaveTime by
   * hasChangedSinceSave.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /** When the save in flight started: its SAVED marks the changes up to then as saved. */
  private long saveStartTime;
  /**
   * Downloads counted in but not yet counted out. The foreground notification is removed only when
   * this falls to zero.
   */
  private int activeDownloads;
  /**
   * URLs queued by downloadWithOptions or seen in a DOWNLOADING result. A URL in this set makes
   * downloadWithOptions return early, and its end result lowers activeDownloads.
   */
  private Set<String> pendingUrls;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the save in flight, or empty. startSaver refuses a second save of this name, and the
   * saver receiver accepts results only for it.
   */
  private String savingFilename;
  /**
   * Name of the plain load in flight, or empty. loadFile refuses this name again, and the loader
   * receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only for it.
   */
  private String loadingFilename;

  /**
   * Given to every map this service owns: a successful delete is announced as DELETED, and a
   * failed one as ERROR with the path in the message.
   */
  private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete(final String key, final String path, final boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Attached as each map's status listener. Each call moves lastChangeTime forward, which makes
   * saveIfChanged write, then rebroadcasts the status name and URL and passes them to listener
   * when one is set.
   */
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public void onStatusChanged(final String url, final CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.STATUS", status.name());
      intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILE", url);
      broadcastManager.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(url, status);
      }
    }
  };
  private StatusListener listener;
  android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Field initializers run in textual order, so cacheListener is already set when this map is
   * built; moving this line above it would give the map a null listener.
   */
  AudioCacheMap cache = new AudioCacheMap(cacheListener);

  final void loadFile(String filename) {
    // Starts the loader unless the name is empty or already being loaded; the LOADED result is
    // applied only if the name is still currentFilename by then.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(pendingFilename)) pendingFilename = "";
    }
  }

  /**
   * Sends ERROR with an empty FILE and no message, for failures not tied to one URL.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String file, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces a finished download with its source URL and local path; used for both downloader and
   * updater results.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final boolean isPending(String url) {
    // False for a null URL or when nothing is pending.
    return pendingUrls != null && url != null && pendingUrls.contains(url);
  }

  public final CacheItem getCacheItem(String url) {
    // This and the accessors below fall back to defaults when cache is null, as after onDestroy:
    // an empty item, an empty path, false, or no effect.
    if (cache != null) return cache.getItem(url);
    else return CacheItem.empty();
  }

  public final void setItemProgress(String url, int progress) {
    if (cache != null) cache.setProgress(url, progress);
  }

  public final void setItemFlag(String url, boolean flag) {
    if (cache != null) cache.setFlag(url, flag);
  }

  public final void setItemStatus(String url, CacheItem.Status status) {
    if (cache != null) cache.setStatus(url, status);
  }

  public final boolean isTracked(String url) {
    return cache != null && cache.isTracked(url);
  }

  public final boolean isCached(String url) {
    return cache != null && cache.isCached(url);
  }

  public final String getCachePath(String url) {
    if (cache != null) return cache.getPath(url);
    else return "";
  }

  /**
   * Switches the current cache file, and the same name changes nothing. With a current name, its
   * map is registered under that name and saved unconditionally, then the new name's map is
   * adopted or loaded without merging. Example: with current "a", setCurrentFile("b") saves "a"
   * and makes "b" current. With no map at all, it goes straight to switchCache without merging.
   */
  public final void setCurrentFile(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          // No change. Ignore.
          return;
        }
        if (currentFilename != null && currentFilename.length() > 0) {
          // Save the current cache.
          putCache(currentFilename, cache);
          saveFile(currentFilename);
        } else {
          // No current file yet: take over the new one, merging the current cache into it.
          switchCache(filename, true);
          return;
        }
      }
      switchCache(filename, false);
    }
  }

  /**
   * Asks the loader to read another cache file into the current map, flagging MERGE_AND_DELETE so
   * the loader receiver takes the merge path. Names marked not found and the current name are
   * skipped.
   */
  public final void mergeFile(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound && !filename.equals(currentFilename)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Returns true when the URL is already pending, is cached with its file present, or is handed
    // to the downloader. Returns false when there is no map, the URL is empty, or there is no
    // connection. overwrite only skips the cached-copy check.
    if (isPending(uri)) return true;

    if (cache != null && uri != null && uri.length() > 0) {
      // A cached entry whose file is gone falls through and is downloaded again.
      if (!overwrite && cache.isCached(uri)) {
        final String path = cache.getPath(uri);
        File file = new File(path);
        if (file.exists()) {

          // Nothing is downloaded and the counter is untouched: the item is marked READY, and
          // listeners get ALREADY_IN_CACHE with the existing path.
          cache.setStatus(uri, CacheItem.Status.READY);
          final Intent intent = new Intent();
          intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", uri);
          intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }

      // Offline requests return false without touching the item's status.
      if (ConnectivityChecker.isConnected()) {
        cache.setStatus(uri, CacheItem.Status.QUEUED);
        // The cache directory is created before the downloader needs it, and the target path is
        // fixed now so TO_PATH and later path lookups agree.
        new File(cache.getCacheDir()).mkdirs();
        String path = cache.makePath(uri);
        cache.setPath(uri, path);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", uri);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", autoplay);
        // The current file name goes with the request so results can be matched to this map or,
        // for another file, forwarded to the updater.
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        // text/html is listed as a type the downloader is told not to accept.
        intent.putStringArrayListExtra("com.ixtato.naywamitegovuanguosept.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Only a download handed to the downloader raises the counter and enters the foreground.
        // DOWNLOADED, CANCELLED and ERROR for queued URLs count it back down, as do the updater
        // results. The foreground is dropped when the count reaches zero.
        Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();
        activeDownloads++;
        // The service enters the foreground before the downloader starts, so it keeps running
        // while downloads last; every queued download reuses the same notification id.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // Added after the downloader starts, so a second call for this URL returns true at the top
        // without raising the counter again.
        addPendingUrl(uri);
        return true;
      }
    }

    return false;
  }

  public final boolean download(String url) {
    return downloadWithOptions(url, false, false, null);
  }

  public final void cancelDownload(String uri) {
    // Only QUEUED or DOWNLOADING items are cancelled; the pending set and the counter change
    // later, when the downloader broadcasts CANCELLED.
    if (cache != null && uri != null && uri.length() > 0 ) {
      CacheItem.Status status = cache.getStatus(uri);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", uri);
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  public final boolean deleteCacheItem(final String key) {
    // Returns false for no map, an empty key, no connection or an uncached key, and true
    // otherwise, even when the path is empty and nothing changes. An existing file is deleted in
    // the background and the item is reset only on success. A file already gone resets the item at
    // once, without a DELETED broadcast.
    if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(key)) {
      final String path = cache.getPath(key);
      if (path != null && path.length() > 0) {
        final File file = new File(path);
        if (file.exists()) {
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                // Flag false and status READY mark the item as no longer held on disk.
                cache.setFlag(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleter.execute(path);
          return true;
        } else {
          cache.setFlag(key, false);
          cache.setStatus(key, CacheItem.Status.READY);
          return true;
        }
      }
      return true;
    }
    return false;
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    // Sent after a successful delete, with the key and the removed path.
    Intent intent = new Intent();
    intent.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Turns downloader results into map updates, local broadcasts, notification progress and counter
   * changes. A result touches the current map only for a tracked URL or one tagged with the
   * current file name.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.AUDIO_CACHE_FILENAME");
      // Downloader results carry the AUDIO_CACHE_FILENAME that downloadWithOptions sent. A match
      // with the current file lets even an untracked URL update the current map.
      final boolean currentFile = filename != null && filename.equals(currentFilename);
      if ("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading.
        String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.isTracked(fromUri))) {
          String toPath = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          // A download started elsewhere also becomes pending here, so its end result lowers
          // activeDownloads; the clamp to zero below keeps the count from going negative when it
          // was never raised.
          addPendingUrl(fromUri);
          Intent i = new Intent();
          i.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.DOWNLOADING");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI", fromUri);
          i.putExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(i);
        }
      }
      if ("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Done downloading.
        String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cache.isTracked(fromUri)) {
            final String toPath = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH");
            // The flag and DOWNLOADED status record the file as cached in the current map;
            // AUTOPLAY and its intent come from the extras that downloadWithOptions sent.
            cache.setFlag(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignore any errors.
                }
              }
            }
            // Must be read before the URL leaves pendingUrls, or every result would look unqueued
            // and the counter would never fall.
            boolean fromQueue = currentFile || isPending(fromUri);
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (fromQueue) {
              activeDownloads--;
              // Example: with two downloads queued the count is 2. The first DOWNLOADED leaves 1
              // and the foreground stays; the second leaves 0, so a save starts if needed and the
              // notification is removed.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // A result tagged with another cache file is handed to the updater to record in that
          // file. A tracked URL under another name gets both the local update above and this
          // forward.
          if (!currentFile) {

            String toPath = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH");
            if (   filename != null && !filename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()  ) {
              final Intent i = new Intent(
                "com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.action.SET_DOWNLOADED"
              , null
              , getApplicationContext()
              , AudioCacheUpdater.class
              );
              // All original extras are copied, then the file name, KEY and PATH are set
              // explicitly.
              if (intent != null) i.putExtras(intent.getExtras());
              i.putExtra("com.ixtato.naywamitegovuanguosept.extra.AUDIO_CACHE_FILENAME", filename);
              i.putExtra("com.ixtato.naywamitegovuanguosept.extra.KEY", fromUri);
              i.putExtra("com.ixtato.naywamitegovuanguosept.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      }
      if ("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Download progress.
        String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.isTracked(fromUri))) {
          long progressBytes = intent.getLongExtra("com.ixtato.naywamitegovuanguosept.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.ixtato.naywamitegovuanguosept.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.TO_PATH");
          // Only the last path segment is shown, split at '/' or, failing that, at '\\'. Example:
          // "/data/cache/song.mp3" shows "song.mp3", and a null path shows nothing.
          if (toPath == null) {
            toPath = "";
          } else {
            int slash = toPath.lastIndexOf('/');
            if (slash < 0) slash = toPath.lastIndexOf('\\');
            if (slash >= 0) toPath = toPath.substring(slash + 1);
          }
          // Uses the foreground notification's id, so that notification is updated in place.
          Notification notification = getNotificationBuilder()
            .setContentText(toPath)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Download cancelled.
        String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.isTracked(fromUri))) {
          cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
          // A cancelled URL leaves the pending set only when it counts as queued, whereas
          // DOWNLOADED always removes it.
          boolean fromQueue = currentFile || AudioCacheService.this.isPending(fromUri);
          if (fromQueue) {
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.ixtato.naywamitegovuanguosept.FileDownloader.broadcast.ERROR".equals(action)) {
        // Download error.
        String fromUri = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.isTracked(fromUri))) {
          cache.setStatus(fromUri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.ERROR_MESSAGE");
          // A message is forwarded with the URL; without one, a generic ERROR with an empty FILE
          // is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent i = new Intent();
            i.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ixtato.naywamitegovuanguosept.extra.ERROR_MESSAGE", errorMessage);
            i.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(i);
          }
          else broadcastError();
          boolean fromQueue = currentFile || AudioCacheService.this.isPending(fromUri);
          if (fromQueue) {
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver results, each accepted only when it names savingFilename.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // Saved.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        // Results for any other file are ignored. Clearing savingFilename lets the next save of
        // this name start. Only SAVED sets lastSaveTime, to the time that save started, so changes
        // made while it ran stay unsaved; after a cancel or error the map stays changed too, and
        // the next save writes it again.
        if (filename != null && filename.equals(savingFilename)) {
          lastSaveTime = saveStartTime;
          Intent i = new Intent();
          i.setAction("com.ixtato.naywamitegovuanguosept.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(i);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Saving cancelled.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // Saving error.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // The error broadcast carries no file name.
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results for both plain loads from loadFile and merge loads from mergeFile, told
   * apart by MERGE_AND_DELETE.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // Loaded.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.MERGE_AND_DELETE", false);
          if (merge) {
            // Merge path: the loaded file's map from the registry takes in the current map,
            // becomes current, and is registered under currentFilename. The source file is then
            // deleted, marked not found and dropped from the registry, so it is not merged twice.
            // Nothing happens if no map is registered under the name.
            if (filename.length() > 0 && !filename.equals(currentFilename)) {

              AudioCacheMap cache = getCache(filename);
              if (cache != null) {
                cache.deleteListener = cacheListener;
                cache.statusListener = cacheStatusListener;
                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                  cache.mergeFrom(AudioCacheService.this.cache);
                }
                AudioCacheService.this.cache = cache;
                putCache(currentFilename, AudioCacheService.this.cache);

                // getFileStreamPath resolves the name in the app's private files directory; the
                // delete result is ignored.
                File mergedFile = getFileStreamPath(filename);
                final String mergedPath = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                      // Nothing. This is cleanup!
                    }
                  });
                  deleter.execute(mergedPath);
                }

                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                  AudioCacheService.caches.remove(filename);
                }

                // The merge counts as a change, so the merged map is written at the next
                // conditional save.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // A plain load is applied only if its name is still current; a result for a file left
            // in the meantime is dropped and loadingFilename keeps that name.
            if (filename.equals(currentFilename)) {
              // Adopts the registered map for this name, calling mergeFrom with the current map
              // only if that is a different object.
              switchCache(filename, true);
              if (filename.equals(pendingFilename)) pendingFilename = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);

              loadingFilename = "";
            }
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Cancelled.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // File not found.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.MERGE_AND_DELETE", false);
        // A missing merge source is only flagged, so later mergeFile calls skip it; no error is
        // broadcast.
        if (merge) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Error.
        final String filename = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without a broadcast.
        if (!merge) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles updater results for downloads recorded into another cache file; only a URL still in
   * pendingUrls lowers the counter.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // Saved.
        final String key = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.KEY");
        if (key != null && key.length() > 0) {
          final String toPath = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY", false);
          // Autoplay is fired from the updater's result, using the extras it carries.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtato.naywamitegovuanguosept.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore any errors.
              }
            }
          }
          // DOWNLOADED is broadcast either way; the pending check only decides whether the counter
          // falls.
          boolean fromQueue = AudioCacheService.this.isPending(key);
          if (fromQueue) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            broadcastDownloaded(key, toPath);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, toPath);
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Saving cancelled.
        final String key = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.KEY");

        // Cancel and error settle the counter only for a pending URL and broadcast nothing.
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Saving error.
        final String key = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }


}
