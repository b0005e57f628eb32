package com.selratia.alisan;

import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist it holds. The playlist managers tell it when they have read or
 * rebuilt a playlist.
 */
public class AudioService extends android.app.Service
{
  /** The running service, or null; the managers' calls reach it through this. */
  private static volatile AudioService runningService;

  private Playlist playlist;

  /**
   * A manager read a saved playlist. A service that holds none, as after a restart that sent the
   * playlist load intent, takes it.
   */
  static void onPlaylistLoaded(Playlist loaded)
  {
    final AudioService service = runningService;
    if (service != null && service.playlist == null)
    {
      service.playlist = loaded;
    }
  }

  /**
   * A manager rebuilt a playlist; it passes the list as it was before. A service that holds that
   * very list lets it go: the screen hands it the rebuilt one.
   */
  static void onPlaylistExpanded(Playlist unexpanded)
  {
    final AudioService service = runningService;
    if (service != null && service.playlist == unexpanded)
    {
      service.playlist = null;
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    runningService = this;
  }

  @Override
  public void onDestroy()
  {
    runningService = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
