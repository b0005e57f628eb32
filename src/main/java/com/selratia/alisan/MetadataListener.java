/*
 * Forwards a MetadataFetchTask result to the Audio573134 activity for display, and on an
 * unreadable or unreachable error stores the failing URL in its lastBadUrl field.
 */
package com.selratia.alisan;

final class MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio573134 audio;
    final AudioItem item;
    MetadataListener(final Audio573134 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onResult (final LoadResult result) {
        // The stored item is passed along so the displayed info belongs to the track the fetch was
        // started for.
        audio.showTrackInfo(item, result);
    }
    @Override
    public final void onError (final String url, final int errorCode) {
        // Only status codes -3 and -1 remember the URL
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            audio.lastBadUrl = url;
        }
    }
}
