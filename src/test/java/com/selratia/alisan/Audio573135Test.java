/*
 * Points ScreenJobs at the screen class Audio573135 with the string "35".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573135. */
public class Audio573135Test extends ScreenJobs<Audio573135>
{
  public Audio573135Test()
  {
    super(Audio573135.class, "35");
  }
}
