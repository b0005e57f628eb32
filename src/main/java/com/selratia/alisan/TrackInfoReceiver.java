package com.selratia.alisan;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio573134 audio;
    final AudioItem item;
    TrackInfoReceiver(final Audio573134 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Close the dialog shown while fetching track info
        audio.removeDialog(3);
        audio.stopTrackInfoLoad();
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are cleared instead of keeping values from
        // an earlier track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoViews();
        // Set after the fields are filled and before the dialog is prepared and shown.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
