/*
 * Player screen for one playlist. It gets the list from Audio573131_PlaylistManager, either loaded
 * from a saved JSON file or expanded from resource arrays, or builds it at once; it shows the list
 * in a RecyclerView and drives a bound AudioService with start-service intents. State comes back
 * through local broadcasts and the self-posting progressUpdater. Nearly every control step first
 * asks isPlayingCurrentPlaylist whether the service holds a list matching this one. Track info
 * flows from metadata tasks into the trackInfo fields, which onPrepareDialog copies into dialog 2.
 * Services and receivers are attached in onStart and released in onStop.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and for both adapter listeners,
 * so taps on controls, taps on rows and row context menus all arrive in the methods below.
 */
public class Audio573131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {

    // DECLARATIONS - START
    // Preferences
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Preference key values are stored on the device, and changing one makes saved settings
     * unreadable. The values are therefore kept as they are even where they differ from the
     * constant names: PREF_SHUFFLE_MODE uses "PLAYLIST_MODE".
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * PREF_PLAYLIST_POSITION, PREF_CURRENT_TRACK and PREF_PLAYER_STATE are written by
     * savePlaylistPosition to the activity's own getPreferences file, and refreshAdapter reads the
     * position back from that same file. The repeat and shuffle keys go to the shared file from
     * getPrefs instead.
     */
    private static final String PREF_PLAYLIST_POSITION = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    // Intent bundle keys
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * These keys are for the saved instance state, except KEY_AUTOPLAY_TRACK, which is read from
     * the launching intent, where absence means no autoplay.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Bundle key for lastBadUrl, written in onSaveInstanceState and read back in onCreate. The
     * string is used as it stands, and the constant keeps both places on the same key.
     */
    private static final String KEY_LAST_BAD_METADATA_URL = "LastBad7Html";
    // Identifiers for activity requests
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Instance fields
    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.
     */
    int appNameResId = -1;
    // Sound type (ringtone, notification or alarm) and track being handled while requesting permissions
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    // Playlist
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart. The service intents built in this class
     * send PLAYER_TYPE 0 whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Colors taken from theme
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and set back to null only in onDestroy, so after
     * onStop unbinds it can still refer to the old service object. serviceBound, not this field,
     * records whether the connection is live.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request that has been made. onStart binds only when neither flag
     * is set, and onStop unbinds when either is set and then clears both. onServiceConnected sets
     * serviceBound but leaves serviceBinding as it is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate. All three receivers register and unregister through it, so they hear
     * only broadcasts sent inside this app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache service connects, and tested for null before each use. Download and
     * delete fall back to intents addressed to AudioCacheService when it is missing; cancelling a
     * download has no such fallback.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService in onStart, so it turns true as soon as the bind
     * request is accepted, before onServiceConnected sets it again. onStop unbinds only while it
     * is true.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop. doInBackground checks isCancelled before each track, so a
     * cancel ends the sweep at the next track.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheConnectionHolder;

    // Context menu options
    private boolean ringtoneAllowed = true;
    /**
     * Together with ringtoneAllowed above and shareAllowed below, these flags gate both the
     * entries added in onCreateItemContextMenu and their handling in onContextItemSelected. A
     * group whose flag is false breaks out of the switch, and the method still returns true
     * without acting.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    // Other flags
    private boolean shareMenuShown = true;
    /**
     * Holds the visibility the next blinker tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when refreshNeeded is false, in which
     * case the refresh entry is removed. showRefreshProgress and hideRefreshProgress test it
     * before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Final and created with the activity. showTrackInfo posts its dialog changes through it.
     * onPrepareDialog posts the empty-info and error runnables through it instead of running them
     * while a dialog is still being prepared.
     */
    private final Handler handler = new Handler();
    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. showTrackInfo and applyTrackInfoViews reset it to
     * 0 for a new track, onSaveInstanceState copies the live offset into it, and onPrepareDialog
     * applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These fields are package-private so the track info listeners and runnables can fill them
     * directly. onPrepareDialog turns each one into a shown or hidden section, and
     * onSaveInstanceState stores all six, so an open dialog comes back with the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should show content. The dialog's OK button and its cancel listener
     * clear it. onPrepareDialog fills the view only while it is set, and onCreate reads it back
     * from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and saved in the bundle
     * while non-null. It is cleared when the result arrives, when the fetch is cancelled, or when
     * an asset cannot be opened.
     */
    AudioItem pendingTrack;
    /**
     * The fetch in flight. The progress dialog's cancel listener and onDestroy both cancel it with
     * interruption, and it is cleared when a result is delivered.
     */
    CancellableTask pendingTask;
    /**
     * volatile, so a url written from another thread is seen by the next read in onPrepareDialog.
     * It holds the last stream url the metadata listener recorded as failing, and the bundle keeps
     * it across recreation.
     */
    volatile String lastBadUrl;
    // Display rotation
    private int displayRotation = -1;
    /**
     * Whether the track resources describe a list the manager has to expand. It chooses between
     * loading and building in onCreate, and it decides whether onStop saves the list and whether
     * onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready.
     * onServiceConnected and refreshAdapter check it only after autoPlayTrackIndex, and both clear
     * it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean refreshSpinning;
    /**
     * Set together with playlistExpandable in onCreate and saved in the bundle.
     * onCreateOptionsMenu keeps the refresh entry only while this is true and removes it
     * otherwise.
     */
    private boolean refreshNeeded;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change.
     */
    private boolean retainingInstance;
    /**
     * -1 means no autoplay. onCreate sets it from the launching intent, and it is cleared as soon
     * as a play attempt is made.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set in onCreate before any playlist is built. refreshAdapter, playTrack and the receivers
     * read its adapter afterwards.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout for the rows. savePlaylistPosition reads the first fully visible row from
     * it, and refreshAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    private String statusText;
    // Views
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily by the methods that write to them and are then
     * kept. onStop clears trackTitleView and seekBar, so those two are looked up again on the next
     * refresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Exactly one of these two buttons is visible at a time. updatePlayPauseButtons switches them,
     * and onCreate sets this activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Members for blinker thread
    private Blinker blinker = new Blinker(new Runnable() {
        // Each blinker tick toggles the current-time view, which marks a paused track.
        // stopBlinking makes the view visible again.
        @Override
        public final void run() {
            // Before the view has been looked up a tick does nothing and blinkVisible keeps its
            // value. The blinker is started whenever the service is found Paused on this playlist,
            // and stopBlinking ends it on every other state and in onStop.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Service connection for AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Serves both the bind made in onStart and the one playTrack makes when the activity is
        // not bound yet; either arrives here once the service connects.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference. audioService can still be
            // null after this, and each step below that uses it checks for that. serviceBound is
            // set before anything else because playTrack reads it to choose between binding again
            // and refreshing the controls.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Update the views
            refreshControls();

            // If the service is paused, start the blinker
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused track is marked by the blinking time, so connecting to a paused service
                // starts the blinker at once instead of waiting for the next state broadcast.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // See if the service is playing a different playlist
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // There are three cases. If the service holds this same playlist, the activity
                // switches to the service's instance, so both share one current index and one
                // shuffle order. If it holds a different non-empty list, that list is left alone.
                // If it holds nothing, it is handed this playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service has a playlist
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The service is playing this playlist - use
                        // the service's instance
                        playlist = currentPlaylist;

                        // Wherever this class hands the service a playlist, it also resets
                        // startPosition to 0; the same two settings are made in playTrack.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance too, so after the
                        // switch the rows and the service read the same list object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service is not playing anything - start it with
                    // the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // See if auto play is called for
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences on every connection, even
            // when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes, and audioService keeps its old value. onStart binds again
            // only when serviceBinding is also false.
            serviceBound = false;
        }
    };
    // Service connection for AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets the cache's current and preloaded file names once connected; on disconnect the
        // binding holder is dropped.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache connection follows the same pattern as the audio connection: the service
            // object comes from the binder's serviceReference, and the flag is set after it.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio573131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };
    /**
     * Updates the seek bar and current time, then reposts itself one second later only while the
     * service is playing, so a pause ends the loop. A position of -1 means none is known, and the
     * time shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Once the service reference is gone the loop stops, since nothing posts it again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    // DECLARATIONS - END

    // METHODS

    // PUBLIC METHODS - START

    /**
     * OnClickListener interface
     */
    @Override
    public void onClick(View V) {
        // Buttons send actions to the audio service as intents. Prev and next reach the service
        // only while it plays this playlist; otherwise they move this list's current index and
        // redraw the rows.
        if (V != null) {
            // Each branch compares the id of the tapped view; a view with none of these ids does
            // nothing.
            int id = V.getId();

            // When button clicked, send intent to audio service
            if (id == R.id.play) {
                // Play needs a bound service object; with none, the tap does nothing.
                if (audioService != null) {
                    // The service is given this playlist before play, so Play starts from this
                    // list even when the service held another. TRACK_INDEX falls back to 0 without
                    // a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent is addressed to the bound service's own class and uses its own
                    // action, so it reaches the same service this activity is bound to.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE is sent as 0 here, as in every service intent built in this
                    // class.
                    intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    Audio573131.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go straight to the service without the playlist check, so
                    // they act on whatever the service is playing, even another list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without a matching service, previous and next only move this list's index
                    // and redraw the rows. Nothing plays until Play sends that index as
                    // TRACK_INDEX.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService
                            .getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist
                            .next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switching to SHUFFLE also reshuffles this list, and the service's list as
                    // well when it is not in the same order.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode  = getRepeatMode();

                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the toast
                // names the new mode.
                switch (mode) {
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
    }

    /**
     * PlaylistAdapterItemListener interface
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // playTrack hands this playlist to the service before playing, so tapping a row also moves
        // the service away from any other list.
        playTrack(position);
        getAnalyticsEventName();
        Audio573131.this.getActivityTitleForAnalytics();
    }

    /**
     * PlaylistAdapterListener interface
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                       int position) {
        // Group ids 1 to 4 and 6 here are the actions dispatched by onContextItemSelected, and the
        // item id is the track position, so the two must stay in step. Track info is offered only
        // when the row has an item, and the ringtone entry only on devices with telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            // An index that isValidIndex rejects adds nothing, so the context menu stays empty.
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Every entry uses order 0, so entries appear in the order they are added: track
                // info first, then ringtone, notification, alarm and share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                // A valid index that holds no item still offers the sound and share entries under
                // a generic title, but not the track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // setTrackAsSound makes the same telephony test, so a ringtone request that reaches it
            // on a device without a phone is refused there as well.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    // PUBLIC METHODS - END

    // PRIVATE METHODS - START

    private String buildTrackTitle(AudioItem item) {
        // Get track info
        String content = "";
        // Builds share text: the title followed by the non-empty album, artist and year in
        // brackets. For example, title "Song", album "Live" and year "1999" give "Song (Live,
        // 1999)", and artist alone gives "Song (Artist)". When isRemote is true, the uri is
        // appended after a space. An item without a title uses its uri instead. The result is
        // always wrapped in R.string.listening_to, even when nothing was found.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                content = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    content += " (";
                    if (hasAlbum) {
                        content += album;
                        if (hasArtist) {
                            content += ", " + artist;
                        }
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else if (hasArtist) {
                        content += artist;
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else if (hasYear) {
                        content += year;
                    }
                    content += ")";
                }
                if (item.isRemote()) {
                    content = (content.length() > 0 ? content + " " : content) + item.uri;
                }
            } else {
                // Without a title the uri is used alone, with no brackets and no second copy of
                // the uri, even for a remote item.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    content = item.uri;
                }
            }
        }

        content = getString(R.string.listening_to, content);

        return content;
    }

    /**
     * Returns "audio_event": the literal is lower-cased, then the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Repeat and shuffle modes live in a preferences file opened by a fixed name. This is not the
     * activity's own getPreferences file, which holds the list position; anything opening the same
     * name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (pref != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // constant and never returns null, so the fallbacks below are reached only when pref
            // is null. With preferences available, the stored value decides the mode, and OFF is
            // used when nothing is stored.
            String value = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (pref != null) {
            // As with the repeat mode, valueOf either returns a constant or throws, so the stored
            // value (SEQUENTIAL when absent) decides whenever preferences exist.
            String value = pref.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName  = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the service holds a list that isSamePlaylist with this one. Most controls and
     * broadcast handling depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * False with no bound cache service or an empty path; otherwise the file is checked at the
     * path the cache service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * The adapter is created on the first call; later calls only swap in the current playlist.
     */
    private void refreshAdapter() {
        // Return if there is no list view
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        // Create the adapter or hand it the current playlist
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, as item click listener
            // and as context menu listener, and it uses the row layout made for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio573131));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved list position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // A missing key gives 0, which is the top of the list.
            int listIndex = pref.getInt(PREF_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto play
        if (playlist != null && audioService != null) {
            // Autoplay here starts only if the service is stopped, or is paused on a different
            // playlist. && binds tighter than ||, so a service that is playing anything, or is
            // paused on this playlist, is not interrupted. The request is cleared either way, so
            // it is tried once.
            if (autoPlayTrackIndex >= 0) {
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingCurrentPlaylist){
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingCurrentPlaylist){
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Rebuilds the list in the playlist manager from resource arrays, passing their ids rather
     * than their contents. A playlist with path, modes and activity class but no tracks is
     * registered as the manager's current playlist before startService. SAVE_AFTER_EXPANDING goes
     * with the same JSON file name loadPlaylist uses. The spinner stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.alisan.Audio573131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573131_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio573131/playlist_1013161_841869_573131";
        expander.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The runtime class name is stored, so a subclass registers under its own name.
        expander.ownerClassName = this.getClass().getName();
        Playlist emptyPlaylist = expander.build();
        // Registering the empty list first gives the manager the path and modes to expand into.
        // PlaylistManagerReceiver reads the finished list back from getCurrentPlaylist when
        // PLAYLIST_EXPANDED arrives.
        Audio573131_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573131_track_files);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573131_track_titles);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573131_track_descriptions);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573131_track_types);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573131_playlist.json");
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager for the saved JSON list, with maxAge sent as MAX_AGE_MILLISECS. onCreate
     * passes 0 while track info is open or being fetched, and DAY_IN_MILLIS (86,400,000)
     * otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selratia.alisan.Audio573131.PlaylistManager.action.LOAD", null, this,
                Audio573131_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573131_playlist.json");
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist index moves even when nothing can be played: no adapter, no item at trackIndex,
     * or no service. The service gets this playlist and then the play intent. If the activity is
     * not bound yet, the same intent is used to bind, and the controls refresh in
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        // Set the current playlist to the track position
        if (this.playlist != null) {
            // The index moves before any check, so even a play that cannot go ahead still changes
            // which row is current.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter, so with no adapter yet nothing plays,
        // although the index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem listItem = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (listItem != null && this.audioService != null) {

            // Start the service playing the selected track
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshControls write the service's now-playing
            // text, whatever status text was showing.
            trackTitleView = null;
            // If not already bound to service, bind to it
            if (!this.serviceBound) {
                // serviceBinding stops onStart from making a second bind while this one is
                // pending.
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // If already bound to service, update the controls
                refreshControls();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service in every case but one. If the service holds a list that
        // neither matches this.playlist nor isSamePlaylist with newPlaylist, the method returns
        // and the service keeps its own list untouched. Callers assign playlist = newPlaylist
        // first, so at that point this.playlist and newPlaylist are the same object. Nothing
        // happens when the service or newPlaylist is null.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in newPlaylist,
                    // first as an item and then by uri, so a reloaded list with new item objects
                    // still finds it. An index of -1 (no current item, or not found) fails
                    // isValidIndex and leaves newPlaylist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied onto newPlaylist whenever the service had a list,
                // including when the matches branch was skipped.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startPosition is reset after every handover, as in the other places that give the
            // service a playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. The controls are live only
     * while the service plays this playlist. Otherwise both times reset to "0:00", the title shows
     * the no-track text, the play button is shown and blinking stops.
     */
    private void refreshControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // A service bound to another list leaves these controls disabled even while it plays,
        // because they only describe this list.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's range is the service's duration. The progress values set here, the
                // positions from POSITION_CHANGED and the values the listener passes to seekTo all
                // use that same scale.
                this.seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no status exists, or the
                // status is the no-track text, so an error message set from a broadcast stays
                // visible.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // The current position is shown as formatted time. -1 means no known position,
                // which leaves the bar at 0 and shows "0:00".
                int value = audioService.getCurrentPosition();
                String text = null;
                if (value != -1) {
                    this.seekBar.setProgress(value);
                    if (text == null) {
                        text = TimeFormatter.format(value);
                    }
                } else {
                    this.seekBar.setProgress(0);
                    if (text == null) {
                        text = "0:00";
                    }
                }
                setCurrentTimeText(text);

                text = null;
                // The total time follows the same rule: a duration of -1 shows "0:00".
                value = audioService.getDuration();
                if (value != -1) {
                    if (text == null) {
                        text = TimeFormatter.format(value);
                    }
                } else {
                    if (text == null) {
                        text = "0:00";
                    }
                }
                setTotalTimeText(text);

                // The progress loop is started only while playing; from then on progressUpdater
                // reposts itself.
                if (audioService.isPlaying()) {
                    // The first tick comes one second later, since the bar has just been set here.
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Before the service is prepared the bar is enabled but left at 0, and the times
                // and the title keep their previous text.
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. Seeks reach the service only while it
            // still plays this playlist; the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {
                            // Only user drags act here. Calls to setProgress from code arrive with
                            // fromUser false and are ignored.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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
                    }
            );
            // updatePlayPauseButtons repeats the playlist check, so the pause button shows only
            // when the service is playing this list.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The no-track text written here is the value that refreshControls and the Stopped
            // handler later compare statusText against.
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * typeIndex is 1 for ringtone, 2 for notification sound and 3 for alarm. The same numbers are
     * the context-menu group ids and the runtime-permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type, so all three places must
     * change together. The track position waits in pendingRingtoneIndex while a request is
     * outstanding. Both fields return to -1 once the save has run or the request is answered or
     * declined.
     */
    private void requestSaveTrack(int typeIndex, int position) {
        boolean requestedPermission = false;
        // Both pending values are stored before any permission check, so every path below can use
        // them or clear them.
        this.permissionRequestCode = typeIndex;
        this.pendingRingtoneIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the system request waits for the user
            // to accept the confirm dialog; otherwise it is made at once. Either way the answer
            // arrives in onRequestPermissionsResult under typeIndex, and the save waits until
            // then.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds typeIndex here, so the
                                        // request code is the sound type that
                                        // onRequestPermissionsResult maps back.
                                        ActivityCompat.requestPermissions(Audio573131.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                requestedPermission = true;
            } else {
                requestedPermission = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeIndex);
            }
        }
        // When storage permission is already held, the save runs at once. Before API 23,
        // ContextCompat.checkSelfPermission reports a permission declared in the manifest as
        // granted, so older devices take this path.
        if (!requestedPermission) {
            // pendingRingtoneIndex was set to position above, so this saves the track that was
            // tapped. A typeIndex other than 1 to 3 saves nothing, but the pending state is still
            // cleared below.
            switch (typeIndex) {
                case 1:
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values matter only while a request is outstanding, so they are cleared
            // as soon as the direct save has run.
            this.permissionRequestCode = -1;
            this.pendingRingtoneIndex = -1;
        }
    }

    /**
     * Both confirm listeners passed here branch on which: BUTTON_POSITIVE proceeds, and
     * BUTTON_NEGATIVE or any other value clears the pending state. onCancel covers dismissal
     * without a button.
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener onConfirm,
            final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and then cached. If the layout lacks it, the text is dropped
        // and the lookup is tried again on the next call.
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }


    /**
     * Writes the mode to the service, this playlist, the indicator and preferences. commit is
     * synchronous, so a getRepeatMode right after sees the new value. A null or empty message
     * shows no toast; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            // The service's list and this playlist can be different objects, so each is set
            // separately; after onServiceConnected they can also be the same instance.
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The enum name is stored because getRepeatMode reads it back with valueOf, so a
                // stored name that is no longer a constant makes that call throw.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * This list is reshuffled on every switch to SHUFFLE; switching to SEQUENTIAL only changes the
     * mode.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not identical to this playlist. After
            // onServiceConnected both can hold one instance, already shuffled above, and a second
            // shuffle would reorder it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playingCurrentList =
                        (this.playlist != null) ?
                                serviceList.hasSameOrder(this.playlist) : false;
                if (!playingCurrentList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored by name for the valueOf in getShuffleMode, in the same way as the repeat
                // mode.
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        // Looked up lazily like the current-time view; if the view is missing, the text is
        // dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the track is a live stream, or a ringtone is requested on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Storage is checked first, so without mounted storage the storage message shows even for
        // a live stream, a missing item or a device without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ?
                        this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // The live-stream refusal comes before the telephony check, so a live stream
                    // requested as a ringtone on a device without a phone gets the live-stream
                    // message.
                    if (item.trackType.isLiveStream()) {
                        int duration = Toast.LENGTH_LONG;
                        String warning  = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, warning, duration).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        String warning  = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, warning, duration).show();
                    } else {
                        // The item goes as a Parcelable extra, the same form onSaveInstanceState
                        // uses for pendingTrack. SetRingtoneReceiver is registered for the
                        // service's RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    int length = Toast.LENGTH_LONG;
                    Toast.makeText(this, msg, length).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                int length = Toast.LENGTH_LONG;
                Toast.makeText(this, msg, length).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            String warning  = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, warning, duration).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found. onSaveInstanceState keeps it, and
     * other code compares it with the no-track text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * this.playlist is registered as the manager's current playlist before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.alisan.Audio573131.PlaylistManager.action.SAVE", null, this,
                Audio573131_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573131_playlist.json");
        Audio573131_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, which refreshAdapter scrolls back to. NO_POSITION (-1,
     * no row fully visible) is stored as 0. When a playlist exists, its player state and current
     * index are stored with it.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_POSITION, firstVisible);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and short length; setText replaces the
                // text on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the active color from the toolbar theme; if that theme attribute is missing,
     * activeColor keeps its previous value. The inactive color used by shuffle and repeat equals
     * the active color unless the theme supplies one.
     */
    private void applyThemeColors(int color) {

        // Determine the active color, from the theme if none is given
        if (color == -1) {
            int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveBackgroundColor(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveBackgroundColor(this, theme), activeColor);
        }

        // Change the colors of controls
        // Change the play/pause colors
        ImageView view = findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time labels take the active color. The
        // shuffle and repeat indicators start in the inactive color, and updateShuffleIndicator
        // and updateRepeatIndicator recolor them for their mode.
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change color of the selected title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Change the color of the seekbar track text
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Change the color of the previous/next selectors
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change color of the shuffle indicator
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the color of the repeat indicator
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Change color of the total time indicator
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * refreshSpinning records a spinner request made while the options menu does not exist yet.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag drops back to
     * false as soon as the item is there to act on.
     */
    private void showRefreshProgress() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // refreshSpinning is cleared even when there is no menu item, so a request still waiting
        // for onCreateOptionsMenu is dropped as well.
        refreshSpinning = false;
    }

    /**
     * A null url counts as not different.
     */
    private boolean isDifferentFromLastBad(String url) {
        // Example: with lastBadUrl "x", the url "x" gives false and onPrepareDialog shows empty
        // metadata, while "y" gives true and the fetch runs. With lastBadUrl null, any non-null
        // url counts as different.
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the sound type and track position pending and asks the user to open the system
     * write-settings screen for this package. Declining or cancelling clears the pending values.
     * Accepting leaves them for onActivityResult, which acts only on REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionCode, int pendingPosition) {
        // The pending values are stored before the dialog opens, because its buttons run later and
        // read them.
        this.permissionRequestCode = permissionCode;
        this.pendingRingtoneIndex= pendingPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the package whose write-settings switch the
                                // system screen opens.
                                intent.setData(Uri.parse("package:com.selratia.alisan"));
                                Audio573131.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for system-settings access, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Leaves the time visible, since the blinker can stop while the view is hidden. Nothing
     * happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ONE_TRACK has its own icon. OFF and ALL_TRACKS share the repeat icon and differ only in
     * color, inactive versus active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Set color of icon
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    // Set color of icon
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Set color of icon
                    int color = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Set color of icon
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown mode reset the icon and tint it with the inactive color.
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Set color of icon
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE keeps whatever icon is set and only switches to the active color.
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Set color of icon
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the metadata task callbacks. The dialog work is posted to handler, which was
     * created along with the activity and so runs on the main thread.
     */
    void showTrackInfo(
            final AudioItem item,
            final LoadResult metadata) {
        // Pending task and track are cleared before posting. After this, onSaveInstanceState no
        // longer saves a fetch in progress, and cancelling dialog 3 finds no task to cancel.
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed first. All info fields are assigned
                            // before showDialog(2) because onPrepareDialog reads them. Artist,
                            // album and year are blanked so values from an earlier track are not
                            // shown.
                            Audio573131.this.removeDialog(3);
                            String shoutcast = "";
                            // The empty LoadResult is compared by reference, so only the instance
                            // returned by LoadResult.empty() skips the stream details.
                            // onPrepareDialog passes exactly that instance for a known bad url.
                            if (metadata != null && metadata != LoadResult.empty()) {
                                StringBuilder builder = new StringBuilder();
                                String lineSeparator =
                                        System.getProperty("line.separator");
                                // With metadata, the title becomes the item title, a blank line,
                                // then the stream's current song. For example, "Radio" and "Song"
                                // show as "Radio", an empty line, then "Song".
                                if (metadata.getSongTitle().length() > 0) {
                                    Audio573131.this.trackInfoTitle = item.title + lineSeparator +
                                            lineSeparator + metadata.getSongTitle();
                                } else {
                                    Audio573131.this.trackInfoTitle = item.title;
                                }
                                // A status of 0 is shown as offline; any other value as online.
                                String status =
                                        Audio573131.this.getString(metadata.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline);
                                builder.append(status).append(lineSeparator);
                                // Each line comes from a string resource with format arguments.
                                // The lines are joined with the platform line separator, and the
                                // bitrate line comes last with no separator after it.
                                String listeners =
                                        Audio573131.this.getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners);
                                builder.append(listeners).append(lineSeparator);
                                String peak =
                                        Audio573131.this.getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners);
                                builder.append(peak).append(lineSeparator);
                                String max =
                                        Audio573131.this.getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners);
                                builder.append(max).append(lineSeparator);
                                String bitrate =
                                        Audio573131.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                                builder.append(bitrate);

                                shoutcast = builder.toString();
                            } else {
                                Audio573131.this.trackInfoTitle = item.title;
                            }
                            Audio573131.this.trackInfoShoutcast = shoutcast;
                            Audio573131.this.trackInfoArtist = "";
                            Audio573131.this.trackInfoAlbum = "";
                            Audio573131.this.trackInfoYear = "";
                            Audio573131.this.trackInfoDescription = item.description;
                            // The scroll is reset so a new track opens at the top; on this path
                            // the fields are set directly here instead of through the three helper
                            // methods.
                            Audio573131.this.trackInfoScrollY = 0;
                            Audio573131.this.showingTrackInfo = true;
                            Audio573131.this.showDialog(2);
                            Audio573131.this.isDifferentFromLastBad(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Track-info steps the track info listeners and runnables call: the fetch has ended, so its
     * task is no longer pending; the info dialog opens at its top; the item is no longer pending.
     */
    void stopTrackInfoLoad() {
        this.pendingTask = null;
    }

    void applyTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        this.pendingTrack = null;
    }
    // PRIVATE METHODS - END

    // OVERRIDDEN METHODS - START

    /**
     * Handles the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen. If access is now granted, the
        // save resumes through requestSaveTrack, which may still ask for storage permission. If
        // not, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; declining or cancelling the earlier
                // confirm dialog would have reset them to -1.
                if (this.permissionRequestCode != -1 && this.pendingRingtoneIndex != -1) {
                    requestSaveTrack(this.permissionRequestCode, this.pendingRingtoneIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneIndex = -1;
            }
        }
        // The superclass receives every result, this request code included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to a click on a context menu option.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position
        int trackIndex = item.getItemId();
        // The item id carries the track position and the group id the action. -1 and unknown
        // groups go to the superclass. After the switch, every handled group returns true, even
        // when its action could not be carried out.
        if (trackIndex != -1) {
            // Groups map to actions: 1 to 3 save the track as a sound, 4 shares it, 6 opens track
            // info, and 11 to 19 handle downloading, playing, pausing, stopping, restarting and
            // deleting one row.
            int group = item.getGroupId();
            boolean sendEvent = false;
            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        // Saving a track as a sound needs two grants in turn: write-settings
                        // access first (through the settings screen, resumed in onActivityResult),
                        // then storage permission inside requestSaveTrack.
                        if (canWriteSettings()) {
                            requestSaveTrack(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveTrack(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveTrack(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem track;
                        // messageId stays 0 only when an intent was built, so whenever the toast
                        // below shows, it has a real string.
                        int messageId = 0;

                        if (this.playlist != null) {
                            track = this.playlist.getItem(trackIndex);
                            if (track != null) {

                                // Get track info
                                String title = buildTrackTitle(track);

                                // Use application title if track title is empty
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                // Plain text sent with ACTION_SEND goes to whichever app the user
                                // picks to receive shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (intent == null) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the metadata task.
                            this.pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            // Two request codes are drawn here: id for the play PendingIntent
                            // built below, and a second one inline for the playlist-load
                            // PendingIntent placed inside it.
                            int id = PendingIntentIds.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;

                            // This play intent is built from fixed action and class names rather
                            // than from the bound service, so it can be made while no audio
                            // service is bound.
                            Intent intent = new Intent("com.selratia.alisan.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio573131_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()){
                                intent.putExtra("com.selratia.alisan.extra.TITLE", title);
                            }

                            // The load intent refers to the same JSON file name that this activity
                            // loads from and saves to.
                            Intent loadIntent = Audio573131_PlaylistManager.createLoadIntent(
                                    this, "Audio573131_playlist.json");
                            // Each PendingIntent gets a fresh request code from
                            // PendingIntentIds.next(). With flags 0, getService returns any existing
                            // PendingIntent whose intent is equal apart from extras, so a repeated
                            // request code would reuse an earlier track's extras.
                            intent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(),
                                            loadIntent, 0));

                            PendingIntent service = PendingIntent.getService(this, id, intent, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // Returning here ends the action with the toast and skips the
                                // download.
                                return true;
                            }
                            // The play PendingIntent goes along with the download request:
                            // directly to the bound cache service, or as AUTOPLAY_INTENT in a
                            // DOWNLOAD intent when no cache service is bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.selratia.alisan.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            // sendEvent is set only after a download was handed over or a track
                            // was played; it triggers the analytics step after the switch.
                            sendEvent = true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable()) {
                            // A live stream or a track that is not cacheable falls through to
                            // break, and the method still returns true.
                            if (!track.trackType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFileDefault(
                                            track.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.selratia.alisan.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.selratia.alisan.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra(
                                            "com.selratia.alisan.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Unlike download and delete there
                    // is no intent fallback, so without the service this group does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups simply play the row through playTrack.
                    playTrack(trackIndex);
                    sendEvent = true;
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; any other row is ignored.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Restart: for the row the service is playing, the service seeks to 0 and
                        // the saved progress is reset. For any other row, only the saved progress
                        // in the cache is reset, keyed by getTrackKey. Without a cache service a
                        // row that is not playing is left alone.
                        boolean reset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackKey(trackIndex), 0);
                            }
                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getTrackKey(trackIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            // Deletion uses the bound cache service when there is one, and
                            // otherwise sends a DELETE intent carrying the uri.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.selratia.alisan.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.selratia.alisan.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (sendEvent) {
                getAnalyticsEventName();
                Audio573131.this.getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio573131_activity_title);

        // Attach the controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached here and reused by updatePlayPauseButtons; the
        // other buttons only get this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        this.recyclerView = findViewById(R.id.recycler);

        // Fixed-size improves performance
        this.recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager, default orientation vertical
        this.layoutManager = new LinearLayoutManager(this);
        // The layout must contain R.id.recycler, since the lines above use it straight away.
        this.recyclerView.setLayoutManager(this.layoutManager);

        // If no app name resource is set yet, look it up
        if (this.appNameResId == -1) {
            // appNameResId feeds the share fallback, which uses the app name when no track text is
            // available.
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        // Get previously established values from bundle if present
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            // lastBadUrl survives recreation, so a stream already found unreadable is not fetched
            // again after a rotation.
            this.lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_METADATA_URL);
            this.pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending track means a metadata fetch was under way. It counts as showing
            // track info, so the reload below uses maxAge 0.
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is shown again at once, before the service reconnects and
            // refreshControls runs.
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            // A spinner that was running when state was saved is replayed by onCreateOptionsMenu
            // through refreshSpinning.
            this.refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // See if autoplay is set from an intent - if so, track will be set
        // to play automatically when playlist and audio service are ready
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the autoplay variable
        this.autoPlayPending = false;

        // If the playlist manager is not busy, load the playlist or build it from the resources
        if (!Audio573131_PlaylistManager.isLoading(this)) {
            // Whether the list is expandable is decided from the track type and file resources
            // alone, before any list exists.
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio573131_track_types,
                            R.array.Audio573131_track_files
                    );

            // Expandable lists come from the manager asynchronously and enable the refresh entry.
            // Fixed lists are built here at once from the resource arrays.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The field and the local differ when a fetch was pending. Example: a bundle with
                // a pending track and showingTrackInfo false leaves the field false but makes the
                // local true, so hideItems is true and the load asks for maxAge 0.
                boolean hideItems = this.showingTrackInfo || showingTrackInfo;
                loadPlaylist(hideItems ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Pass the track file names, titles and descriptions to PlaylistExpander
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio573131/playlist_1013161_841869_573131";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio573131_track_files,
                        R.array.Audio573131_track_titles,
                        R.array.Audio573131_track_descriptions,
                        R.array.Audio573131_track_types
                );
                // The stored modes are set before build, so the new list starts in the user's
                // repeat and shuffle modes.
                tracks.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                // On a new instance audioService is still null here, because binding starts in
                // onStart. refreshAdapter therefore skips autoplay, and onServiceConnected handles
                // it later.
                this.playlist = tracks.build();

                // Refresh the list view
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the bundle has
            // already restored them.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio573131_track_types,
                                R.array.Audio573131_track_files
                        );
            }

            // If playlist manager is currently expanding, show the refresh spinner
            if (Audio573131_PlaylistManager.isExpanding(this)) {
                // A busy manager gets no new request; a running expansion only gets the spinner.
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the active color from the toolbar theme; onToolbarSwatchReady may recolor
        // the controls later.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info and progress dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the progress while info is fetched. Both are
        // managed: built once here and filled in onPrepareDialog. Closing dialog 2 clears
        // showingTrackInfo, so it is not restored.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views; it is replaced only when the dialog is built again.
                this.trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null
                        );
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                Audio573131.this.showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(
                                                    DialogInterface dialog) {
                                                Audio573131.this.showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
                break;
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                // Indeterminate, so the dialog shows a spinner rather than a percentage.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // showDialog(3) builds a fresh one.
                                if (Audio573131.this.pendingTask != null) {
                                    Audio573131.this.pendingTask.cancel(true);
                                    Audio573131.this.pendingTask = null;
                                    Audio573131.this.pendingTrack = null;
                                    Audio573131.this.removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Both optional entries come from one menu resource, and each is then kept or removed
        // below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With shareMenuShown false, the share entry is removed altogether.
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; otherwise refreshMenuItem stays
        // null and the spinner calls do nothing.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed, or restored from saved state, is applied
            // now that the item is available.
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is finished.
     */
    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the track and service references are dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        // This is the only place audioService is cleared; onStop only unbinds.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to a selection from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finished records whether this class handled the item; only items it did not handle reach
        // the superclass.
        boolean finished = false;
        int id = item.getItemId();

        // Stop is sent without the playlist check, so it stops whatever the service plays.
        if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            finished = true;
        } else if(id == R.id.goto_current_track) {
            // This entry only shows a toast; the list is not scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            finished = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so refreshAdapter can restore it when the
            // expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            finished = true;
            getAnalyticsEventName();
            Audio573131.this.getActivityTitleForAnalytics();
        }  else if (id == R.id.share) {
            String title = "";
            String st;
            // The service's now-playing text is preferred, even when it belongs to another
            // playlist, but the no-track text is never shared. Without an active track, the local
            // current item is used.
            if (this.audioService != null &&
                    this.audioService.isPrepared()) {
                String name = this.audioService.getNowPlayingText();

                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    // Example: the now-playing text "Song" gives the listening_to text built
                    // around "Song", and when the current item is remote its uri follows after a
                    // space.
                    title = getString(R.string.listening_to, name);
                }
                AudioItem track = this.audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (title.length() > 0) {
                        st = " ";
                    } else {
                        st = "";
                    }
                    st += track.uri;
                    title = title + st;
                }
            } else if (this.playlist != null) {
                // A current index of -1 leaves the title empty, which leads to the app-name
                // fallback below.
                if (this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();

                    // Get track info
                    title = buildTrackTitle(track);
                }
            }

            // Use application title if track title is empty
            if (title.length() == 0) {
                // Empty text falls back to R.string.listening_to with the app name.
                String activityName = AppUtils.getAppName(this, appNameResId);
                title = getString(R.string.listening_to, activityName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            finished = true;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act only when a playlist exists; without one, finished stays
            // false and the superclass gets the item.
            if (this.playlist != null) {

                Playlist.RepeatMode repeating = Playlist.RepeatMode.OFF;
                setRepeatMode(repeating, null);
                finished = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeating = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeating, null);
                finished = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeating = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeating, null);
                finished = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries apply even without a playlist, but they leave finished false, so
            // the superclass is called for them as well.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleOn, null);
        }

        if (!finished) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Called when an option menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Ticks the sub-menu entries matching the stored modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS ticks the off entry.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        this.getShuffleMode();
                MenuItem item = null;
                // Only SEQUENTIAL ticks the off entry; every other shuffle mode ticks the on
                // entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are built once in onCreateDialog and reused, so every field is written
        // here on each show. A section with an empty value is hidden together with its heading and
        // divider line, so data from an earlier track does not linger.
        if (id == 2) {
            // When showingTrackInfo is false the view is left as it was, so the dialog shows the
            // text from its previous preparation.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView =
                        this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title text.
                    String title = getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    textView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(
                        R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(
                        R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(
                        R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText =
                        this.trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied only in the description branch, because that
                        // is the branch that looks up the scroll view.
                        final ScrollView scrollView =
                                this.trackInfoView.findViewById(
                                        R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted because during preparation the scroll view has no
                            // laid-out content yet, and ScrollView clamps the offset to its
                            // content. The saved offset is applied after layout.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo
                                                    (0, Audio573131.this.trackInfoScrollY);
                                        }
                                    }
                            );
                        }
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
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog; preparing it starts the metadata fetch for
            // pendingTrack. Managed dialogs are shown again after recreation and pendingTrack is
            // restored from the bundle, so the fetch restarts after a rotation.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl, or has a null uri, skips the
                    // remote request and shows the info with empty metadata.
                    if (isDifferentFromLastBad(track.uri)) {
                        // pendingTrack and pendingTask are both set before execute, so
                        // onSaveInstanceState saves the fetch and cancelling dialog 3 finds the
                        // task.
                        this.pendingTrack = track;
                        MetadataFetchTask task =
                                new MetadataFetchTask(new Audio573131MetadataListener(this, track));
                        this.pendingTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        LoadResult badMetadata = LoadResult.empty();
                        // showTrackInfo clears the pending fields and posts its work, so the info
                        // dialog opens after this preparation has returned.
                        showTrackInfo(track, badMetadata);
                    }
                } else {
                    this.pendingTrack = track;
                    // Tracks that are not live streams take the TrackInfoListener path: an asset
                    // task for files packaged with the app, or a cache task for everything else,
                    // both reporting to the same callback.
                    Audio573131TrackInfoCallback callback = new Audio573131TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;
                        String fileName = null;

                        try {
                            fileName = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks are opened relative to the playlist folder. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3", while a
                            // null or empty folder leaves the uri as it is. openFd throws
                            // IOException for a missing or compressed asset; the info dialog then
                            // shows only the title and description.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both pending fields are cleared before posting, so a later cancel of
                            // dialog 3 finds no task to cancel.
                            this.pendingTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio573131ShowEmptyInfo(this, track));
                            }
                        }
                    } else {
                        CacheFetchTask task =
                                new CacheFetchTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending track there is nothing to fetch, so the failure is reported
                // through Audio573131InfoErrorRunnable, posted to run after preparation.
                this.handler.post(new Audio573131InfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the typeIndex values requestSaveTrack used as request codes; each
        // maps to one RingtoneManager type. Only a non-empty, granted result runs the save.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Example: code 2 with a granted result sets the stored track as the
                    // notification sound, while a denied result only clears the pending state
                    // below.
                    setTrackAsSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        // Pending state is cleared after every result, granted or denied, and also for request
        // codes this class does not own.
        this.permissionRequestCode = -1;
        this.pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. Status EXPANDED expands again and
        // SAVED reloads with a one-day max age; other statuses leave the list alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Called when the activity instance is retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set only here.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll offset is read from the live view only while track info is showing;
        // otherwise the key is left out and onCreate reads 0. pendingTrack is stored only while a
        // fetch is running, and onCreate treats that as showing track info.
        super.onSaveInstanceState(outState);

        // Set flags for showing track info
        if (this.pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrack);
        }
        // lastBadUrl and the text fields are written even when null, and onCreate then reads them
        // back as null.
        outState.putString(KEY_LAST_BAD_METADATA_URL, this.lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION,
                this.trackInfoDescription);

        // Set flags for playlist refresh
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY,
                this.refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        // Set flags for status text
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made while the
        // activity was stopped takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel on the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.selratia.alisan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from audio service
        if (this.audioServiceReceiver == null) {
            // A receiver is created only when its field is null, and onStop sets the fields back
            // to null, so each start registers exactly one receiver of each kind.
            IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Receive broadcasts from set ringtone service
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Receive broadcasts from playlist manager
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // If the application is being shown again, but the service is still playing a track,
        // re-enable the controls and seekbar
        refreshControls();
    }

    /**
     * Called when the activity is ending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Blinking stops first, so the time is left visible while the activity is hidden.
        stopBlinking();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (Audio573131_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (this.serviceBound || this.serviceBinding) {
            // A bind that is still pending is released too, since serviceBinding alone is enough
            // to unbind.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are cleared so the next refresh looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Hiding the spinner also clears refreshSpinning.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeValue) {
        // -1 means no color was picked; the controls background is left as it is, but theme colors
        // are still applied.
        if (color != -1) {
            this.toolbarColor = color;
            // Set background color of toolbar linearlayout
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeValue);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    // OVERRIDDEN METHODS - END

    // SETTERS - GETTERS - START
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string that onCreate sets on the toolbar is reported for analytics.
        return getString(R.string.Audio573131_activity_title);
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
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // SETTERS - GETTERS - END

    // CLASSES (Nested) - START
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Reconciles the cache service's records with the files on disk for every track of the
         * playlist, runs in the background and returns whether anything changed. isCancelled is
         * checked before each track.
         */
        Audio573131 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // currentPlaylist serves only for the null test; the loops read this.audio.playlist
            // again for its size and items.
            Playlist currentPlaylist = this.audio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.audio.audioCacheService != null) {
                // The cache settings are read once at the start of the sweep, so a change made
                // during the sweep applies on the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (this.audio.audioService != null) {
                    // match and currentTrack are taken once before the loop, so a track change
                    // during the sweep is not seen until the next run.
                    boolean match = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    // When the service plays another list, match is false and the current track is
                    // AudioItem.empty(), so no track of this playlist is treated as current.
                    AudioItem currentTrack = match ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.audio.playlist.size();
                    changed = false;
                    // Example: a tracked item marked as downloaded whose file is gone, or whose
                    // caching is off, is unmarked and counts as a change. An unmarked item in
                    // state DOWNLOADED is marked when its file exists and reset to NONE when it
                    // does not, and both outcomes count as changes.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem theTrack = this.audio.playlist.getItem(i);
                        if (theTrack != null) {
                            String url = theTrack.uri;
                            boolean isCurrent = theTrack.isSameAs(currentTrack);
                            if (this.audio.audioCacheService.isItemTracked(url)) {
                                CacheItem item = this.audio.audioCacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    // A track marked cached loses the mark when caching is off or
                                    // its file no longer exists.
                                    if (!(cacheEnabled && this.audio.cachedFileExists(item.fileName))) {
                                        this.audio.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        this.audio.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads are submitted again when downloading is
                                // allowed, but only for remote, non-live tracks. A track left in
                                // PLAYING or STREAMING that is not the service's current one is
                                // set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (theTrack.isCacheable() && !theTrack.trackType.isLiveStream()) {
                                        this.audio.audioCacheService.downloadFileDefault(theTrack.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!match || !isCurrent)) {
                                    this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service. A current track that is neither playing nor paused is
                            // skipped and keeps its state.
                            if (match && isCurrent) {
                                CacheItem.CacheState playState;
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.audio.audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached and downloaded reconciliation
                    // runs; no playback states are touched.
                    int trackCount = this.audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem theTrack = this.audio.playlist.getItem(i);
                        if (theTrack != null) {
                            String url = theTrack.uri;
                            if (this.audio.audioCacheService.isItemTracked(url)) {
                                CacheItem item = this.audio.audioCacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.audio.cachedFileExists(item.fileName)) {
                                        this.audio.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService audioCacheService = this.audio.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean status = (Boolean)result;
            if (!isCancelled() && status.booleanValue() && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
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
     * Broadcasts are ignored unless the service is playing this playlist, so playback of another
     * list does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matchingPlaylist;
            String action = intent.getAction();
            // The playlist test runs before the action is read, so error and now-playing
            // broadcasts are dropped too while the service plays another list.
            matchingPlaylist = Audio573131.this.isPlayingCurrentPlaylist();
            if (!matchingPlaylist) {
                return;
            }
            if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Preparing writes the service's now-playing text directly, replacing any
                        // error text left in the title.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to "0:00"
                        // before playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing redraws everything through refreshControls, which also posts the
                        // progress loop.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time; Playing, Preparing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The bar is looked up again because onStop may have cleared it.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int value = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    String text = TimeFormatter.format(value);
                    setCurrentTimeText(text);
                }
            } else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textValue = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                String nowPlayingText;
                // An empty text shows the no-track text. While the service is stopped, any other
                // status is blanked instead of showing stale text.
                if (textValue == null || textValue.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    nowPlayingText = textValue;
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // setTrackTitleText also records the text in statusText, which later refreshes and
                // the Stopped handler compare with the no-track text.
                setTrackTitleText(nowPlayingText);
            } else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP
            } else {
                // An error message takes the title slot. refreshControls leaves it there because
                // it is not the no-track text.
                if ("com.selratia.alisan.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists the manager loaded or expanded. Both paths adopt the manager's current
     * playlist, reapply the stored modes, sync the service and refresh the list; only the loaded
     * path saves again and refreshes the controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attached = false;
            String intentAction = intent.getAction();

            if ("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // attached is decided before playlist is replaced below, so it compares the
                // service's list with the previous playlist. Moved after the assignment, it would
                // compare against the newly loaded list instead.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attached  = true;
                }

                // The modes are read from preferences before the loaded list is adopted and are
                // then written onto it, so the stored repeat and shuffle choices win over whatever
                // the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio573131_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track when it plays this playlist
                    syncServicePlaylist(playlist);

                    // refreshAdapter also restores the saved scroll row and may start a pending
                    // autoplay.
                    refreshAdapter();

                    // Update the shuffle and repeat status
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save so that the shuffle list will match in case it is later
                    // restored
                    Audio573131.this.savePlaylist();

                    // If the service was playing this playlist or nothing, attach to it
                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // If the service is paused, start the blinker
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list was loaded, so the list is built again from the track resource
                // arrays; expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // As in the loaded case, attached must be worked out before playlist is reassigned
                // so the service's list is compared with the old one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attached  = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio573131_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track when it plays this playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat status
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service was playing this playlist or nothing, attach to it
                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist is available.
                hideRefreshProgress();
            } else if ("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // NOP
            } else if ("com.selratia.alisan.Audio573131.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusText =
                        intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action, because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            // NOP
                            break;
                        case ERROR_SAVING:
                            // NOP
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if  ("com.selratia.alisan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // CLASSES (Nested) - END
}
