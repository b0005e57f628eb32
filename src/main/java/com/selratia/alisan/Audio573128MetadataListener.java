/*
 * A MetadataFetchTask.ResultListener bound to one Audio573128 and the AudioItem whose stream info
 * was requested. onResult passes the metadata and that item to the activity's showTrackInfo.
 * onError shows nothing, and for two codes it writes the url into the activity's lastBadUrl.
 */
package com.selratia.alisan;

// Passes scraped stream metadata on to the activity, and keeps the url of a failed scrape.
final class Audio573128MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio573128 activity;
	final AudioItem item;

	Audio573128MetadataListener(Audio573128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only status codes -3 and -1 keep the url. A later failure overwrites the earlier url.
		if (statusCode != MetadataFetchTask.ERROR_UNREADABLE && statusCode != MetadataFetchTask.ERROR_UNREACHABLE) {
			return;
		}
		activity.lastBadUrl = url;
	}
}
