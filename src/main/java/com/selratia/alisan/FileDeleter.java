/*
 * Runs File.delete on the first path on a worker thread and passes its boolean to the callback
 * from onPostExecute.
 */
package com.selratia.alisan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then tells its callback on the main thread whether it did.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleter(final DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths)
  {
    // False when the file is missing or cannot be removed; only paths[0] is used.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean result)
  {
    callback.onDeleted(result);
  }
}
