/*
 * Sets up the connectivity checker and the audio cache folder once per process, before any
 * activity or service starts.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.Application;

public class AudioApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    ConnectivityChecker.init(this);
    AudioCacheMap.init(this);
  }
}
