/*
 * Handles the track info delivered for one Audio573135 item. It removes dialog 3, stops the load
 * and takes title and description from the item, and artist, album and year from the TrackInfo. It
 * then applies the fields, sets showingTrackInfo and opens dialog 2.
 */
package com.selratia.alisan;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio573135TrackInfoCallback implements TrackInfoListener
{
    final Audio573135 owner;
    final AudioItem item;
    
    Audio573135TrackInfoCallback(Audio573135 activity, AudioItem audioItem) 
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        
        // With no track info, artist, album and year are blanked, so values from an earlier track
        // never show.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // Always empty on this path; the TrackInfo supplies no shoutcast value here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Built after every field is set, so the dialog shows this item's values.
        owner.applyTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog(2) run. The empty-info fallback calls
        // prepareTrackInfoDialog first instead.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        return;
    }
}
