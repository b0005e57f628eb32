package com.selratia.alisan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a type (ringtone, notification or alarm): the track is copied
 * to the public folder of that type on external storage, registered as media, and set as the
 * default. It answers with RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
  public static final String EXTRA_AUDIO_ITEM = "com.selratia.alisan.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER =
      "com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE =
      "com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE";
  public static final String BROADCAST_RINGTONE_SET =
      "com.selratia.alisan.SetRingtoneService.RINGTONE_SET";
  public static final String BROADCAST_ERROR = "com.selratia.alisan.SetRingtoneService.ERROR";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String result = BROADCAST_ERROR;
    try
    {
      final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      final File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      final Uri uri = getContentResolver().insert(
          MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      if (uri != null)
      {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = BROADCAST_RINGTONE_SET;
      }
    }
    catch (IOException | RuntimeException e)
    {
      result = BROADCAST_ERROR;
    }
    final Intent outIntent = new Intent(result);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
  }

  /**
   * Copies an asset track (folder + "/" + uri) or a remote file (its URL) into the public folder
   * of the sound type, under the track's own file name.
   */
  private File copyTrack(AudioItem item, String folder, int type) throws IOException
  {
    final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    final File dir = Environment.getExternalStoragePublicDirectory(directory);
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Cannot create " + dir);
    }
    final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
    final String path = folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri;
    try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
        OutputStream out = new FileOutputStream(file))
    {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, count);
      }
    }
    return file;
  }
}
