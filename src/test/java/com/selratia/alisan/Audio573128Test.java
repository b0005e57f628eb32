/*
 * Points ScreenJobs at the screen class Audio573128 with the string "28".
 */
package com.selratia.alisan;

/**
 * The six jobs of the screen Audio573128.
 */
public class Audio573128Test extends ScreenJobs<Audio573128>
{
  public Audio573128Test()
  {
    super(Audio573128.class, "28");
  }
}
