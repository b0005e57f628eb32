package com.selratia.alisan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache may be used now. The answers come from the device, read through the
 * application context, so they can be asked from any thread.
 */
public class CacheSettings
{
  /**
   * True when cached files can be kept: the app's cache directory is there and can be written.
   */
  public static boolean isEnabled()
  {
    final Context context = AndromoApplication.getAppContext();
    final File dir = context == null ? null : context.getCacheDir();
    return dir != null && dir.canWrite();
  }

  /**
   * True when queued tracks may be downloaded now: the device has a network connection.
   */
  public static boolean isAutoDownloadEnabled()
  {
    final Context context = AndromoApplication.getAppContext();
    if (context == null)
    {
      return false;
    }
    final NetworkInfo network =
      ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}
