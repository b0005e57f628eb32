/*
 * Ties one MetadataFetchTask request to one AudioItem and its Audio573132. A LoadResult goes to
 * showTrackInfo together with that item. An error changes nothing but lastBadUrl, and only for the
 * unreadable and unreachable codes; other codes leave the activity as it was.
 */
package com.selratia.alisan;

/**
 * Passes a fetched result to the activity and keeps the url for two error codes.
 */
final class Audio573132MetadataListener implements MetadataFetchTask.ResultListener {
  final Audio573132 activity;
  final AudioItem item;

  Audio573132MetadataListener(final Audio573132 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url, final int errorCode) {
    // Only codes -3 and -1 store the url; every other code is ignored.
    switch (errorCode) {
      case MetadataFetchTask.ERROR_UNREADABLE:
        /** FALL THROUGH */
      case MetadataFetchTask.ERROR_UNREACHABLE:
        activity.lastBadUrl = url;
    }
  }
}
