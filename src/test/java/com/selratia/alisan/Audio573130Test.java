/*
 * Points ScreenJobs at the screen class Audio573130 with the string "30".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573130. */
public class Audio573130Test extends ScreenJobs<Audio573130>
{
  public Audio573130Test()
  {
    super(Audio573130.class, "30");
  }
}
