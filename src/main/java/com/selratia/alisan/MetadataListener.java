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
        // Metadata is applied to the item this listener was created for.
        audio.showTrackInfo(item, result);
    }
    @Override
    public final void onError (final String server, final int mp) {
        // Only status codes -3 and -1 remember the server
        if (mp == -3 || mp == -1) {
            audio.lastBadHtml = server;
        }
    }
}
