package com.selratia.alisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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

  /** The screen closes with the test, so nothing of it hears the next test's broadcasts. */
  @After
  public void stopHost()
  {
    if (this.controller != null && !this.controller.get().isDestroyed())
    {
      this.controller.pause().stop().destroy();
    }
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

  /** The row of the track at the position, scrolled into view. */
  private static View row(final RecyclerView list, final int position)
  {
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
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

  /** The options menu as the action bar builds it, prepared for showing. */
  private static Menu optionsMenu(final Audio573126 screen)
  {
    final Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void shuffleTogglesAndRepeatCyclesWithToastsAndBothAreKept() throws Exception
  {
    final Audio573126 screen = open();
    final View root = screen.getWindow().getDecorView();

    click(root, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(root, R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    click(root, R.id.indicator_shuffle);
    final String[] toasts = {"Repeating the current track", "Repeating all tracks",
      "Repeat is off", "Repeating the current track"};
    for (final String toast : toasts)
    {
      click(root, R.id.indicator_repeat);
      assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    this.controller.pause().stop().destroy();
    this.host.settle();
    final Menu menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
  }

  /** Long-presses the row and picks the context menu entry; what it starts runs when due. */
  private static void contextMenu(final RecyclerView list, final int row, final String entry)
  {
    row(list, row).performLongClick();
    shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView())
      .clickFirstItemContainingText(entry);
  }

  private void closeDialog() throws Exception
  {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
      .performClick();
    this.host.settle();
  }

  @Test
  public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
  {
    // The tags a device reads from the first tone's asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    final DataSource tone;
    try (AssetFileDescriptor asset = this.host.app.getAssets()
      .openFd("Audio573126/playlist_1013161_841869_573126/tone1.wav"))
    {
      tone = DataSource.toDataSource(new FileDescriptor(), asset.getStartOffset(), 0);
    }
    ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    final Audio573126 screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

    contextMenu(list, 0, "Track info");
    final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    this.host.settle();
    assertFalse(progress.isShowing());
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Tone 26-1", text(info, R.id.title_text));
    assertEquals("Band", text(info, R.id.artist_text));
    assertEquals("2001", text(info, R.id.year_text));
    assertFalse(shown(info, R.id.album_text));
    assertEquals("First placeholder tone of screen 26", text(info, R.id.description_text));
    closeDialog();

    contextMenu(list, 3, "Track info");
    this.host.settle();
    info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Live stream\n\nSong Title", text(info, R.id.title_text));
    assertEquals("Online\nListeners: 12 (unique: 10)\nPeak listeners: 30\nMax listeners: 100"
      + "\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
    closeDialog();

    // Setting a sound asks for system-settings access, then for storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final ShadowAppOpsManager appOps =
      shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ERRORED);
    contextMenu(list, 1, "ringtone");
    closeDialog();
    final ShadowActivity.IntentForResult settings =
      shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_GRANTED});
    contextMenu(list, 1, "notification");
    contextMenu(list, 1, "alarm");
    for (final int type : new int[] {RingtoneManager.TYPE_RINGTONE,
      RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
    {
      final Intent sound = shadowOf(this.host.app).getNextStartedService();
      assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
      assertEquals(type, sound.getIntExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", 0));
      assertEquals("Tone 26-2", ((AudioItem) sound.getParcelableExtra(
        "com.selratia.alisan.SetRingtoneService.AUDIO_ITEM")).title);
    }

    contextMenu(list, 0, "Share");
    final Intent share = shadowOf(this.host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tone 26-1", share.getStringExtra(Intent.EXTRA_TEXT));

    // State saved just as the status arrives comes back with the progress dialog but no track:
    // the failure toast shows.
    contextMenu(list, 3, "Track info");
    while (screen.pendingTrack != null)
    {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    final Bundle saved = new Bundle();
    this.controller.saveInstanceState(saved);
    this.host.settle();
    this.controller.pause().stop().destroy();
    this.controller = Robolectric.buildActivity(Audio573126.class).setup(saved);
    this.host.settle();
    assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception
  {
    this.host.server.setStatus(null);
    final Audio573126 screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

    contextMenu(list, 3, "Track info");
    this.host.settle();
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Live stream", text(info, R.id.title_text));
    assertFalse(shown(info, R.id.shoutcast_text));
    closeDialog();

    // The status page is back, but the stream's last request failed: it is skipped.
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    contextMenu(list, 3, "Track info");
    this.host.settle();
    info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Live stream", text(info, R.id.title_text));
    assertFalse(shown(info, R.id.shoutcast_text));
  }

  private void select(final Audio573126 screen, final Menu menu, final int id) throws Exception
  {
    screen.onOptionsItemSelected(menu.findItem(id));
    this.host.settle();
  }

  @Test
  public void optionsMenuSharesStopsSetsModesAndRefreshes() throws Exception
  {
    final Audio573126 screen = open();
    final View root = screen.getWindow().getDecorView();
    row((RecyclerView) screen.findViewById(R.id.recycler), 0).performClick();
    this.host.settle();
    final Menu menu = optionsMenu(screen);

    select(screen, menu, R.id.share);
    assertEquals("Listening to Tone 26-1",
      shadowOf(this.host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    select(screen, menu, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    select(screen, menu, R.id.shuffle_mode_on);
    select(screen, menu, R.id.repeat_mode_all);
    final Menu shown = optionsMenu(screen);
    assertTrue(shown.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(shown.findItem(R.id.repeat_mode_all).isChecked());

    select(screen, menu, R.id.stop);
    assertTrue(this.host.audioService.isStopped());
    assertTrue(shown(root, R.id.play));
    assertEquals("0:00", text(root, R.id.time_current));

    // The feed makes the playlist expandable: refresh rebuilds it, spinning until it is done.
    final MenuItem refresh = shown.findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertNotNull(refresh.getActionView());
    this.host.settle();
    assertNull(refresh.getActionView());
    assertEquals(PlaylistStatus.SAVED, Audio573126_PlaylistManager.getStatus(screen));
  }

  @Test
  public void turningTheDeviceKeepsPlayingAndTheOpenTrackInfo() throws Exception
  {
    final Audio573126 screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    row(list, 1).performClick();
    this.host.settle();
    contextMenu(list, 1, "Track info");
    this.host.settle();

    this.controller.recreate();
    this.host.settle();
    final Audio573126 turned = this.controller.get();
    final View root = turned.getWindow().getDecorView();
    assertNotSame(screen, turned);
    assertTrue(this.host.audioService.isPlaying());
    assertTrue(shown(root, R.id.pause));
    assertEquals("Tone 26-2", text(root, R.id.track_title));
    assertEquals("3:00", text(root, R.id.time_total));
    final Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertSame(turned, info.getOwnerActivity());
    assertEquals("Tone 26-2", text(info.findViewById(R.id.scrollview), R.id.title_text));
  }
}
