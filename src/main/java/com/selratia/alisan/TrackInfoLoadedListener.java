/*
 * Receives loaded track info for one item. It removes dialog 3, stops the track-info load, and
 * copies the item's title and description plus the data's artist, album and year into the
 * Audio573126 fields. It then refreshes the views from those fields, and prepares and shows dialog
 * 2.
 */
package com.selratia.alisan;

final class TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio573126 audio;
  final AudioItem item;

  TrackInfoLoadedListener(Audio573126 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo data)
  {
    this.audio.removeDialog(3);
    
    this.audio.stopTrackInfoLoad();
    this.audio.trackInfoTitle = this.item.title;

    // A null result blanks artist, album and year so values from an earlier track are not shown.
    if (data != null)
    {
      this.audio.trackInfoArtist = data.artist;
      this.audio.trackInfoAlbum = data.album;
      this.audio.trackInfoYear = data.year;
    } else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";

    this.audio.trackInfoDescription = this.item.description;

    this.audio.applyTrackInfoViews();

    this.audio.showingTrackInfo = true;

    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
