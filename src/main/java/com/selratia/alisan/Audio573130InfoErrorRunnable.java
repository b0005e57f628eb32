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
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
