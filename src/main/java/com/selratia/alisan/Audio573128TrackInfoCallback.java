/*
 * A TrackInfoListener bound to one Audio573128 and the AudioItem whose info was requested. When
 * the lookup reports back, onTrackInfo takes the title and description from that item and the
 * artist, album and year from the TrackInfo. It writes them into the activity's fields and opens
 * dialog 2, so the dialog always shows the item combined with whatever the lookup found.
 */
package com.selratia.alisan;

// Fills in the track info fields from the received info, then shows the track info dialog.
final class Audio573128TrackInfoCallback implements TrackInfoListener {
	final Audio573128 activity;
	final AudioItem item;

	Audio573128TrackInfoCallback(Audio573128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopTrackInfoLoad();
		activity.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// TrackInfo carries no stream details, so the shoutcast section is cleared on every path
		// through this callback.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
