/*
 * A Runnable bound to one Audio573130 and one AudioItem that needs no lookup result. run calls the
 * activity's stopTrackInfoLoad and prepareTrackInfoDialog, writes the item's own title and
 * description into its fields, sets showingTrackInfo and opens dialog 2.
 */
package com.selratia.alisan;

final class Audio573130ShowEmptyInfo
	implements Runnable
{
  final Audio573130 owner;
  final AudioItem item;

  Audio573130ShowEmptyInfo(Audio573130 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's title and description; every other field is
    // cleared so nothing from an earlier track remains.
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoad();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.applyTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
