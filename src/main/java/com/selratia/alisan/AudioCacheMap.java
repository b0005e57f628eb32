/*
 * Holds the download cache index in memory, saves it to and loads it from a JSON file, and works
 * out where cached copies live. Items sit in a HashMap guarded by the map's own monitor. Listener
 * calls and file deletions run outside that lock, so no callback runs while it is held. read and
 * write are the persistence pair the loader, saver and updater services use. merge folds another
 * map into this one.
 */
package com.selratia.alisan;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI. It is touched from the service and from worker
 * threads, so every access holds its lock. A setter creates the item when the URI is new.
 */
public class AudioCacheMap
{
  public interface FileDeleteListener
  {
    void onFileDeleted(String uri, String path, boolean success);
  }

  /** Stands for "no map". */
  public static final AudioCacheMap Empty = new AudioCacheMap(null);

  /**
   * Read once per merge, outside the lock; when null, deletions happen but are not reported.
   */
  public FileDeleteListener deleteListener;
  /** Told of every setStatus. */
  public StatusListener statusListener;

  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(final FileDeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }

  /**
   * Get-or-create: a missing key gets a fresh CacheItem stored at once, so any setter on an
   * untracked URI starts tracking it. Callers must already hold the lock.
   */
  private CacheItem item(final String key)
  {
    CacheItem item = items.get(key);
    if (item == null)
    {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean isTracked(final String key)
  {
    return items.containsKey(key);
  }

  /**
   * True when the item is recorded as downloaded.
   */
  public synchronized boolean isCached(final String key)
  {
    final CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  /**
   * The item itself, or an empty item that is not in the map.
   */
  public synchronized CacheItem getItem(final String key)
  {
    final CacheItem item = items.get(key);
    // The empty item is not stored, so reading an unknown key never starts tracking it.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getStatus(final String key)
  {
    return getItem(key).state;
  }

  /**
   * The lock covers only the state write, creating the item first for an unknown key. The listener
   * is then called without the lock, on the caller's own thread.
   */
  public void setStatus(final String key, final CacheItem.CacheState status)
  {
    synchronized (this)
    {
      item(key).state = status;
    }
    final StatusListener listener = statusListener;
    if (listener != null)
    {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized void setDownloaded(final String key, final boolean downloaded)
  {
    item(key).downloaded = downloaded;
  }

  public synchronized void setProgress(final String key, final int progress)
  {
    item(key).progress = progress;
  }

  public synchronized void setPath(final String key, final String path)
  {
    item(key).fileName = path;
  }

  /**
   * The path of the cached copy of a tracked URI. Anything else is taken as a cached file's own
   * name or path (an item's fileName): an absolute path is kept, a name is resolved in the cache
   * directory. Empty when there is none.
   */
  public synchronized String getPath(final String key)
  {
    final CacheItem item = items.get(key);
    if (item != null)
    {
      return item.fileName;
    }
    // Example: an untracked "song.mp3" gives the cache directory path plus "/song.mp3", "/a/b.mp3"
    // is returned unchanged, and both null and "" give "".
    if (key == null || key.length() == 0 || new File(key).isAbsolute())
    {
      return key == null ? "" : key;
    }
    return new File(getDirectory(), key).getPath();
  }

  /**
   * The directory the cached copies go to, "audio" in the app's cache directory.
   */
  public String getDirectory()
  {
    // Built anew from the application context on each call; the directory itself is not created
    // here.
    return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
  }

  /**
   * A path in the cache directory for the URI: its last segment, behind the URI's hash so that
   * two URIs with the same file name don't meet.
   */
  public String generatePath(final String key)
  {
    final String name = Uri.parse(key).getLastPathSegment();
    return new File(getDirectory(), String.format("%08x_%s", key.hashCode(),
      name == null ? "" : name.replaceAll("[^\\w.-]", "_"))).getPath();
  }

  /**
   * Copies the other map's items into this one; where both hold a URI, the other's item wins. A
   * downloaded copy of this map's that the winning item no longer names is deleted, and the
   * deletion is reported to the delete listener.
   */
  public void merge(final AudioCacheMap other)
  {
    // The other map is copied under its own lock, which is released before this map's lock is
    // taken, so the two locks are never held together.
    final Map<String, CacheItem> copy;
    synchronized (other)
    {
      copy = new HashMap<>(other.items);
    }
    final Map<String, String> orphans = new HashMap<>();
    synchronized (this)
    {
      for (final Map.Entry<String, CacheItem> entry : copy.entrySet())
      {
        // The other map's CacheItem objects are stored as they are, so after a merge both maps
        // share those items.
        final CacheItem old = items.put(entry.getKey(), entry.getValue());
        // Example: a downloaded "/c/a.mp3" replaced by an item naming "/c/b.mp3" gets a.mp3
        // deleted; if the new item also names "/c/a.mp3", or the old one was not downloaded,
        // nothing is deleted.
        if (old != null && old.downloaded && old.fileName != null && old.fileName.length() > 0
          && !old.fileName.equals(entry.getValue().fileName))
        {
          orphans.put(entry.getKey(), old.fileName);
        }
      }
    }
    final FileDeleteListener listener = deleteListener;
    for (final Map.Entry<String, String> orphan : orphans.entrySet())
    {
      final boolean deleted = new File(orphan.getValue()).delete();
      if (listener != null)
      {
        listener.onFileDeleted(orphan.getKey(), orphan.getValue(), deleted);
      }
    }
  }

  /**
   * Reads a map that write() saved, as a JSON object of items keyed by URI.
   */
  static AudioCacheMap read(final File file) throws IOException, JSONException
  {
    final byte[] data = new byte[(int) file.length()];
    final DataInputStream in = new DataInputStream(new FileInputStream(file));
    try
    {
      in.readFully(data);
    } finally
    {
      in.close();
    }
    // Decoded as UTF-8. A missing key or a wrong value type throws JSONException, and an unknown
    // state name throws IllegalArgumentException from valueOf.
    final JSONObject json = new JSONObject(new String(data, "UTF-8"));
    final AudioCacheMap map = new AudioCacheMap(null);
    for (final Iterator<String> keys = json.keys(); keys.hasNext(); )
    {
      final String key = keys.next();
      final JSONObject entry = json.getJSONObject(key);
      final CacheItem item = map.item(key);
      item.fileName = entry.getString("fileName");
      item.downloaded = entry.getBoolean("downloaded");
      item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
      item.progress = entry.getInt("progress");
    }
    return map;
  }

  synchronized void write(final File file) throws IOException, JSONException
  {
    final JSONObject json = new JSONObject();
    for (final Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      final CacheItem item = entry.getValue();
      json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
        .put("downloaded", item.downloaded).put("state", item.state.name())
        .put("progress", item.progress));
    }
    final FileOutputStream out = new FileOutputStream(file);
    try
    {
      out.write(json.toString().getBytes("UTF-8"));
    } finally
    {
      out.close();
    }
  }
}
