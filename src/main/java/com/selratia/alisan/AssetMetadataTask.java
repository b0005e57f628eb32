package com.selratia.alisan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track through the asset's file descriptor, which it closes when done.
 * Executed with the descriptor that AssetManager.openFd gave.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
    implements CancellableTask
{
  private final TrackInfoListener listener;

  AssetMetadataTask(final TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors)
  {
    final AssetFileDescriptor descriptor = descriptors[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
          descriptor.getLength());
      return CacheFetchTask.readTags(retriever);
    }
    catch (IllegalArgumentException e)
    {
      // not a media file the retriever can read
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
        descriptor.close();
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
    listener.onTrackInfo(info);
  }
}
