/*
 * Applies one finished download to a cache file on an IntentService worker thread: the entry gets
 * its path, is marked downloaded and given DOWNLOADED status, and the map is written back. The
 * service runs in the foreground while requests are handled, and each handled request ends with a
 * local broadcast of the outcome.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground while it works. SET_DOWNLOADED records a download finished for another cache file
 * than AudioCacheService's current one: KEY is marked downloaded at PATH in the map of file
 * AUDIO_CACHE_FILENAME (the registered map, else the file's contents, else a new map) and the file
 * is written. SAVED or ERROR carries the extras given plus FILENAME.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.ixtato.naywamitegovuanguosept.extra.";
  private static final String BROADCAST = "com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.broadcast.";
  private static final String ACTION_SET_DOWNLOADED = "com.ixtato.naywamitegovuanguosept.AudioCacheUpdater.action.SET_DOWNLOADED";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService: it must enter the foreground at once.
    startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.makeNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action, or a null intent, ends here and sends nothing.
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
    String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    String result = "ERROR";
    // All three extras must be non-empty; otherwise nothing is read or written and ERROR is sent.
    if (filename != null && filename.length() > 0 && key != null && key.length() > 0
        && path != null && path.length() > 0) {
      try {
        // A registered map is changed in place, so its status listener hears the changes and later
        // saves of it keep them.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
          try {
            map = AudioCacheLoader.readMap(this, filename);
          } catch (FileNotFoundException e) {
            // A missing file starts a fresh map; any other read failure skips to ERROR without
            // writing.
            map = new AudioCacheMap(null);
          }
        }
        // The path goes first so the entry has its file before it is flagged; setFlag and
        // setStatus would each create the entry if it were missing.
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeMap(this, filename, map);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent i = new Intent(BROADCAST + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets the receiver match the result to KEY and PATH, and
    // FILENAME is added under its own key.
    if (intent.getExtras() != null) i.putExtras(intent.getExtras());
    i.putExtra(EXTRA + "FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
