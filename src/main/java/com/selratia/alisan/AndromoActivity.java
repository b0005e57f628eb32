package com.selratia.alisan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. onCreate sets the content view through the subclass's
 * setContentView() and readies the action bar; once the screen is up the toolbar colour is handed
 * to onToolbarSwatchReady and onDelayedAdLoad is called once.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      if (!isToolbarEnabled())
      {
        actionBar.hide();
      }
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The subclass has built its views in onCreate, so the swatch and the ad can reach them now.
    if (isToolbarEnabled())
    {
      onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), -1);
    }
    getWindow().getDecorView().post(new Runnable()
    {
      @Override
      public void run()
      {
        if (!isFinishing())
        {
          onDelayedAdLoad();
        }
      }
    });
  }

  /**
   * Up goes back to the parent screen when one is reachable.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    if (item.getItemId() == android.R.id.home && isParentReachable())
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Completes the subclass's onCreateOptionsMenu(Menu) after it has inflated its items; true shows
   * the menu. The flag is false at every call.
   */
  protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                        final boolean flag)
  {
    return true;
  }

  /**
   * Called once, after the screen is up. Subclasses call super, then load their ad.
   */
  public void onDelayedAdLoad()
  {
  }

  /**
   * Sets the action bar title.
   */
  protected void setToolbarTitle(final int stringResId)
  {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setTitle(stringResId);
    }
  }

  /** Sets the screen's layout with setContentView(int). */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /** The class names of the screens this one may go up to. */
  protected abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * The toolbar's colours are known. A colour of -1 means none: the background is left alone and
   * the text colour is taken from the toolbar theme.
   */
  protected abstract void onToolbarSwatchReady(int color, int textColor);

  /**
   * Tells whether a screen can navigate up to a parent screen.
   */
  public static class ParentChecker
  {
    /**
     * True when the activity names a parent screen class that exists. The style names the
     * navigation style ("material").
     */
    public boolean isReachable(final Activity activity, final String style)
    {
      if (activity instanceof AndromoActivity)
      {
        for (final String name : ((AndromoActivity) activity).getParentClassNamesArray())
        {
          try
          {
            Class.forName(name);
            return true;
          }
          catch (final ClassNotFoundException e)
          {
            // Not a class of this app: not a parent.
          }
        }
      }
      return false;
    }
  }
}
