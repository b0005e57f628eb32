package com.selratia.alisan;

import android.content.Context;

/**
 * The app's session: AndromoApplication.init starts it with the application context and ends it
 * with clear. Nothing in the app reads a session, so neither keeps anything; the application
 * context stays with AndromoApplication.getAppContext().
 */
final class AppSession
{
  private AppSession()
  {
  }

  static void start(Context appContext)
  {
  }

  static void clear()
  {
  }
}
