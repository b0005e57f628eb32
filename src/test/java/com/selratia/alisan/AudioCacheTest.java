/*
 * Drives AudioCacheService with intents under Robolectric, while a LocalMediaServer serves a
 * generated track from a temporary folder. A local-broadcast receiver collects the service's
 * results in received, and await claims them one at a time. While it waits, until keeps replaying
 * every service start the shadow application recorded onto one controller per class, and idling
 * the main looper. Starts of services outside the cache side, such as the PLAY a finished download
 * fires, are kept unrun in otherStarts. Every controller made is kept in running, so tearDown can
 * destroy it along with the server and the receiver.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The cache service's jobs, started by the intents the screens send. The services it starts are
 * run as Android runs them: one instance per class, fed the intents in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * Prefix of the requests the cache service accepts; action() appends the name, e.g. ACTION +
   * "DOWNLOAD".
   */
  private static final String ACTION = "com.selratia.alisan.AudioCache.action.";
  /**
   * Prefix of the result broadcasts; await takes only the suffix, as in BROADCAST + "DOWNLOADED".
   */
  private static final String BROADCAST = "com.selratia.alisan.AudioCache.broadcast.";
  /**
   * Extras share this prefix, e.g. EXTRA + "FROM_URI" for the track's address and EXTRA +
   * "TO_PATH" for where the file landed.
   */
  private static final String EXTRA = "com.selratia.alisan.extra.";

  /**
   * Holds remote1.wav, the file the server hands out; JUnit deletes the folder after each test.
   */
  @Rule
  public final TemporaryFolder media = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Controllers to destroy in tearDown. Those started by the code are keyed by class name;
   * cacheService uses "cache" plus the current size, e.g. "cache0" first, so several cache
   * instances in one test never overwrite each other.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Broadcasts heard and not yet claimed; await removes the one it returns, so each wait needs a
   * fresh broadcast.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * Starts of services other than the four cache-side classes; they are never run, only checked,
   * e.g. the PLAY a download fires.
   */
  private final List<Intent> otherStarts = new ArrayList<>();
  /**
   * The download notification as it stood at the last PROGRESS broadcast; null until one arrives.
   */
  private Notification progressNotification;
  private LocalMediaServer server;
  /**
   * The track's bytes, filled in setUp; its length of 100000 is also the progress maximum checked
   * after a download.
   */
  private final byte[] track = new byte[100000];

  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      received.add(intent);
      // The cache service got this PROGRESS first: its notification is up now.
      if (intent.getAction().endsWith("PROGRESS"))
      {
        // Each later PROGRESS overwrites this with the notification found under the fixed id.
        progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
          .getNotification(R.id.audio_download_notification);
      }
    }
  };

  @Before
  public void setUp() throws Exception
  {
    // Byte i holds the low 8 bits of i * 31, e.g. byte 9 is 279 → 23. A download that drops or
    // reorders bytes then fails the array comparison.
    for (int i = 0; i < track.length; i++)
    {
      track[i] = (byte) (i * 31);
    }
    Files.write(new File(media.getRoot(), "remote1.wav").toPath(), track);
    // Serves the folder's files; the tests build addresses with server.url.
    server = new LocalMediaServer(0, media.getRoot()).start();
    // Along with the cache's own results, the downloader's PROGRESS is heard, so the receiver can
    // copy the notification.
    final IntentFilter filter = new IntentFilter("com.selratia.alisan.FileDownloader.broadcast.PROGRESS");
    for (final String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
    {
      filter.addAction(BROADCAST + event);
    }
    // A filter must hold every category an intent carries; without DEFAULT, broadcasts carrying it
    // would not match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /**
   * The broadcast manager outlives the test, so everything registered with it is taken off.
   */
  @After
  public void tearDown()
  {
    server.close();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (final ServiceController<? extends Service> controller : running.values())
    {
      controller.destroy();
    }
  }

  /**
   * Builds and creates a fresh cache service and records it for tearDown; the test feeds it
   * intents itself, unlike the services runStartedServices starts.
   */
  private ServiceController<AudioCacheService> cacheService()
  {
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    running.put("cache" + running.size(), controller);
    return controller;
  }

  /**
   * A cache request named name with the track address in FROM_URI, e.g. action("DELETE", uri).
   */
  private static Intent action(final String name, final String uri)
  {
    return new Intent(ACTION + name).putExtra(EXTRA + "FROM_URI", uri);
  }

  /**
   * Starts, on their one instance per class, the services the code started.
   */
  @SuppressWarnings("unchecked")
  private void runStartedServices() throws ClassNotFoundException
  {
    // Each poll removes one start from the shadow application's queue, so the loop ends once the
    // queue is empty.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
    {
      // An intent with no component gets the empty name, fails the match below and is set aside.
      final String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
      // The regex must match the whole name, so only a class whose simple name after the last dot
      // is one of these four is run.
      if (!name.matches(".*\\.(FileDownloader|AudioCacheLoader|AudioCacheSaver|AudioCacheUpdater)"))
      {
        otherStarts.add(intent);
        continue;
      }
      // Keyed by class name, so a second start of a class reaches the instance that handled the
      // first, with whatever state it kept.
      ServiceController<? extends Service> controller = running.get(name);
      if (controller == null)
      {
        // The first start builds the service with its intent and creates it; the unchecked cast
        // relies on the name having matched a service class above.
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        running.put(name, controller);
      }
      // Every start goes through onStartCommand with flags 0 and start id 1.
      controller.withIntent(intent).startCommand(0, 1);
    }
  }

  /**
   * Runs the started services and the main looper until the condition holds.
   */
  private void until(final String what, final BooleanSupplier condition) throws Exception
  {
    // Up to 1000 rounds with a 10 ms sleep each, so a condition gets at least ten seconds before
    // the test fails with the given message.
    for (int i = 0; i < 1000; i++)
    {
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      // Idling the looper may start new services, so they are run again before the condition is
      // checked.
      runStartedServices();
      if (condition.getAsBoolean())
      {
        return;
      }
      // The pause gives work outside the main looper time to move on before the next round.
      Thread.sleep(10);
    }
    fail(what);
  }

  /**
   * Waits for the oldest unclaimed broadcast of the named event, removes it from received and
   * returns it.
   */
  private Intent await(final String event) throws Exception
  {
    // A one-element array lets the lambda hand out the intent it found, since a lambda cannot
    // assign a local variable.
    final Intent[] found = new Intent[1];
    until("no " + event + " broadcast", () ->
    {
      for (final Intent intent : received)
      {
        if (intent.getAction().equals(BROADCAST + event))
        {
          // The loop returns right after this removal, so iteration never goes on over the changed
          // list, and the claimed broadcast cannot satisfy a later await.
          received.remove(intent);
          found[0] = intent;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /**
   * Sends the request straight to the given instance and returns the path from the next
   * DOWNLOADED; each test runs one download at a time, so the path is this request's.
   */
  private String download(final ServiceController<AudioCacheService> cache, final Intent request) throws Exception
  {
    cache.withIntent(request).startCommand(0, 1);
    return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
  }

  /**
   * A download with AUTOPLAY lands in the cache's audio folder byte for byte and is recorded as
   * downloaded. It shows a progress notification sized to the track and fires the given PLAY
   * exactly once. A second request for the cached track then leaves foreground mode.
   */
  @Test
  public void downloadLandsTheFileRecordsItAndPlays() throws Exception
  {
    final ServiceController<AudioCacheService> cache = cacheService();
    final String uri = server.url("/media/remote1.wav");
    // The PLAY pending intent the cache should fire once the file is in. AudioService is not one
    // of the four classes run here, so its start is kept in otherStarts.
    final PendingIntent play = PendingIntent.getService(app, 7,
      new Intent("com.selratia.alisan.audio.action.PLAY").setClassName(app, "com.selratia.alisan.AudioService"),
      PendingIntent.FLAG_IMMUTABLE);

    final String path = download(cache, action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
      .putExtra(EXTRA + "AUTOPLAY_INTENT", play));

    final File file = new File(path);
    assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
    assertArrayEquals(track, Files.readAllBytes(file.toPath()));
    final CacheItem item = cache.get().getCacheItem(uri);
    assertTrue(item.downloaded);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertEquals(path, cache.get().getCachedPath(item.fileName));
    assertNotNull("progress notification", progressNotification);
    // The maximum equals the 100000-byte track length, so progress is counted in bytes.
    assertEquals(track.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    // A single other start shows that the PLAY fired once and that nothing else outside the cache
    // side was started.
    assertEquals(1, otherStarts.size());
    assertEquals("com.selratia.alisan.audio.action.PLAY", otherStarts.get(0).getAction());
    // Asked again, the cached track starts no download and leaves no notification up.
    cache.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
    assertTrue(shadowOf(cache.get()).isForegroundStopped());
  }

  /**
   * Two failures each end in an ERROR naming a file, an ERROR state and no cached entry: an
   * address whose server has closed, and a file the live server lacks.
   */
  @Test
  public void failedDownloadsBroadcastError() throws Exception
  {
    final ServiceController<AudioCacheService> cache = cacheService();
    // A second server is started only to get an address, then closed, so its URL has nothing
    // behind it.
    final LocalMediaServer gone = new LocalMediaServer(0, media.getRoot()).start();
    final String unreachable = gone.url("/media/remote1.wav");
    gone.close();
    for (final String uri : new String[] {unreachable, server.url("/media/missing.wav")})
    {
      cache.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
      // Each pass claims its own ERROR, so the second address cannot pass on the first one's
      // broadcast.
      assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
      assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
      assertFalse(cache.get().isItemCached(uri));
    }
  }

  /**
   * Deleting a downloaded track removes its file and its entry, and the broadcast names the track.
   */
  @Test
  public void deleteRemovesFileAndRecord() throws Exception
  {
    final ServiceController<AudioCacheService> cache = cacheService();
    final String uri = server.url("/media/remote1.wav");
    final File file = new File(download(cache, action("DOWNLOAD", uri)));

    // DELETED carries the uri back, so listeners can tell which track went.
    cache.withIntent(action("DELETE", uri)).startCommand(0, 1);
    assertEquals(uri, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(file.exists());
    assertFalse(cache.get().isItemCached(uri));
  }

  /**
   * Walks the index through three fresh services. The first saves a download to the shared file.
   * The second preloads a screen's own file into the shared index and saves it. The third loads
   * the shared file back and finds the entry intact.
   */
  @Test
  public void cacheIndexIsSavedAndLoadedBack() throws Exception
  {
    final String shared = "audio_cache.dat";
    final String own = "Audio573126_cache.dat";
    final String uri = server.url("/media/remote1.wav");
    // Sets the static map under the shared name to null, so the service below starts as a new
    // process would, without any earlier index.
    AudioCacheService.registerMap(shared, null);
    // A first run records a download in the shared file and saves it.
    ServiceController<AudioCacheService> cache = cacheService();
    cache.get().setCurrentFile(shared);
    final String path = download(cache, action("DOWNLOAD", uri));
    cache.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 1);
    assertEquals(shared, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    cache.destroy();
    // The index now stands as a screen's own file, which a new process preloads into the shared one.
    AudioCacheService.registerMap(shared, null);
    // Renaming leaves no shared file, so only the preload can supply the entry in the next round.
    assertTrue(app.getFileStreamPath(shared).renameTo(app.getFileStreamPath(own)));
    cache = cacheService();
    cache.get().setCurrentFile(shared);
    cache.get().preloadFile(own);
    // The shared file's own LOADED may come first: wait for the preloaded one.
    while (!own.equals(await("LOADED").getStringExtra(EXTRA + "FILENAME")))
    {
    }
    // Preloading consumes the screen's own file, so the save waits until that file is gone.
    until("own file deleted", () -> !app.getFileStreamPath(own).exists());
    cache.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
    await("SAVED");
    cache.destroy();
    // Loaded back from the shared file.
    AudioCacheService.registerMap(shared, null);
    // Earlier broadcasts are dropped, so the two LOADED waits below see only this instance's
    // results.
    received.clear();
    cache = cacheService();
    cache.get().setCurrentFile(shared);
    // The first LOADED follows setCurrentFile; the explicit LOAD_CACHE below then brings a second.
    await("LOADED");
    cache.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", shared)).startCommand(0, 1);
    await("LOADED");
    final CacheItem item = cache.get().getCacheItem(uri);
    assertTrue(item.downloaded);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    // fileName holds the full path that DOWNLOADED reported, not a bare name.
    assertEquals(path, item.fileName);
  }

  /** A change made while a save runs is saved by the next save of changes. */
  @Test
  public void changeDuringSaveIsSavedNextTime() throws Exception
  {
    AudioCacheService.registerMap("audio_cache.dat", null);
    final ServiceController<AudioCacheService> cache = cacheService();
    cache.get().setCurrentFile("audio_cache.dat");
    final String uri = server.url("/media/remote1.wav");
    download(cache, action("DOWNLOAD", uri));
    cache.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 1);
    // The short pause lets the save begin before the change below arrives.
    Thread.sleep(5);
    cache.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1); // DOWNLOADED -> READY
    await("SAVED");
    // Since the change came mid-save, this save of changes must still send SAVED, or await fails
    // when its time runs out.
    cache.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
    await("SAVED");
  }

  /**
   * The loaded map names old.wav for "u" and the current map names new.wav. Merging deletes
   * old.wav and reports "u", the old path and true once, through the loaded map's listener.
   */
  @Test
  public void mergeDeletesTheCopyThatTheWinningItemNoLongerNames() throws Exception
  {
    final File old = media.newFile("old.wav");
    final List<String> reported = new ArrayList<>();
    // The listener records each report as "uri path success", so the check below compares one
    // string.
    final AudioCacheMap loaded =
      new AudioCacheMap((uri, path, success) -> reported.add(uri + " " + path + " " + success));
    loaded.setPath("u", old.getPath());
    loaded.setDownloaded("u", true);
    // The current map has no listener, so any report must come from the loaded one.
    final AudioCacheMap current = new AudioCacheMap(null);
    current.setPath("u", media.newFile("new.wav").getPath());
    loaded.merge(current);
    assertFalse(old.exists());
    assertEquals(java.util.Collections.singletonList("u " + old.getPath() + " true"), reported);
  }
}
