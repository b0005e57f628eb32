package com.selratia.alisan;

// Passes scraped stream metadata on to the activity, and keeps the page of a failed scrape.
final class AudioPlayerActivity$16 implements WebScraper.Listener {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		AudioPlayerActivity.access$3300(this$0, val$item, metadata);
	}

	@Override
	public final void onScrapeResult(String html, int statusCode) {
		// Only status codes -3 and -1 keep the page. A later failure overwrites the earlier page.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		this$0.lastBadHtml = html;
	}
}
