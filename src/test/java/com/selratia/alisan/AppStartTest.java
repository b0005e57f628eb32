/*
 * Checks that starting the application records an install date and a launch count in the AppRate
 * preference file. A second start must keep that date and raise the count.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
  @Test
  public void firstStartStoresInstallDateAndCountsLaunches() throws Exception
  {
    // A device runs one application a process; here every test has its own, and AppRate's
    // instance outlives them, so this test's application starts afresh.
    final Field singleton = AppRate.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    // onCreate is called by hand below, so the test controls how many starts the preference file
    // sees.
    final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs =
      app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    // An emptied file makes the first onCreate look like a fresh install, so the date is new and
    // the count is 1.
    prefs.edit().clear().commit();
    app.onCreate();
    final long installDate = prefs.getLong("android_rate_install_date", 0L);
    assertNotEquals(0L, installDate);
    assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

    // A second start must leave the stored date as it was and count up to 2.
    app.onCreate();
    assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
    assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
  }
}
