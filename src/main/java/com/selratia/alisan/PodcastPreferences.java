/*
 * Returns fixed settings; getPlayerType gives STREAM whatever the context holds.
 */
package com.selratia.alisan;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /** The player type to use; STREAM is the only one the app has. */
  public static PlayerType getPlayerType(Context context)
  {
    return PlayerType.STREAM;
  }
}
