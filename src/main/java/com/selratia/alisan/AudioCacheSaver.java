/*
 * Writes one registered cache map back to its file on the IntentService worker thread and reports
 * SAVED or ERROR by local broadcast. It goes foreground in onCreate with foregroundNotification,
 * which AudioCacheUpdater also uses.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file (in the app's
 * files directory), then broadcasts SAVED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService
{
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a cache service in the foreground, on the channel AudioCacheService
   * creates before it starts one.
   */
  static Notification foregroundNotification(final Service service)
  {
    // The title comes from the channel's name string; the notification has no content text or tap
    // action.
    return new NotificationCompat.Builder(service, "audio_cache")
      .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .build();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, so the service is already foreground for its
    // first request.
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    final String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
    final AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
    // Starts as ERROR, so both a missing registered map and a failed write report ERROR.
    String result = "ERROR";
    try
    {
      // With no map registered under the name, nothing is written and the file on disk stays as it
      // was.
      if (map != null)
      {
        map.write(getFileStreamPath(fileName));
        result = "SAVED";
      }
    } catch (IOException | JSONException e)
    {
      // reported as ERROR
    }
    final Intent saved = new Intent("com.selratia.alisan.AudioCacheSaver.broadcast." + result);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
  }
}
