/*
 * Receives the outcome of a track info lookup for one audio item and shows it in the activity's
 * track info dialog. onTrackInfo works only through fields and helpers of the shared activity: it
 * closes dialog 3, takes the title and description from the stored item, and takes artist, album
 * and year from the result. It always blanks the shoutcast field and sets showingTrackInfo. The
 * title and description therefore never come from the lookup itself, only from the item the
 * callback was built with.
 */
package com.selratia.alisan;

final class Audio573131TrackInfoCallback implements TrackInfoListener {
    final Audio573131 activity;
    final AudioItem audioItem;

    Audio573131TrackInfoCallback(Audio573131 audio, AudioItem item) {
        this.activity = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled.
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLoad();
        this.activity.trackInfoTitle = this.audioItem.title;

        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.applyTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        // Shown last, after every field and the flag are set, so the dialog reads the new values.
        this.activity.showDialog(2);
    }
}
