/*
 * Reads colours from theme attributes and derives contrasting icon colours from a background.
 * resolveBackgroundColor gets the toolbar colour, getForegroundColor picks black or white to stand
 * on it, and getInactiveColor blends that colour halfway towards the background.
 */
package com.selratia.alisan;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the theme: an attribute's value, and the toolbar theme's background with the
 * active and inactive colours of icons drawn on it.
 */
public final class ThemeAttributes
{
  private ThemeAttributes()
  {
  }

  /** The resource id an attribute of the context's theme points at; 0 when it is not set. */
  public static int resolveResourceId(final Context context, final int attr)
  {
    final TypedValue value = new TypedValue();
    // resolveRefs set to true follows attribute references to the final value; resourceId is 0
    // when that value is a literal.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The colour of an attribute of the context's theme; 0 when it is not set. */
  public static int resolveColor(final Context context, final int attr)
  {
    final TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true))
    {
      return 0;
    }
    // A colour resource is read through ContextCompat, which gives a state list's default colour;
    // a literal colour is already in data.
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }

  /** The background colour (colorPrimary) of the given theme applied over the context's theme. */
  public static int resolveBackgroundColor(final Context context, final int themeResId)
  {
    // The wrapper layers themeResId over the context's theme, so only the attributes it sets
    // differ.
    return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
  }

  /** Black on a light background, white on a dark one. */
  public static int getForegroundColor(final int background)
  {
    // Weights of 299, 587 and 114 per mille for red, green and blue. Pure red gives 299*255/1000 =
    // 76, so white; pure yellow gives 886*255/1000 = 225, so black.
    final int luminance = (299 * Color.red(background) + 587 * Color.green(background)
      + 114 * Color.blue(background)) / 1000;
    return luminance > 127 ? Color.BLACK : Color.WHITE;
  }

  /** The active colour dimmed half-way towards the background. */
  public static int getInactiveColor(final int background, final int active)
  {
    // Each channel is the integer mean, rounded down, and the result is opaque; black on white
    // gives (0+255)/2 = 127, a mid grey.
    return Color.rgb((Color.red(background) + Color.red(active)) / 2,
      (Color.green(background) + Color.green(active)) / 2,
      (Color.blue(background) + Color.blue(active)) / 2);
  }
}
