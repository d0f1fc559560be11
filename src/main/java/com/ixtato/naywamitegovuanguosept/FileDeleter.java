/*
 * Deletes files as an AsyncTask: doInBackground deletes each path on a worker thread, and
 * onPostExecute passes the combined result to the optional callback on the main thread.
 */
package com.ixtato.naywamitegovuanguosept;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onResult(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A failed delete counts only when the file still exists, so a path that is already gone
      // counts as success.
      if (!file.delete() && file.exists()) success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) callback.onResult(success);
  }
}
