/*
 * Writes a registered cache map to private storage on an IntentService worker thread, one request
 * at a time, and reports the outcome by local broadcast. Each start puts the service in the
 * foreground with the shared sync notification, which is removed when the service is destroyed
 * after its queue empties.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground while it works: writes the map AudioCacheService has registered under FILENAME to
 * that file in the app's files dir; broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA = "com.ixtato.naywamitegovuanguosept.extra.";
  private static final String BROADCAST = "com.ixtato.naywamitegovuanguosept.AudioCacheSaver.broadcast.";
  /**
   * The updater uses the next id, so both services can be in the foreground at once with separate
   * notifications.
   */
  static final int NOTIFICATION_ID = 0x5a7e;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The small notification of the saver and updater, on AudioCacheService's "audio_cache" channel. */
  static Notification makeNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOnlyAlertOnce(true)
      .setOngoing(true).setShowWhen(false)
      .build();
  }

  static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces any earlier contents of the file, and the stream is closed even when
    // serialisation fails.
    OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
    try {
      map.write(out);
    } finally {
      out.close();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService: it must enter the foreground at once.
    startForeground(NOTIFICATION_ID, makeNotification(this));
    // The intent is still queued by IntentService and handled on its worker thread after the
    // service is in the foreground.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA + "FILENAME");
    // A name with no registered map gives ERROR and nothing is written, so an existing file is
    // left as it was.
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String result = "ERROR";
    if (map != null) {
      try {
        writeMap(this, filename, map);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // Example: a successful write gives the action BROADCAST followed by "SAVED".
    Intent i = new Intent(BROADCAST + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA + "FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
