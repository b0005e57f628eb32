package com.selratia.alisan;

/**
 * A track-info fetch that a screen keeps while its progress dialog shows, so that closing the
 * dialog or the screen can stop it. The fetch tasks are AsyncTasks, whose own cancel fills this.
 */
interface CancellableTask
{
  /** Stops the fetch; a cancelled task delivers nothing to its listener. */
  boolean cancel(boolean mayInterruptIfRunning);
}
