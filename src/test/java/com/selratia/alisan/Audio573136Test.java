package com.selratia.alisan;

/** The six jobs of the screen Audio573136. */
public class Audio573136Test extends ScreenJobs<Audio573136>
{
  public Audio573136Test()
  {
    super(Audio573136.class, "36");
  }
}
