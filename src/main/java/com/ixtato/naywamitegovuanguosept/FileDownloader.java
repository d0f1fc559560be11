/*
 * Runs as a started service that queues download requests and runs them on one worker thread. Each
 * request becomes a Job in the shared jobs list, which both threads touch only under its lock.
 * When a job ends, the worker removes it and posts stopIfIdle to the main thread. Status goes out
 * as local broadcasts named by a suffix: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH (through a ".part" file that is renamed when complete), one
 * download at a time in the order asked. Every broadcast carries the extras the download was
 * started with. Action CANCEL drops a queued download of FROM_URI or stops the running one. The
 * service stops itself when nothing is left.
 */
public class FileDownloader extends Service {
  private static final String PREFIX = "com.ixtato.naywamitegovuanguosept.";
  private static final String EXTRA = PREFIX + "extra.";
  static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
  private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  private static class Job {
    final Bundle extras;
    final String fromUri;
    /**
     * The worker sets this under the jobs lock when it picks the job up. cancel reads it under the
     * same lock to choose between dropping the job and disconnecting it.
     */
    boolean started;
    volatile boolean cancelled;
    /**
     * Published by the worker once the connection is opened, so that cancel can disconnect it;
     * until then it is null.
     */
    volatile HttpURLConnection connection;

    Job(Bundle extras) {
      this.extras = extras;
      this.fromUri = extras.getString(EXTRA + "FROM_URI");
    }
  }

  /** Jobs not finished yet, queued or running; guarded by itself. */
  private final LinkedList<Job> jobs = new LinkedList<>();
  private ExecutorService worker;
  private Handler mainHandler;
  private LocalBroadcastManager broadcastManager;
  /**
   * The latest startId seen. stopSelf(int) stops the service only if no newer start request has
   * arrived since.
   */
  private int lastStartId;

  private final Runnable stopIfIdle = new Runnable() {
    @Override
    public void run() {
      synchronized (jobs) {
        // Checked under the jobs lock. A non-empty list means some worker will post this runnable
        // again when its job ends.
        if (jobs.isEmpty()) stopSelf(lastStartId);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    worker = Executors.newSingleThreadExecutor();
    mainHandler = new Handler(Looper.getMainLooper());
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    Bundle extras = intent != null ? intent.getExtras() : null;
    if (extras == null) {
      // A start with no extras carries no job; it only stops the service if nothing is pending.
      stopIfIdle.run();
    } else if (ACTION_CANCEL.equals(intent.getAction())) {
      cancel(extras);
      stopIfIdle.run();
    } else {
      final Job job = new Job(extras);
      // The job is listed before its runnable is queued, so a cancel that arrives right after
      // still finds it.
      synchronized (jobs) {
        jobs.add(job);
      }
      worker.execute(new Runnable() {
        @Override
        public void run() {
          boolean skip;
          // Both steps happen under one lock. Either cancel removes the job first and the worker
          // skips it, or cancel sees it started and leaves it to this worker to stop and report.
          synchronized (jobs) {
            skip = job.cancelled;
            job.started = true;
          }
          if (!skip) download(job);
          synchronized (jobs) {
            jobs.remove(job);
          }
          // Posted rather than run here, so the stop check runs on the main thread, where
          // onStartCommand updates lastStartId.
          mainHandler.post(stopIfIdle);
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * A queued download is dropped and reported at once; the running one is stopped and reported by
   * its worker. With no download of that URI here, CANCELLED is sent with the cancel's own extras
   * so the cache does not keep waiting for one.
   */
  private void cancel(Bundle cancelExtras) {
    String fromUri = cancelExtras.getString(EXTRA + "FROM_URI");
    if (fromUri == null) return;
    boolean found = false;
    ArrayList<Job> dropped = new ArrayList<>();
    synchronized (jobs) {
      for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
        Job job = it.next();
        if (fromUri.equals(job.fromUri) && !job.cancelled) {
          found = true;
          job.cancelled = true;
          if (job.started) {
            // Disconnecting ends a read that is blocked; done off the main thread.
            final HttpURLConnection connection = job.connection;
            if (connection != null) {
              new Thread(new Runnable() {
                @Override
                public void run() {
                  connection.disconnect();
                }
              }).start();
            }
          } else {
            it.remove();
            dropped.add(job);
          }
        }
      }
    }
    for (Job job : dropped) broadcast("CANCELLED", job.extras, null);
    if (!found) broadcast("CANCELLED", cancelExtras, null);
  }

  private void download(Job job) {
    Bundle extras = job.extras;
    String toPath = extras.getString(EXTRA + "TO_PATH");
    String accept = extras.getString(EXTRA + "ACCEPT_HEADER");
    ArrayList<String> unacceptable = extras.getStringArrayList(EXTRA + "UNACCEPTABLE_MIME_TYPES");
    broadcast("DOWNLOADING", extras, null);
    // DOWNLOADING is sent before validation, so receivers see it even for a request that then
    // fails with ERROR.
    if (job.fromUri == null || job.fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
      broadcastError(extras, "No source or destination given");
      return;
    }
    File target = new File(toPath);
    // Data is written to the .part file and renamed only after a full read, so a partial download
    // is never left at TO_PATH.
    File temp = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(job.fromUri).openConnection();
      job.connection = connection;
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Catches a cancel that arrived while waiting for the response, before any file is created.
      if (job.cancelled) {
        broadcast("CANCELLED", extras, null);
        return;
      }
      // Any status outside 200–299 is an error; for example, a 404 with message "Not Found"
      // reports "HTTP 404 Not Found".
      if (code < 200 || code >= 300) {
        String message = connection.getResponseMessage();
        broadcastError(extras, "HTTP " + code + (message != null ? " " + message : ""));
        return;
      }
      String type = connection.getContentType();
      if (type != null && unacceptable != null) {
        int semicolon = type.indexOf(';');
        // Parameters are stripped before the case-insensitive compare, so "audio/mpeg; charset=x"
        // compares as "audio/mpeg".
        String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
        for (String refused : unacceptable) {
          if (mimeType.equalsIgnoreCase(refused)) {
            broadcastError(extras, "Unacceptable content type: " + mimeType);
            return;
          }
        }
      }
      // getContentLength gives -1 when the size is unknown; clamping makes TOTAL_BYTES 0 in that
      // case.
      long total = Math.max(0, connection.getContentLength());
      long done = 0;
      long lastReport = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      try {
        byte[] buffer = new byte[16384];
        int count;
        // Checked before each read, so a cancel ends the loop after the read in progress. A read
        // blocked on the network is ended by cancel's disconnect.
        while (!job.cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          done += count;
          long now = System.currentTimeMillis();
          if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
            lastReport = now;
            broadcastProgress(extras, done, total);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (job.cancelled) {
        temp.delete();
        broadcast("CANCELLED", extras, null);
        return;
      }
      // The final progress is always sent. With an unknown size the total becomes the bytes read,
      // so 5000 of 0 is reported as 5000 of 5000.
      broadcastProgress(extras, done, total > 0 ? total : done);
      if (!temp.renameTo(target)) {
        temp.delete();
        broadcastError(extras, "Unable to write " + toPath);
        return;
      }
      broadcast("DOWNLOADED", extras, null);
    } catch (IOException e) {
      // The .part file is removed on any I/O failure. An exception caused by cancel's disconnect
      // is reported as CANCELLED rather than ERROR.
      temp.delete();
      if (job.cancelled) {
        broadcast("CANCELLED", extras, null);
      } else {
        broadcastError(extras, e.getMessage() != null ? e.getMessage() : e.toString());
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void broadcastProgress(Bundle extras, long progressBytes, long totalBytes) {
    Bundle more = new Bundle();
    more.putLong(EXTRA + "PROGRESS_BYTES", progressBytes);
    more.putLong(EXTRA + "TOTAL_BYTES", totalBytes);
    broadcast("PROGRESS", extras, more);
  }

  private void broadcastError(Bundle extras, String message) {
    Bundle more = new Bundle();
    more.putString(EXTRA + "ERROR_MESSAGE", message);
    broadcast("ERROR", extras, more);
  }

  private void broadcast(String name, Bundle extras, Bundle more) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every broadcast repeats the original extras, so receivers can tell which download it
    // concerns.
    intent.putExtras(extras);
    if (more != null) intent.putExtras(more);
    broadcastManager.sendBroadcast(intent);
  }
}
