package com.selratia.alisan;

final class Audio573130ShowEmptyInfo
	implements Runnable
{
  final Audio573130 this$0;
  final AudioItem val$curItem;

  Audio573130ShowEmptyInfo(Audio573130 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$curItem = item;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's title and description; every other field is
    // cleared so nothing from an earlier track remains.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLoad();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$curItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$curItem.description;
    this.this$0.applyTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
