package com.selratia.alisan;

final class  Audio573127MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio573127 owner;
	final AudioItem item;

	Audio573127MetadataListener(Audio573127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned html in lastBadHtml. Every other reason is
		// ignored.
		switch (reason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
