package com.selratia.alisan;

final class  Audio573127$18 implements Runnable {
	final Audio573127 owner;
	final AudioItem item;

	Audio573127$18(Audio573127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the TrackInfoListener path, but with no track data. The panel
		// is shown here before the views are updated.
		owner.removeDialog(3);
		Audio573127.clearTrackInfoDisplay(owner);
		Audio573127.showTrackInfoPanel(owner);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Audio573127.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
