/*
 * Lets callers read and change cache entries keyed by URL, choose and merge the cache file, and
 * start, cancel or delete downloads without depending on the service class itself.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.PendingIntent;

/**
 * The public methods of AudioCacheService.
 */
public interface AudioCacheApi {
  CacheItem getCacheItem(String url);

  void setItemProgress(String url, int progress);

  void setItemFlag(String url, boolean flag);

  void setItemStatus(String url, CacheItem.Status status);

  boolean isTracked(String url);

  boolean isCached(String url);

  String getCachePath(String url);

  void setCurrentFile(String filename);

  void mergeFile(String filename);

  boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean download(String url);

  void cancelDownload(String uri);

  boolean deleteCacheItem(String key);
}
