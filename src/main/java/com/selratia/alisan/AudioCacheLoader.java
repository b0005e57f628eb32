/*
 * Runs one cache map load per request on the IntentService worker thread and answers with one
 * local broadcast. The map itself is never put in the broadcast. It is reachable only through
 * AudioCacheService.registerMap, and the reply carries just the file name and the echoed flag.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME (in the app's files directory) and registers its map with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
  static final String EXTRA_FILENAME = "com.selratia.alisan.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.selratia.alisan.extra.MERGE_AND_DELETE";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    final File file = getFileStreamPath(fileName);
    String result = "LOADED";
    // A missing file is not an error and registers nothing.
    if (!file.exists())
    {
      result = "FILE_NOT_FOUND";
    } else
    {
      try
      {
        AudioCacheService.registerMap(fileName, AudioCacheMap.read(file));
      } catch (IOException | JSONException | IllegalArgumentException e)
      {
        result = "ERROR";
      }
    }
    final Intent loaded = new Intent("com.selratia.alisan.AudioCacheLoader.broadcast." + result);
    loaded.addCategory(Intent.CATEGORY_DEFAULT);
    loaded.putExtra(EXTRA_FILENAME, fileName);
    // Defaults to false when the request carried no flag.
    loaded.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(loaded);
  }
}
