package com.selratia.alisan;

/** The six jobs of an audio screen, run from Audio573132. */
public class Audio573132Test extends AudioScreenJobs<Audio573132>
{
  public Audio573132Test()
  {
    super(Audio573132.class, "573132");
  }
}
