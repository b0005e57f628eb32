/*
 * Fills the owner's track info fields from a lookup result and opens dialog 2, after closing
 * dialog 3 and stopping the load.
 */
package com.selratia.alisan;

final class Audio573133TrackInfoCallback implements TrackInfoListener {
	final Audio573133 owner;
	final AudioItem item;
	
	Audio573133TrackInfoCallback(final Audio573133 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and with title
		// and description taken from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are applied, the reverse of the order in
		// Audio573133ShowEmptyInfo.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
