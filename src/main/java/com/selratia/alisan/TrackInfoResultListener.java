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
  public final void onError(String bodyDataAsUtf8, int errorCode)
  {
    switch (errorCode)
    {
      // Only codes -3 and -1 keep the response body in lastBadHtml. Other codes are ignored.
      case -3:
      case -1:
        this.audio.lastBadHtml = bodyDataAsUtf8;
      break;
    }
  }
}
