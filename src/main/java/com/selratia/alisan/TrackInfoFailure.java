package com.selratia.alisan;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio573134 audio;
    TrackInfoFailure (final Audio573134 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Close the dialog shown while fetching track info
        audio.removeDialog(3);
        // Only shows a message; no track info dialog opens and stopTrackInfoLoad is not called.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
