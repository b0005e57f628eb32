package com.selratia.alisan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

import rate.popup.core.RatePreferences;
import rate.popup.core.RatePrompt;

public class AndromoApplication extends AirBopApplication
{
  private static Resources resources = null;
  private static Context appContext = null;

  public static Context getAppContext()
  {
    return appContext;
  }

  /**
   * Ends the session when clear is true, otherwise starts one with appContext. appContext is still
   * null if this runs before onCreate.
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
    // MultiDex is installed here, before onCreate, so that classes in secondary dex files can be
    // loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // These statics are only set in onCreate, so getAppContext returns null before that.
    resources = getResources();
    appContext = getApplicationContext();

    AdManager.initialize(this);

    final RatePrompt ratePrompt = RatePrompt.getInstance(this);
    ratePrompt.minInstallDays = 1;
    ratePrompt.minLaunchTimes = 0;
    ratePrompt.remindInterval = 1;
    ratePrompt.options.messageTextId = R.string.rate_popup_text;

    // Remember the install date on the first launch
    if (ratePrompt.context.getSharedPreferences("android_rate_pref_file", 0)
      .getLong("android_rate_install_date", 0L) == 0L)
    {
      final SharedPreferences.Editor installEditor = RatePreferences.getEditor(ratePrompt.context);
      installEditor.putLong("android_rate_install_date", new Date().getTime());
      installEditor.apply();
    }

    // Count this launch
    final Context rateContext = ratePrompt.context;
    // Every onCreate adds one to the stored count, the first launch included.
    final int launchTimes = RatePreferences.getLaunchTimes(ratePrompt.context) + 1;
    final SharedPreferences.Editor launchEditor = RatePreferences.getEditor(rateContext);
    launchEditor.putInt("android_rate_launch_times", launchTimes);
    launchEditor.apply();
  }
}
