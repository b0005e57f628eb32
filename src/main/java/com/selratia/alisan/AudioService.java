/*
 * Drives one MediaPlayer through a Playlist. A start command or a bound call picks a track, and
 * playTrack releases the old player and prepares a new one asynchronously. onPrepared starts it,
 * and onCompletion or onError either take the next index from the Playlist or stop. Player state
 * is only used on the main thread, which is why the static manager hooks post there first. Each
 * change of state, track, text or position goes out as a local broadcast, and the service is
 * foreground only while Playing.
 */
package com.selratia.alisan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with MediaPlayer: asset tracks from the playlist's
 * asset folder, remote files and live streams from their URL. The screens both start it (the
 * actions below) and bind it (ServiceBinder), and follow it through LocalBroadcastManager
 * broadcasts. At the end of a track it goes on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  /** The player's state; broadcast by name() in EXTRA_STATE. */
  public enum PlayerState
  {
    Preparing, Playing, Paused, Stopped
  }

  public static final String ACTION_PLAY = "com.selratia.alisan.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.selratia.alisan.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.selratia.alisan.audio.action.STOP";
  public static final String ACTION_PREVIOUS = "com.selratia.alisan.audio.action.PREVIOUS";
  public static final String ACTION_NEXT = "com.selratia.alisan.audio.action.NEXT";

  public static final String EXTRA_TRACK_INDEX = "com.selratia.alisan.extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = "com.selratia.alisan.extra.PLAYER_TYPE";
  public static final String EXTRA_PLAYLIST_ID = "com.selratia.alisan.extra.PLAYLIST_ID";
  public static final String EXTRA_TITLE = "com.selratia.alisan.extra.TITLE";
  /**
   * The playlist manager's action prefix; requestPlaylist listens for prefix plus
   * "broadcast.PLAYLIST_NOT_LOADED" and prefix plus "broadcast.ERROR".
   */
  public static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
      "com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT =
      "com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT";
  public static final String EXTRA_STATE = "com.selratia.alisan.extra.STATE";
  public static final String EXTRA_SEEK_POSITION = "com.selratia.alisan.extra.SEEK_POSITION";
  public static final String EXTRA_NOW_PLAYING_TEXT = "com.selratia.alisan.extra.NOW_PLAYING_TEXT";
  public static final String EXTRA_ERROR_MESSAGE = "com.selratia.alisan.extra.ERROR_MESSAGE";

  public static final String BROADCAST_STATE_CHANGED = "com.selratia.alisan.broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED =
      "com.selratia.alisan.broadcast.POSITION_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = "com.selratia.alisan.broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = "com.selratia.alisan.broadcast.ERROR";

  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, which the playlist managers' static calls reach; main thread only. */
  private static AudioService instance;

  /**
   * Where, in milliseconds, the next track played starts. It is used once and goes back to 0;
   * the screens set it to 0 whenever they hand over a playlist.
   */
  public int startPosition;

  private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
  private LocalBroadcastManager broadcaster;
  /**
   * A new MediaPlayer is made for every track, and the field is null after each release.
   */
  private MediaPlayer player;
  /**
   * True only from onPrepared until the next release; position, duration and seek check it before
   * touching the player.
   */
  private boolean prepared;
  private PlayerState state = PlayerState.Stopped;
  private Playlist playlist;
  private AudioItem currentItem;
  private String nowPlayingText;

  /**
   * A PLAY for a playlist the service does not hold waits here while the playlist is loaded
   * through the PLAYLIST_LOAD_INTENT; onPlaylistLoaded then plays it, unless autoPlay was cleared.
   */
  private boolean autoPlay;
  /**
   * With pendingTrackIndex, the PLAY that waits for a load; null when none waits.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex;
  /**
   * Registered only while a load with a manager prefix waits; clearPendingPlay unregisters it.
   */
  private BroadcastReceiver loadFailedReceiver;

  // STATIC CALLS FROM THE PLAYLIST MANAGERS (on their worker threads)

  /** A playlist manager read a playlist from its file; a PLAY waiting for it starts now. */
  static void onPlaylistLoaded(final Playlist playlist)
  {
    // Manager callbacks come on worker threads, so the work is posted to the main looper, where
    // onCreate and onDestroy also write instance.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        // The service may be destroyed before the posted task runs; then the loaded playlist is
        // dropped.
        if (instance != null)
        {
          instance.playPendingTrack(playlist);
        }
      }
    });
  }

  /**
   * A playlist manager rebuilt a playlist. When the service holds that playlist, it takes the
   * rebuilt one, on the track it was on, so it goes on through the new tracks.
   */
  static void onPlaylistExpanded(final Playlist playlist)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (instance != null && instance.playlist != null
            && instance.playlist.isSamePlaylist(playlist))
        {
          if (instance.currentItem != null)
          {
            // The playing track is found again by uri, since the rebuilt playlist may hold it at
            // another index; whatever indexOfUri returns goes straight to setCurrentIndex.
            playlist.setCurrentIndex(playlist.indexOfUri(instance.currentItem.uri));
          }
          instance.playlist = playlist;
        }
      }
    });
  }

  // LIFECYCLE

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
    // Cleared in onDestroy only while it is still this service, so an older instance never clears
    // a newer one.
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final String action = intent.getAction();
    if (ACTION_PLAY.equals(action))
    {
      onPlayIntent(intent);
    }
    else if (ACTION_PAUSE.equals(action))
    {
      pause();
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      // Only a true result from previous() starts a track; on false nothing changes.
      if (this.playlist != null && this.playlist.previous())
      {
        playTrack(this.playlist.getCurrentIndex());
      }
    }
    else if (ACTION_NEXT.equals(action))
    {
      // Passes MANUAL here, while onCompletion passes AUTOMATIC.
      if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL))
      {
        playTrack(this.playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    clearPendingPlay();
    if (instance == this)
    {
      instance = null;
    }
    super.onDestroy();
  }

  // WHAT THE SCREENS CALL

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist()
  {
    return this.playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  /** With false, a PLAY that waits for its playlist to be loaded does not start when it comes. */
  public void setAutoPlay(boolean autoPlay)
  {
    // requestPlaylist sets it back to true, so clearing it affects only the PLAY already waiting.
    this.autoPlay = autoPlay;
  }

  public PlayerState getState()
  {
    return this.state;
  }

  public boolean isPlaying()
  {
    return this.state == PlayerState.Playing;
  }

  public boolean isPaused()
  {
    return this.state == PlayerState.Paused;
  }

  public boolean isStopped()
  {
    return this.state == PlayerState.Stopped;
  }

  /** True while a track is loaded in the player: playing or paused. */
  public boolean isPrepared()
  {
    return this.prepared;
  }

  /** True when the current track comes over the network rather than from the app's assets. */
  public boolean isStreaming()
  {
    return this.currentItem != null && !this.currentItem.isAsset();
  }

  public AudioItem getCurrentItem()
  {
    return this.currentItem;
  }

  public String getNowPlayingText()
  {
    return this.nowPlayingText;
  }

  /** The position in the current track in milliseconds, -1 when none is loaded. */
  public int getCurrentPosition()
  {
    return this.prepared ? this.player.getCurrentPosition() : -1;
  }

  /** The length of the current track in milliseconds, -1 when unknown. */
  public int getDuration()
  {
    return this.prepared ? this.player.getDuration() : -1;
  }

  public void seekTo(int position)
  {
    // A seek while nothing is prepared is dropped, not queued; startPosition is how a track starts
    // mid-way.
    if (this.prepared)
    {
      this.player.seekTo(position);
      broadcastPosition(position);
    }
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (this.playlist != null)
    {
      this.playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  // PLAYBACK

  /**
   * PLAY carries the track index in the playlist just handed over. A PLAY sent later for another
   * playlist (the download-and-play request) names it by PLAYLIST_ID and carries the intent that
   * loads it. Play on the paused track resumes it.
   */
  private void onPlayIntent(Intent intent)
  {
    // Example: a PLAY with PLAYLIST_ID "b" and a load intent while "a" is held goes to
    // requestPlaylist. Without the load intent, or for "a" itself, it plays the index in the held
    // playlist.
    final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
    final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if (playlistId != null && loadIntent != null
        && (this.playlist == null || !playlistId.equals(this.playlist.id)))
    {
      requestPlaylist(playlistId, index, loadIntent, intent.getStringExtra(EXTRA_TITLE),
          intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
      return;
    }
    // The play button sends the list's current index, -1 before any track was chosen: play
    // starts with the first track in playing order.
    if (index == -1 && this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL))
    {
      index = this.playlist.getCurrentIndex();
    }
    // Resumes only when the index still gives the same item object; getItem is compared by
    // reference, so after a rebuilt playlist is taken the track restarts instead.
    if (this.state == PlayerState.Paused && this.playlist != null
        && this.playlist.isValidIndex(index) && this.playlist.getItem(index) == this.currentItem)
    {
      this.player.start();
      setState(PlayerState.Playing);
      return;
    }
    // Every other case, including Playing on the same track, starts the track over, at 0 or at
    // startPosition.
    playTrack(index);
  }

  private void playTrack(int index)
  {
    // The old player is released even when the index is bad, so a failed PLAY also silences the
    // current track.
    releasePlayer();
    if (this.playlist == null || !this.playlist.isValidIndex(index))
    {
      fail(getString(R.string.audio_error_no_track));
      return;
    }
    // The index is stored before preparing, so PREVIOUS and NEXT move from this track even if
    // preparation fails.
    this.playlist.setCurrentIndex(index);
    this.currentItem = this.playlist.getItem(index);
    setNowPlayingText(this.currentItem.title);
    // Sent before preparation starts, ahead of the Preparing state broadcast.
    localBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    this.player = new MediaPlayer();
    this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    this.player.setOnPreparedListener(this);
    this.player.setOnCompletionListener(this);
    this.player.setOnErrorListener(this);
    try
    {
      if (this.currentItem.isAsset())
      {
        final String folder = this.playlist.folder;
        // Example: folder "songs" and uri "a.mp3" open asset "songs/a.mp3"; a null or empty folder
        // opens "a.mp3".
        final String path = folder != null && folder.length() != 0
            ? folder + "/" + this.currentItem.uri : this.currentItem.uri;
        // openFd works only on assets stored uncompressed in the APK; for a compressed one it
        // throws an IOException, which ends up in failTrack.
        final AssetFileDescriptor descriptor = getAssets().openFd(path);
        this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
            descriptor.getLength());
        descriptor.close();
      }
      else
      {
        // The URL goes to MediaPlayer as is; the download cache is not consulted here.
        this.player.setDataSource(this.currentItem.uri);
      }
      setState(PlayerState.Preparing);
      // Returns at once; onPrepared or onError follow on the looper of the thread that made the
      // player, here the main one.
      this.player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // Covers a missing asset's IOException as well as the runtime exceptions setDataSource and
      // prepareAsync can throw.
      failTrack();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    this.prepared = true;
    // Example: a startPosition of 30000 seeks to 30 s before starting; 0 or a negative value
    // starts at the beginning.
    if (this.startPosition > 0)
    {
      mediaPlayer.seekTo(this.startPosition);
    }
    // Reset even when unused, so it applies only to the first track prepared after it was set.
    this.startPosition = 0;
    mediaPlayer.start();
    setState(PlayerState.Playing);
    broadcastPosition(mediaPlayer.getCurrentPosition());
  }

  /**
   * The end of a track: the playlist moves on by its modes (the same track again with repeat one,
   * wrapping with repeat all) or, at the end with repeat off, playback stops.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    // AUTOMATIC lets the playlist apply repeat one and repeat all; a false result calls stop(),
    // which also stops the service.
    if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.AUTOMATIC))
    {
      playTrack(this.playlist.getCurrentIndex());
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    failTrack();
    // Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
    return true;
  }

  private void pause()
  {
    // A pause while Preparing is ignored, so the track still starts once it is prepared.
    if (this.state == PlayerState.Playing)
    {
      this.player.pause();
      setState(PlayerState.Paused);
    }
  }

  private void stop()
  {
    // Also drops a waiting PLAY; after stopSelf, screens still bound keep the service alive until
    // they unbind.
    releasePlayer();
    clearPendingPlay();
    setState(PlayerState.Stopped);
    broadcastPosition(0);
    stopSelf();
  }

  private void releasePlayer()
  {
    if (this.player != null)
    {
      this.player.release();
      this.player = null;
    }
    this.prepared = false;
  }

  private void failTrack()
  {
    final String title = this.currentItem != null ? this.currentItem.title : "";
    releasePlayer();
    fail(getString(R.string.audio_error_playing_track, title));
  }

  /** Stops, then reports the message as ERROR. */
  private void fail(String message)
  {
    setState(PlayerState.Stopped);
    localBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  // A PLAY WAITING FOR ITS PLAYLIST

  private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent, String title,
      String managerPrefix)
  {
    // A newer request replaces a waiting one and unregisters its receiver first.
    clearPendingPlay();
    this.pendingPlaylistId = playlistId;
    // Example: a PLAY for "b" at index 3 while "a" plays stores "b" and 3; the current track keeps
    // playing until the load finishes.
    this.pendingTrackIndex = index;
    this.autoPlay = true;
    if (title != null)
    {
      setNowPlayingText(title);
    }
    if (managerPrefix != null)
    {
      // Example: prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED" and
      // "x.broadcast.ERROR"; either one fails the waiting PLAY.
      final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loadFailedReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          clearPendingPlay();
          fail(getString(R.string.audio_error_loading_playlist));
        }
      };
      this.broadcaster.registerReceiver(this.loadFailedReceiver, filter);
    }
    try
    {
      // The load runs elsewhere; its result comes back through onPlaylistLoaded or through the
      // failure receiver.
      loadIntent.send();
    }
    catch (PendingIntent.CanceledException e)
    {
      // A canceled intent fails at once, leaving no receiver registered.
      clearPendingPlay();
      fail(getString(R.string.audio_error_loading_playlist));
    }
  }

  private void playPendingTrack(Playlist loaded)
  {
    // A playlist loaded for another reason, or after the wait was cleared, is ignored.
    if (this.pendingPlaylistId != null && loaded != null
        && this.pendingPlaylistId.equals(loaded.id))
    {
      final boolean play = this.autoPlay;
      final int index = this.pendingTrackIndex;
      // Both pending values are read first, since clearPendingPlay resets autoPlay and the id.
      clearPendingPlay();
      if (play)
      {
        // Only here does a loaded playlist replace the one held; with autoPlay false it is not
        // taken.
        this.playlist = loaded;
        playTrack(index);
      }
    }
  }

  private void clearPendingPlay()
  {
    this.pendingPlaylistId = null;
    this.autoPlay = false;
    if (this.loadFailedReceiver != null)
    {
      this.broadcaster.unregisterReceiver(this.loadFailedReceiver);
      this.loadFailedReceiver = null;
    }
  }

  // BROADCASTS AND NOTIFICATION

  private void setState(PlayerState newState)
  {
    this.state = newState;
    localBroadcast(new Intent(BROADCAST_STATE_CHANGED)
        .putExtra(EXTRA_STATE, newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    if (newState == PlayerState.Playing)
    {
      // Called on every return to Playing, which also refreshes the notification's title with the
      // now-playing text.
      startForeground(NOTIFICATION_ID, buildNotification());
    }
    else if (newState == PlayerState.Stopped)
    {
      // Paused keeps the service and its notification in the foreground; only Stopped removes
      // them.
      stopForeground(true);
    }
  }

  private void setNowPlayingText(String text)
  {
    this.nowPlayingText = text;
    localBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
        .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
  }

  private void broadcastPosition(int position)
  {
    localBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
  }

  private void localBroadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The notification of the playing service. It opens the screen that owns the playlist, telling
   * it it was opened from here.
   */
  private Notification buildNotification()
  {
    // Runs on every build; creating a channel that already exists does not reset it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      final NotificationManager manager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
    }
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(this.nowPlayingText)
        .setOngoing(true);
    if (this.playlist != null && this.playlist.ownerClassName != null)
    {
      // SINGLE_TOP makes an owner screen already on top receive the intent instead of a new copy
      // opening.
      final Intent open = new Intent().setClassName(this, this.playlist.ownerClassName)
          .putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same screen and
      // replaces its extras; FLAG_IMMUTABLE is added only from Android M, where it first exists.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
    }
    return builder.build();
  }
}
