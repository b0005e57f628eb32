/*
 * Track-info listener that removes dialog 3, stops the load, and fills the owner's fields from the
 * item plus the received TrackInfo. A null TrackInfo leaves artist, album and year empty. Unlike
 * Audio573127ShowEmptyInfo, it applies the views before calling prepareTrackInfoDialog, then shows
 * dialog 2.
 */
package com.selratia.alisan;

final class  Audio573127TrackInfoCallback implements TrackInfoListener {
	final Audio573127 owner;
	final AudioItem item;

	Audio573127TrackInfoCallback(Audio573127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
