/*
 * Runnable that removes dialog 3 of its Audio573136 and shows unable_to_get_track_info as a long
 * toast, changing no trackInfo field.
 */
package com.selratia.alisan;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class Audio573136InfoErrorRunnable implements Runnable
{
  Audio573136InfoErrorRunnable(Audio573136 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio573136 outer;
}
