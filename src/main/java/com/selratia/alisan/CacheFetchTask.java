/*
 * Reads a track's artist, album and year off the main thread. doInBackground points a
 * MediaMetadataRetriever at the URL and readTags pulls the three tags. onPostExecute then hands
 * the result, or null on failure, to the listener on the main thread. readTags is static and takes
 * any retriever whose source is already set.
 */
package com.selratia.alisan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, through its URL.
 * Executed with the track's URL.
 */
final class CacheFetchTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask
{
  private final TrackInfoListener listener;

  CacheFetchTask(final TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(final String... urls)
  {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // The two-argument form reads remote URLs; the one-argument form takes local paths only.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (IllegalArgumentException e)
    {
      // no URL, or not a media file the retriever can read
      return null;
    }
    finally
    {
      // Catching here keeps the try block's return value, which an exception escaping finally
      // would replace.
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(final TrackInfo info)
  {
    // AsyncTask skips this after a cancel; info may be null.
    listener.onTrackInfo(info);
  }

  /** The tags of the retriever's source; one the source lacks is an empty string. */
  static TrackInfo readTags(final MediaMetadataRetriever retriever)
  {
    final String[] tags = new String[3];
    // Order matches the TrackInfo constructor: artist, album, year.
    final int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
    for (int i = 0; i < tags.length; i++)
    {
      final String tag = retriever.extractMetadata(keys[i]);
      tags[i] = tag != null ? tag : "";
    }
    return new TrackInfo(tags[0], tags[1], tags[2]);
  }
}
