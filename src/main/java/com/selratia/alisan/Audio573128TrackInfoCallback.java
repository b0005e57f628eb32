package com.selratia.alisan;

// Fills in the track info fields from the received info, then shows the track info dialog.
final class Audio573128TrackInfoCallback implements TrackInfoListener {
	final Audio573128 this$0;
	final AudioItem val$item;

	Audio573128TrackInfoCallback(Audio573128 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoad();
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks the artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
