package com.selratia.alisan;

import org.robolectric.annotation.Config;

/**
 * The six jobs of the screen Audio573128, with Android's managed dialogs, so the track info
 * dialog that turning the device keeps is the one the screen shows again.
 */
@Config(shadows = ServiceHost.ManagedDialogs.class)
public class Audio573128Test extends ScreenJobs<Audio573128>
{
  public Audio573128Test()
  {
    super(Audio573128.class, "28");
  }
}
