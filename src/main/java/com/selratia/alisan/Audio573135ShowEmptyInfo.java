/*
 * Swaps dialog 3 for dialog 2 for an item whose fetched tags are not used. It stops the pending
 * load and prepares the dialog, then sets every trackInfo field. Only after that are the fields
 * applied, the flag raised and the dialog shown.
 */
package com.selratia.alisan;

/**
 * Fallback that shows only the item's own title and description in dialog 2, with the other fields
 * blanked.
 */
final class Audio573135ShowEmptyInfo implements Runnable
{
    final Audio573135 owner;
    final AudioItem item;
    
    Audio573135ShowEmptyInfo(Audio573135 activity, AudioItem audioItem) 
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLoad();
        // Here the pending item is cleared before showingTrackInfo is set, the reverse of the callback path.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Cleared explicitly so tags of a track shown earlier do not appear beside this item's
        // title.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        return;
    }
}
