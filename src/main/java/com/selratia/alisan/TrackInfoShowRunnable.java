/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and stopping
 * the track-info load. Artist, album, year and shoutcast are blanked so nothing from a previous
 * track remains. Unlike TrackInfoLoadedListener, this prepares the dialog before the fields are
 * set.
 */
package com.selratia.alisan;

final class TrackInfoShowRunnable implements Runnable
{
  final Audio573126 audio;
  final AudioItem item;

  TrackInfoShowRunnable(Audio573126 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);

    this.audio.stopTrackInfoLoad();

    this.audio.prepareTrackInfoDialog();

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.applyTrackInfoViews();

    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
