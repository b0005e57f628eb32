package rate.popup.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the rate-this-app library's preference helper: the launch count and install
 * date are kept in the preferences file "android_rate_pref_file".
 */
public final class RatePreferences
{
  static final String PREF_FILE = "android_rate_pref_file";
  static final String LAUNCH_TIMES = "android_rate_launch_times";

  private RatePreferences()
  {
  }

  private static SharedPreferences getPreferences(Context context)
  {
    return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
  }

  public static SharedPreferences.Editor getEditor(Context context)
  {
    return getPreferences(context).edit();
  }

  public static int getLaunchTimes(Context context)
  {
    return getPreferences(context).getInt(LAUNCH_TIMES, 0);
  }
}
