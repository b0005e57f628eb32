/*
 * Points ScreenJobs at the screen class Audio573131 with the string "31".
 */
package com.selratia.alisan;

/**
 * The six jobs of the screen Audio573131.
 */
public class Audio573131Test extends ScreenJobs<Audio573131>
{
  public Audio573131Test()
  {
    super(Audio573131.class, "31");
  }
}
