/*
 * Listens to one item's metadata fetch for Audio573136: a LoadResult is forwarded with that item
 * to showTrackInfo, and errors go to onError.
 */
package com.selratia.alisan;

/**
 * Keeps the URL for error codes -3 and -1 in lastBadUrl. Other error codes are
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
  public final void onError(String url, int errorCode) {
    switch (errorCode) {
    // Falls through to the shared assignment; any other code matches no case.
    case MetadataFetchTask.ERROR_UNREADABLE:
    case MetadataFetchTask.ERROR_UNREACHABLE:
      outer.lastBadUrl = url;
      break;
    }
  }

  final Audio573136 outer;

  final AudioItem item;
}
