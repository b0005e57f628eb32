package com.selratia.alisan;

// Passes scraped stream metadata on to the activity, and keeps the page of a failed scrape.
final class Audio573128MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio573128 this$0;
	final AudioItem val$item;

	Audio573128MetadataListener(Audio573128 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResult(LoadResult metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the page. A later failure overwrites the earlier page.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		this$0.lastBadHtml = html;
	}
}
