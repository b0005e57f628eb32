package com.selratia.alisan;

final class TrackInfoFallback implements Runnable {
    final Audio573134 audio;
    final AudioItem item;
    TrackInfoFallback(final Audio573134 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Close the dialog shown while fetching track info
        audio.removeDialog(3);
        audio.stopTrackInfoLoad();
        // Unlike TrackInfoReceiver, the dialog is prepared before the track info fields are filled.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Empty values keep fields from an earlier track out of the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
