/*
 * Applies one finished download to a cache file off the main thread. It prefers the map
 * AudioCacheService has registered under the file name, so a registered map is changed directly.
 * Otherwise it works on a map read from disk, or on a new empty one when the file is absent, and
 * in every case writes the file back.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME that is not current: in its registered map if it has one, else in the map
 * read from the file, and writes the file. Then broadcasts SAVED (with the request's extras) or
 * ERROR, with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
  private static final int NOTIFICATION_ID = 2;
  private static final String EXTRA = "com.selratia.alisan.extra.";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra(EXTRA + "KEY");
    final Intent result = new Intent("com.selratia.alisan.AudioCacheUpdater.broadcast.SAVED");
    try
    {
      final File file = getFileStreamPath(fileName);
      AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
      if (map == null)
      {
        // A missing file starts a fresh map, and the write below creates the file.
        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
      }
      map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
      map.setDownloaded(key, true);
      // On a registered map, setStatus also calls that map's status listener, here on this worker
      // thread.
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.write(file);
      // On success the reply carries all of the request's extras, KEY and PATH included.
      result.putExtras(intent);
    } catch (IOException | JSONException | IllegalArgumentException e)
    {
      result.setAction("com.selratia.alisan.AudioCacheUpdater.broadcast.ERROR");
      // On failure only KEY is added; none of the request's other extras are copied.
      result.putExtra(EXTRA + "KEY", key);
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
