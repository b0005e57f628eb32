/*
 * Swaps dialog 3 for dialog 2 on Audio573136, showing the item's title and description without any
 * fetched tags.
 */
package com.selratia.alisan;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every tag field is
 * blank.
 */
final class Audio573136ShowEmptyInfo implements Runnable
{
  Audio573136ShowEmptyInfo(Audio573136 audio,
                 AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);

    outer.stopTrackInfoLoad();

    // Here prepareTrackInfoDialog runs before the fields are set, while the callback path calls it
    // after applyTrackInfoViews.
    outer.prepareTrackInfoDialog();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.applyTrackInfoViews();
    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }

  final Audio573136 outer;

  final AudioItem item;
}
