/*
 * A Runnable that reports a failed track-info request on an Audio573130 by closing its dialog 3
 * and showing a long toast.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class Audio573130InfoErrorRunnable
	implements Runnable
{
  final Audio573130 owner;

  Audio573130InfoErrorRunnable(Audio573130 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
