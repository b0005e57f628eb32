package com.selratia.alisan;

import org.robolectric.annotation.Config;

/**
 * The six jobs of the screen Audio573131, with Android's managed dialogs, so the track info
 * dialog that turning the device keeps is the one the screen shows again.
 */
@Config(shadows = ServiceHost.ManagedDialogs.class)
public class Audio573131Test extends ScreenJobs<Audio573131>
{
  public Audio573131Test()
  {
    super(Audio573131.class, "31");
  }
}
