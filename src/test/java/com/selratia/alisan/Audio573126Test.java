/*
 * Points ScreenJobs at the screen class Audio573126 with the string "26".
 */
package com.selratia.alisan;

/**
 * The six jobs of the screen Audio573126.
 */
public class Audio573126Test extends ScreenJobs<Audio573126>
{
  public Audio573126Test()
  {
    super(Audio573126.class, "26");
  }
}
