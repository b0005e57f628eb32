/*
 * A TrackInfoListener bound to one Audio573130 and the AudioItem whose info was requested.
 * onTrackInfo combines that item's title and description with the artist, album and year of the
 * result, and stores them in the activity's fields. It then sets showingTrackInfo and opens dialog
 * 2, so the dialog is built from the new values and not from an earlier track's.
 */
package com.selratia.alisan;

final class Audio573130TrackInfoCallback
	implements TrackInfoListener
{
  final Audio573130 owner;
  final AudioItem item;

  Audio573130TrackInfoCallback(Audio573130 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending fetch cleared before the fields are filled and dialog 2
    // is shown.
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoad();
    this.owner.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so no value from an earlier track shows.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.applyTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
