/*
 * Turns a millisecond position into display text, dropping leftover milliseconds and showing
 * negative input as zero.
 */
package com.selratia.alisan;

import java.util.Locale;

/**
 * Formats a track time in milliseconds, as MediaPlayer gives it, as m:ss, or h:mm:ss from one
 * hour on.
 */
public final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  public static String format(int millis)
  {
    // 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05; 59999 gives 0:59.
    final int totalSeconds = Math.max(millis, 0) / 1000;
    final int hours = totalSeconds / 3600;
    final int minutes = (totalSeconds / 60) % 60;
    final int seconds = totalSeconds % 60;
    if (hours > 0)
    {
      // Locale.US keeps ASCII digits whatever the device locale.
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
