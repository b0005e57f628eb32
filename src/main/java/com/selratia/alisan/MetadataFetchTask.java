/*
 * doInBackground fetches the status page, strips its tags and parses the fields. On failure it
 * stores the URL and an error code in fields that onPostExecute reads on the main thread, because
 * the AsyncTask result carries only the LoadResult. A null result is the failure signal between
 * the two methods.
 */
package com.selratia.alisan;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream from the SHOUTcast status page (/7.html) on the stream's host:
 * one line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle", wrapped in a little HTML. Executed with the stream's URL.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, LoadResult> implements CancellableTask
{
  /** Receives the result on the main thread. */
  interface ResultListener
  {
    void onResult(LoadResult result);

    /**
     * The status could not be had: url is the stream's URL the task was given, code is -1 when
     * the page could not be fetched, -3 when it could not be read. onResult(LoadResult.empty())
     * follows.
     */
    void onError(String url, int code);
  }

  /** The page could not be fetched: a bad URL, no connection, or an HTTP error. */
  static final int ERROR_UNREACHABLE = -1;
  /** The page was fetched but does not hold the seven status fields. */
  static final int ERROR_UNREADABLE = -3;
  private static final int TIMEOUT_MILLIS = 15000;

  private final ResultListener listener;
  private String url;
  private int error;

  MetadataFetchTask(final ResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected LoadResult doInBackground(final String... urls)
  {
    url = urls[0];
    final String page;
    try
    {
      page = readStatusPage(url);
    }
    catch (IOException e)
    {
      error = ERROR_UNREACHABLE;
      return null;
    }
    // Splitting at most seven ways keeps commas in the song title. For example,
    // "<body>5,1,10,100,4,128,Artist, Song</body>" gives the numbers 5, 1, 10, 100, 4 and 128 and
    // the title "Artist, Song".
    final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    try
    {
      if (fields.length == 7)
      {
        final int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++)
        {
          // A non-numeric or empty field throws and ends parsing.
          numbers[i] = Integer.parseInt(fields[i].trim());
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
            numbers[5], fields[6].trim());
      }
    }
    catch (NumberFormatException e)
    {
      // falls through to the error below
    }
    // Also reached when fewer than seven fields are found.
    error = ERROR_UNREADABLE;
    return null;
  }

  @Override
  protected void onPostExecute(final LoadResult result)
  {
    if (result != null)
    {
      listener.onResult(result);
      return;
    }
    // The error comes first, so the screen has noted the bad URL when it shows the empty status.
    listener.onError(url, error);
    listener.onResult(LoadResult.empty());
  }

  private static String readStatusPage(final String streamUrl) throws IOException
  {
    final HttpURLConnection connection =
        (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
    // SHOUTcast serves the page, not the stream, only to a browser's user agent.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    // getInputStream throws IOException on an HTTP error status, which doInBackground reports as
    // ERROR_UNREACHABLE.
    try (InputStream in = connection.getInputStream())
    {
      final ByteArrayOutputStream page = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        page.write(buffer, 0, count);
      }
      // Decoded as UTF-8 whatever charset the server declares.
      return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }
    finally
    {
      connection.disconnect();
    }
  }
}
