/*
 * Points ScreenJobs at the screen class Audio573133 with the string "33".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573133. */
public class Audio573133Test extends ScreenJobs<Audio573133>
{
  public Audio573133Test()
  {
    super(Audio573133.class, "33");
  }
}
