/*
 * Records, per URL, where a downloaded audio file sits and how far its download got, and persists
 * the whole record as one serialised object. Every access to the entries goes through the map's
 * monitor, while status changes and file deletions are reported to listeners outside it. init must
 * run before any path is built, since the folder is static and not serialised, and a map read back
 * from a file has no listeners until they are set again.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map of URL -> CacheItem (the screens' sync task calls in from a worker thread).
 * Downloaded files live in the "audio" folder of the app's cache dir, one file per URL; an item
 * keeps only the file's name. The map is written and read with Java serialisation; the listeners
 * are not part of it.
 */
public class AudioCacheMap implements Serializable {
  private static final long serialVersionUID = 1L;

  public interface DeleteListener {
    void onDelete(String key, String path, boolean success);
  }

  /** Shared placeholder: AudioCacheService never gives it listeners or entries. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** Set by AudioApplication.onCreate. */
  private static volatile File cacheDir;

  /**
   * Transient, so serialisation drops both listeners; volatile lets callbacks on other threads see
   * the latest one without taking the lock.
   */
  public transient volatile DeleteListener deleteListener;
  public transient volatile StatusListener statusListener;

  /**
   * Guarded by this object's monitor: every read and write happens in a synchronized method or
   * block.
   */
  private final HashMap<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public static void init(Context context) {
    cacheDir = new File(context.getApplicationContext().getCacheDir(), "audio");
  }

  public String getCacheDir() {
    return cacheDir.getPath();
  }

  /** The path a download of uri goes to: a name made from the URL's MD5, keeping its extension. */
  public String makePath(String uri) {
    return new File(cacheDir, makeFileName(uri)).getPath();
  }

  static String makeFileName(String uri) {
    StringBuilder name = new StringBuilder();
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
      // b & 0xff stops negative bytes from being sign-extended, so each byte yields exactly two
      // digits.
      for (byte b : digest) name.append(String.format("%02x", b & 0xff));
    } catch (NoSuchAlgorithmException | IOException e) {
      // Reached only if MD5 or UTF-8 is unavailable; the 32-bit String.hashCode then gives a much
      // shorter name.
      name.append(Integer.toHexString(uri.hashCode()));
    }
    String path = uri;
    int end = path.indexOf('?');
    if (end >= 0) path = path.substring(0, end);
    end = path.indexOf('#');
    if (end >= 0) path = path.substring(0, end);
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    // The extension counts only after the last slash, is at most six characters with its dot, and
    // is made of letters and digits: "/a.b/file" and "x.backup" get none, while "file.m4a" keeps
    // ".m4a".
    if (dot > slash && path.length() - dot <= 6 && path.substring(dot + 1).matches("[A-Za-z0-9]+")) {
      name.append(path.substring(dot).toLowerCase());
    }
    return name.toString();
  }

  /** The tracked item, or CacheItem.empty() for an untracked URL. */
  public synchronized CacheItem getItem(String url) {
    CacheItem item = url != null ? items.get(url) : null;
    // Callers never receive null, so an untracked URL reads as the empty item without a check.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isTracked(String url) {
    return url != null && items.containsKey(url);
  }

  public synchronized boolean isCached(String url) {
    CacheItem item = url != null ? items.get(url) : null;
    return item != null && item.downloaded;
  }

  public synchronized CacheItem.Status getStatus(String url) {
    CacheItem item = url != null ? items.get(url) : null;
    return item != null ? item.status : CacheItem.Status.NONE;
  }

  /**
   * For a tracked URL, the path of its file ("" while it has none). Otherwise x is taken for a
   * file name (CacheItem.fileName) and its path in the cache folder is returned; "" for anything
   * else.
   */
  public synchronized String getPath(String x) {
    if (x == null || x.length() == 0) return "";
    CacheItem item = items.get(x);
    if (item != null) {
      if (item.fileName == null || item.fileName.length() == 0) return "";
      return new File(cacheDir, item.fileName).getPath();
    }
    // A bare name with no path separator is resolved inside the cache folder; an untracked URL
    // contains slashes and so yields "".
    if (x.indexOf('/') < 0 && x.indexOf('\\') < 0) return new File(cacheDir, x).getPath();
    return "";
  }

  // The setters below add the entry when the URL is not tracked yet.

  public synchronized void setPath(String url, String path) {
    // Only the last path segment is stored, so the folder always comes from cacheDir when the path
    // is rebuilt.
    obtain(url).fileName = new File(path).getName();
  }

  public synchronized void setProgress(String url, int progress) {
    obtain(url).progress = progress;
  }

  /** Sets the downloaded flag. A change is reported to statusListener with the item's status. */
  public void setFlag(String url, boolean flag) {
    CacheItem.Status status = null;
    // The status is captured under the lock and reported after it, so the listener never runs
    // while the map is locked; a null status means the flag did not change.
    synchronized (this) {
      CacheItem item = obtain(url);
      if (item.downloaded != flag) {
        item.downloaded = flag;
        status = item.status;
      }
    }
    if (status != null) notifyStatus(url, status);
  }

  public void setStatus(String url, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = obtain(url);
      // A repeated status is stored again without a report, so listeners hear only real
      // transitions.
      changed = item.status != status;
      item.status = status;
    }
    if (changed) notifyStatus(url, status);
  }

  /**
   * Copies every entry of other into this map, replacing entries of the same URL (other holds the
   * newer state). A replaced entry's file that no longer belongs to any entry is deleted, and
   * deleteListener is told.
   */
  public void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this) return;
    Map<String, CacheItem> copies = new HashMap<>();
    // The other map is read under its own lock, which is released before this one is taken, so the
    // two locks are never held at once.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
        copies.put(e.getKey(), new CacheItem(e.getValue()));
      }
    }
    final Map<String, String> orphans = new HashMap<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
        CacheItem old = items.put(e.getKey(), e.getValue());
        // Example: an entry whose file moved from a.mp3 to b.mp3 leaves a.mp3 to delete, while an
        // unchanged name or an old entry without a file leaves nothing.
        if (old != null && old.fileName != null && old.fileName.length() > 0
            && !old.fileName.equals(e.getValue().fileName)) {
          orphans.put(e.getKey(), new File(cacheDir, old.fileName).getPath());
        }
      }
    }
    for (final Map.Entry<String, String> e : orphans.entrySet()) {
      final File file = new File(e.getValue());
      // Deletion runs through FileDeleter after the lock is released; the listener field is read
      // when each deletion reports, so a listener set in the meantime still hears of it.
      if (file.exists()) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
          @Override
          public void onResult(boolean success) {
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDelete(e.getKey(), e.getValue(), success);
          }
        }).execute(e.getValue());
      }
    }
  }

  /**
   * Holding the lock keeps the entries from changing while they are written; the stream is flushed
   * but left open for the caller to close.
   */
  public synchronized void write(OutputStream out) throws IOException {
    ObjectOutputStream stream = new ObjectOutputStream(out);
    stream.writeObject(this);
    stream.flush();
  }

  public static AudioCacheMap read(InputStream in) throws IOException {
    try {
      return (AudioCacheMap) new ObjectInputStream(in).readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      // A stream holding some other class is reported as an IOException too, so callers handle
      // every unreadable file the same way.
      throw new IOException("Not an audio cache file", e);
    }
  }

  /**
   * Must be called with the lock held; a URL seen for the first time, null included, gets a fresh
   * CacheItem.
   */
  private CacheItem obtain(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  private void notifyStatus(String url, CacheItem.Status status) {
    StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(url, status);
  }
}
