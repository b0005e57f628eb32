/*
 * Points ScreenJobs at the screen class Audio573129 with the string "29".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573129. */
public class Audio573129Test extends ScreenJobs<Audio573129>
{
  public Audio573129Test()
  {
    super(Audio573129.class, "29");
  }
}
