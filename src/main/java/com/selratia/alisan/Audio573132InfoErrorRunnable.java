/*
 * Runnable for Audio573132 that ends a failed track-info load: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, changing no trackInfo field.
 */
package com.selratia.alisan;

import android.widget.Toast;

/**
 * Shows a long toast instead of the dialog; showingTrackInfo and the refresh animation stay
 * untouched.
 */
final class Audio573132InfoErrorRunnable implements Runnable {
  final Audio573132 activity;

  Audio573132InfoErrorRunnable(final Audio573132 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // close the loading dialog
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
