/*
 * A MetadataFetchTask.ResultListener bound to one Audio573129 and the AudioItem whose stream info
 * was requested. onResult passes both to the activity's showTrackInfo. onError shows nothing, and
 * at most writes the failing url into the activity's lastBadUrl.
 */
package com.selratia.alisan;

final class Audio573129MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio573129 outer;
	final AudioItem item;
	
	Audio573129MetadataListener(Audio573129 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onResult(LoadResult metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_UNREADABLE and ERROR_UNREACHABLE update lastBadUrl; all other codes are
        // ignored.
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE ||
                errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            this.outer.lastBadUrl = url;
        }
    }
}
