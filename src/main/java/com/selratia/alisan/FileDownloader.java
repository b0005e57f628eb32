/*
 * IntentService handles queued intents one at a time on a worker thread, but onStartCommand sees
 * each intent on the main thread first. That lets a cancel record its time in cancelTimes while a
 * download is still running. onHandleIntent checks the target, rejects non-200 replies and
 * unacceptable MIME types, and copies into the .part file while polling isCancelled. It renames
 * the file last.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the request's extras back.
 * The file is written beside its target and renamed when complete. A CANCEL for a URI stops the
 * downloads of it that were asked for before the cancel.
 */
public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.selratia.alisan.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.selratia.alisan.FileDownloader.broadcast.";
  private static final String EXTRA = "com.selratia.alisan.extra.";

  /** The time of the last cancel of each URI. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // Taken here, not in the queue, so that it reaches the download that is running.
    if (ACTION_CANCEL.equals(intent.getAction()))
    {
      // Written on the main thread and read by the worker, hence the concurrent map. Entries are
      // never removed; a later cancel overwrites the time, and a missing timestamp reads as 0.
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(final String from, final long timestamp)
  {
    final Long cancelTime = cancelTimes.get(from);
    // Cancelled when the cancel's time is at or after the request's. For a request at 1000, a
    // cancel at 1000 or 1200 stops it, while one at 900 does not, so a request made after a cancel
    // still runs.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private Intent broadcast(final String event, final Intent request)
  {
    final Intent intent = new Intent(BROADCAST + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies all request extras, FROM_URI, TO_PATH and TIMESTAMP among them, so receivers can tell
    // which download the event belongs to.
    intent.putExtras(request);
    return intent;
  }

  private void send(final Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(final Intent request)
  {
    // A cancel still reaches the queue through super.onStartCommand; its work is already done
    // there.
    if (ACTION_CANCEL.equals(request.getAction()))
    {
      return;
    }
    final String from = request.getStringExtra(EXTRA + "FROM_URI");
    final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    final long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    final File target = new File(toPath);
    final File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try
    {
      // An existing target counts as downloaded unless OVERWRITE is set, and no connection is
      // opened.
      if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
      {
        send(broadcast("DOWNLOADED", request));
        return;
      }
      connection = (HttpURLConnection) new URL(from).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
      {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        throw new IOException(from + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      final String type = connection.getContentType();
      final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null)
      {
        for (final String mimeType : unacceptable)
        {
          // Prefix match: an entry "text/" rejects "text/html; charset=utf-8".
          if (type.startsWith(mimeType))
          {
            throw new IOException(from + ": unacceptable type " + type);
          }
        }
      }
      send(broadcast("DOWNLOADING", request));
      // -1 when the server sends no length; PROGRESS passes it on unchanged.
      final long total = connection.getContentLength();
      long done = 0;
      long reported = 0;
      final byte[] buffer = new byte[8192];
      final InputStream in = connection.getInputStream();
      final OutputStream out = new FileOutputStream(part);
      try
      {
        for (int count; (count = in.read(buffer)) > 0; )
        {
          // Checked once per buffer; the chunk just read is dropped.
          if (isCancelled(from, timestamp))
          {
            break;
          }
          out.write(buffer, 0, count);
          done += count;
          // Reported every 64 KB.
          if (done - reported >= 65536)
          {
            reported = done;
            send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
          }
        }
      } finally
      {
        out.close();
        in.close();
      }
      // Checked again because a break and the end of the stream both leave the loop; a cancel
      // arriving after the last read also discards the finished file.
      if (isCancelled(from, timestamp))
      {
        part.delete();
        send(broadcast("CANCELLED", request));
        return;
      }
      // A final PROGRESS with the full count, unless the last chunk already reported it.
      if (reported != done)
      {
        send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
      }
      if (!part.renameTo(target))
      {
        throw new IOException(toPath + ": cannot be written");
      }
      send(broadcast("DOWNLOADED", request));
    } catch (IOException e)
    {
      // Reached on HTTP errors, rejected types, I/O failures and a failed rename; any partial file
      // is removed.
      part.delete();
      send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
    } finally
    {
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }
}
