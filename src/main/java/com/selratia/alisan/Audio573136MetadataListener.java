package com.selratia.alisan;

/**
 * Keeps the response body for status codes -3 and -1 in lastBadHtml. Other error codes are
 * ignored.
 */
final class Audio573136MetadataListener implements MetadataFetchTask.ResultListener
{
  Audio573136MetadataListener(Audio573136 audio,
                 AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(LoadResult metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String responseString, int statusCode) {
    switch (statusCode) {
    case -3:
    case -1:
      outer.lastBadHtml = responseString;
      break;
    }
  }

  final Audio573136 outer;

  final AudioItem item;
}
