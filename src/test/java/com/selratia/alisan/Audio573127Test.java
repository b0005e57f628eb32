/*
 * Points ScreenJobs at the screen class Audio573127 with the string "27".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573127. */
public class Audio573127Test extends ScreenJobs<Audio573127>
{
  public Audio573127Test()
  {
    super(Audio573127.class, "27");
  }
}
