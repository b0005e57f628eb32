package com.selratia.alisan;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio573134 audio;
    final AudioItem item;
    TrackInfoReceiver(final Audio573134 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo cd_data) {
        // Close the dialog shown while fetching track info
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        audio.editItemTitle = item.title;
        // Without track info, title, artist and album are cleared instead of keeping values from
        // an earlier edit.
        if (cd_data != null) {
            audio.editTitle = cd_data.title;
            audio.editArtist = cd_data.artist;
            audio.editAlbum = cd_data.album;
        } else {
            audio.editTitle = "";
            audio.editArtist = "";
            audio.editAlbum = "";
        }
        audio.editComment = "";
        audio.editItemPath = item.path;
        audio.updateEditFields();
        // Set after the fields are filled and before the dialog is prepared and shown.
        audio.editPending = true;
        audio.prepareEditDialog();
        audio.showDialog(2);
    }
}
