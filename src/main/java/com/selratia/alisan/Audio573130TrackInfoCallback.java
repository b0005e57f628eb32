package com.selratia.alisan;

final class Audio573130TrackInfoCallback
	implements TrackInfoListener
{
  final Audio573130 this$0;
  final AudioItem val$curItem;

  Audio573130TrackInfoCallback(Audio573130 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$curItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending fetch cleared before the fields are filled and dialog 2
    // is shown.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLoad();
    this.this$0.trackInfoTitle = this.val$curItem.title;
    // A null result clears artist, album and year, so no value from an earlier track shows.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$curItem.description;
    this.this$0.applyTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
