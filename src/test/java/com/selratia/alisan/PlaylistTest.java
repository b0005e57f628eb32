/*
 * Checks Playlist's movement rules and its saved form, using playlists of asset tracks built by
 * playlist(size). walk calls next with a manual reason until it returns false and records each
 * index reached, so its result shows both the order followed and where the playlist stops. The
 * first test covers the three repeat modes from the unstarted index -1. The second saves a
 * shuffled playlist, reads it back through PlaylistStore and compares the two copies.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules the screens and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Builds size tracks named t0.wav, t1.wav and so on, passes the same array as the first three
   * arguments of addTracks, and gives every track the type ASSET.
   */
  private static Playlist playlist(int size)
  {
    final String[] files = new String[size];
    final String[] types = new String[size];
    for (int i = 0; i < size; i++)
    {
      files[i] = "t" + i + ".wav";
      types[i] = "ASSET";
    }
    return new Playlist.PlaylistExpander("list", "List").addTracks(files, files, files, types)
        .build();
  }

  private static List<Integer> walk(Playlist playlist)
  {
    final List<Integer> visited = new ArrayList<Integer>();
    // The loop ends only when next returns false, as it does past the last track with repeat off;
    // three tracks started at -1 give 0, 1, 2.
    while (playlist.next(Playlist.AdvanceReason.MANUAL))
    {
      visited.add(playlist.getCurrentIndex());
    }
    return visited;
  }

  @Test
  public void nextAndPreviousFollowTheRepeatMode()
  {
    final Playlist playlist = playlist(3);
    assertEquals(-1, playlist.getCurrentIndex());
    assertEquals(List.of(0, 1, 2), walk(playlist));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());

    // Repeating one track stays on it at the end of the track, not on a user's request.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleOrderIsKeptInTheFileAndReloadedCopyIsTheSamePlaylist() throws Exception
  {
    final Context context = RuntimeEnvironment.getApplication();
    final Playlist playlist = playlist(6);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    // Saving happens before walking, so the saved copy starts from the same unstarted position and
    // its walk can be compared with the original's.
    new Playlist.PlaylistStore(playlist).save(context, "list.json");
    final List<Integer> order = walk(playlist);
    assertEquals(6, new HashSet<Integer>(order).size());

    final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.open(context, "list.json");
    final Playlist copy = store.read(context);
    assertEquals(order, walk(copy));
    assertTrue(copy.hasSameOrder(playlist));
    assertTrue(copy.isSamePlaylist(playlist));
    // The copy has the same order and counts as the same playlist, yet matches is false for it.
    assertFalse(copy.matches(playlist));

    final AudioItem item = copy.getItem(4);
    assertEquals(4, copy.indexOf(item));
    // indexOf finds the copy's own item object but not in the original, while indexOfUri still
    // finds position 4 there by the item's uri.
    assertEquals(-1, playlist.indexOf(item));
    assertEquals(4, playlist.indexOfUri(item.uri));
  }
}
