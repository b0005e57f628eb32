/*
 * A mutable record for one track's cache entry. Its fields are public and unchecked, so the code
 * that writes them keeps them consistent.
 */
package com.selratia.alisan;

/**
 * One entry of the audio cache index (AudioCacheMap), which keys it by the track's URI.
 */
public class CacheItem
{
  /**
   * The state of a track in the cache: its download, and for the track the audio service holds,
   * its playback. QUEUED waits to be downloaded; READY has its cached file present or just deleted.
   */
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
    ERROR
  }

  /** The path of the cached copy, empty until a download is started. */
  public String fileName = "";
  /** True while the cached copy is downloaded and kept. */
  public boolean downloaded;
  /**
   * A new item starts NONE, with no file and not downloaded.
   */
  public CacheState state = CacheState.NONE;
  /** The saved play position. */
  public int progress;

  /**
   * A new item that is not in any map.
   */
  public static CacheItem empty()
  {
    // Each call gives a fresh instance, so changing it touches no shared value.
    return new CacheItem();
  }
}
