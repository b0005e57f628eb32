/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves a playlist to a file, reporting each outcome through local broadcasts.
 * onHandleIntent picks the work by intent action, calls loadPlaylist or savePlaylist or builds an
 * expander inline, and records every phase through setStatus. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save read, so one must be loaded or set
 * before those actions do anything useful. A cancel intent is handled in onStartCommand on the
 * main thread and reaches the worker through the volatile loader, expander and cancelled fields.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, save and expand requests one at a time on the IntentService worker thread. Each step
 * writes its status to shared preferences, so other components can read it through getStatus
 * without binding to the service.
 */
public class Audio573135_PlaylistManager extends IntentService
{
  /**
   * This prefix is shared by the actions, the broadcasts and SETTINGS_NAME, so changing it also
   * renames the preferences file that getStatus reads.
   */
  private static final String ACTION_BASE = "com.selratia.alisan.Audio573135.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

  private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

  /**
   * Extras use their own prefix, which does not contain ACTION_BASE.
   */
  public static final String EXTRA_BASE = "com.selratia.alisan.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

  /**
   * The preferences file name is ACTION_BASE without its trailing dot,
   * "com.selratia.alisan.Audio573135.PlaylistManager".
   */
  public static final String SETTINGS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
  public static final String SETTINGS_KEY_STATUS = "STATUS";

  /**
   * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile; nothing here sets it back to false for the life of this instance.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a single service instance and the static accessors can reach
   * it without one.
   */
  private static Playlist currentPlaylist;
  /**
   * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this field's name into EXTRA_STATUS,
   * so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public static String getActionPrefix()
  {
    return ACTION_BASE;
  }

  /* package */static Intent createLoadIntent(Context context, String filename)
  {
    Intent result = new Intent(ACTION_LOAD, null, context, Audio573135_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
    // is; an intent without this extra gets one day instead.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

    return result;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise it writes ERROR_SAVING and sends
   * the error broadcast, whose filename extra is left out when the name is null. Storing the store
   * in loader lets onDestroy and the cancel path see it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistStore(playlist);

      if (loader != null) {
        boolean error = false;
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
          e.printStackTrace();
          error = true;
        }

        // The error is handled after the try so ERROR_SAVING is written before broadcastError,
        // which reads the status field.
        if (error) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns a playlist only when the file opens, the load is neither cancelled nor failed, and the
   * data is fresh enough. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING
   * as status, or LOADING for a cancelled load; onHandleIntent tells these apart through the
   * status field.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist result = null;

    loader = new Playlist.PlaylistStore();

    if (loader != null) {
      boolean error = false;
      try {
        // Taken before open, so age is measured from the start of the request and time spent
        // opening does not count.
        final long startMillis = System.currentTimeMillis();

        loader.open(this, filename);

        // A cancelled or failed load sets neither STALE nor FRESH and returns null; a failed one
        // sets ERROR_LOADING below.
        boolean cancelledOrFailed = loader.isCancelled() || loader.hasFailed();
        error = loader.hasFailed();

        if (!cancelledOrFailed) {
          long age = (startMillis - loader.timestamp);
          // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before start, age
          // exceeds the limit, status becomes STALE and the body is never read. A timestamp later
          // than start gives a negative age and is also stale; maxAge 0 or below skips the check.
          if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        error = true;
      }

      if (error) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /* package */static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

    if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) {
      // valueOf throws IllegalArgumentException for a string that is not a constant name;
      // setStatus writes only name(), so stored values match while the enum constants keep their
      // names.
      result = PlaylistStatus.valueOf(settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /* package */static boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    // EXPANDING counts as loading and, in isSaving, as saving too.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /* package */static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /* package */static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.EXPANDING);
  }

  /* package */static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /* package */static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio573135_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public Audio573135_PlaylistManager()
  {
    super("Audio573135_PlaylistManager");
  }

  /**
   * Updates the field before the preferences, and commit writes synchronously. A getStatus call
   * after this returns therefore sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString(SETTINGS_KEY_STATUS, newStatus.name());

        editor.commit();
      }
    }
  }

  /**
   * Reads the status field, so callers set the status first; filename and playlistId are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
    // being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending load is marked cancelled on destroy, but not while status is SAVING, so
    // a save in progress is left alone.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs before the intent is queued, so a cancel reaches work already running
      // on the worker thread instead of waiting behind it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (expander != null) {
            expander.cancel();
        }

        stopSelf();
      }
    }

    // Cancel intents are still passed on and queued; onHandleIntent's ACTION_CANCEL branch then
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;

        // A null or empty filename fails here, before any loader is created.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

          return;
        }

        // Checked before the result, so a cancelled load reports CANCELLED_LOADING even when
        // loadPlaylist returned a playlist.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist == null) {
          // The status field says why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
          // LOADING if the loader was cancelled without the cancel flags being seen.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set before the broadcast so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;

          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;

        // Read once into a local so a setCurrentPlaylist call during expansion does not change the
        // playlist being expanded.
        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          final String existingPlaylistId = playlist.id;

          // Each of the four ids must name a string-array resource; getStringArray throws
          // Resources.NotFoundException for an id with no resource, such as the default 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);

          // An empty filename turns saving off, but a null one passes this test and savePlaylist
          // then records ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Checked before any resources are read or an expander is built.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                final String[] fileNames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Folder, shuffle, repeat and owner are copied so the expanded playlist keeps the
                // current playlist's settings; id and name go through the constructor.
                expander.path = playlist.folder;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.ownerClassName = playlist.ownerClassName;

                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during the build wins over a built result; existingPlaylistId is used because
          // expandedPlaylist may be null here.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before the broadcast so receivers see the expanded playlist; an optional
            // save then moves status on to SAVED or ERROR_SAVING.
            currentPlaylist = expandedPlaylist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);

            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Null when nothing has been loaded or set, in which case savePlaylist records
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }
}
