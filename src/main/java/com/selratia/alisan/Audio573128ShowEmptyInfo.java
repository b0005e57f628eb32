package com.selratia.alisan;

// Shows the track info dialog with only the item's own title and description.
final class Audio573128ShowEmptyInfo implements Runnable {
	final Audio573128 this$0;
	final AudioItem val$item;

	Audio573128ShowEmptyInfo(Audio573128 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoad();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
