package rate.popup.core;

import android.content.Context;

/**
 * Replacement for the rate-this-app library's prompt: only the members the app uses. Its values
 * live in the preferences file that RatePreferences names; nothing shows the prompt.
 */
public final class RatePrompt
{
  private static RatePrompt instance;

  public final Context context;
  public final Options options = new Options();
  public int minInstallDays;
  public int minLaunchTimes;
  public int remindInterval;

  private RatePrompt(Context context)
  {
    this.context = context;
  }

  /** One prompt per application: a new application gets its own. */
  public static synchronized RatePrompt getInstance(Context context)
  {
    final Context appContext = context.getApplicationContext();
    if (instance == null || instance.context != appContext)
    {
      instance = new RatePrompt(appContext);
    }
    return instance;
  }

  public static final class Options
  {
    public int messageTextId;
  }
}
