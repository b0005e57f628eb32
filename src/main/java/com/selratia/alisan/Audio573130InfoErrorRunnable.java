package com.selratia.alisan;

import android.widget.Toast;

final class Audio573130InfoErrorRunnable
	implements Runnable
{
  final Audio573130 this$0;

  Audio573130InfoErrorRunnable(Audio573130 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
