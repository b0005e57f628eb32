/*
 * Hands out PendingIntent request codes from one process-wide atomic counter, so callers on any
 * thread get distinct codes.
 */
package com.selratia.alisan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call returns a code no earlier call returned, so a
 * PendingIntent never reuses an earlier one whose intent differs only in its extras.
 */
public final class PendingIntentIds
{
  /**
   * Shared by all callers; incrementAndGet makes the first code 1001, then 1002, and so on.
   */
  private static final AtomicInteger LAST_ID = new AtomicInteger(1000);

  private PendingIntentIds()
  {
  }

  public static int next()
  {
    return LAST_ID.incrementAndGet();
  }
}
