/*
 * Reports a failed track-info request on the activity: run first removes the activity's dialog 3,
 * then shows a long toast with the unable-to-get-track-info text.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class Audio573131InfoErrorRunnable implements Runnable {
    final Audio573131 activity;

    Audio573131InfoErrorRunnable(Audio573131 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 before reporting the failure.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
