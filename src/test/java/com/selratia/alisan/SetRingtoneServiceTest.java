/*
 * Feeds SetRingtoneService the intents a screen would send, then checks both the system settings
 * it writes and the local broadcasts it sends. A two-track asset playlist is built first. Its
 * first track is set once as the ringtone, once as the notification sound and once as the alarm
 * sound, and each time the matching setting must point to a content URI whose bytes equal the
 * asset. The second track ends the run with an error. Broadcasts are collected in arrival order
 * and compared only after the main looper has been idled, since local receivers run there.
 */
package com.selratia.alisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  private static final String FOLDER = "Audio573126/playlist_1013161_841869_573126";

  @Test
  public void setsTrackAsEachSoundOrReportsError() throws Exception
  {
    final Application context = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<String>();
    final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
    filter.addAction(SetRingtoneService.BROADCAST_ERROR);
    // Every category an intent carries must appear in the filter, so this lets broadcasts that
    // carry CATEGORY_DEFAULT still reach the receiver.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent.getAction());
      }
    }, filter);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.path = FOLDER;
    final String[] files = {"tone1.wav", "missing.wav"};
    final Playlist playlist =
        expander.addTracks(files, files, files, new String[] {"ASSET", "ASSET"}).build();
    final SetRingtoneService service =
        Robolectric.buildService(SetRingtoneService.class).create().get();

    // types and settings are parallel arrays: the sound set with types[i] is read back from
    // settings[i].
    final int[] types =
        {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    final String[] settings =
        {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    final byte[] tone;
    try (InputStream in = context.getAssets().open(FOLDER + "/tone1.wav"))
    {
      tone = in.readAllBytes();
    }
    for (int i = 0; i < types.length; i++)
    {
      // onHandleIntent is called directly, so the work is done on the test thread before the call
      // returns.
      service.onHandleIntent(request(context, playlist.getItem(0), playlist.folder, types[i]));
      // The default sound of the type is a copy of the asset
      final Uri sound = Uri.parse(Settings.System.getString(context.getContentResolver(), settings[i]));
      try (InputStream in = context.getContentResolver().openInputStream(sound))
      {
        assertArrayEquals(tone, in.readAllBytes());
      }
    }
    service.onHandleIntent(request(context, playlist.getItem(1), playlist.folder, types[0]));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET,
        SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
        SetRingtoneService.BROADCAST_ERROR), broadcasts);
  }

  /** The intent the screens send. */
  private static Intent request(Context context, AudioItem item, String folder, int type)
  {
    return new Intent(context, SetRingtoneService.class)
        .putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item)
        .putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", folder)
        .putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", type);
  }
}
