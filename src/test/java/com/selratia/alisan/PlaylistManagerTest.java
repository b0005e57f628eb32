/*
 * Runs the per-screen playlist managers as IntentServices under Robolectric, one intent per run,
 * and checks the broadcasts and the status each reports. A receiver per manager prefix records
 * each broadcast as its name, or as ERROR:STATUS, and run clears that list first, so it returns
 * only one intent's results. The current playlist is static manager state, so it is cleared before
 * and after each test. Expansion tests serve the feed from stubs/media on LocalMediaServer's
 * default port, or hold a bare socket open there to catch the work mid-flight.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's jobs, each started with an intent as the screens send it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Unlike actions, extras name no screen, so every manager reads the same keys, e.g. EXTRA +
   * "FILENAME".
   */
  private static final String EXTRA = "com.selratia.alisan.PlaylistManager.extra.";
  /**
   * The playlist file's name in the app's files folder, read back through getFileStreamPath.
   */
  private static final String FILE = "Audio573126_playlist.json";

  private final Application context = RuntimeEnvironment.getApplication();
  /** The broadcasts received, as "NAME" or "ERROR:STATUS". */
  private final List<String> broadcasts = new ArrayList<String>();
  /**
   * Action and broadcast prefix of the manager under test. listenTo replaces it, so intent() and
   * every receiver's name parsing follow the latest manager.
   */
  private String prefix = "com.selratia.alisan.Audio573126.PlaylistManager.";

  @Before
  public void listen()
  {
    listenTo(prefix);
    // The current playlist is static, so a value left by another test would change what LOAD and
    // EXPAND see.
    Audio573126_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void forget()
  {
    Audio573126_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * Points prefix at a manager and registers a receiver for its five results. Receivers are never
   * unregistered, so each call adds one more for the rest of the test.
   */
  private void listenTo(String managerPrefix)
  {
    prefix = managerPrefix;
    final IntentFilter filter = new IntentFilter();
    for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
    {
      filter.addAction(prefix + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        // All manager prefixes here have the same length, so an older receiver still cuts the
        // right name with the current prefix.
        final String name = intent.getAction().substring(prefix.length() + "broadcast.".length());
        // For ERROR the STATUS extra is kept, giving entries such as ERROR:ERROR_LOADING.
        broadcasts.add("ERROR".equals(name) ? name + ":" + intent.getStringExtra(EXTRA + "STATUS")
            : name);
      }
    }, filter);
  }

  /**
   * An action under the current prefix aimed at Audio573126_PlaylistManager; callers retarget it
   * with setClass for other managers.
   */
  private Intent intent(String action)
  {
    return new Intent(prefix + "action." + action, null, context,
        Audio573126_PlaylistManager.class);
  }

  /**
   * EXPAND with screen 573126's four track arrays and saving afterwards; the all-manager test
   * reuses these arrays for every screen.
   */
  private Intent expandIntent()
  {
    return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573126_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573126_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573126_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573126_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  /** Runs the intent through the manager and returns the broadcasts it sent. */
  private List<String> run(Intent intent)
  {
    return run(Robolectric.buildIntentService(Audio573126_PlaylistManager.class, intent).create());
  }

  /**
   * handleIntent runs onHandleIntent on this thread; idling the main looper then delivers the
   * broadcasts LocalBroadcastManager queued.
   */
  private List<String> run(IntentServiceController<? extends IntentService> manager)
  {
    broadcasts.clear();
    manager.handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    return new ArrayList<String>(broadcasts);
  }

  private static List<String> list(String... names)
  {
    return Arrays.asList(names);
  }

  /**
   * An empty base with the screen's folder, shuffle, repeat-all and owner class; EXPAND fills it,
   * and the tests check the result keeps its id, folder and shuffle mode.
   */
  private Playlist template()
  {
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.path = "Audio573126/playlist_1013161_841869_573126";
    expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    expander.ownerClassName = "com.selratia.alisan.Audio573126";
    return expander.build();
  }

  private PlaylistStatus status()
  {
    return Audio573126_PlaylistManager.getStatus(context);
  }

  /**
   * LOAD reports a missing file, an empty name, a fresh file and a stale one.
   */
  @Test
  public void loadReportsMissingEmptyNameFreshAndStale() throws Exception
  {
    final Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", FILE);
    // No file has been written yet, so the result is NOT_LOADED with status NOT_FOUND.
    assertEquals(list("PLAYLIST_NOT_LOADED"), run(load));
    assertEquals(PlaylistStatus.NOT_FOUND, status());
    // An empty file name is an error, not a missing file.
    assertEquals(list("ERROR:ERROR_LOADING"),
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));

    // Two tracks with index 1 selected, saved through the manager, so the LOAD below reads a file
    // the manager wrote.
    final Playlist saved = new Playlist.PlaylistExpander("id1", "name").addTracks(
        new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""},
        new String[] {"ASSET", "ASSET"}).build();
    saved.setCurrentIndex(1);
    Audio573126_PlaylistManager.setCurrentPlaylist(saved);
    assertEquals(list("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
    // Cleared again, so the LOAD must read the file rather than keep the saved object.
    Audio573126_PlaylistManager.setCurrentPlaylist(null);

    assertEquals(list("PLAYLIST_LOADED"), run(load));
    assertEquals(PlaylistStatus.FRESH, status());
    final Playlist loaded = Audio573126_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.isSamePlaylist(saved));
    // The selected index survives the round trip: the current item is b.wav.
    assertEquals("b.wav", loaded.getCurrentItem().uri);

    // Saved two days ago, the file is stale for the one-day default; a max age of 0 takes it.
    final File file = context.getFileStreamPath(FILE);
    final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    // Moves the saved time back 2 × 86400000 ms, two days.
    json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
    Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    assertEquals(list("PLAYLIST_NOT_LOADED"), run(load));
    assertEquals(PlaylistStatus.STALE, status());
    // putExtra changes load in place, so only this last run carries the max age.
    assertEquals(list("PLAYLIST_LOADED"), run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
  }

  /**
   * EXPAND fills the template from the arrays and replaces the feed with its items, then saves;
   * with no server, it fails instead.
   */
  @Test
  public void expandBuildsFromArraysReplacesFeedWithItemsAndSaves() throws Exception
  {
    final Playlist template = template();
    Audio573126_PlaylistManager.setCurrentPlaylist(template);
    // The feed's episode addresses use this port, as server() shows; the try closes the server
    // before the failing run below.
    try (LocalMediaServer server = new LocalMediaServer(LocalMediaServer.DEFAULT_PORT,
        new File("stubs/media")).start())
    {
      // With SAVE_AFTER_EXPANDING, EXPANDED comes first and SAVED second.
      assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
    }
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(context.getFileStreamPath(FILE).exists());
    final Playlist expanded = Audio573126_PlaylistManager.getCurrentPlaylist();
    assertEquals(template.id, expanded.id);
    assertEquals(template.folder, expanded.folder);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
    // Two assets, the remote file, the live stream, then the feed's two episodes.
    assertEquals(6, expanded.size());
    assertTrue(expanded.getItem(3).trackType.isLiveStream());
    assertEquals(server("/media/podcast/episode2.wav"), expanded.getItem(5).uri);
    assertTrue(expanded.getItem(5).isCacheable());

    // With no server the feed cannot be fetched.
    assertEquals(list("ERROR:ERROR_EXPANDING"), run(expandIntent()));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
  }

  /**
   * An address on the local server's default port, matching the episode uris the feed yields.
   */
  private static String server(String path)
  {
    return "http://127.0.0.1:" + LocalMediaServer.DEFAULT_PORT + path;
  }

  /**
   * SAVE with no current playlist fails, and a CANCEL given first ends a LOAD with a cancel error.
   */
  @Test
  public void saveWithoutPlaylistFailsAndCancelEndsLoad()
  {
    // No current playlist is set, so SAVE ends in ERROR_SAVING.
    assertEquals(list("ERROR:ERROR_SAVING"),
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));

    final Audio573126_PlaylistManager manager =
        Robolectric.buildIntentService(Audio573126_PlaylistManager.class).create().get();
    // CANCEL goes through onStartCommand and the LOAD straight to onHandleIntent, so the cancel is
    // already in place when the load begins.
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    // Drops anything the cancel itself sent, so only the load's result is checked.
    broadcasts.clear();
    manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list("ERROR:CANCELLED_LOADING"), broadcasts);
  }

  /**
   * The feed server accepts the connection and holds it, so the expansion is under way when the
   * status is read and when CANCEL comes.
   */
  @Test
  public void statusFollowsExpansionAndCancelEndsIt() throws Exception
  {
    // The template is set as the current playlist, so the EXPAND below has a base to fill.
    Audio573126_PlaylistManager.setCurrentPlaylist(template());
    final Audio573126_PlaylistManager manager =
        Robolectric.buildIntentService(Audio573126_PlaylistManager.class).create().get();
    // onHandleIntent runs on its own thread because it blocks on the feed connection the test
    // holds open.
    final Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
    // A bare socket on the default port accepts the feed request and never answers.
    try (ServerSocket feedServer = new ServerSocket(LocalMediaServer.DEFAULT_PORT))
    {
      worker.start();
      // accept returns once the worker has connected, so the expansion is in progress for the
      // checks below.
      try (Socket connection = feedServer.accept())
      {
        assertEquals(PlaylistStatus.EXPANDING, status());
        assertTrue(Audio573126_PlaylistManager.isExpanding(context));
        assertTrue(Audio573126_PlaylistManager.isLoading(context));
        // While an expansion with saving requested runs, the loading and saving checks report true
        // as well.
        assertTrue(Audio573126_PlaylistManager.isSaving(context));
        broadcasts.clear();
        // The cancel arrives while the connection is held; closing the socket as the try ends lets
        // the worker's blocked read return.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
      }
    }
    // The worker must finish before idling the looper delivers its broadcasts.
    worker.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list("ERROR:CANCELLED_EXPANDING"), broadcasts);
    assertFalse(Audio573126_PlaylistManager.isLoading(context));
  }

  /**
   * Every manager hands the playlist it built to the service that holds the base, and ends an
   * expansion cancelled before it began with one error.
   */
  @Test
  public void everyManagerHandsExpansionToServiceAndStopsOnCancel() throws Exception
  {
    // One service for all eleven screens; each round sets it to that screen's own base.
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    try (LocalMediaServer server = new LocalMediaServer(LocalMediaServer.DEFAULT_PORT,
        new File("stubs/media")).start())
    {
      // Screens 573126 to 573136 inclusive, one manager class each.
      for (int screen = 573126; screen <= 573136; screen++)
      {
        // Each manager is its own class with its own static methods, so it is loaded by name and
        // reached through reflection.
        final Class<? extends IntentService> manager = Class.forName(
            "com.selratia.alisan.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
        final Method setCurrent = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        if (screen != 573126) // heard since listen()
        {
          listenTo("com.selratia.alisan.Audio" + screen + ".PlaylistManager.");
        }
        // The 573126 extras, retargeted, with saving off, so EXPANDED is the only broadcast.
        final Intent expand = expandIntent().setClass(context, manager)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
        final Playlist base = template();
        service.setPlaylist(base);
        // Service and manager share one base object, so the manager can recognise the service's
        // playlist and hand over its result.
        setCurrent.invoke(null, base);
        assertEquals(list("PLAYLIST_EXPANDED"),
            run(Robolectric.buildIntentService(manager, expand).create()));
        // assertSame: the service holds the very object the manager built.
        assertSame(manager.getDeclaredMethod("getCurrentPlaylist").invoke(null),
            service.getPlaylist());
        assertEquals(6, service.getPlaylist().size());

        final IntentServiceController<? extends IntentService> cancelled =
            Robolectric.buildIntentService(manager, expand).create();
        // intent() uses the prefix listenTo just set, so this CANCEL names this screen's manager
        // and reaches it before the expansion is handled.
        cancelled.get().onStartCommand(intent("CANCEL").setClass(context, manager), 0, 1);
        assertEquals(list("ERROR:CANCELLED_EXPANDING"), run(cancelled));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
            manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, context));
        // Cleared, so the next screen's round starts without this playlist.
        setCurrent.invoke(null, (Playlist) null);
      }
    }
  }

  /** 573129's load once took a failed store for a cancelled one, so a missing file never expanded. */
  @Test
  public void otherManagerReportsMissingFileAsNotLoaded()
  {
    // Switches to 573129's prefix, so intent names and received results match that manager.
    listenTo("com.selratia.alisan.Audio573129.PlaylistManager.");
    broadcasts.clear();
    Robolectric.buildIntentService(Audio573129_PlaylistManager.class,
        new Intent(prefix + "action.LOAD", null, context, Audio573129_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio573129_playlist.json")).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list("PLAYLIST_NOT_LOADED"), broadcasts);
    assertEquals(PlaylistStatus.NOT_FOUND,
        Audio573129_PlaylistManager.getStatus(context));
  }
}
