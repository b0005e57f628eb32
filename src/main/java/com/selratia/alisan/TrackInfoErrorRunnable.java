/*
 * Runs when track info cannot be obtained: it removes dialog 3 from the Audio573126 object, then
 * shows a long toast with the unable-to-get-track-info message.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio573126 audio;

  TrackInfoErrorRunnable(Audio573126 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio,
      R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
