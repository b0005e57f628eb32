/*
 * Reads both answers from device state at each call and caches nothing: whether the cache
 * directory is writable, and whether a network is connected.
 */
package com.selratia.alisan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the audio cache may be used now. The answers come from the device, read through the
 * application context, so they can be asked from any thread.
 */
public class CacheSettings
{
  /**
   * True when cached files can be kept: the app's cache directory can be written.
   */
  public static boolean isEnabled()
  {
    return AndromoApplication.getAppContext().getCacheDir().canWrite();
  }

  /**
   * True when queued tracks may be downloaded now: the device has a network connection.
   */
  public static boolean isAutoDownloadEnabled()
  {
    final NetworkInfo network = ((ConnectivityManager) AndromoApplication.getAppContext()
      .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // With no active network the info is null and counts as offline, as does a network still
    // connecting.
    return network != null && network.isConnected();
  }
}
