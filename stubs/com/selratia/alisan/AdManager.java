package com.selratia.alisan;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Ads are an outside service: this shows no ad, and lets the app's
 * calls run.
 */
public final class AdManager
{
  private AdManager()
  {
  }

  public static void initialize(Context context)
  {
  }

  /** The ad layout may be absent from the screen's layout, so it may be null. */
  public static void loadContentAd(Activity activity, LinearLayout adLayout)
  {
  }

  public static void refresh()
  {
  }
}
