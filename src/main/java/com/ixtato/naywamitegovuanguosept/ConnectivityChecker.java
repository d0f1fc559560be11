/*
 * Answers connectivity questions from static state. init stores a context once, and each check
 * then asks the system ConnectivityManager afresh, so every answer reflects the moment of the
 * call.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the ConnectivityManager's active network. AudioApplication hands over the
 * application context at start; before that every check answers false.
 */
public final class ConnectivityChecker {
  private static Context appContext;

  public static void init(Context context) {
    // Keeps the application context rather than the caller's, so this static field never holds a
    // short-lived activity.
    appContext = context.getApplicationContext();
  }

  public static boolean isConnected() {
    if (appContext == null) return false;
    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isOnline() {
    return isConnected();
  }

  public static boolean canDownload() {
    return isConnected();
  }
}
