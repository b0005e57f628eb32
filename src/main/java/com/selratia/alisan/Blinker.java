/*
 * Schedules a repeating tick on the main looper. start posts the loop, which runs the tick and
 * reposts itself every PERIOD_MILLIS while running is true; stop clears the flag and removes any
 * pending post.
 */
package com.selratia.alisan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens'
 * tick toggles the current-time view, which marks a paused track; after stop() they make the view
 * visible again.
 */
public class Blinker
{
  private static final long PERIOD_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;
  private final Runnable loop = new Runnable()
  {
    @Override
    public void run()
    {
      // Checked before each tick, so a tick never runs once running is false.
      if (running)
      {
        tick.run();
        handler.postDelayed(this, PERIOD_MILLIS);
      }
    }
  };

  public Blinker(Runnable tick)
  {
    this.tick = tick;
  }

  /** Starts ticking; a second start while running changes nothing. */
  public void start()
  {
    if (!this.running)
    {
      this.running = true;
      this.handler.post(this.loop);
    }
  }

  public void stop()
  {
    this.running = false;
    this.handler.removeCallbacks(this.loop);
  }
}
