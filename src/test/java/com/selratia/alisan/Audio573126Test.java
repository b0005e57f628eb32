package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio573126Test
{
  private ServiceHost host;
  private ActivityController<Audio573126> controller;

  @Before
  public void startHost() throws Exception
  {
    this.host = new ServiceHost();
  }

  @After
  public void stopHost()
  {
    this.host.close();
  }

  private Audio573126 open() throws Exception
  {
    this.controller = Robolectric.buildActivity(Audio573126.class).setup();
    this.host.settle();
    return this.controller.get();
  }

  private static String text(final View root, final int id)
  {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithTitleOneRowPerTrackAndIdleControls() throws Exception
  {
    final Audio573126 screen = open();
    final View root = screen.getWindow().getDecorView();

    assertEquals("Audio 573126", screen.getSupportActionBar().getTitle());
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Two tones, a remote file, a live stream, and the feed's two episodes in place of the feed.
    assertEquals(6, list.getAdapter().getItemCount());
    assertEquals("Tone 26-1", text(list.getChildAt(0), R.id.row_title));
    assertEquals("No track", text(root, R.id.track_title));
    assertEquals("0:00", text(root, R.id.time_current));
    assertEquals("0:00", text(root, R.id.time_total));
  }

  private void click(final View root, final int id) throws Exception
  {
    root.findViewById(id).performClick();
    this.host.settle();
  }

  private static boolean shown(final View root, final int id)
  {
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void tappingARowPlaysItAndTheControlsWork() throws Exception
  {
    final Audio573126 screen = open();
    final View root = screen.getWindow().getDecorView();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

    list.getChildAt(1).performClick();
    this.host.settle();
    assertEquals("Tone 26-2", text(root, R.id.track_title));
    assertEquals("0:00", text(root, R.id.time_current));
    assertEquals("3:00", text(root, R.id.time_total));
    assertTrue(shown(root, R.id.pause));
    assertFalse(shown(root, R.id.play));
    assertTrue(list.getChildAt(1).isActivated());

    click(root, R.id.pause);
    assertTrue(shown(root, R.id.play));
    final View time = root.findViewById(R.id.time_current);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    final int blink = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNotEquals(blink, time.getVisibility());

    click(root, R.id.play);
    assertTrue(this.host.audioService.isPlaying());
    assertTrue(shown(root, R.id.pause));
    assertEquals(View.VISIBLE, time.getVisibility());

    click(root, R.id.next);
    assertEquals("Remote tone", text(root, R.id.track_title));
    click(root, R.id.prev);
    click(root, R.id.prev);
    assertEquals("Tone 26-1", text(root, R.id.track_title));

    final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
    this.host.settle();
    assertEquals(61000, this.host.audioService.getCurrentPosition());
    assertEquals("1:01", text(root, R.id.time_current));
  }
}
