/*
 * Points ScreenJobs at the screen class Audio573132 with the string "32".
 */
package com.selratia.alisan;

/**
 * The six jobs of the screen Audio573132.
 */
public class Audio573132Test extends ScreenJobs<Audio573132>
{
  public Audio573132Test()
  {
    super(Audio573132.class, "32");
  }
}
