/*
 * A Runnable bound to one Audio573128 and one AudioItem. run writes straight into the activity's
 * track info fields and blanks every field the item cannot supply. Only then does it set
 * showingTrackInfo and call showDialog(2), so the dialog is prepared from the new values.
 */
package com.selratia.alisan;

// Shows the track info dialog with only the item's own title and description.
final class Audio573128ShowEmptyInfo implements Runnable {
	final Audio573128 activity;
	final AudioItem item;

	Audio573128ShowEmptyInfo(Audio573128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLoad();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
