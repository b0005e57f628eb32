package com.selratia.alisan;

/** The six jobs of an audio screen, run from Audio573128. */
public class Audio573128Test extends AudioScreenJobs<Audio573128>
{
  public Audio573128Test()
  {
    super(Audio573128.class, "573128");
  }
}
