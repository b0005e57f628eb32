/*
 * A TrackInfoListener bound to one Audio573129 and the AudioItem whose info was requested.
 * onTrackInfo merges that item's title and description with the artist, album and year of the
 * result and writes them into the activity's fields. It then marks the info as showing and opens
 * dialog 2, so the dialog is prepared from those values.
 */
package com.selratia.alisan;

final class Audio573129TrackInfoCallback implements TrackInfoListener {
	final Audio573129 outer;
	final AudioItem item;
	
	Audio573129TrackInfoCallback(Audio573129 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and clears the pending fetch before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoad();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings replace the previous track's values when no info was found.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // TrackInfo carries no stream details, so the shoutcast field is cleared on both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All trackInfo fields are assigned before applyTrackInfoViews and showDialog(2).
        this.outer.applyTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
