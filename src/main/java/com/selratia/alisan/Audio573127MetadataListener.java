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
	public final void onError(String url, int reason) {
		// Only the reasons ERROR_UNREADABLE and ERROR_UNREACHABLE keep the url in lastBadUrl.
		// Every other reason is ignored.
		switch (reason) {
		case MetadataFetchTask.ERROR_UNREADABLE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			owner.lastBadUrl = url;
			break;
		}
	}

}
