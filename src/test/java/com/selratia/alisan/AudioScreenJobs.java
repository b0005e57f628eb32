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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

/**
 * The six jobs of an audio screen (issue 7), run from the screen as a user runs them. Screens
 * written on one template share them: each screen's test names its class and number.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<T extends AndromoActivity>
{
  private final Class<T> type;
  /** The screen's number, e.g. "573128", and its short form in the track titles, e.g. "28". */
  private final String number;
  private final String shortNumber;
  private ServiceHost host;
  private ActivityController<T> controller;

  AudioScreenJobs(final Class<T> type, final String number)
  {
    this.type = type;
    this.number = number;
    this.shortNumber = number.substring(4);
  }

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

  private T open() throws Exception
  {
    this.controller = Robolectric.buildActivity(this.type).setup();
    this.host.settle();
    return this.controller.get();
  }

  private String tone(final int n)
  {
    return "Tone " + this.shortNumber + "-" + n;
  }

  private static String text(final View root, final int id)
  {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static boolean shown(final View root, final int id)
  {
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(final View root, final int id) throws Exception
  {
    root.findViewById(id).performClick();
    this.host.settle();
  }

  /** The row of the track at the position, scrolled into view. */
  private static View row(final RecyclerView list, final int position)
  {
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private void tap(final RecyclerView list, final int position) throws Exception
  {
    row(list, position).performClick();
    this.host.settle();
  }

  /** The options menu as the action bar builds it, prepared for showing. */
  private static Menu optionsMenu(final Activity screen)
  {
    final Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** Long-presses the row and picks the context menu entry; what it starts runs when due. */
  private static void contextMenu(final RecyclerView list, final int row, final String entry)
  {
    row(list, row).performLongClick();
    shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView())
      .clickFirstItemContainingText(entry);
  }

  /** Asks for the row's track info and returns the info dialog's view once it shows. */
  private View trackInfo(final RecyclerView list, final int row) throws Exception
  {
    contextMenu(list, row, "Track info");
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    this.host.settle();
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  private void closeDialog() throws Exception
  {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
      .performClick();
    // Android prepares a managed dialog on every show, Robolectric only when it creates one.
    this.controller.get().removeDialog(2);
    this.host.settle();
  }

  @Test
  public void opensWithTitleOneRowPerTrackAndIdleControls() throws Exception
  {
    final T screen = open();
    final View root = screen.getWindow().getDecorView();

    assertEquals("Audio " + this.number, screen.getSupportActionBar().getTitle());
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Two tones, a remote file, a live stream, and the feed's two episodes in place of the feed.
    assertEquals(6, list.getAdapter().getItemCount());
    assertEquals(tone(1), text(list.getChildAt(0), R.id.row_title));
    assertEquals("No track", text(root, R.id.track_title));
    assertEquals("0:00", text(root, R.id.time_current));
    assertEquals("0:00", text(root, R.id.time_total));
  }

  @Test
  public void tappingARowPlaysItAndTheControlsWork() throws Exception
  {
    final T screen = open();
    final View root = screen.getWindow().getDecorView();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

    tap(list, 1);
    assertEquals(tone(2), text(root, R.id.track_title));
    assertEquals("3:00", text(root, R.id.time_total));
    assertTrue(shown(root, R.id.pause));
    assertFalse(shown(root, R.id.play));
    assertTrue(row(list, 1).isActivated());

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
    assertEquals(tone(1), text(root, R.id.track_title));

    final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
    this.host.settle();
    assertEquals(61000, this.host.audioService.getCurrentPosition());
    assertEquals("1:01", text(root, R.id.time_current));
  }

  @Test
  public void shuffleTogglesAndRepeatCyclesWithToastsAndBothAreKept() throws Exception
  {
    final T screen = open();
    final View root = screen.getWindow().getDecorView();

    click(root, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(root, R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    click(root, R.id.indicator_shuffle);
    for (final String toast : new String[] {"Repeating the current track", "Repeating all tracks",
      "Repeat is off", "Repeating the current track"})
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

  @Test
  public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
  {
    // The tags a device reads from the first tone's asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    final AssetFileDescriptor asset = this.host.app.getAssets()
      .openFd("Audio" + this.number + "/playlist_1013161_841869_" + this.number + "/tone1.wav");
    final DataSource tone = DataSource.toDataSource(new FileDescriptor(), asset.getStartOffset(), 0);
    asset.close();
    ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    final T screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

    View info = trackInfo(list, 0);
    assertNull(shadowOf(screen).getDialogById(3));
    assertEquals(tone(1), text(info, R.id.title_text));
    assertEquals("Band", text(info, R.id.artist_text));
    assertEquals("2001", text(info, R.id.year_text));
    assertFalse(shown(info, R.id.album_text));
    assertEquals("First placeholder tone of screen " + this.shortNumber,
      text(info, R.id.description_text));
    closeDialog();

    info = trackInfo(list, 3);
    assertEquals("Live stream\n\nSong Title", text(info, R.id.title_text));
    assertEquals("Online\nListeners: 12 (unique: 10)\nPeak listeners: 30\nMax listeners: 100"
      + "\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
    closeDialog();
    // A status page that fails is noted, and that stream is not asked again.
    this.host.server.setStatus(null);
    assertFalse(shown(trackInfo(list, 3), R.id.shoutcast_text));
    closeDialog();
    this.host.server.setStatus("12,1,30,100,10,128,Song Title");
    assertEquals("Live stream", text(trackInfo(list, 3), R.id.title_text));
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
    for (final int sound : new int[] {RingtoneManager.TYPE_RINGTONE,
      RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
    {
      final Intent intent = shadowOf(this.host.app).getNextStartedService();
      assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
      assertEquals(sound, intent.getIntExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", 0));
      assertEquals(tone(2), ((AudioItem) intent.getParcelableExtra(
        "com.selratia.alisan.SetRingtoneService.AUDIO_ITEM")).title);
    }

    contextMenu(list, 0, "Share");
    final Intent share = shadowOf(this.host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to " + tone(1), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void optionsMenuSharesStopsSetsModesAndRefreshes() throws Exception
  {
    final T screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    tap(list, 0);
    Menu menu = optionsMenu(screen);

    screen.onOptionsItemSelected(menu.findItem(R.id.share));
    assertEquals("Listening to " + tone(1),
      shadowOf(this.host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    screen.onOptionsItemSelected(menu.findItem(R.id.stop));
    this.host.settle();
    assertFalse(this.host.audioService.isPlaying());
    screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
    screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
    menu = optionsMenu(screen);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

    // Refresh spins until the manager has built the playlist again from the feed.
    final android.view.MenuItem refresh = menu.findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertNotNull(refresh.getActionView());
    this.host.settle();
    assertNull(refresh.getActionView());
    assertEquals(6, list.getAdapter().getItemCount());
  }

  @Test
  public void turningTheDeviceKeepsPlayingAndTheTrackInfoDialog() throws Exception
  {
    final T screen = open();
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    tap(list, 1);
    trackInfo(list, 1);
    final Dialog info = ShadowDialog.getLatestDialog();

    this.controller.recreate();
    this.host.settle();
    final T turned = this.controller.get();
    final View root = turned.getWindow().getDecorView();
    assertEquals(tone(2), text(root, R.id.track_title));
    assertTrue(shown(root, R.id.pause));
    // Android shows a managed dialog again after recreation; Robolectric keeps none, so the test
    // shows it as Android does, from what the screen restored.
    turned.showDialog(2);
    assertNotEquals(info, ShadowDialog.getLatestDialog());
    assertEquals(tone(2),
      text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
  }
}
