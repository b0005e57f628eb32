package com.selratia.alisan;

import android.content.Context;

/**
 * The application's name, as shown when there is no track to share.
 */
public final class AppUtils
{
  private AppUtils()
  {
  }

  /** The string resource of the application's label, 0 when the label is not a resource. */
  public static int getAppNameResId(final Context context)
  {
    return context.getApplicationInfo().labelRes;
  }

  /** The application's name from its label resource, or the label itself when that is 0. */
  public static String getAppName(final Context context, final int resId)
  {
    if (resId != 0)
    {
      return context.getString(resId);
    }
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
