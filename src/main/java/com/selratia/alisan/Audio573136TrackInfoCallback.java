/*
 * Handles one item's track info for Audio573136: it closes dialog 3, fills the six trackInfo
 * fields and opens dialog 2.
 */
package com.selratia.alisan;

/**
 * Fills the track info fields from the item and the fetched tags, clearing the tags when info is
 * null. It then shows dialog 2 in place of dialog 3.
 */
final class Audio573136TrackInfoCallback implements TrackInfoListener
{
  Audio573136TrackInfoCallback(Audio573136 audio,
                 AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);

    outer.stopTrackInfoLoad();

    outer.trackInfoTitle = item.title;

    // A null info still opens the dialog, with artist, album and year set to empty strings so that
    // no older values remain.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    // Cleared on every call, whatever info holds.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.applyTrackInfoViews();
    // The flag is set before prepareTrackInfoDialog and showDialog(2) are called.
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }

  final Audio573136 outer;

  final AudioItem item;
}
