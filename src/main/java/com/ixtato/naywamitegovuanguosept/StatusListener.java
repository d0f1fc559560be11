/*
 * Callback for a cache entry's status change, given the entry's URL and its new status.
 */
package com.ixtato.naywamitegovuanguosept;

public interface StatusListener {
  void onStatusChanged(String url, CacheItem.Status status);
}
