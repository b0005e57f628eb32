/*
 * Hosts an audio playlist screen: it shows tracks in a RecyclerView, drives AudioService through
 * start intents and a bound reference, and manages downloads through AudioCacheService. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio573133_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, and AudioServiceReceiver turns player broadcasts into seek bar, time,
 * title and button updates. onStart binds both services and registers the receivers; onStop undoes
 * each step and saves the playlist. Shuffle and repeat persist in shared preferences, and the
 * context menu leads to ringtone setting behind two permission steps, sharing, track info dialogs
 * and cache actions.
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
 * Acts as click listener for the control bar and as both listener interfaces of PlaylistAdapter,
 * so row taps arrive in onItemClick and row long-presses in onCreateItemContextMenu. The adapter
 * is built with this activity passed three times in showPlaylist.
 */
public class Audio573133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {
    private static boolean resumeAllowed = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch background other than -1, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarBackgroundColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing. refreshPlayerUi
     * and the receivers compare it with R.string.no_track, and it is saved and restored under
     * "StatusText".
     */
    private String statusText;
    /**
     * Reference obtained from the binder in onServiceConnected and cleared in onDestroy. It can be
     * null at any callback, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while a cache binding exists; onStart stores the bindService return value here, so a
     * failed bind is retried on the next start.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated when dialog 2 is first created.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view, saved only while the dialog shows and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, saved and restored across recreation, and
     * drawn by onPrepareDialog, which hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; parcelled under
     * "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, so cancelling the progress dialog or destroying the activity can stop
     * it.
     */
    CancellableTask infoTask;
    /**
     * Compared with a live stream URI by isNotLastBadUrl; a match skips the Shoutcast query. Saved
     * and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Whether the track resources need expanding by the playlist manager; decides between manager
     * loading and a direct build, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist, consumed by showPlaylist or
     * onServiceConnected. onCreate sets it false.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist, compared with the service's through isSamePlaylist to decide
     * whether the controls reflect this screen.
     */
    private Playlist playlist;
    private CacheBinding cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used as share text fallback.
     */
    int appNameResId = -1;
    /**
     * Permission request code kept across the async permission steps: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that the pending permission request applies to, or -1. Both fields are reset
     * together whenever a request ends.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reused toast, so quickly repeated messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Initial tint until applyControlColors replaces it; used for active controls and indicators.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from activeColor and the toolbar
     * background.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding marks a bindService call in
     * flight. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and the handling of the matching selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blinker will apply to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Posts dialog work from the metadata callbacks onto the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It wins over
     * playFirstPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Receives the player binding. The reference is fetched from the binder and may be null,
        // so each step below checks it. When the service already holds a non-empty playlist that
        // isSamePlaylist reports as ours, the activity adopts the service's instance so current
        // index and state come from the player. When the service holds nothing, it receives ours
        // without autoplay. A different non-empty service playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track of this playlist makes the time label blink right after binding.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service object means later index changes in this activity
                        // and in the service act on the same playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play request can only run here if the service arrived after
                // showPlaylist, since showPlaylist does nothing without a service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService still points at the old service until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On every cache connection the service is given its data file names before anything else
        // uses it.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio573133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheSession is dropped together with the binding.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label to signal a paused track.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run applies blinkVisible and then flips it. Starting from false, the first run
        // hides the label, the second shows it, and so on; stopBlinking forces it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and current time and reposts itself every 1000 ms while the service
     * reports playing; once playback stops the chain ends until refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows the label "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from title, artist, album and year, then the URI when isRemote() is
     * true. For example, title "Song", artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the URI alone is used. Without either, an empty string is formatted into
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts join with ", " inside one pair of parentheses; for example album "Live"
                // and year "2001" without artist give "Song (Live, 2001)", and with no tags at all
                // the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += album;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // Remote items add their URI after a space, so the share text also carries the
                // stream or file address.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
                description = trackInfo;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request code and track index first, so the dialog listeners and
     * onRequestPermissionsResult can resume the same action. With storage write already granted it
     * calls setAsRingtoneOfType at once and clears the pending state. Otherwise it shows a
     * rationale dialog when Android asks for one, or requests the permission directly; the result
     * then arrives in onRequestPermissionsResult with the same code.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter, so the request
                                // carries whatever code is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audio573133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // A negative button or any other choice drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the same as the context menu group ids for ringtone,
            // notification and alarm.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as an extra. The result arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent = new Intent("com.selratia.alisan.Audio573133.PlaylistManager.action.LOAD", null, this, Audio573133_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573133_playlist.json");
        playlistManagerIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    private void fillTrackInfo(AudioItem item, LoadResult metadata) {
        String shoutcastText;
        // The empty result is recognised by reference, so only the shared LoadResult.empty()
        // instance counts as no metadata.
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the item title and song title are separated by a blank line; for
            // example "Radio" and "Track" give "Radio", two separators, then "Track".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds one line each for status, current and unique listeners, peak, maximum and
            // bitrate; a non-zero status reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for info filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs on the handler so dialog calls happen on the activity's thread even when called from a
     * task callback. The progress dialog is removed, the fields filled, scroll reset to the top
     * and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /** Forgets the finished metadata task, as showTrackInfo does. */
    void stopTrackInfoLoad() {
        infoTask = null;
    }

    /** New info opens scrolled to the top. */
    void applyTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose info is now shown, as showTrackInfo does. */
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and tints it active. Only a button found in the layout is touched.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local playlist first, then updates the service's playlist, persists the mode
     * name under "PLAYLIST_MODE" with a synchronous commit, and toasts a non-empty message. Menu
     * selections pass null to stay silent, the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports that its order differs from the freshly shuffled local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * setColorFilter decides the tint: inactive for OFF, active for the other two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then the local playlist, redraws the indicator and stores
     * the name under "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause only shows when playing is true and the
     * service plays this activity's playlist, so another screen's playback shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the cache service for the file's local path and checks that it exists on disk; a
     * missing service or empty name gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for null, so a missing URI never counts as querying.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending action, then explains why system write access is needed. OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult checks
     * the grant and continues to the storage permission step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.selratia.alisan"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, carrying over the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // After the service playlist either matches the activity's current playlist or passes
        // isSamePlaylist against the new one, the new playlist takes over the player state. If
        // neither holds, the method returns without handing anything over. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the one playing.
                    // Otherwise the playing item is searched in the new playlist, first by
                    // equality and then by URI; for example a track moved from index 2 to 5 is
                    // found at 5. A miss leaves -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active colour becomes the foreground for the toolbar theme's background; if that
     * theme attribute is unresolved the previous activeColor stays. The inactive colour is then
     * derived from background and active colour, or equals the active one. Transport buttons and
     * time and title texts take the active tint; shuffle and repeat start inactive until
     * updateModeIndicators runs.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveBackgroundColor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveBackgroundColor(this, toolbarTheme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and the device has telephony when a ringtone is
     * requested. Each failure shows its own long toast; success hands item, folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local cursor, then plays only if the adapter holds an item at the index and the
     * service is known. The playlist is handed to the service without autoplay, and a play intent
     * carries the index. titleView is cleared so setStatusText finds the view again. Without a
     * bound service the same intent is used to bind, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Stores the text first, so refreshPlayerUi and saved state see it even when no title view
     * exists yet.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * After the manager starts, the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR
     * broadcast with ERROR_EXPANDING stops it. The expanded playlist is saved to the JSON file
     * because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist() {
        // The playlist descriptor goes to the manager through its static setCurrentPlaylist before
        // startService. The intent carries only resource ids and the file name.
        Intent intent = new Intent("com.selratia.alisan.Audio573133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573133_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio573133/playlist_1013161_841869_573133";
        builder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio573133_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573133_track_files);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573133_track_titles);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573133_track_descriptions);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573133_track_types);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573133_playlist.json");
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the
     * "listIndex" stored by saveListState.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573133));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only starts a track when the service is stopped, or paused on a different
        // playlist, so a paused track of this playlist is never restarted. Without a playlist or
        // service both requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Holds shuffle and repeat under a fixed file name; list position and player state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With a preferences object the stored name, or OFF when none is stored, decides; the playlist
     * and then the service are consulted only when no preferences object exists. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible, plus the
     * playlist's player state name and current index. Runs on pause and before a refresh so
     * showPlaylist can restore the position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and all broadcast handling depend on this: the service must be known and
     * hold a playlist that isSamePlaylist matches with the activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress action view on the refresh item if the menu exists; otherwise it leaves a
     * flag that onCreateOptionsMenu acts on.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears both the spinner and the pending flag, so a spinner requested before the menu existed
     * won't appear later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar each time because onStop clears it. When the service plays this
     * playlist, a prepared player sets max to the duration, the time labels and, if the title is
     * missing or shows no_track, the now playing text; playback then starts the one-second
     * updater. Any other case disables the bar, zeroes times, shows no_track, stops blinking and
     * redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Other status texts, such as an error message, are kept rather than replaced
                    // by the now playing text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Like expandPlaylist, the playlist object reaches the manager through the static setter
     * before startService; the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.alisan.Audio573133.PlaylistManager.action.SAVE", null, this,
                Audio573133_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573133_playlist.json");
        Audio573133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time label as well as the blinker, and forces the label visible so a stop
     * mid-blink doesn't leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the modes from getShuffleMode and getRepeatMode, so stored preferences win over the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indices, which the adapter may send for no position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info is offered only for a non-null item, and ringtone only on
     * telephony devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. With the grant now present and a request
     * pending, the flow continues to the storage permission; without it the pending request is
     * dropped. The result is always forwarded to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop send the service's actions. Previous and next go through the
     * service while it plays this playlist, otherwise they only move the local cursor and redraw
     * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when no playlist exists.
                    intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes straight to the superclass. Group 6 opens the track info flow; groups 1 to 3
     * first need write-settings access and then storage permission; group 4 shares. Groups 11 to
     * 19 are cache and playback actions on the row's track, and any other group goes to the
     * superclass. Cases that find nothing to do leave the switch and still report handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                outer: switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String description = describeItem(selectedItem);
                                    // describeItem always formats listening_to, so the app name
                                    // fallback applies only when that formatted string is empty.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    // Downloads the track and plays it afterwards through the
                                    // PendingIntent. The play intent names the playlist id, the
                                    // manager's action prefix, the title, and a PendingIntent that
                                    // reloads the saved JSON playlist.
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // PendingIntentIds.next(). PendingIntents are matched
                                            // without comparing extras, so play intents for
                                            // different tracks sharing one code would overwrite
                                            // each other.
                                            int requestCode = PendingIntentIds.next();
                                            Playlist itemPlaylist = this.playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("com.selratia.alisan.audio.action.PLAY", null,
                                                    this, AudioService.class);
                                            playIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                                            if (itemPlaylist != null) {
                                                playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", itemPlaylist.id);
                                            }
                                            playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio573133_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.selratia.alisan.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio573133_PlaylistManager.createLoadIntent(this,
                                                    "Audio573133_playlist.json");
                                            playIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service gets the call directly;
                                                // without one the same request goes as a DOWNLOAD
                                                // intent carrying the autoplay PendingIntent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.downloadFile(selectedItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                    .show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 12:
                                    // Downloads without autoplay, but only for cacheable items
                                    // that are not live streams.
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFileDefault(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                            cacheIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 13:
                                    // Cancelling needs a bound cache service; there is no intent
                                    // fallback.
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop apply only when the row is the current track
                                    // of the service's playlist and that playlist is this one.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                case 18:
                                    // Restarts the row's track at 0: if it is the service's
                                    // current track the player seeks to 0 too. The stored progress
                                    // under the playlist's track key is reset through the cache
                                    // service, and rows redraw when anything changed.
                                    if (audioService != null && this.playlist != null) {
                                        boolean positionReset = false;
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(this.playlist.getTrackKey(itemId), 0);
                                            }
                                            positionReset = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getTrackKey(itemId), 0);
                                            positionReset = true;
                                        }
                                        if (positionReset) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                case 19:
                                    // Deletes the cached copy directly through a bound cache
                                    // service, or through a DELETE intent otherwise.
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.selratia.alisan.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the metadata fetch.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: layout controls and the list exist before saved state is restored, because
     * setStatusText and showPlaylist use them. Saved state brings back the info dialog fields and
     * refresh flags, then the intent's auto-play index is read. When the manager is idle the
     * playlist is either loaded (expandable tracks) or built from resources and shown at once.
     * When it is busy, a fresh start recomputes expandability and shows the spinner if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573133_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the control bar into the stub; the inflated view keeps its own layout ids
            // because the inflated id is NO_ID.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted, which also counts as restoring
            // the info dialog.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        if (!Audio573133_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573133_track_types,
                    R.array.Audio573133_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, one day, for a normal start and 0 when track info is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio573133/playlist_1013161_841869_573133";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio573133_track_files,
                        R.array.Audio573133_track_titles,
                        R.array.Audio573133_track_descriptions,
                        R.array.Audio573133_track_types);
                resourceBuilder.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio573133_track_types,
                        R.array.Audio573133_track_files);
            }
            if (Audio573133_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track info alert and dialog 3 the indeterminate progress shown while
     * metadata loads; both buttons and cancel of dialog 2 clear showingTrackInfo. The managed
     * dialog system reuses created dialogs, so onPrepareDialog refreshes content on each show and
     * removeDialog(3) forces a new progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Only a running task is cancelled and the fetch state cleared; with
                            // no task the dialog just closes.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a permanent action or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels a running metadata fetch and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not reported as handled go to the superclass, and its answer is returned. Shuffle
     * selections apply the mode yet still report false, so the superclass also sees them. The
     * share item prefers the service's now playing text and remote URI, then describeItem for the
     * local current track, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is not shared as a title.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text show only when its string is
     * non-empty; an empty title shows track_has_no_title. The saved scroll offset is reapplied by
     * posting after layout, and only when the description section is shown. For dialog 3, the
     * fetch described below starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams query Shoutcast metadata unless their URI equals lastBadUrl. In that
            // case the info dialog opens at once with empty metadata.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Reuses the stored item so the fetch's callback can clear it.
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio573133MetadataListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // For non-stream items the listener fills the item title, the tags and the
                // description.
                this.pendingItem = item;
                TrackInfoListener listener = new Audio573133TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name; folder "music" and uri
                        // "a.mp3" open "music/a.mp3", and a null or empty folder uses the uri
                        // alone.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio573133ShowEmptyInfo(this, item));
                        }
                        return;
                    }
                }
                // Non-asset items are fetched by URI through CacheFetchTask.
                CacheFetchTask streamTask = new CacheFetchTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // A null pendingItem, as after a restore without one, closes the progress dialog with
            // the failure toast.
            if (handler != null) {
                handler.post(new Audio573133InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows; ONE_TRACK and ALL_TRACKS map to single and all, anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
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
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 carry out the pending action only when the first result is granted; the stored
     * track index is used, not anything from the result. The pending state is cleared afterwards
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's status picks the action: EXPANDED expands again from
     * resources, SAVED reloads with a one-day max age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that a configuration change is retaining the instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a binding exists or is in flight, binds the
     * cache service if needed, and registers the three local receivers once each; onStop releases
     * all of them. refreshPlayerUi runs now with whatever service reference the activity still
     * holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.alisan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Reverses onStart: the playlist is saved unless the manager is already saving, the cache task
     * is cancelled, both services are unbound and the receivers unregistered. The title and seek
     * bar references are cleared so they are looked up again, and any refresh spinner or pending
     * spinner request is dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && !Audio573133_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the foreground colour is passed
     * on, where -1 makes applyControlColors derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored shuffle and
     * repeat modes, sync it to the service and show it. The service gets it directly only if it
     * had no playlist or the same one before. Only LOADED saves it again and refreshes the player
     * UI. NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean applyToService = true;
            if (loaded) {
                // Decided before the activity's playlist is replaced, so the check compares the
                // service with the previous playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio573133_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.selratia.alisan.Audio573133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.alisan.Audio573133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Ignores every broadcast while the service plays another playlist. State changes set buttons,
     * blinking and status, then redraw the rows; position changes move the seek bar; now playing
     * changes set the title, with no_track for empty text and a blank title when the player is
     * stopped; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, since state is not checked.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can act before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                String nowPlaying = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.alisan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio573133 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // CacheSettings.isEnabled gates every downloaded check, and
                // CacheSettings.isAutoDownloadEnabled gates starting queued downloads.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty placeholder item is
                    // compared instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or with caching disabled,
                                // is cleared; a DOWNLOADED state without the flag gets the flag
                                // when the file exists, otherwise it drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued cacheable non-stream items start downloading when auto
                                // download is on; a PLAYING or STREAMING entry that is not the
                                // service's current track becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFileDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state leaves the
                            // entry untouched.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag and DOWNLOADED state are
                    // reconciled; playback states stay as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows redraw only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
