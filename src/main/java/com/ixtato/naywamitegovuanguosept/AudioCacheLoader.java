/*
 * Loads a saved cache map as an IntentService: the file is deserialised on the worker thread, then
 * the outcome is handed to the main thread, where the map is registered and the result broadcast
 * locally. Only a LOADED result carries a registered map, and every outcome echoes the request's
 * file name and merge flag so the receiver can finish what it asked for.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap file FILENAME from the app's files dir and registers the map with
 * AudioCacheService.putCache; broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA = "com.ixtato.naywamitegovuanguosept.extra.";
  private static final String BROADCAST = "com.ixtato.naywamitegovuanguosept.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Throws FileNotFoundException when the file is absent, which onHandleIntent reports apart from
   * other read failures; the stream is closed whether the read succeeds or not.
   */
  static AudioCacheMap readMap(Context context, String filename) throws IOException {
    InputStream in = new BufferedInputStream(context.openFileInput(filename));
    try {
      return AudioCacheMap.read(in);
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String filename = intent.getStringExtra(EXTRA + "FILENAME");
    // The flag is only passed back in the broadcast; this service neither merges nor deletes
    // anything.
    final boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
    AudioCacheMap map = null;
    String result;
    // A null or empty name gives ERROR without touching storage, and the broadcast then carries
    // that name as given.
    if (filename == null || filename.length() == 0) {
      result = "ERROR";
    } else {
      try {
        map = readMap(this, filename);
        result = "LOADED";
      } catch (FileNotFoundException e) {
        // Caught before IOException, which it extends, so a missing file is told apart from an
        // unreadable or foreign one.
        result = "FILE_NOT_FOUND";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // The registry is filled on the main thread, where AudioCacheService uses it, before the
    // result goes out.
    final AudioCacheMap loaded = map;
    // Example: a LOADED result gives the action BROADCAST followed by "LOADED".
    final String action = BROADCAST + result;
    // The application context is captured because the service may stop itself once onHandleIntent
    // returns, before the posted runnable runs.
    final Context context = getApplicationContext();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (loaded != null) AudioCacheService.putCache(filename, loaded);
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        i.putExtra(EXTRA + "MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
      }
    });
  }
}
