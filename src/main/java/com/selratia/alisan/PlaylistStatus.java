/*
 * Groups the outcomes of loading, expanding and saving. Values are stored by name, so renaming one
 * makes valueOf throw on older stored values.
 */
package com.selratia.alisan;

/**
 * The state of a playlist manager's work. Managers store it by name() in their preferences file
 * and send it as the STATUS extra; readers turn it back with valueOf.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
