/*
 * Holds one cache entry's state in volatile public fields, so a write on one thread is seen by
 * readers on others. The copy constructor copies all four fields, and empty() hands out a fresh
 * default entry.
 */
package com.ixtato.naywamitegovuanguosept;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download/playback status of a URL and, once downloaded, the
 * name of its file in the cache folder (AudioCacheMap.getPath turns the name into a path).
 */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public volatile Status status = Status.NONE;
  public volatile boolean downloaded;
  public volatile String fileName = "";
  public volatile int progress;

  public CacheItem() {
  }

  /**
   * Copies one field at a time, so the copy is not a single atomic snapshot of the source.
   */
  CacheItem(CacheItem other) {
    status = other.status;
    downloaded = other.downloaded;
    fileName = other.fileName;
    progress = other.progress;
  }

  /**
   * A new untracked entry (status NONE, not downloaded, no file). A fresh instance each time, so a
   * caller that changes it changes nothing shared.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
