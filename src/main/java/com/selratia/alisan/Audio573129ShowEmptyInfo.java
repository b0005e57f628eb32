/*
 * A Runnable bound to one Audio573129 and one AudioItem that opens the track info dialog from the
 * item alone. run writes the item's own title and description into the activity's fields, sets
 * showingTrackInfo and calls showDialog(2).
 */
package com.selratia.alisan;

final class Audio573129ShowEmptyInfo implements Runnable {
	final Audio573129 outer;
	final AudioItem item;
	
	Audio573129ShowEmptyInfo(Audio573129 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void run() {
        // Same sequence as the TrackInfoListener result, but artist, album and year are always
        // empty here.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoad();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription =  this.item.description;
        this.outer.applyTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
