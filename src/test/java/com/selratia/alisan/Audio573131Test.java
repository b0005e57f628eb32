package com.selratia.alisan;

/** The six jobs of an audio screen, run from Audio573131. */
public class Audio573131Test extends AudioScreenJobs<Audio573131>
{
  public Audio573131Test()
  {
    super(Audio573131.class, "573131");
  }
}
