package com.selratia.alisan;

import android.content.Context;

/**
 * The app's session: started with the application context, ended by clear.
 */
final class AppSession
{
  private static Context context;

  private AppSession()
  {
  }

  static void start(Context appContext)
  {
    context = appContext;
  }

  static void clear()
  {
    context = null;
  }
}
