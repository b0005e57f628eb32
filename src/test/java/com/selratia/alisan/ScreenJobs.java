/*
 * Drives a whole audio screen through its user-facing jobs under Robolectric, with a new
 * ServiceHost per test standing in as the device's services, media and server. Each subclass
 * passes its screen class and its number, and the expected titles are built from that number.
 * Every action goes through click, pick or select, which call host.settle afterwards so that
 * main-thread work and started service intents finish before the asserts run. Rows are read as
 * RecyclerView children, which works because the tall window keeps all six rows laid out. The
 * test's screen is held in controller so that stopHost can tear it down.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The six jobs of an audio screen, run from the screen as a user runs them; each screen's test
 * names its class. The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
abstract class ScreenJobs<A extends AndromoActivity>
{
  private final Class<A> screenClass;
  /** The screen's number, as "27" in "Audio 573127" and "Tone 27-1". */
  private final String number;
  private ServiceHost host;
  private ActivityController<A> controller;

  /**
   * Called by each screen's concrete test with its activity class and the number its titles carry.
   */
  ScreenJobs(final Class<A> screenClass, final String number)
  {
    this.screenClass = screenClass;
    this.number = number;
  }

  @Before
  public void startHost() throws Exception
  {
    this.host = new ServiceHost();
  }

  @After
  public void stopHost()
  {
    // A screen left running goes on drawing frames, which move the clock of later tests.
    if (this.controller != null)
    {
      // The screen is torn down before host.close, because close destroys the services the screen
      // is still bound to.
      this.controller.pause().stop().destroy();
    }
    this.host.close();
  }

  private A open() throws Exception
  {
    // setup takes the activity through its creation and resume, and settle then lets the binding
    // and the service intents sent during startup complete.
    this.controller = Robolectric.buildActivity(this.screenClass).setup();
    this.host.settle();
    return this.controller.get();
  }

  private static String text(final View root, final int id)
  {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static boolean shown(final View root, final int id)
  {
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private View row(final A screen, final int position)
  {
    // Child index stands for adapter position only while no row is scrolled off, which the h1000dp
    // qualifier ensures for six rows.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  private void click(final View view) throws Exception
  {
    view.performClick();
    this.host.settle();
  }

  /** Long-presses a row and picks the entry of the context menu that opens. */
  private void pick(final A screen, final int position, final String entry) throws Exception
  {
    pickUnsettled(screen, position, entry);
    this.host.settle();
  }

  /** As pick, leaving what the entry posts on the main thread undone. */
  private void pickUnsettled(final A screen, final int position, final String entry)
  {
    // The long press opens the row's context menu as an AlertDialog, so the latest dialog's list
    // holds its entries by their text.
    row(screen, position).performLongClick();
    final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++)
    {
      if (entry.equals(entries.getItemAtPosition(i).toString()))
      {
        // The id passed equals the position; the view is null because no row view is needed to
        // pick the entry.
        entries.performItemClick(null, i, i);
        return;
      }
    }
    // A missing entry fails the test instead of passing silently.
    throw new AssertionError("No context menu entry " + entry);
  }

  /** The options menu as the action bar builds it, prepared for showing. */
  private static Menu optionsMenu(final AndromoActivity screen)
  {
    final Menu menu = new MenuBuilder(screen);
    // Creating and then preparing the menu sets the checked items from the current shuffle and
    // repeat modes, so a fresh menu has to be built to see any later change.
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  private void select(final A screen, final Menu menu, final int id) throws Exception
  {
    screen.onOptionsItemSelected(menu.findItem(id));
    this.host.settle();
  }

  /** The text the open track info dialog shows in a view, "" when it is hidden. */
  private static String info(final int id)
  {
    final View view = ShadowDialog.getLatestDialog().findViewById(id);
    // Returning "" for a hidden view lets one assertion cover both a view that is hidden and one
    // that is empty.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
  }

  private String sharedText()
  {
    // This takes the next started activity from the queue, so each share can be read only once.
    final Intent share = shadowOf(this.host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void opensWithTitleOneRowPerTrackAndIdleControls() throws Exception
  {
    final A screen = open();
    final View root = screen.getWindow().getDecorView();

    assertEquals("Audio 5731" + this.number, screen.getSupportActionBar().getTitle());
    // Two tones, a remote file, a live stream, and the feed's two episodes in place of the feed.
    assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Tone " + this.number + "-1", text(row(screen, 0), R.id.row_title));
    assertEquals("No track", text(root, R.id.track_title));
    assertEquals("0:00", text(root, R.id.time_current));
    assertEquals("0:00", text(root, R.id.time_total));
    // Bound to the audio service and to the cache service.
    assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
  }

  @Test
  public void tappingARowPlaysItAndTheControlsWork() throws Exception
  {
    final A screen = open();
    final View root = screen.getWindow().getDecorView();

    click(row(screen, 1));
    assertEquals("Tone " + this.number + "-2", text(root, R.id.track_title));
    assertTrue(row(screen, 1).isActivated());
    // Every source is given TRACK_MILLIS, 180000 ms, by the host, which shows as 3:00.
    assertEquals("3:00", text(root, R.id.time_total));
    assertTrue(shown(root, R.id.pause));
    assertFalse(shown(root, R.id.play));

    click(root.findViewById(R.id.pause));
    assertTrue(shown(root, R.id.play));
    final View time = root.findViewById(R.id.time_current);
    // While paused, the current time blinks: its visibility is sampled at 600 ms and again at 1100
    // ms and has to differ between the two samples.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    final int blink = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNotEquals(blink, time.getVisibility());

    click(root.findViewById(R.id.play));
    assertTrue(this.host.audioService.isPlaying());
    // Resuming play leaves the time visible whatever phase the blink was in.
    assertEquals(View.VISIBLE, time.getVisibility());
    click(root.findViewById(R.id.next));
    assertEquals("Remote tone", text(root, R.id.track_title));
    click(root.findViewById(R.id.prev));
    // From Remote tone, two presses of prev go back over Tone -2 to Tone -1.
    click(root.findViewById(R.id.prev));
    assertEquals("Tone " + this.number + "-1", text(root, R.id.track_title));

    final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
    // This calls the listener as a user drag would (fromUser true); 61000 ms is 61 s, shown as
    // 1:01.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
    this.host.settle();
    assertEquals(61000, this.host.audioService.getCurrentPosition());
    assertEquals("1:01", text(root, R.id.time_current));
  }

  @Test
  public void shuffleTogglesAndRepeatCyclesWithToastsAndBothAreKept() throws Exception
  {
    final View root = open().getWindow().getDecorView();

    // Shuffle is a two-state toggle; three taps leave it on.
    for (final String toast : new String[] {"Shuffle is on", "Shuffle is off", "Shuffle is on"})
    {
      click(root.findViewById(R.id.indicator_shuffle));
      assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
    // Repeat cycles off, one, all, off; starting from off, four taps end on repeating the current
    // track.
    for (final String toast : new String[] {"Repeating the current track", "Repeating all tracks",
      "Repeat is off", "Repeating the current track"})
    {
      click(root.findViewById(R.id.indicator_repeat));
      assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // The first screen is destroyed before a new one opens, so the checked menu items prove that
    // both modes outlive the screen.
    this.controller.pause().stop().destroy();
    this.host.settle();
    final Menu menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
  {
    final A screen = open();

    // A remote file's tags; the live stream's status page; a page that cannot be had is not
    // asked for again.
    final String remote = this.host.server.url("/media/remote1.wav");
    // The metadata is keyed by the exact URL the server gives for the remote file, with no
    // headers, so the screen's retriever must ask for that URL.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
      MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
    pick(screen, 2, "Track info");
    assertEquals("Remote tone", info(R.id.title_text));
    assertEquals("Singer", info(R.id.artist_text));
    assertEquals("A file on the local media server", info(R.id.description_text));
    // As the assertion below shows, the status line's 12, 30, 100, 10 and 128 come out as
    // listeners, peak, max, unique listeners and bitrate.
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    pick(screen, 3, "Track info");
    assertEquals("Live stream\n\nSong Title", info(R.id.title_text));
    assertEquals("Online\nListeners: 12 (unique: 10)\nPeak listeners: 30\nMax listeners: 100\n"
      + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
    this.host.server.setStatus(null);
    pick(screen, 3, "Track info");
    // With no status the section is hidden, so info returns "".
    assertEquals("", info(R.id.shoutcast_text));
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    pick(screen, 3, "Track info");
    assertEquals("", info(R.id.shoutcast_text));
    // With no track to fetch for, the progress dialog gives way to the failure toast.
    screen.showDialog(3);
    this.host.settle();
    assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

    // On a device with storage, the first sound asks for system-settings access, then for the
    // storage permission; once both are granted, each sound reaches SetRingtoneService and
    // becomes the default of its type.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final ShadowAppOpsManager appOps =
      shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
    // MODE_ERRORED refuses system-settings writes, so the first sound must first ask for that
    // access through a dialog.
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ERRORED);
    pick(screen, 0, "Set as ringtone");
    // The confirmation dialog is the support library's AlertDialog, unlike the context menu's.
    click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
      .getButton(DialogInterface.BUTTON_POSITIVE));
    final ShadowActivity.IntentForResult settings =
      shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // Access is granted before the settings screen's result is delivered, so the screen finds it
    // allowed and goes on to request storage.
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
      shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The permission result is delivered by hand with the request code the screen used, because
    // Robolectric does not answer permission requests itself.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
      new int[] {PackageManager.PERMISSION_GRANTED});
    // settle hands the SetRingtoneService intent started by the ringtone to the host, which runs
    // it.
    this.host.settle();
    // With both grants in place, the later sounds go through with no dialogs.
    pick(screen, 0, "Set as notification sound");
    pick(screen, 0, "Set as alarm sound");
    for (final String sound : new String[] {Settings.System.RINGTONE,
      Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT})
    {
      // Only presence is checked, so the value each setting gets is not fixed by this test.
      assertNotNull(Settings.System.getString(screen.getContentResolver(), sound));
    }

    pick(screen, 0, "Share");
    assertEquals("Listening to Tone " + this.number + "-1", sharedText());
  }

  @Test
  public void optionsMenuSharesStopsAndRefreshesThroughTheManager() throws Exception
  {
    final A screen = open();
    final Menu menu = optionsMenu(screen);

    // Runs before any row is tapped, so there is no current track yet.
    select(screen, menu, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    // A current track is needed for share to have a title.
    click(row(screen, 0));
    select(screen, menu, R.id.share);
    assertEquals("Listening to Tone " + this.number + "-1", sharedText());
    select(screen, menu, R.id.stop);
    assertTrue(this.host.audioService.isStopped());
    select(screen, menu, R.id.shuffle_mode_on);
    select(screen, menu, R.id.repeat_mode_all);
    // Each check builds a new menu because an already prepared menu keeps its old checked state.
    assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

    // Refresh rebuilds the playlist through its manager; the item spins until that is done.
    final Menu refreshing = optionsMenu(screen);
    // This is not settled, so the refresh is seen while still in progress.
    screen.onOptionsItemSelected(refreshing.findItem(R.id.refresh));
    // The spinning action view stays on the item of this same menu object until the rebuild
    // finishes.
    assertNotNull(refreshing.findItem(R.id.refresh).getActionView());
    this.host.settle();
    assertNull(refreshing.findItem(R.id.refresh).getActionView());
    assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void turningTheDeviceKeepsPlaybackAndTheOpenTrackInfo() throws Exception
  {
    final A screen = open();
    // Playing row 1 while row 0's info is open shows that the info dialog and playback are
    // separate states.
    click(row(screen, 1));
    pick(screen, 0, "Track info");

    this.controller.recreate();
    this.host.settle();
    final View root = this.controller.get().getWindow().getDecorView();
    assertEquals("Tone " + this.number + "-2", text(root, R.id.track_title));
    // Pause is shown after the recreation, which means playback went on through it.
    assertTrue(shown(root, R.id.pause));
    final Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Tone " + this.number + "-1", info(R.id.title_text));

    // Turned while the info of an asset track is still being fetched, before the playlist is
    // loaded again.
    info.dismiss();
    // Left unsettled, the fetch is still pending when the activity is recreated, so the new screen
    // has to finish it once the playlist loads again.
    pickUnsettled(this.controller.get(), 1, "Track info");
    this.controller.recreate();
    this.host.settle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Tone " + this.number + "-2", info(R.id.title_text));
  }
}
