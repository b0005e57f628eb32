/*
 * Drives AudioService with the intents its controls send, calling onStartCommand directly and
 * advancing the main looper by hand. ShadowMediaPlayer supplies the decoder's answers: every
 * source is a 2000 ms track, and the remote address fails 100 ms into playback. A local-broadcast
 * receiver records every state, position, now-playing and error broadcast in order, and states and
 * last read them back. Playlists are built from file names alone, with http names typed
 * REMOTE_FILE and the rest ASSET.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  /**
   * Folder of the playlist the service starts with. The cross-playlist tests build others under
   * other folders and check which one the service keeps.
   */
  private static final String FOLDER = "Audio573126/playlist_1013161_841869_573126";
  /**
   * setUp matches this address to schedule a playback error; its http start makes playlist() type
   * it REMOTE_FILE.
   */
  private static final String REMOTE = "http://127.0.0.1:18089/media/remote1.wav";
  /** No TRACK_INDEX extra. */
  private static final int NONE = -2;

  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast in arrival order. The list is never cleared, so states() returns a test's
   * whole history.
   */
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  /**
   * Created in setUp and never started through an intent; send hands it each request through
   * onStartCommand.
   */
  private AudioService service;

  @Before
  public void setUp()
  {
    // The host's part: what a device's decoder reports, a 2-second track for every source but the
    // remote file, which fails once it plays.
    ShadowMediaPlayer.setMediaInfoProvider(source ->
    {
      // 2000 ms of duration and a preparation delay of 0, so a track is ready as soon as the
      // looper runs.
      final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
      if (source.equals(DataSource.toDataSource(REMOTE)))
      {
        // The error fires 100 ms in, which is why the error test idles 200 ms.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
      }
      return info;
    });
    final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
    filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    // Each test gets its own instance, built and created before every test runs.
    this.service = Robolectric.buildService(AudioService.class).create().get();
    // Two asset tracks, at indexes 0 and 1; each title is its file name because playlist() passes
    // the names for every column.
    this.service.setPlaylist(playlist(FOLDER, "tone1.wav", "tone2.wav"));
  }

  /**
   * Index 1 plays the second track: two state broadcasts, its name as now-playing text, a 2000 ms
   * duration, and a position that follows the looper clock, 500 ms idled giving 500.
   */
  @Test
  public void playsTrackByIndex()
  {
    send(this.service.getPlayAction(), 1);
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals("tone2.wav", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
        .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
    assertEquals("tone2.wav", this.service.getNowPlayingText());
    assertEquals(2000, this.service.getDuration());
    idle(500);
    assertEquals(500, this.service.getCurrentPosition());
  }

  /**
   * Pausing freezes the position and resuming continues from it; stopping resets the position to
   * 0.
   */
  @Test
  public void pausesResumesAndStops()
  {
    // The play button before any track was chosen sends index -1: the first track plays
    send(this.service.getPlayAction(), this.service.getPlaylist().getCurrentIndex());
    idle(500);
    send(this.service.getPauseAction(), NONE);
    idle(500);
    // The position stays at 500 through a 500 ms pause, so paused time is not counted.
    assertEquals(500, this.service.getCurrentPosition());
    send(this.service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    // Playing index 0 again resumes the same track rather than restarting it, so the position is
    // still 500.
    assertEquals(500, this.service.getCurrentPosition());
    send(this.service.getStopAction(), NONE);
    assertTrue(this.service.isStopped());
    // The -1 default tells a missing extra apart from the reset to 0.
    assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED)
        .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
  }

  /**
   * Next and previous step through the playlist. At the end of a track, ONE_TRACK repeats it, OFF
   * moves on and then stops, and ALL_TRACKS wraps to the start.
   */
  @Test
  public void movesThroughPlaylistByRepeatMode()
  {
    final Playlist playlist = this.service.getPlaylist();
    send(this.service.getPlayAction(), 0);
    send(this.service.getNextAction(), NONE);
    assertEquals("tone2.wav", this.service.getCurrentItem().title);
    send(this.service.getPreviousAction(), NONE);
    assertEquals(0, playlist.getCurrentIndex());

    // The 2000 ms track ends within the 2100 ms idled; ONE_TRACK replays the same index.
    this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    idle(2100);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(this.service.isPlaying());
    // With OFF, the end of track 0 moves to index 1, and the end of the last track stops the
    // service.
    this.service.setRepeatMode(Playlist.RepeatMode.OFF);
    idle(2100);
    assertEquals(1, playlist.getCurrentIndex());
    idle(2100);
    assertTrue(this.service.isStopped());
    // ALL_TRACKS wraps from the last index, 1, back to 0 and keeps playing.
    this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(this.service.getPlayAction(), 1);
    idle(2100);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(this.service.isPlaying());
  }

  /**
   * A seek moves the position to the target and broadcasts it.
   */
  @Test
  public void seekMovesPosition()
  {
    send(this.service.getPlayAction(), 0);
    this.service.seekTo(1500);
    // Runs the work posted by the seek without moving the clock, so the position is exactly 1500,
    // not 1500 plus elapsed time.
    idle(0);
    assertEquals(1500, this.service.getCurrentPosition());
    assertEquals(1500, last(AudioService.BROADCAST_POSITION_CHANGED)
        .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
  }

  /**
   * Each unplayable track ends in an error broadcast that names its file, and the first stops the
   * service.
   */
  @Test
  public void unplayableTracksEndInError()
  {
    this.service.setPlaylist(playlist(FOLDER, REMOTE, "missing.wav"));
    send(this.service.getPlayAction(), 0);
    // 200 ms covers the error scheduled 100 ms into the remote track.
    idle(200);
    assertEquals("Unable to play " + REMOTE, last(AudioService.BROADCAST_ERROR)
        .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    assertTrue(this.service.isStopped());
    // This error arrives during send itself, with no time advanced.
    send(this.service.getPlayAction(), 1);
    assertEquals("Unable to play missing.wav", last(AudioService.BROADCAST_ERROR)
        .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
  }

  /** The download-and-play PLAY names a playlist the service lacks: it is loaded, then played. */
  @Test
  public void playForAnotherPlaylistLoadsItFirst()
  {
    final Playlist other = playlist("Audio573127/playlist_1013161_841869_573127", "tone1.wav",
        "tone2.wav");
    // The request carries the target index, the other playlist's id, a title to show meanwhile,
    // and a pending intent the service starts to load that playlist.
    final Intent intent = new Intent("com.selratia.alisan.audio.action.PLAY", null, this.context,
        AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id)
        .putExtra(AudioService.EXTRA_TITLE, "Waiting")
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this.context,
            PendingIntentIds.next(),
            Audio573127_PlaylistManager.createLoadIntent(this.context, "Audio573127_playlist.json"),
            0));
    // Called without send, so the started load can be read before any looper work runs.
    this.service.onStartCommand(intent, 0, 1);
    assertEquals("com.selratia.alisan.Audio573127.PlaylistManager.action.LOAD",
        shadowOf(this.context).getNextStartedService().getAction());
    assertEquals("Waiting", this.service.getNowPlayingText());
    // Delivering the loaded playlist makes the service switch to it and play the requested index
    // 1, whose title is tone2.wav.
    AudioService.onPlaylistLoaded(other);
    idle(0);
    assertEquals(other, this.service.getPlaylist());
    assertEquals("tone2.wav", this.service.getCurrentItem().title);
    assertTrue(this.service.isPlaying());
  }

  /** A rebuilt copy of the playlist the service holds takes its place, on the same track. */
  @Test
  public void takesRebuiltCopyOfItsPlaylistOnly()
  {
    send(this.service.getPlayAction(), 1);
    // Same folder with the remote track put in front, so the playing tone2.wav moves from index 1
    // to index 2.
    final Playlist rebuilt = playlist(FOLDER, REMOTE, "tone1.wav", "tone2.wav");
    AudioService.onPlaylistExpanded(rebuilt);
    idle(0);
    assertEquals(rebuilt, this.service.getPlaylist());
    assertEquals(2, rebuilt.getCurrentIndex());
    // A playlist from another folder is ignored, and the service keeps the rebuilt one.
    AudioService.onPlaylistExpanded(playlist("Audio573127/playlist_1013161_841869_573127",
        "tone1.wav"));
    idle(0);
    assertEquals(rebuilt, this.service.getPlaylist());
  }

  /**
   * Builds a playlist under folder with each name used as uri, title and description; names
   * starting with http become REMOTE_FILE, the rest ASSET.
   */
  private Playlist playlist(String folder, String... files)
  {
    final String[] types = new String[files.length];
    for (int i = 0; i < files.length; i++)
    {
      types[i] = files[i].startsWith("http") ? "REMOTE_FILE" : "ASSET";
    }
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.context);
    expander.path = folder;
    return expander.addTracks(files, files, files, types).build();
  }

  /**
   * Sends action with the index unless it is NONE, then runs due looper work without moving the
   * clock.
   */
  private void send(String action, int trackIndex)
  {
    final Intent intent = new Intent(action, null, this.context, AudioService.class);
    if (trackIndex != NONE)
    {
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
    }
    this.service.onStartCommand(intent, 0, 1);
    idle(0);
  }

  /**
   * Moves the main looper's clock forward by millis and runs everything due in that span, such as
   * the end of a track.
   */
  private void idle(long millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Returns the EXTRA_STATE of every state broadcast so far, oldest first.
   */
  private List<String> states()
  {
    final List<String> states = new ArrayList<String>();
    for (final Intent intent : this.broadcasts)
    {
      if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
      {
        states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
      }
    }
    return states;
  }

  /**
   * Returns the latest broadcast with that action, or null if none came.
   */
  private Intent last(String action)
  {
    Intent found = null;
    for (final Intent intent : this.broadcasts)
    {
      if (action.equals(intent.getAction()))
      {
        found = intent;
      }
    }
    return found;
  }
}
