/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar), and drives playback by binding to AudioService and
 * sending it intents, while AudioCacheService handles downloads and cache state. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio573136_PlaylistManager, whose local broadcasts swap in the new list and sync it to the
 * service. Shuffle and repeat modes are stored in shared preferences and pushed into both the
 * local and the service playlists. Service bindings and receivers are set up in onStart and torn
 * down in onStop. Track info dialogs, set-as-sound permission flows, sharing and cache actions are
 * started from the long-press menu.
 */
package com.selratia.alisan;

import android.Manifest;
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
 * Receives clicks from the control bar through onClick, and row taps and long-press menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu. Every playback command becomes
 * an intent started on AudioService. Every cache command either calls AudioCacheService directly
 * when it is bound or starts that service with an intent when it is not.
 */
public class Audio573136 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {
    /**
     * Resource id of the app name, -1 until onCreate looks it up once. The share actions use it to
     * build the fallback "listening to" text when no track can be described.
     */
    int appNameResId;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while that dialog is open, onPrepareDialog scrolls back to it after layout, and
     * showTrackInfo resets it to 0 so freshly fetched info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog (id 2). onPrepareDialog hides the heading, divider line
     * and text view of any value that is null or empty. showTrackInfo fills these values, and all
     * six are saved and restored across recreation so an open dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so after recreation onCreate can see that a fetch was interrupted. It is cleared
     * when the fetch finishes, when its asset cannot be opened, or when the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so it can be cancelled from onDestroy or from the progress
     * dialog's cancel listener. showTrackInfo and stopTrackInfoLoad drop it once results arrive.
     */
    CancellableTask trackInfoTask;
    /**
     * This is saved across recreation under LastBad7Html and compared in isNotLastBadUrl.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is displayed; the dialog's OK button and its cancel
     * listener both clear it. When onCreate starts a load of an expandable playlist, a restored
     * true value makes it pass a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy. A disconnect clears only serviceBound, not this reference, so code here guards
     * each use with a null check rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding is raised before bindService so that onStart does not request a second
     * binding while the first is still pending. onStop unbinds when either flag is set, because a
     * pending bindService call also has to be matched by unbindService.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * cacheBound is set from bindService's return value, so it means the binding was requested.
     * audioCacheService stays null until onServiceConnected runs, which is why the cache commands
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding serviceHolder;
    /**
     * The three receivers exist only between onStart and onStop. onStart registers each one only
     * if its field is null, and onStop unregisters and nulls them, so registration and
     * unregistration stay paired across repeated start/stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown in the RecyclerView. It is replaced whole when the playlist manager reports a
     * load or an expansion. onServiceConnected may also replace it with the service's own copy
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored. refreshControls and the broadcast receiver compare it with the
     * no_track string to decide whether the title still needs replacing.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Whether the track list comes from the playlist manager (loaded from a saved file or
     * expanded) rather than straight from resource arrays. It gates the reloads in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and a bound service exist.
     * onServiceConnected and refreshAdapter each consume it, whichever of them runs when both are
     * present.
     */
    private boolean autoPlayPending;
    /**
     * needRefreshAction keeps the refresh action in the options menu, and refreshMenuItem is that
     * item once the menu is built. refreshInProgress records a spinner that was asked for before
     * the menu item existed, so onCreateOptionsMenu can attach it later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    @SuppressWarnings("FieldCanBeLocal")
    private Audio573136.CacheSyncTask cacheTask;
    /**
     * A single checker shared by all instances, created in the static initializer and used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Views looked up lazily with findViewById on first use and then cached. onStop clears
     * titleView and seekBar, and playTrack clears titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retainingInstance;
    private static boolean defaultEnabled;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Switches for the long-press menu entries; all start true in the constructor.
     * onCreateItemContextMenu checks them before offering an entry, and onContextItemSelected
     * checks them before running one.
     */
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;

    static {
        // Static state shared by every instance of the activity.
        Audio573136.parentChecker = new AndromoActivity.ParentChecker();
        Audio573136.defaultEnabled = true;
    }

    /**
     * shareEnabled controls the share action in the options menu; shareMenuEnabled controls the
     * share entry in the long-press menu.
     */
    private boolean shareMenuEnabled;
    private boolean shareEnabled;
    /**
     * Row to play automatically, read in onCreate from the "AutoPlayTrack" intent extra; -1 means
     * none. Whichever of onServiceConnected and refreshAdapter first sees both a playlist and the
     * service uses it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Background colour received by onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * State of a set-as-sound request that must survive a permission dialog or the system settings
     * screen: the sound kind (1 ringtone, 2 notification, 3 alarm) and the row. Both return to -1
     * whenever the flow completes, is declined or is cancelled.
     */
    private int permissionRequestCode;
    private int pendingItemIndex;
    /**
     * A single toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * primaryColor tints play, pause, prev, next, the title and both time labels, plus the shuffle
     * and repeat icons when their mode is on. iconColor is the dimmer tint those icons get when
     * their mode is off. Both start at the same placeholder value until applyThemeColors runs at
     * the end of onCreate.
     */
    private int primaryColor;
    private int iconColor;
    /**
     * Blink phase toggled by the blinker. The next tick shows the current time when this is true
     * and hides it when it is false.
     */
    private boolean timeVisible;
    /**
     * Posts dialog work back to the thread that constructed the activity, so results from fetch
     * callbacks are applied there.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int rotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time label while playback of this playlist is paused; resetTimeDisplay
     * stops it.
     */
    private Blinker blinker;
    /**
     * Self-rescheduling updater for the seek bar and the current-time label, defined in the
     * constructor.
     */
    private Runnable progressUpdater;

    /**
     * -1 marks unset values in appNameResId, permissionRequestCode, pendingItemIndex, rotation and
     * autoPlayTrack. All menu entries and sharing start enabled.
     */
    public Audio573136() {
        super();
        this.appNameResId = -1;
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareEnabled = true;
        this.timeVisible = false;
        // The Handler binds to the looper of the constructing thread, which for an activity is the
        // main thread.
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // On connection to AudioService, the activity takes the service reference, refreshes the
        // controls, reconciles its playlist with the service's, and then runs any pending autoplay
        // request.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                // refreshControls reads audioService, so it must come after the assignment above.
                refreshControls();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's copy, so the list shows the service's current
                // track and state. A non-empty service playlist for a different list is left
                // alone, so playback of that other list continues undisturbed.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // With startPosition cleared and autoplay off, attaching this playlist
                            // never starts or repositions playback by itself; only playTrack and
                            // the play button do that.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The local playlist is handed over without starting playback, because
                        // setAutoPlay(false) is applied right after.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the intent takes priority over the generic pending
                    // request, and both are cleared so the request fires once. Example:
                    // AutoPlayTrack 3 arrives, the service connects, track 3 starts and
                    // autoPlayTrack returns to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The icons follow the stored modes, which is what getShuffleMode and
                // getRepeatMode read first.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is dropped; audioService keeps the last reference.
                serviceBound = false;
            }
        };
        // On connection to AudioCacheService, the service is told which cache data file is current
        // and is asked to preload this activity's own cache file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Audio573136_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // serviceHolder is cleared together with the flag when the cache service goes
                // away.
                cacheBound = false;
                serviceHolder = null;
            }
        };
        // Each blinker tick flips the time label. Example: timeVisible is false, so the label is
        // hidden and timeVisible becomes true; the next tick shows the label and sets it back to
        // false.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    timeVisible = !timeVisible;
                }
            }
        });
        // Updates the seek bar and the current-time label from the service, then reposts itself
        // after 1000 ms only while the service reports playing. The loop therefore ends on its own
        // once playback pauses or stops. A position of -1 shows "0:00" instead of a formatted
        // time.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) return;
                if (seekBar == null) return;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Pause is shown only when playing is true and the service plays this activity's playlist;
     * otherwise play is shown. Exactly one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        byte isPlaying;
        if (playing && isPlayingCurrentPlaylist()) {
            isPlaying = 1;
        } else {
            isPlaying = 0;
        }
        // The buttons are looked up lazily, so this works even when it runs before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the repeat drawable and tint for a mode: OFF shows the plain icon in iconColor,
     * ONE_TRACK shows the repeat-one icon in primaryColor, and ALL_TRACKS shows the plain icon in
     * primaryColor. For those three cases, the SRC_IN filter applied after the switch is the one
     * that sets the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                // The default branch applies its own tint and returns, skipping the shared filter
                // below.
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor. SHUFFLE keeps whatever drawable is already
     * set and tints it with primaryColor, so the two modes differ only in colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text still reaches onSaveInstanceState
     * when the title view is not in the layout.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds the options menu from the layout resource. Share is pinned as an action when enabled
     * and removed otherwise. Refresh is kept only when the playlist can be refreshed, and a
     * spinner requested before the menu existed is attached now that refreshMenuItem is set. The
     * superclass call receives the already inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the options menu, so the radio entries in the shuffle and repeat
     * submenus always reflect the modes stored in preferences rather than whatever was checked
     * last time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF entry, so an unexpected mode still checks a valid item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For share, the text comes from the service when it has a prepared track, otherwise from the
     * playlist's current row, otherwise from the app name. Example: the service is playing "Song
     * A" from a remote item, so the text is the listening_to string around "Song A", followed by a
     * space and the item's uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        if (menuItem.getItemId() == R.id.share) {
            String currentTrackTitle = "";
            if (audioService != null && audioService.isPrepared()) {
                String serviceTitle = audioService.getNowPlayingText();
                // A title equal to the no_track string is not a real track, so it is skipped and
                // the uri or the fallbacks are used.
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                    currentTrackTitle = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (currentTrackTitle.length() > 0) {
                        currentTrackTitle += " ";
                    }
                    currentTrackTitle = currentTrackTitle + item.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackTitle = describeItem(playlist.getCurrentItem());
                }
            }
            if (currentTrackTitle.length() == 0) {
                currentTrackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", currentTrackTitle);
            startActivity(shareIntent);
            result = true;
        } else if (menuItem.getItemId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (menuItem.getItemId() == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItem.getItemId() == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItem.getItemId() == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (menuItem.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (menuItem.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (menuItem.getItemId() == R.id.refresh) {
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (menuItem.getItemId() == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        if (!result) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Private preferences file that holds the shuffle and repeat settings under the keys
     * PLAYLIST_MODE and REPEAT_MODE. It is separate from getPreferences, which holds the list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF when absent. The playlist, then the service, then
     * OFF are consulted only when nothing came from preferences. valueOf throws if the stored
     * string is not a RepeatMode name, so only names written by setRepeatMode may go under this
     * key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and
     * preferences. Preferences are written synchronously with commit, so an immediate
     * getRepeatMode already returns the new mode. The toast is skipped for null or empty text, and
     * the menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default; valueOf likewise throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String savedShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. Turning
     * shuffle off only changes the mode field here, so any restoring of the original order is left
     * to Playlist. The service's playlist then gets the same treatment below.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold a different Playlist object than this activity, so its mode is
        // updated separately.
        Playlist otherPlaylist = null;
        if (this.audioService != null) {
            otherPlaylist = this.audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            // only shuffle again if the playlist is different
            // than the one we have. Otherwise we will essentially
            // be shuffling the same playlist twice
            boolean shouldShuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            if (shouldShuffle) {
                if (this.playlist != null) {
                    shouldShuffle = !otherPlaylist.hasSameOrder(this.playlist);
                }
                if (shouldShuffle) {
                    otherPlaylist.shuffle();
                }
            }
        }
        // The icon and the stored value are updated last, after both playlists.
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Saves the scroll position and the current track whenever the activity leaves the foreground,
     * so refreshAdapter can scroll back to them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the pause is
        // part of a configuration change.
        this.retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the refresh flags, whether the playlist is expandable, and the
     * title text under fixed keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the item when track info is being fetched and the activity is about
        // to be destroyed and recreated.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // Saved even when null, because onCreate reads it back unconditionally.
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its scroll view
        // exists; otherwise the previously captured value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // A spinner not yet attached to the menu is remembered under this key, so it appears once
        // the recreated menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reloads the content ad into the same layout that onCreate uses, whenever the superclass
     * signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Before the superclass runs, the fetch task is cancelled with interruption and both fetch
     * fields are dropped, so no fetch result is applied to this instance afterwards. audioService
     * is dropped as well.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio573136_activity_title);
    }

    /**
     * Only an expandable playlist is reloaded on return. If the manager reports EXPANDED, the
     * playlist is expanded again. If it reports SAVED, the saved file is loaded when it is younger
     * than 24 hours, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio573136_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen: inflates the control bar stub, wires the buttons, prepares the
     * RecyclerView, restores saved state and reads the autoplay extra. It then either waits on a
     * load already in progress, starts a load, or builds the playlist directly from resources.
     * Colours are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcastManager to listen for broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio573136_activity_title);

        // The stub is replaced by the control bar layout. Because setInflatedId is given NO_ID,
        // the inflated root keeps the id from its own layout. If inflation yields nothing, the
        // stub is hidden.
        ViewStub musicControls = this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons live inside the inflated control bar, so they are looked up only after the
        // stub has been inflated.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet looked up.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        // Becomes true when a track info fetch was interrupted by recreation; it then limits the
        // playlist load below to an existing saved file.
        boolean hadNewInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hadNewInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title goes straight to the view, so the bar shows it before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Flag for refresh remembers whether progress animation was spinning
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Flag about refresh items also remembers whether refresh was enabled
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = this.getIntent();
        if (i != null) {
            // -1 when the extra is absent, which means no autoplay.
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Instantiate playlist.
        if (Audio573136_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573136_track_types, R.array.Audio573136_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner again; if the menu is not built yet,
            // updateRefreshProgress only records the request.
            if (Audio573136_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        } else {
            // When nothing is loading, an expandable playlist is loaded from its saved file,
            // subject to the maximum age. A fixed playlist is built right here from the four
            // resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573136_track_types, R.array.Audio573136_track_files);
            if (this.playlistExpandable) {
                // can expand
                this.needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (this.showingTrackInfo || hadNewInfo) {
                    // If currently showing track info, only load if file is missing
                    maxAgeMillis = 0;
                }
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // The directly built playlist gets the stored shuffle and repeat modes and this
                // class name as owner. The adapter is created straight away, because no manager
                // broadcast follows this path.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio573136/playlist_1013161_841869_573136";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio573136_track_files,
                        R.array.Audio573136_track_titles,
                        R.array.Audio573136_track_descriptions,
                        R.array.Audio573136_track_types);
                resourceBuilder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        // Set the volume control so user volume keys adjust for the music/audio streams
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load an ad into the content ad layout.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Reads the current rotation; rotation stays -1 when getDefaultDisplay returns null.
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take its colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a concrete colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives colours derived from the toolbar. A reversedColor other than -1 paints the control
     * bar background. textColor is passed to applyThemeColors, where -1 again means use the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int reversedColor, int textColor) {
        if (reversedColor != -1) {
            this.toolbarColor = reversedColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets primaryColor from the argument, or, when the argument is -1, from the foreground colour
     * for the toolbar theme's background; if that theme attribute resolves to 0, primaryColor
     * keeps its previous value. iconColor becomes the inactive variant of primaryColor over the
     * same background, or primaryColor itself when no theme is found. Every control is then
     * tinted.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int mainToolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (mainToolbarTheme != 0) {
                this.primaryColor = foregroundColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveBackgroundColor(this, mainToolbarTheme));
            }
        } else {
            this.primaryColor = foregroundColor;
        }
        // iconColor defaults to primaryColor and is replaced below only when a toolbar theme
        // exists.
        this.iconColor = this.primaryColor;
        int mainToolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (mainToolbarTheme != 0) {
            this.iconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveBackgroundColor(this, mainToolbarTheme), this.primaryColor);
        }
        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor when their mode is on.
        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A row tap plays the tapped position directly. Negative positions, such as RecyclerView's
     * NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio573136.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches long-press entries by group id, with the playlist row carried as the item id, as
     * set in onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11
     * to 13 stream, download or cancel caching, 14 to 17 control playback, 18 clears the resume
     * position and 19 removes the cached file. An item id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            boolean hasBeenHandled = false;
            switch (menuItem.getGroupId()) {
                case 1:
                    // A disabled entry is still reported as handled, so the superclass never sees
                    // it.
                    if (this.ringtoneMenuEnabled) {
                        // From API 23, changing a system sound needs the WRITE_SETTINGS grant,
                        // which is requested through the settings screen first; requestSetSound
                        // then deals with the storage permission. Below API 23 only the storage
                        // check applies.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettings(1, itemIndex);
                            } else {
                                this.requestSetSound(1, itemIndex);
                            }
                        } else {
                            this.requestSetSound(1, itemIndex);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettings(2, itemIndex);
                            } else {
                                this.requestSetSound(2, itemIndex);
                            }
                        } else {
                            this.requestSetSound(2, itemIndex);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettings(3, itemIndex);
                            } else {
                                this.requestSetSound(3, itemIndex);
                            }
                        } else {
                            this.requestSetSound(3, itemIndex);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Shares a description of the long-pressed row, or the app-name text when that
                // description is empty. A missing playlist or row is reported with a toast
                // instead.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent share = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemIndex);
                            if (item != null) {
                                String listeningTo = this.describeItem(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            this.startActivity(share);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Marks the row as pending and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    // Track info
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Streams a cacheable, non-live row while caching it. A play intent for the row is
                // wrapped in a PendingIntent and handed to the cache service, which uses it to
                // start AudioService. A second PendingIntent, which starts the playlist manager's
                // load of the saved playlist file, travels inside that play intent.
                case 11:
                    // Play streaming
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // PendingIntentIds; otherwise an equal intent with the same
                                // request code would be matched to an existing PendingIntent.
                                int requestCode = PendingIntentIds.next();
                                Playlist playlist = this.playlist;
                                String title = item.title;
                                Intent serviceIntent = new Intent("com.selratia.alisan.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", itemIndex);
                                // Player type 0 is the same value that onStart and the play button
                                // pass.
                                serviceIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX", Audio573136_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.selratia.alisan.extra.TITLE", title);
                                }
                                Intent loaderIntent = Audio573136_PlaylistManager.createLoadIntent(this, "Audio573136_playlist.json");
                                PendingIntent loadIntent = PendingIntent.getService(this, PendingIntentIds.next(), loaderIntent, 0);
                                serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                PendingIntent compositeIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (compositeIntent != null) {
                                    // A bound cache service downloads directly. Otherwise the same
                                    // download is requested by intent, with the PendingIntent
                                    // carried as the autoplay extra.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(item.uri, false, true, compositeIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", compositeIntent);
                                        this.startService(cacheIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Downloads a cacheable, non-live row without playing it: directly when the cache
                // service is bound, or through a DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12:
                    // Download track
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.trackType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFileDefault(item.uri);
                                } else {
                                    Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback, so the
                // entry does nothing until the binding completes.
                case 13:
                    // Cancel download
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            // Cancel download that is in progress
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                case 15:
                    // Play
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    hasBeenHandled = true;
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; a long-press on any other row is consumed without effect. Autoplay and
                // startPosition are cleared first, so the action is not followed by a restart.
                case 16:
                    // Pause playback
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                case 17:
                    // Stop playback
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Resets the stored progress for the row. For the service's current track it also
                // seeks to 0; for any other row the reset needs the bound cache service. The list
                // is redrawn only when something changed, so the row's progress display updates.
                case 18:
                    boolean sequenceChanged = false;
                    // Clear resume position
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackKey(itemIndex), 0);
                            }
                            sequenceChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getTrackKey(itemIndex), 0);
                            sequenceChanged = true;
                        }
                        if (sequenceChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    hasBeenHandled = true;
                    break;
                // Deletes the row's cached file: directly when the cache service is bound, or
                // through a DELETE intent otherwise.
                case 19:
                    // Remove from cache
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.alisan.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    hasBeenHandled = true;
                    break;
                default:
                    hasBeenHandled = false;
                    break;
            }
            if (!hasBeenHandled) {
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A template
     * playlist with the path, the stored modes and this class as owner, but no tracks added here,
     * is handed over through setCurrentPlaylist before the service starts. The result is saved to
     * the JSON file after expanding and comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.alisan.Audio573136.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573136_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio573136/playlist_1013161_841869_573136";
        builder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio573136_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573136_track_files);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573136_track_titles);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573136_track_descriptions);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573136_track_types);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573136_playlist.json");
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    /**
     * Puts the spinner layout into the refresh action. When the menu is not built yet, the request
     * is kept in refreshInProgress, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void updateRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshInProgress = false;
        } else {
            // Remember to start the progress once the menu item exists
            this.refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner if the menu item exists and forgets any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service, looking the
     * seek bar up again on every call. When the service plays this playlist, the bar is enabled
     * and filled from the service, and the updater starts if playback is running. Otherwise
     * everything resets to zero and no_track, and the rows are redrawn.
     */
    private void refreshControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The same variable holds the duration for setMax, then the current position,
                    // then the duration again for the total label.
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is replaced from the service only when there is no title view yet,
                    // no text, or the no_track placeholder, so a title set by a broadcast is not
                    // overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(trackTitle);
                    }
                    duration = this.audioService.getCurrentPosition();
                    if (duration != -1) {
                        this.seekBar.setProgress(duration);
                        this.setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    // A -1 from the service is shown as "0:00" rather than formatted.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags are acted on. The service seeks only when it is playing this
                    // playlist, while the time label follows the thumb in either case. Progress
                    // set by code arrives with fromUser false and is ignored.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null in this branch, as checked above.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeDisplay();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaylistPosition (0 when nothing was saved), and finally runs a pending
     * autoplay request if the service is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573136);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            int index = activityPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Check for parameter for automatically playing the track.
        if (this.playlist != null && this.audioService != null) {
            // An autoplay request is honoured only when the service is stopped, or paused on a
            // different playlist, so a paused track of this playlist is not restarted.
            // autoPlayTrack is cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track, a generic pending request plays row 0 under the same
                // condition: the service is stopped, or paused on another playlist.
                if (!this.autoPlayPending) return;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences with a synchronous commit. NO_POSITION, returned for example
     * for an empty list or a row taller than the screen, is stored as 0.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor e = activityPrefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and afterwards
     * only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds passed by requestSetSound, and a grant
     * continues with the remembered row. The pending fields are reset afterwards for every request
     * code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Builds the two managed dialogs: 2 shows the fetched track info in an inflated view kept in
     * trackInfoView, and 3 is an indeterminate progress dialog shown while fetching. The framework
     * reuses a created dialog and calls onPrepareDialog before each show, so the content is filled
     * in there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears the flag, so a later save no longer
                                // records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next showDialog(3) builds a new dialog and onPrepareDialog starts
                // a new fetch. When no task is running, the cancel does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, the cached fields are copied into the view, and a missing title shows the
     * track_has_no_title string. For dialog 3, the fetch is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream-status and description sections all follow the
                // same pattern: heading, line and text become visible when there is text, and all
                // three are GONE otherwise.
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when there is a description to
                        // show.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch when it is prepared. Live streams use MetadataFetchTask
            // unless the path equals lastBadUrl, in which case empty metadata is shown at once.
            // Other items read their tags through AssetMetadataTask for assets and CacheFetchTask
            // for everything else.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.trackType.isLiveStream()) {
                    // A path equal to lastBadUrl skips the fetch and shows empty metadata at once.
                    if (this.isNotLastBadUrl(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio573136MetadataListener(this, pendingItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    TrackInfoListener listener = new Audio573136TrackInfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String path = pendingItem.uri;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            task.execute(this.getAssets().openFd(path));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio573136ShowEmptyInfo(this, pendingItem));
                            }
                        }
                    } else {
                        CacheFetchTask task = new CacheFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // When there is no pending item, for example after a cancel, the error runnable is
                // posted instead of starting a fetch.
                this.handler.post(new Audio573136InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Both time setters look up their label lazily and do nothing if it is absent from the layout.
     */
    private void setTotalTimeText(String totalText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalText);
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentText);
        }
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls.
     * BIND_AUTO_CREATE creates AudioService if needed, and the START action and player type 0
     * travel in the binding intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playerIntent = new Intent("com.selratia.alisan.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            this.bindService(playerIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result directly, so a failed bind leaves it false and is
        // retried on the next start.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers are registered with the LocalBroadcastManager, so they receive only
        // broadcasts sent within this app's process.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshing at the end lets the controls reflect the service if it is already connected.
        this.refreshControls();
    }

    /**
     * Tears down what onStart set up, in this order: stop the blinking time, save an expandable
     * playlist unless the manager is already saving, cancel the cache task, unbind both services,
     * unregister the receivers, drop the cached views and hide the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.resetTimeDisplay();
        if (this.playlistExpandable) {
            if (!Audio573136_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbind from service
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clear references to views
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A path counts as new unless it is null or equals lastBadUrl.
     */
    private boolean isNotLastBadUrl(String pendingTrackPath) {
        return pendingTrackPath != null && !pendingTrackPath.equals(this.lastBadUrl);
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by ", ", then the uri for remote items; without a title, the uri alone. Example:
     * title "Song", no artist, album "Best" and year "1999" give "Song (Best, 1999)". The result
     * is always wrapped in listening_to, even when the description is empty.
     */
    private String describeItem(AudioItem trackItem) {
        String description = "";
        if (trackItem != null) {
            boolean hasTitle = trackItem.title != null && trackItem.title.length() > 0;
            if (hasTitle) {
                // Get track title
                description = trackItem.title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The uri is appended here only when there is a title; without a title, the branch
                // below uses the uri alone.
                if (trackItem.isRemote()) {
                    // Add the resource address after the title
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += trackItem.uri;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                // Otherwise, get file name
                description = trackItem.uri;
            }
        }
        // Wrap the description in the "listening to" text
        description = this.getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then asks it to save
     * to the JSON file. PLAYLIST_SAVED and ERROR are the replies the receiver listens for.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.alisan.Audio573136.PlaylistManager.action.SAVE", null, this, Audio573136_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573136_playlist.json");
        Audio573136_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the JSON file unless it is older than maxLoadMillis; onCreate
     * passes 0 when only an existing file should be used. The receiver answers PLAYLIST_LOADED by
     * taking the new list and PLAYLIST_NOT_LOADED by expanding.
     */
    private void startPlaylistLoad(long maxLoadMillis) {
        Intent intent = new Intent("com.selratia.alisan.Audio573136.PlaylistManager.action.LOAD", null, this, Audio573136_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573136_playlist.json");
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadMillis);
        this.startService(intent);
    }

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;
        if (this.audioService != null && this.playlist != null) {
            playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return playingCurrent;
    }

    /**
     * Counts as a phone when no TelephonyManager is available, and otherwise when the phone type
     * is anything other than PHONE_TYPE_NONE.
     */
    private boolean isCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes a fetch result. The task and item are forgotten at once; then, on the handler's
     * thread, the progress dialog is removed, the info fields are filled and the info dialog is
     * shown. Artist, album and year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (streamInfo != null && streamInfo != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, two line
                        // separators, then the song title. Example: "Radio" and "Song" give
                        // "Radio", a blank line, and "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackItem.title + newline + newline + streamInfo.getSongTitle() : trackItem.title;
                        // The status text lists online or offline (a nonzero status means online),
                        // then listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // New info always opens at the top, and showingTrackInfo lets onPrepareDialog
                    // fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    /** Forgets the finished fetch task, as showTrackInfo does. */
    void stopTrackInfoLoad() {
        this.trackInfoTask = null;
    }

    /** New info opens scrolled to the top. */
    void applyTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Forgets the item whose info is now shown, as showTrackInfo does. */
    void prepareTrackInfoDialog() {
        this.pendingTrackItem = null;
    }

    /**
     * Stores the sound kind and row, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * calling setAsSound. When the permission is missing, the kind doubles as the request code, so
     * onRequestPermissionsResult can map the answer back. When it is already granted, the sound is
     * set at once and the pending fields are reset.
     */
    private void requestSetSound(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK requests the permission with the stored kind as request code;
                                // any other button abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User agreed, so request the permission
                                        ActivityCompat.requestPermissions(Audio573136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // User cancelled
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio573136.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * A single listener serves both buttons and tells them apart through which; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * type is a sound type. The request needs mounted
     * external storage, a playlist and a valid position. Live streams are refused, and ringtones
     * are refused when the device is not a phone. The work is done by SetRingtoneService, which
     * receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                // A position outside the playlist leaves item null and shows the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio573136.this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a device with telephony; notification and alarm sounds
                        // do not.
                        if (!this.isCellularPhone() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio573136.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Request set ringtone, notification, or alarm
                            Intent intent = new Intent(Audio573136.this, SetRingtoneService.class);
                            // The service receives the item itself, the playlist folder for
                            // resolving its file, and the RingtoneManager type.
                            intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio573136.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio573136.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio573136.this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * Selects the row in the playlist. Then, if the adapter has an item at that row and the
     * service is bound, it hands the whole playlist to the service and starts its play action with
     * the row index. Nothing plays without a bound service.
     */
    private void playTrack(int position) {
        // Set the index to play
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                // Now start the playback
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", position);
                this.startService(playIntent);
                // titleView is dropped so the next title update looks it up again.
                this.titleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshControls();
                }
            }
        }
    }

    /**
     * Remembers the sound request and asks the user to open the system screen for WRITE_SETTINGS;
     * onActivityResult with code 50 resumes the request.
     */
    private void requestWriteSettings(final int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed, so open the settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.selratia.alisan"));
                                Audio573136.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                // User cancelled
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * For request 50 the result code is not used; the grant is checked again with
     * canWriteSettings. A granted request goes back through requestSetSound, which then checks the
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Permission was granted, so proceed with the request
                // that originally triggered this whole process.
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestSetSound(this.permissionRequestCode, this.pendingItemIndex);
                }
            } else {
                // Permission was denied by user in Manage Settings screen.
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds entries only for a valid row, each with the row as item id and the action as group id,
     * so onContextItemSelected can read both. The track info entry needs a real item, and the
     * ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // item is null
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stops the blinker and forces the label visible, so paused blinking never leaves the time
     * hidden. It does nothing before the time label has been looked up.
     */
    private void resetTimeDisplay() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes the seek bar and the current-time label, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's cached path for that name.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getCachedPath(filePath)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches this activity's list, the index work is
                // skipped and only the state is copied. When it does not match and is also not the
                // same playlist as the new one, the method returns without handing anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first by identity
                    // and then by uri. Example: the playing item was at index 3 and is at index 5
                    // in the new list, so index 5 is selected.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        // Current item is either not set or not the same, so look it up
                        AudioItem oldItem = this.audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentIndex = newPlaylist.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state before it replaces the service's
                // list, and startPosition is cleared.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Routes control bar clicks. Play hands the playlist to the service and plays its current
     * index, and pause and stop send their actions. Prev and next steer the service only when it
     * plays this playlist; otherwise they just move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, the index sent is 0.
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast naming the new one.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step with a
                // toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither one changes
     * anything on screen.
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
     * Receives the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced to the service and is shown. NOT_LOADED starts an
     * expansion instead, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doSetPlaylist;
            if ("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service is bound
                // and either has no playlist or holds the one this activity was showing. Example:
                // the service is playing another playlist, so this is false and the new list is
                // not pushed to it.
                doSetPlaylist = !(Audio573136.this.audioService == null ||
                        (Audio573136.this.audioService.getPlaylist() != null && !Audio573136.this.audioService.getPlaylist().isSamePlaylist(Audio573136.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio573136.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio573136.this.getShuffleMode();
                Playlist newPlaylist = Audio573136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio573136.this.playlist = newPlaylist;
                    Audio573136.this.playlist.repeatMode = repeatMode;
                    Audio573136.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list over; the doSetPlaylist step
                    // below makes sure a service with no playlist gets it too.
                    Audio573136.this.syncServicePlaylist(Audio573136.this.playlist);
                    Audio573136.this.refreshAdapter();
                    Audio573136.this.updateShuffleIcon(Audio573136.this.getShuffleMode());
                    Audio573136.this.updateRepeatIcon(Audio573136.this.getRepeatMode());
                    // A freshly loaded list is saved back through the manager straight away.
                    Audio573136.this.savePlaylist();
                    if (doSetPlaylist) {
                        Audio573136.this.audioService.setPlaylist(Audio573136.this.playlist);
                        Audio573136.this.audioService.startPosition = 0;
                    }
                    Audio573136.this.refreshControls();
                    if (Audio573136.this.audioService != null && Audio573136.this.isPlayingCurrentPlaylist() && Audio573136.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio573136.this.blinker != null) {
                            Audio573136.this.blinker.start();
                        }
                    }
                }
            } else if ("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio573136.this.expandPlaylist();
            } else if ("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                doSetPlaylist = !(Audio573136.this.audioService == null ||
                        (Audio573136.this.audioService.getPlaylist() != null && !Audio573136.this.audioService.getPlaylist().isSamePlaylist(Audio573136.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio573136.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio573136.this.getShuffleMode();
                Playlist newPlaylist = Audio573136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio573136.this.playlist = newPlaylist;
                    Audio573136.this.playlist.repeatMode = repeatMode;
                    Audio573136.this.playlist.shuffleMode = shuffleMode;
                    Audio573136.this.syncServicePlaylist(Audio573136.this.playlist);
                    Audio573136.this.refreshAdapter();
                    Audio573136.this.updateShuffleIcon(Audio573136.this.getShuffleMode());
                    Audio573136.this.updateRepeatIcon(Audio573136.this.getRepeatMode());
                    if (doSetPlaylist) {
                        Audio573136.this.audioService.setPlaylist(Audio573136.this.playlist);
                        Audio573136.this.audioService.startPosition = 0;
                    }
                }
                Audio573136.this.hideRefreshProgress();
            } else if ("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.alisan.Audio573136.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status extra is not a PlaylistStatus name. Of the
                    // statuses handled here, only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(status);
                    switch (errStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio573136.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with what
     * the service is playing, returning true when any record changed. The activity field must be
     * set before execute, because doInBackground reads it immediately. The loops stop early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
        Audio573136 activity;

        @Override
        protected final Boolean doInBackground(final String... params) {
            boolean resultMade = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isCacheAllowed = CacheSettings.isEnabled();
                boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a bound service: stale download flags are corrected, queued downloads are
                // resumed, playing states are cleared from rows that are not current, and the
                // current row's state is set from the service.
                if (this.activity.audioService != null) {
                    // If playing a different playlist, do not treat any track as current.
                    boolean isTrackCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // isTrackCurrent stays false, so no row counts as current.
                    AudioItem currentItem = isTrackCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < count && !this.isCancelled(); playlistIndex++) {
                        AudioItem item = this.activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // A record marked downloaded whose file is missing, or with
                                // caching turned off, is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // No file or caching disabled, so stop tracking
                                        this.activity.audioCacheService.setItemDownloaded(path, false);
                                        resultMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File is downloaded, but no longer tracked
                                    if (isCacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Resume tracking of the file
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        // No file or caching disabled, so stop tracking
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    resultMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // If downloading allowed, then resume
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isTrackCurrent || !isCurrentItem)) {
                                    // Status is playing, but not for current item
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    resultMade = true;
                                }
                            }
                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When the service is stopped,
                            // continue skips the row and leaves its state as it is.
                            if (isTrackCurrent && isCurrentItem) {
                                // Make sure the current item has the correct state.
                                CacheItem.CacheState currentState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(path, currentState);
                                resultMade = true;
                            }
                        }
                    }
                } else {
                    // audioService is null
                    int count = this.activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < count && !this.isCancelled(); playlistIndex++) {
                        AudioItem item = this.activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.isItemTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (isCacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // File exists
                                        continue;
                                    }
                                    // No file, stop tracking
                                    this.activity.audioCacheService.setItemDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // File is downloaded, but no longer tracked
                                    if (isCacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Resume tracking of the file
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        // No file or caching disabled, so stop tracking
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                resultMade = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // A true result tells onPostExecute to redraw the rows.
            return new Boolean(resultMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something, finished without being cancelled, and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies AudioService broadcasts to the control bar. STATE_CHANGED updates buttons, progress,
     * title and blinker according to the state, then redraws the rows. POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio573136.this.isPlayingCurrentPlaylist()) {
                // If playing a different playlist, ignore broadcast
                return;
            }
            if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio573136.this.audioService != null) {
                            Audio573136.this.setTrackTitle(Audio573136.this.audioService.getNowPlayingText());
                        }
                        Audio573136.this.updatePlayPauseButtons(true);
                        Audio573136.this.resetTimeDisplay();
                        if (Audio573136.this.seekBar != null) {
                            Audio573136.this.seekBar.setProgress(0);
                        }
                        Audio573136.this.setCurrentTimeText("0:00");
                        break;
                    // Playing goes through refreshControls, which sets the seek bar range and
                    // starts the progress updater.
                    case Playing:
                        Audio573136.this.refreshControls();
                        Audio573136.this.updatePlayPauseButtons(true);
                        Audio573136.this.resetTimeDisplay();
                        break;
                    // Paused starts blinking the time; the other states stop the blinking through
                    // resetTimeDisplay.
                    case Paused:
                        Audio573136.this.updatePlayPauseButtons(false);
                        if (Audio573136.this.blinker != null) {
                            Audio573136.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        Audio573136.this.resetProgress();
                        Audio573136.this.updatePlayPauseButtons(false);
                        Audio573136.this.resetTimeDisplay();
                        // A stopped player clears a real track title but leaves the no_track text
                        // in place.
                        if (Audio573136.this.statusText != null && !Audio573136.this.statusText.equals(Audio573136.this.getString(R.string.no_track))) {
                            Audio573136.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio573136.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio573136.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
                    Audio573136.this.seekBar.setProgress(seekPosition);
                    Audio573136.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. If the service has stopped while a real title is
                // showing, the new text is replaced with "" to clear the title. Example: the
                // player is stopped with "Song" shown and "Song" is broadcast, so the title
                // becomes empty.
                String contentText = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                if (contentText == null || contentText.length() == 0) {
                    contentText = Audio573136.this.getString(R.string.no_track);
                } else if (Audio573136.this.audioService != null) {
                    if (Audio573136.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                            Audio573136.this.statusText != null && !Audio573136.this.statusText.equals(Audio573136.this.getString(R.string.no_track))) {
                        contentText = "";
                    }
                }
                Audio573136.this.setTrackTitle(contentText);
            } else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.alisan.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    Audio573136.this.setTrackTitle(errMsg);
                }
            }
        }
    }
}
