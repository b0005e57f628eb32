/*
 * Runs each request on IntentService's single worker thread, one at a time. onHandleIntent reads
 * the track, folder and sound type from the intent. copyTrack copies the audio into shared storage
 * and returns its MediaStore uri, and RingtoneManager then makes that uri the default for the
 * type. The outcome goes out as a local broadcast, so only receivers in this app hear it.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (ringtone, notification or alarm): the track is copied
 * to the public folder of that type on external storage, registered in MediaStore, and set as the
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
      // A request without a type sets the ringtone.
      final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      final Uri uri = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
      // A null uri, which insert can return, leaves the result at ERROR and sets no default.
      if (uri != null)
      {
        // This writes system settings; without permission to do so it throws SecurityException, a
        // RuntimeException, and the result stays ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = BROADCAST_RINGTONE_SET;
      }
    }
    catch (IOException | RuntimeException e)
    {
      // Any failure, including a missing item (NullPointerException) or a malformed URL, ends as
      // ERROR instead of stopping the worker.
      result = BROADCAST_ERROR;
    }
    final Intent outIntent = new Intent(result);
    // Every category on the intent must appear in a receiver's filter, so receivers need
    // CATEGORY_DEFAULT in theirs.
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
  }

  /**
   * Copies an asset track (folder + "/" + uri) or a remote file (its URL), under its own file
   * name, into the public folder of the sound type, and registers it as media of that type. From
   * Android 10 on, MediaStore places the file and the copy is written through it.
   */
  private Uri copyTrack(AudioItem item, String folder, int type) throws IOException
  {
    // Any type other than alarm or notification, including an unknown one, goes to Ringtones.
    final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    // The file name is the uri's last path segment; a/b/bell.mp3 gives bell.mp3, and its extension
    // also drives the MIME guess.
    final String name = Uri.parse(item.uri).getLastPathSegment();
    final ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // guessContentTypeFromName goes by the extension and gives null for an unknown one.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    // Exactly one of the three flags is true, and it matches the folder chosen above.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    final ContentResolver resolver = getContentResolver();
    // With folder sounds and uri bell.mp3 the asset is sounds/bell.mp3; with no folder, the uri
    // alone is the asset path.
    final String path = folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri;
    // try-with-resources closes the source after the copy, also on failure.
    try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row is inserted first so that MediaStore creates the file at RELATIVE_PATH, which
        // the copy then fills.
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        copy(in, resolver.openOutputStream(uri));
        return uri;
      }
      // Before Android 10 the file is written directly, and DATA then tells MediaStore where it
      // lies.
      final File dir = Environment.getExternalStoragePublicDirectory(directory);
      // The result of mkdirs is ignored; if the folder is missing, FileOutputStream throws and the
      // result is ERROR.
      dir.mkdirs();
      // An existing file of the same name is overwritten.
      final File file = new File(dir, name);
      copy(in, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // getContentUriForPath picks the internal or external audio table by the file's path.
      return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
          values);
    }
  }

  private static void copy(InputStream in, OutputStream target) throws IOException
  {
    // Closes target when done, also on failure, but leaves in open for its caller to close.
    try (OutputStream out = target)
    {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, count);
      }
    }
  }
}
