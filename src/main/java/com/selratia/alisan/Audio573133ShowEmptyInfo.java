/*
 * Opens dialog 2 for an item with only its title and description filled in, after dismissing
 * dialog 3 and stopping any info load.
 */
package com.selratia.alisan;

final class Audio573133ShowEmptyInfo implements Runnable {
	final Audio573133 owner;
	final AudioItem item;
	
	Audio573133ShowEmptyInfo(final Audio573133 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track do not
		// show.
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
