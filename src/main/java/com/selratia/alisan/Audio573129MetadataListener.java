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
    public final void onError(String status, int errorCode) {
        // Only codes -3 and -1 update lastStatusHtml; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastStatusHtml = status;
        }
    }
}
