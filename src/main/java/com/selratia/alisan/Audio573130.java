package com.selratia.alisan;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control buttons wired in onCreate and both
 * PlaylistAdapter listener interfaces; refreshPlaylistAdapter passes this activity three times to
 * the PlaylistAdapter constructor.
 */
public class Audio573130 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder's serviceReference in onServiceConnected and set to null in
     * onDestroy; most uses test it for null because it stays null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the result of bindService in onStart and again in onServiceConnected, so it can be
     * true before cacheService is available; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects; context menu groups 11, 12 and 19 fall back to
     * sending an explicit intent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved in onSaveInstanceState, restored
     * in onCreate and reapplied in onPrepareDialog after layout; showTrackInfo resets it to 0 for
     * a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. applyTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3)
     * to start the fetch, saved as the parcelable "GettingTrackInfo", and cleared when the result
     * is shown, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; null while no fetch runs.
     */
    CancellableTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the station query in onPrepareDialog. The
     * volatile modifier makes a write to it visible to other threads at once.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager; it
     * decides whether onCreate loads from the file, whether onRestart reloads or re-expands, and
     * whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service exist; onServiceConnected
     * or refreshPlaylistAdapter clears it after use, and onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held so startRefreshSpin and stopRefreshSpin can swap its action view;
     * null until the options menu is built, and null again when the refresh item is removed from
     * the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin was asked for while refreshItem was null, so onCreateOptionsMenu can start
     * it later; saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing; its OK and cancel listeners set it to false, and
     * it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance,
     * and PlaylistManagerReceiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it through AppUtils.getAppNameResId, and both
     * share paths use it for their fallback text.
     */
    int appNameResId;
    /**
     * A pending system-sound request: the code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints for the control bar written by applyThemeColors: the active tint marks enabled or
     * selected controls, the inactive one the shuffle and repeat indicators when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceStartRequested is true from a bindService call until onStop, so onStart does not bind
     * a second time while a connection is still on its way.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * Switches for the context menu entries and for pinning share to the action bar; the
     * constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareInActionBar;
    /**
     * Current phase of the blink; the blinker flips it on each tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation;
    /**
     * Track to start on launch, read from the "AutoPlayTrack" intent extra; -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first has both the
     * playlist and the service.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    /**
     * Sets the defaults the lifecycle methods test against: -1 for unset codes, positions and
     * tracks, STREAM as player type and every menu switch on. It also builds the two service
     * connections and the two repeating runnables.
     */
    public Audio573130() {
        appNameResId = -1;
        pendingRequestCode = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceStartRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareInActionBar = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // On connect, takes the service object from the binder, refreshes the control bar, resumes
        // blinking if the service is paused on this playlist, reconciles the two playlists and
        // finally runs any pending auto-play.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlayerUi();
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
                // Reconciles only when both sides exist. If the service already holds a non-empty
                // copy of the same playlist, the activity adopts that instance, so an index change
                // made by either side is seen by both; if the service holds nothing or an empty
                // list, the activity's list is handed over. A different non-empty playlist in the
                // service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Every hand-over of a playlist to the service in this class resets
                            // startPosition to 0 and clears the service's pending auto-play. Keep the
                            // three steps together.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // autoPlayTrack wins over autoPlayPending. Example: launched with
                    // AutoPlayTrack 3, playTrack(3) runs and both flags are cleared, so
                    // refreshPlaylistAdapter does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Redraws the shuffle and repeat indicators from the stored modes.
                updateIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its value.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference
                        .get());
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Audio573130_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheBinding = null;
            }
        };
        // Toggles the current time label to make it blink while paused.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Runs on each blink tick. With blinkOn false the label is hidden and the flag
                // flips to true, so the next tick shows it again: ticks alternate hidden, shown,
                // hidden.
                if (currentTimeView != null) {
                    View timeView = currentTimeView;
                    int visibility = View.VISIBLE;
                    // INVISIBLE keeps the label's space so the controls do
                    // not shift while it blinks.
                    if (!blinkOn) {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    blinkOn = (!blinkOn);
                }
            }
        });
        // Refreshes the seek bar and current time from the service and reposts itself every 1000
        // ms while the service reports playing, so the chain ends by itself once playback stops. A
        // position of -1 means the service has none, and the label then reads 0:00. It runs on the
        // UI thread because it is posted through the seek bar view.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Fills the dialog texts from the item and the station query result. A result other than
     * LoadResult.empty() adds the song title under the item title and builds a five-line station
     * block; otherwise only the item title is used and the station block is empty. Artist, album
     * and year are set to empty here, so those sections are hidden for a freshly fetched track.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        // The comparison is by reference, so only the exact instance returned by
        // LoadResult.empty() counts as having no data.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Morning Show" and song title "Track 9" give "Morning Show", two
            // line separators, then "Track 9"; an empty song title leaves just "Morning Show".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Lines in order: online or offline (a status other than 0 means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // system line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track info pieces (Audio573130TrackInfoCallback, Audio573130ShowEmptyInfo) call these
    // for the steps showTrackInfo does inline: the pending fetch and its item are cleared,
    // and the dialog opens scrolled to the top.
    void stopTrackInfoLoad() {
        trackInfoTask = null;
    }

    void applyTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * Called when a fetch finishes. Clearing the task and item first means the progress dialog's
     * cancel and onDestroy find nothing to cancel; the dialog swap is posted through the handler
     * so it runs on the handler's thread whatever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not only dismissed, so the next showDialog(3) creates
                    // it again through onCreateDialog.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to both the local playlist and the service's playlist. The service's list is
     * shuffled only when it does not already hold the local one in the same order, so a list
     * shared after onServiceConnected is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local variable shadows the field, so from here on this.playlist is the screen's
        // list and playlist is the service's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((this.playlist != null) ? (!playlist.hasSameOrder(this.playlist))
                            : true)) {
                playlist.shuffle();
            }
        }

        // The choice is persisted under "PLAYLIST_MODE" in the getPrefs file, where getShuffleMode
        // reads it back; commit writes it before returning.
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu items pass null, so they change the mode without a toast; the indicator button
        // passes a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service, the screen's playlist, the indicator and the
     * "REPEAT_MODE" preference, in that order; a null service or playlist is skipped. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences modePrefs = getPrefs();
        if (modePrefs != null) {
            SharedPreferences.Editor prefsEditor = modePrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Tints the shuffle button: SHUFFLE takes the active tint and keeps the drawable the button
     * already has, while SEQUENTIAL and any other value reset the shuffle drawable and take the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active tint; ALL_TRACKS uses the
     * plain repeat drawable with the active tint, and OFF or any other value uses it with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created lazily with empty text; later calls only replace the text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, in this activity's own getPreferences file, not the getPrefs
     * file. refreshPlaylistAdapter reads "listIndex" back to restore the scroll position. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 derives the active tint from the toolbar theme, as the foreground colour for
     * that theme's background; any other value is used as is. The inactive tint is computed from
     * the toolbar background and the active tint; when the theme attribute does not resolve,
     * inactive equals active and, for -1, active keeps its previous value. The shuffle and repeat
     * indicators get the inactive tint here, and updateIcons recolours them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                activeColor = ThemeAttributes.getForegroundColor(
                        ThemeAttributes.resolveBackgroundColor(this, themeRes));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveBackgroundColor(this, themeRes),
                    activeColor);
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * position is the playlist index and type the sound type (1, 2 or 4). It refuses when external
     * storage is not mounted, when the item is a live stream, and when the type is ringtone on a
     * device without voice calling.
     */
    private void startRingtoneService(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state ends in
        // the no-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // Checks run in order: a live stream is refused first, then a ringtone request
                    // on a device without voice calls; notification and alarm sounds pass the
                    // second check.
                    if (item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[]{getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    else if (!hasVoicePhone() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type as extras; its RINGTONE_SET and ERROR broadcasts
                        // are the ones SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the share text. With a title, artist, album and year are added in brackets, joined by
     * ", " and each only when non-empty, and a remote item also gets its URI after a space.
     * Without a title the URI alone is used, or nothing. Every path wraps the result in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            String text = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                // Example: title "Intro", artist "Band" and album "Live" give "Intro (Band,
                // Live)"; with an empty artist the same item gives "Intro (Live)", and with no
                // tags at all just "Intro".
                text = audioItem.title + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            result = text;
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                // Example: a remote item titled "Intro" with no other tags and URI u yields "Intro
                // u".
                result = text + audioItem.uri;
            }
        }
        else if (audioItem != null) {
            String uri = audioItem.uri;
            if (uri != null) {
                if (uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager type constants to their label strings. TYPE_ALARM has no return
     * inside the switch and reaches the final return; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is counted as a phone that
     * can make voice calls.
     */
    private boolean hasVoicePhone() {
        boolean result;
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check for this,
     * so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); dismissing the dialog without a button goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * requestCode means ringtone (1), notification (2) or alarm (3), and position is the playlist
     * position. Both are stored so the permission dialogs and callbacks can finish the action
     * later.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Stored before the permission check, because the rationale dialog's OK button reuses
        // pendingRequestCode as the permission request code and onRequestPermissionsResult later
        // reads pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the storage permission is missing, the method returns. Setting the sound then
            // continues in onRequestPermissionsResult, which receives requestCode back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any other choice also discards the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio573130.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface params) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }

        // Reached only with the storage permission held. Codes 1, 2 and 3 map to TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM; any other code starts nothing, and the pending request
        // is cleared in every case.
        switch(requestCode) {
            case 1:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks first in every case. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult(50) rechecks canWriteSystemSettings and resumes
     * through setRingtoneWithPermission with the stored code and position; Cancel or dismissal
     * discards them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.selratia.alisan"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface params) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps the name to. CacheSyncTask calls it from its background thread.
     */
    private boolean isFileCached(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null URL counts as bad; any other URL passes unless it equals lastBadUrl, including while
     * lastBadUrl is null.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The playing flag counts only while the service holds this screen's playlist, so another
     * playlist playing in the service still shows the play button here. Exactly one of the two
     * buttons ends up visible, and both views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored mode wins: it is read from getPrefs under "REPEAT_MODE" with OFF as default, and
     * an unknown stored name makes valueOf throw IllegalArgumentException. The playlist, then the
     * service, then OFF are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences modePrefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (modePrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    modePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences modePrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (modePrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    modePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Looks the view up on first use and does nothing if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText records the title even when the view is missing; it is saved in the instance
     * state and compared with the no_track string by updatePlayerUi and AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while savePlaybackState and
     * refreshPlaylistAdapter use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True whenever the service is bound and holds the same playlist as this screen, whatever its
     * player state; updatePlayerUi, the button handlers and AudioServiceReceiver use it to decide
     * whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            result = true;
        }
        return result;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not in the intent,
     * so it has to be set before startService; the manager reports the outcome with PLAYLIST_SAVED
     * or ERROR.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.selratia.alisan.Audio573130.PlaylistManager.action.SAVE", null, this, Audio573130_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573130_playlist.json");
        Audio573130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager; 86400000 is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into a full expansion.
        Intent loadIntent = new Intent("com.selratia.alisan.Audio573130.PlaylistManager.action.LOAD", null, this, Audio573130_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573130_playlist.json");
        loadIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands mergeFrom to the service while keeping the service's current track. If the service's
     * list does not match the screen's but is the same playlist as mergeFrom, the current index is
     * carried over: the service's index is kept when its item is the service's current item,
     * otherwise the current item is looked up in mergeFrom by item, then by URI. A service list
     * for a different playlist leaves the service untouched.
     */
    private void mergePlaylist(Playlist mergeFrom) {
        if ((audioService != null) && (mergeFrom != null)) {
            Playlist mergeInto = audioService.getPlaylist();
            if (mergeInto != null) {
                Playlist.prepare();
                if (!mergeInto.matches(playlist)) {
                    if (!mergeInto.isSamePlaylist(mergeFrom)) {
                        return;
                    }
                    // Example: the service list has index 2 and holds the playing item there, so
                    // mergeFrom is set to 2. If the index were -1 and the playing item sat at 5 in
                    // mergeFrom, mergeFrom would be set to 5; an index that is not valid in
                    // mergeFrom is not applied.
                    int currentIndex = mergeInto.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areSame(mergeInto.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = mergeFrom.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = mergeFrom.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (mergeFrom.isValidIndex(currentIndex)) {
                        mergeFrom.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied so the merged list reports what the service
                // is doing.
                mergeFrom.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, in which case mergeFrom is handed
            // over unchanged.
            audioService.setPlaylist(mergeFrom);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds an empty playlist descriptor with path, modes and owner and puts it in the manager's
     * static slot. The intent carries the resource ids of the four track arrays, the target file
     * and SAVE_AFTER_EXPANDING, so the manager fills in the tracks and saves them. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.selratia.alisan.Audio573130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573130_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio573130/playlist_1013161_841869_573130";
        playlistBuilder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio573130_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573130_track_files);
        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573130_track_titles);
        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573130_track_descriptions);
        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573130_track_types);
        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573130_playlist.json");
        expandIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpin();
    }

    // Remembers the request if the menu item is not available yet.
    private void startRefreshSpin() {
        boolean refreshItem;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            refreshItem = false;
        } else {
            refreshItem = true;
        }
        // True only when the item was missing; onCreateOptionsMenu then starts the spin, which
        // resets this to false.
        this.refreshSpinning = refreshItem;
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Attaches an adapter on first use and otherwise swaps its playlist, restores the scroll row
     * saved by savePlaybackState, then runs pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio573130));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits while the playlist or the service is missing, leaving the flags for
        // onServiceConnected. It starts a track only when the service is stopped, or paused on
        // another playlist, so playback already under way is not interrupted. Example:
        // autoPlayTrack 4 with the service paused on this same playlist plays nothing, yet
        // autoPlayTrack is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack < 0) {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Syncs the control bar with the service. While the service holds this screen's playlist the
     * seek bar is enabled, and once the player is prepared its maximum is the duration, the title
     * is refreshed if missing or the no_track placeholder, both time labels are set (-1 reads
     * 0:00) and the progress updater starts when playing. Otherwise every control is reset to the
     * idle state with the no_track title. Returns early when the layout has no seek bar.
     */
    private void updatePlayerUi() {
        if ((seekBar = findViewById(R.id.seekbar)) == null) {
            return;
        }
        if ((audioService != null) && (isCurrentPlaylistPlaying())) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // A null trackTitleView also forces a refresh, which is why playTrack clears it.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timestamp = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timestamp = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timestamp);

                timestamp = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timestamp = TimeFormatter.format(duration);
                }
                setTotalTimeText(timestamp);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on each call. Only user drags seek, and
            // only while the service still holds this playlist; the label follows a user drag
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the seek bar and current time without touching the total time or the title.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets the current index on the screen's playlist first, so the index changes even when no
     * item is found or the service is missing. The item is fetched from the adapter rather than
     * the playlist. With a service, the playlist is handed over and a play intent with TRACK_INDEX
     * is sent; if the connection has dropped, the same intent is used to bind again.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", track);
        startService(intent);

        // Clearing the cached view makes updatePlayerUi set the new track's title.
        trackTitleView = null;

        if (serviceBound) {
            updatePlayerUi();
        } else {
            serviceStartRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is made visible again because the blink may have stopped in its hidden phase; both
     * the blinker and the label must exist for anything to happen.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id carries the row position; onContextItemSelected decodes both. The
     * info entry appears only for a non-null item, and the ringtone entry only on devices with
     * voice calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasVoicePhone())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the permission is now granted
     * and a request is pending, setting the sound continues with the storage step; if it is still
     * refused, the pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current index
     * (0 without a playlist); pause and stop send the service's actions. Prev and next move the
     * service when it holds this playlist, and otherwise move only the screen's own index and
     * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Unlike playTrack, this does not call setAutoPlay and adds PLAYER_TYPE 0 to the
                // intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Group 6 opens the info flow; 1
     * to 3 set a system sound; 4 shares; 11 downloads and then plays; 12 downloads; 13 cancels a
     * download; 14 and 15 play; 16 pauses and 17 stops the current track; 18 rewinds it and its
     * stored progress; 19 deletes the cached file. Only groups 11 and 14 to 15 can leave the
     * switch by break and reach the closing calls.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int track = menuItem.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6: track info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(track);
                if (item != null) {
                    item.trackType.isLiveStream();
                    pendingTrackItem = item;
                    // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the fetch for
                    // pendingTrackItem, and showTrackInfo later swaps it for dialog 2.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Write-settings access is checked first; the storage permission is handled next
            // inside setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent_send = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            // An empty text falls back to listening_to with the app name.
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                    : nowPlayingText;
                            intent_send = new Intent("android.intent.action.SEND");
                            intent_send.setType("text/plain");
                            intent_send.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent_send != null) {
                        startActivity(intent_send);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if ((item != null) && (item.isCacheable()) && (!item.trackType.isLiveStream())) {
                        // Each PendingIntent gets its own request code from PendingIntentIds, so a
                        // new request does not match, and reuse, an earlier pending intent whose
                        // intent differs only in extras.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent names AudioService directly and carries the track,
                        // player type, playlist id, manager action prefix, an optional title and a
                        // pending intent that reloads the playlist file; the download request
                        // receives it as its autoplay intent.
                        Intent playIntent = new Intent("com.selratia.alisan.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573130_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.alisan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio573130_PlaylistManager.createLoadIntent(this,
                                "Audio573130_playlist.json");
                        playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Same route as group 11 without the play step: downloadFileDefault when bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if ((item != null) && (item.isCacheable()) && (!item.trackType.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFileDefault(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(track);
                break;
            // Acts only when the service holds this playlist and the row is its current track; the
            // service's start position and auto-play are reset before the action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // For the service's current track of this playlist, seeks to 0 and resets the stored
            // progress when the cache service is bound; for any other row only the stored progress
            // is reset, which needs the cache service. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackKey(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackKey(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes through the bound cache service, or sends a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.selratia.alisan.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the screen in a fixed order: inflates the control bar, wires the buttons, sets up the
     * list, restores saved state, reads the launch intent's AutoPlayTrack, obtains the playlist,
     * and finally sets the volume stream, content ad, rotation and tints. The playlist is loaded
     * through the manager when the track arrays need expansion, built directly from the arrays
     * otherwise, and left to the manager when it is already loading.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573130_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // View.NO_ID keeps the id that the inflated layout declares for itself.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        this.recycler = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // Keys must match those written in onSaveInstanceState. A restored pendingTrackItem
            // counts as a track info request in progress.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio573130_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573130_track_types,
                    R.array.Audio573130_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes a maximum age of 0 instead of 24 hours when dialog 2 was showing or a
                // fetch was pending before recreation.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The tracks need no expansion: the playlist is built from the four arrays here
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio573130/playlist_1013161_841869_573130";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio573130_track_files,
                        R.array.Audio573130_track_titles,
                        R.array.Audio573130_track_descriptions,
                        R.array.Audio573130_track_types);
                tracksBuilder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A manager load is already under way: a fresh start recomputes the flags from the
            // arrays, a recreated activity keeps the restored ones, and the spinner resumes if the
            // manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573130_track_types, R.array.Audio573130_track_files);
            }
            if (Audio573130_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
            this.rotation = defaultDisplay.getRotation();
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates a fresh track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both mark it as no longer showing. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling leaves pendingTrackItem and the
                        // dialog as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * With shareInActionBar the share item is pinned to the action bar with its icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is set, and a spin
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                startRefreshSpin();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll state before re-expanding the playlist. The repeat items act only
     * with a playlist. The shuffle items change the mode but report unhandled, so super also
     * receives them. Share uses the service's now-playing text and remote URI while the player is
     * prepared, else the screen's current item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; a remote current item adds its URI
                    // after a space.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the activity pauses, and ends the
        // configuration-change window opened in onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every optional section of the info dialog is shown only when its text is non-empty,
        // and hidden (GONE) otherwise.
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists; the title falls back
            // to track_has_no_title when empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has laid out the new
                        // description text.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns here, so the saved scroll offset is reapplied only when the
                        // description section is shown.
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams query station info unless the URI equals
            // lastBadUrl. Assets are read through a file descriptor, and everything else through
            // the URL.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        // Station metadata goes to Audio573130MetadataListener; the task is kept
                        // in trackInfoTask so cancelling the progress dialog can stop it.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio573130MetadataListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI equal to lastBadUrl skips the query and shows the dialog with an empty
                    // result, so only the title and description appear.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener metadataListener = new Audio573130TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio573130ShowEmptyInfo(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by URI.
                CacheFetchTask urlTask = new CacheFetchTask(metadataListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Reached with no pending item; an error runnable is posted instead of a fetch.
            if (this.handler != null) {
                this.handler.post(new Audio573130InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown; a
     * missing submenu or item is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setRingtoneWithPermission uses; the position comes
        // from pendingPosition because the result carries only the code.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted. The pending
                // request is cleared whatever the outcome.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists react: ads are refreshed, an EXPANDED manager status triggers a
     * new expansion, and a SAVED status reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerStatus = Audio573130_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (managerStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while dialog 2 is showing; otherwise no "TrackInfoScrollY" is written and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with START and PLAYER_TYPE 0 unless a binding exists or is on its
     * way, binds the cache service if not bound, and registers the three receivers with the local
     * broadcast manager, so only broadcasts sent within this process reach them. updatePlayerUi
     * runs at once, so with no service known yet the bar shows the idle state until
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        boolean shouldBind = true;
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((this.serviceBound) || (this.serviceStartRequested))
            shouldBind = false;

        if (shouldBind) {
            this.serviceStartRequested = shouldBind;

            Intent serviceIntent = new Intent("com.selratia.alisan.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is stored, so a failed bind leaves cacheBound false and onStop
        // skips unbinding.
        if (!this.cacheBound)
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter receiverFilter;
        if (this.audioReceiver == null) {
            receiverFilter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.selratia.alisan.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, receiverFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            receiverFilter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
            }
        }
        if (this.playlistReceiver == null) {
            receiverFilter = new IntentFilter("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, and unregisters and nulls the
     * receivers so the next onStart registers new ones. Dropping seekBar and trackTitleView makes
     * their next use look them up again, and the refresh spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if ((this.playlistExpandable) && (!Audio573130_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStartRequested also leads to unbinding, because a bindService call was made even
        // if the connection has not arrived yet.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text colour is passed to
     * applyThemeColors in every case, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.alisan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, keep the stored shuffle and repeat modes over those in the
     * file, merge it into the service and redraw; LOADED also saves the file again and refreshes
     * the control bar. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. && binds tighter than ||, so the service is
                // not given the new list when it is unbound or holds a different non-null
                // playlist. Example: the service plays another screen's playlist, so updateService
                // is false and only mergePlaylist may touch the service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIcons();
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without saving here, since the expand request already asked
                // the manager to save; it also ends the refresh spin.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping
            // the spinner.
            if (!"com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.alisan.Audio573130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service holds this screen's
     * playlist, so broadcasts about another playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes progress; Stopped
                // zeroes progress, shows play and blanks the title unless it already reads
                // no_track; Playing rebuilds the bar, which restarts the progress updater; Paused
                // shows play and starts blinking. The list is then redrawn for every state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text arriving while
                // the service is stopped and a real title is shown blanks the title instead.
                // Example: stopped with title "Intro", a text "Outro" gives an empty title.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An ERROR broadcast puts its message in the title line.
            if (!"com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.alisan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio573130 activity;

        /**
         * Runs off the UI thread and reads the activity's fields directly. For each item tracked
         * by the cache service it fixes the downloaded flag against the disk: a flagged item whose
         * file is missing, or with caching off, is unflagged, and an unflagged item in state
         * DOWNLOADED is flagged or reset to NONE. With the audio service bound it also starts
         * queued downloads when auto-download is on, marks PLAYING or STREAMING items other than
         * the service's current track as STOPPED, and gives the current track its live state. It
         * stops early once cancelled and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFileDefault(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Example: the service playing this playlist's current row from a file
                            // sets PLAYING, streaming it sets STREAMING, and pausing it sets
                            // PAUSED.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped current track keeps its cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag is reconciled; play
                    // states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; redraws the list when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
