/*
 * Does app-wide setup. onCreate stores the resources and application context in static fields,
 * initializes AdManager, and configures and starts the rate prompt. attachBaseContext installs
 * MultiDex before onCreate runs. getAppContext returns null until onCreate has run.
 */
package com.selratia.alisan;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication
{
  private static Resources resources = null;
  private static Context appContext = null;

  public static Context getAppContext()
  {
    return appContext;
  }

  /**
   * With clear true the session is cleared; otherwise it is started with appContext, which is
   * still null if this runs before onCreate.
   */
  static void init(boolean clear)
  {
    if (clear)
    {
      AppSession.clear();
    } else
    {
      AppSession.start(appContext);
    }
  }

  @Override
  protected void attachBaseContext(final Context base)
  {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    resources = getResources();
    appContext = getApplicationContext();

    AdManager.initialize(this);

    final AppRate appRate = AppRate.with(this);
    appRate.setInstallDays(1);
    appRate.setLaunchTimes(0);
    appRate.setRemindInterval(1);
    appRate.setMessage(R.string.rate_popup_text);

    // Remembers the install date on the first launch, and counts every launch, the first
    // included.
    appRate.monitor();
  }
}
