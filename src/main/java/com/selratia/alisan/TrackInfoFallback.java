package com.selratia.alisan;

final class TrackInfoFallback implements Runnable {
    final Audio573134 audio;
    final AudioItem item;
    TrackInfoFallback(final Audio573134 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Close the dialog shown while fetching track info
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        // Unlike TrackInfoReceiver, the dialog is prepared before the edit fields are filled.
        audio.prepareEditDialog();
        audio.editItemTitle = item.title;
        // Empty values keep fields from an earlier edit out of the dialog.
        audio.editTitle = "";
        audio.editArtist = "";
        audio.editAlbum = "";
        audio.editComment = "";
        audio.editItemPath = item.path;
        audio.updateEditFields();
        audio.editPending = true;
        audio.showDialog(2);
    }
}
