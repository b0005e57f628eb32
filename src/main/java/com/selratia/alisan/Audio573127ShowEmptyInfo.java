/*
 * Runnable that removes dialog 3, stops the owner's track-info load, and fills the track-info
 * fields from the item alone, leaving artist, album, year and shoutcast empty. It then applies the
 * views, marks track info as showing and shows dialog 2.
 */
package com.selratia.alisan;

final class  Audio573127ShowEmptyInfo implements Runnable {
	final Audio573127 owner;
	final AudioItem item;

	Audio573127ShowEmptyInfo(Audio573127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoad();
		owner.prepareTrackInfoDialog();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
