/*
 * Replaces the loading dialog with the track info dialog when no fetched tags are used. It stops
 * the load, prepares the dialog, fills the activity's six trackInfo fields from the item alone,
 * applies them and sets showingTrackInfo before dialog 2 opens.
 */
package com.selratia.alisan;

/**
 * Opens the track info dialog with only the item's title and description; the other fields are
 * blank.
 */
final class Audio573132ShowEmptyInfo implements Runnable {
  final Audio573132 activity;
  final AudioItem item;

  Audio573132ShowEmptyInfo(final Audio573132 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // close the loading dialog
    activity.removeDialog(3);

    activity.stopTrackInfoLoad();
    activity.prepareTrackInfoDialog();

    activity.trackInfoTitle = item.title;
    // Set to empty strings rather than left as they were, so tags from a track shown earlier never
    // carry over into this dialog.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfoViews();

    activity.showingTrackInfo = true;
    // show the track info dialog
    activity.showDialog(2);
  }
}
