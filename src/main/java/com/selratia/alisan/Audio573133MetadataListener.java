/*
 * Receives metadata fetch results for one item: a result goes to the owner's showTrackInfo, an
 * unreadable or unreachable failure is remembered in the owner's lastBadUrl, and other error codes
 * are dropped.
 */
package com.selratia.alisan;

final class Audio573133MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio573133 owner;
	final AudioItem item;
	
	Audio573133MetadataListener(final Audio573133 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int statusCodeOrError) {
		// Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
		switch (statusCodeOrError) {
		case MetadataFetchTask.ERROR_UNREADABLE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			owner.lastBadUrl = url;
			break;
		}
	}
}
