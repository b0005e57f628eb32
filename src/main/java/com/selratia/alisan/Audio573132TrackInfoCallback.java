/*
 * Turns one item's fetched TrackInfo into the activity's track info dialog. It closes dialog 3 and
 * stops the load. It then copies title and description from the item, and artist, album and year
 * from the tags, into the trackInfo fields. Finally it hands them to applyTrackInfoViews and opens
 * dialog 2.
 */
package com.selratia.alisan;

/**
 * Fills the track info fields from the item and the fetched info, then opens the track info
 * dialog.
 */
final class Audio573132TrackInfoCallback implements TrackInfoListener {
  final Audio573132 activity;
  final AudioItem item;

  Audio573132TrackInfoCallback(final Audio573132 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // close the loading dialog
    activity.removeDialog(3);

    // Title and description always come from the item; artist, album and year are blanked when
    // trackInfo is null.
    activity.stopTrackInfoLoad();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Never taken from trackInfo, so this path always leaves the shoutcast field empty, whatever
    // was fetched.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Runs only after all six fields hold this item's values, so nothing from an earlier track is
    // applied.
    activity.applyTrackInfoViews();

    // Set before the dialog opens.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    // show the track info dialog
    activity.showDialog(2);
  }
}
