/*
 * Points ScreenJobs at the screen class Audio573134 with the string "34".
 */
package com.selratia.alisan;

/** The six jobs of the screen Audio573134. */
public class Audio573134Test extends ScreenJobs<Audio573134>
{
  public Audio573134Test()
  {
    super(Audio573134.class, "34");
  }
}
