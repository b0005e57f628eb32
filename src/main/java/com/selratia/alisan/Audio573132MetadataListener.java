package com.selratia.alisan;

/**
 * Passes a fetched result to the activity and keeps the page body for two error codes.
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
  public final void onError(final String html, final int httpResponseCode) {
    // Only codes -3 and -1 store html; every other code is ignored.
    switch (httpResponseCode) {
      case -3:
        /** FALL THROUGH */
      case -1:
        activity.lastBadHtml = html;
    }
  }
}
