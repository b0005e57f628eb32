/*
 * Connects a MetadataFetchTask to the Audio573126 object: a result is passed to showTrackInfo
 * together with the item it was fetched for, and an unreadable or unreachable url is stored in
 * lastBadUrl.
 */
package com.selratia.alisan;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
  final Audio573126 audio;
  final AudioItem item;

  TrackInfoResultListener(Audio573126 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    switch (errorCode)
    {
      // Only codes -3 and -1 keep the url in lastBadUrl. Other codes are ignored.
      case MetadataFetchTask.ERROR_UNREADABLE:
      case MetadataFetchTask.ERROR_UNREACHABLE:
        this.audio.lastBadUrl = url;
      break;
    }
  }
}
