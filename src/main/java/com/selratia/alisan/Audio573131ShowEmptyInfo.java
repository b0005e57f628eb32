/*
 * Opens the activity's track info dialog without any fetched metadata, closing dialog 3 first. The
 * order in run matters. stopTrackInfoLoad and prepareTrackInfoDialog are called on the shared
 * activity before the track-info fields and showingTrackInfo are written, and showDialog(2) comes
 * after all of them.
 */
package com.selratia.alisan;

/**
 * Shows the track info dialog with only the title and description. Artist, album, year and the
 * shoutcast field are left empty.
 */
final class Audio573131ShowEmptyInfo implements Runnable {
    final Audio573131 activity;
    final AudioItem audioItem;

    Audio573131ShowEmptyInfo(Audio573131 audio, AudioItem item) {
        this.activity = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLoad();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.applyTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Shown last, so the dialog reads the fields set above.
        this.activity.showDialog(2);
    }
}
