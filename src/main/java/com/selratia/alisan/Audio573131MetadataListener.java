/*
 * Connects a metadata fetch for one audio item back to the activity that asked for it. A result is
 * passed, together with the stored item, to the activity's showTrackInfo. An error shows nothing
 * here and at most records the failing url in the activity's lastBadUrl.
 */
package com.selratia.alisan;

final class Audio573131MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio573131 activity;
    final AudioItem audioItem;

    Audio573131MetadataListener(Audio573131 audio, AudioItem item) {
        this.activity = audio;
        this.audioItem = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 store the url. Any other status leaves the earlier url
        // in place.
        if ((status != MetadataFetchTask.ERROR_UNREADABLE) && (status != MetadataFetchTask.ERROR_UNREACHABLE))
            return;
        this.activity.lastBadUrl = url;
    }
}
