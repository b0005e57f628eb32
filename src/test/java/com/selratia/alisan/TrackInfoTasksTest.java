/*
 * Runs MetadataFetchTask, AssetMetadataTask and CacheFetchTask against a LocalMediaServer that is
 * started fresh on a free port for each test. Both listeners append to one list, so its order is
 * the order of the callbacks: a LoadResult or a "url code" string for status fetches, and a
 * TrackInfo or null for tag reads. Tags come from ShadowMediaMetadataRetriever entries registered
 * beforehand under the source each task hands the retriever. run and finish pump the paused main
 * looper until the task is FINISHED, so every assertion sees all its callbacks.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty list.
   */
  private final List<Object> delivered = new ArrayList<>();
  private final MetadataFetchTask.ResultListener statusListener =
      new MetadataFetchTask.ResultListener()
  {
    @Override
    public void onResult(final LoadResult result)
    {
      delivered.add(result);
    }

    @Override
    public void onError(final String url, final int code)
    {
      delivered.add(url + " " + code);
    }
  };
  private final TrackInfoListener tagListener = info -> delivered.add(info);
  private LocalMediaServer server;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, so URLs must come from server.url rather than
    // DEFAULT_PORT.
    server = new LocalMediaServer(0, new File("stubs/media")).start();
  }

  @After
  public void stopServer()
  {
    server.close();
  }

  /** Runs the task as a screen does and lets its result reach the (paused) main looper. */
  @SafeVarargs
  private final <P> void run(final AsyncTask<P, ?, ?> task, final P... params) throws Exception
  {
    task.execute(params);
    finish(task);
  }

  private static void finish(final AsyncTask<?, ?, ?> task) throws Exception
  {
    // A task's status turns FINISHED only in the main-thread step that runs onPostExecute or
    // onCancelled, so the looper is idled each round. The 10 ms sleeps give the background thread
    // time and cap the wait near 10 seconds, after which assertSame fails.
    for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertSame(AsyncTask.Status.FINISHED, task.getStatus());
  }

  @Test
  public void liveStreamStatusIsFetchedAndParsed() throws Exception
  {
    // The title holds a comma yet comes back whole: 12, 1, 30, 100, 10 and 128 fill the six
    // numbers, and "Artist, Band - Song" stays one title.
    server.setStatus("12,1,30,100,10,128,Artist, Band - Song");
    run(new MetadataFetchTask(statusListener), server.url("/stream"));

    assertEquals(1, delivered.size());
    final LoadResult status = (LoadResult) delivered.get(0);
    assertEquals(12, status.currentListeners);
    assertEquals(1, status.status);
    assertEquals(30, status.peakListeners);
    assertEquals(100, status.maxListeners);
    assertEquals(10, status.uniqueListeners);
    assertEquals(128, status.bitrate);
    assertEquals("Artist, Band - Song", status.getSongTitle());
  }

  @Test
  public void missingMalformedOrUnreachablePageReachesErrorThenEmptyStatus() throws Exception
  {
    final String stream = server.url("/stream");
    // Each of the four runs delivers two entries, an error and then LoadResult.empty(). No status
    // page (a 404) and a closed port both give -1; a non-numeric field and a page with no numbers
    // both give -3.
    server.setStatus(null);
    run(new MetadataFetchTask(statusListener), stream);
    server.setStatus("12,1,thirty,100,10,128,Song");
    run(new MetadataFetchTask(statusListener), stream);
    server.setStatus("Server is down");
    run(new MetadataFetchTask(statusListener), stream);
    final int closedPort;
    // Binding and then closing a socket yields a port that nothing listens on, for the unreachable
    // case.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closedPort = socket.getLocalPort();
    }
    final String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
    run(new MetadataFetchTask(statusListener), unreachable);

    assertEquals(8, delivered.size());
    assertEquals(stream + " -1", delivered.get(0));
    assertEquals(stream + " -3", delivered.get(2));
    assertEquals(stream + " -3", delivered.get(4));
    assertEquals(unreachable + " -1", delivered.get(6));
    for (int i = 1; i < 8; i += 2)
    {
      // assertSame shows that every empty status is one shared instance.
      assertSame(LoadResult.empty(), delivered.get(i));
    }
  }

  @Test
  public void tagsOfAssetAndRemoteFileComeBackAsTrackInfo() throws Exception
  {
    // An asset lies inside the APK, so its descriptor starts past the file's first byte.
    final File file = new File("stubs/media/stream.wav");
    final AssetFileDescriptor asset = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 44,
        file.length() - 44);
    // The shadow keys metadata by data source, so this must match the descriptor, offset and
    // length that reach the retriever from AssetMetadataTask.
    final DataSource assetSource =
        DataSource.toDataSource(asset.getFileDescriptor(), 44, file.length() - 44);
    final int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
    final String[] values = {"Band", "Tones", "2001"};
    for (int i = 0; i < keys.length; i++)
    {
      ShadowMediaMetadataRetriever.addMetadata(assetSource, keys[i], values[i]);
    }
    final String remote = server.url("/media/remote.wav");
    // Only the artist is registered here; the missing album and year come back as empty strings,
    // giving "Singer||" rather than "null" text.
    ShadowMediaMetadataRetriever.addMetadata(remote, keys[0], "Singer");
    final String untagged = server.url("/media/untagged.wav");
    final String unreadable = server.url("/media/unreadable.txt");
    // Setting this source throws, and CacheFetchTask then delivers null instead of a TrackInfo.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable, new HashMap<>()),
        new IllegalArgumentException());

    run(new AssetMetadataTask(tagListener), asset);
    run(new CacheFetchTask(tagListener), remote);
    run(new CacheFetchTask(tagListener), untagged);
    run(new CacheFetchTask(tagListener), unreadable);

    assertEquals("Band|Tones|2001", tags(delivered.get(0)));
    assertEquals("Singer||", tags(delivered.get(1)));
    assertEquals("||", tags(delivered.get(2)));
    assertNull(delivered.get(3));
  }

  private static String tags(final Object delivered)
  {
    final TrackInfo info = (TrackInfo) delivered;
    return info.artist + "|" + info.album + "|" + info.year;
  }

  @Test
  public void taskCancelledBeforeItFinishesDeliversNothing() throws Exception
  {
    final MetadataFetchTask task = new MetadataFetchTask(statusListener);
    // The cancel is made through the CancellableTask interface. Even after finish idles the
    // looper, neither onResult nor onError may have run.
    final CancellableTask pending = task;
    task.execute(server.url("/stream"));
    assertTrue(pending.cancel(true));
    finish(task);
    assertTrue(delivered.isEmpty());
  }
}
