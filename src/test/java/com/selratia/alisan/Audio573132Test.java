package com.selratia.alisan;

import org.robolectric.annotation.Config;

/**
 * The six jobs of the screen Audio573132, with Android's managed dialogs, so the track info
 * dialog that turning the device keeps is the one the screen shows again.
 */
@Config(shadows = ServiceHost.ManagedDialogs.class)
public class Audio573132Test extends ScreenJobs<Audio573132>
{
  public Audio573132Test()
  {
    super(Audio573132.class, "32");
  }
}
