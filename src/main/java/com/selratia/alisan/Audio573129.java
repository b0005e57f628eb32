/*
 * Shows a playlist of audio tracks, drives an audio playback service and a cache service, and
 * mirrors their state in a row of player controls. The playlist comes either straight from
 * resource arrays or from the playlist manager service, which loads or expands it and broadcasts
 * the result to PlaylistManagerReceiver; the activity then hands it to the playback service
 * through syncServicePlaylist. Service state reaches the screen through AudioServiceReceiver
 * broadcasts and the progressUpdater loop. onStart binds both services and registers the
 * receivers, and onStop undoes each of these steps. The track-info and set-as-ringtone flows keep
 * their pending state in fields, because dialogs, the system settings screen and permission
 * results each report back in a later callback.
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
import android.content.res.AssetManager;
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

public class Audio573129 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener,
        PlaylistAdapter.PlaylistAdapterListener
{
    private static boolean defaultFlag = true;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the sound-type selector
     * in setMediaWithPermission and onRequestPermissionsResult, where 1 maps to TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private final static int permissionRequestRingtone = 1;
    private final static int permissionRequestNotificationSound = 2;
    private final static int permissionRequestAlarmSound = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult checks for it, and it lies outside the 1 to 3 range so the two kinds of
     * result cannot be confused.
     */
    private final static int permissionWriteSettings = 50;
    /**
     * -1 means no pending request. Set together with permissionTrackIndex and cleared together.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track whose sound is being set. onActivityResult and
     * onRequestPermissionsResult read it back. It is not saved in instance state, so a recreated
     * activity starts again at -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Path given to every PlaylistExpander built here, both in onCreate for a plain playlist and
     * in expandPlaylist for an expandable one.
     */
    private final static String playlistPath = "Audio573129/playlist_1013161_841869_573129";

    private int lastRotation = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it on
     * each call.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Becomes true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * restored in onCreate, reset to 0 for each new info, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text shown in the track info dialog and survive recreation through
     * instance state. showTrackInfo sets artist, album and year to empty strings, which hides
     * those rows in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, or null when no fetch is pending. It is saved under
     * "GettingTrackInfo", and a restored non-null value sets hasPageData in onCreate, which forces
     * a playlist load with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and nulled when the result is shown.
     */
    CancellableTask trackInfoTask;

    /**
     * Index to start playing once both the playlist and the service are ready; -1 means none. It
     * is read from the "AutoPlayTrack" intent extra and consumed once, either in
     * onServiceConnected or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. This
     * selects the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only if its
     * field is null, and onStop unregisters it and nulls the field so the next start registers a
     * fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate and used without null checks by playTrackAt, onServiceConnected, the
     * receivers and onClick, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true; null means the spinner
     * cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 is played once the service is connected and the playlist is ready; it is
     * cleared after use.
     */
    private boolean playFirstOnConnect;

    /**
     * Bound playback service taken from the binder in onServiceConnected. It is null before the
     * first connection and after onDestroy, and it is not cleared on disconnect.
     */
    private AudioService audioService;
    /**
     * String resource id of the app name, resolved once in onCreate and used as the fallback text
     * when sharing.
     */
    int appIdentifier = -1;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService in onStart and becomes true on connect. Only when it
     * is true does onStop unbind the cache connection.
     */
    private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's playlist. It is built in onCreate or replaced by loaded and expanded
     * playlists, and onServiceConnected may swap it for the service's own instance when both are
     * the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell a real title from the idle placeholder, and it is saved across recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * One Toast made on first use and reused with setText, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Both icon colors start with the same literal and are replaced by applyThemeColors before the
     * controls are tinted.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound is true between connect and onStop or disconnect. serviceBinding becomes true
     * when a bind is requested and stays true until onStop, so onStart and playTrackAt do not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These four flags gate the entries of the row context menu and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is always shown in the app bar; otherwise it is removed from the
     * menu.
     */
    private boolean shareOnActionBar = true;

    /**
     * Each run flips the current-time text between visible and invisible. The blinker is started
     * when playback pauses on this playlist and stopped by startTitleBlink, which also leaves the
     * text visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            // Blink the current time text.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies; it is inverted after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity. Work from
     * fetch callbacks is posted to it so that dialog and view changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one item: the title, a parenthesised list of album, artist and
     * year, and the URI for remote items. Without a title it uses just the URI. A null item gives
     * the listening_to text with an empty title.
     */
    private String getListeningText(AudioItem item)
    {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only non-empty parts are joined, in the order album, artist, year. For example
                // title "Song", album "Live" and year "1999" give "Song (Live, 1999)"; with artist
                // "Band" added this becomes "Song (Live, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items get their URI appended after a space, so the shared text carries a
                // link, for example "Song (Live) " followed by the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                title = text;
            } else {
                // Without a title the bare URI is used, with no metadata and no remote check; if
                // the URI is empty too, the title stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a ringtone, notification or alarm sound once WRITE_SETTINGS is held. requestCode picks
     * the sound type and trackIndex is the playlist index. Both are kept in fields because the
     * permission result arrives in a later callback.
     */
    private void setMediaWithPermission(int requestCode, int trackIndex)
    {
        // At this point the app should have WRITE_SETTINGS permission.
        permissionRequestCode = requestCode;
        // The fields are set before any request, because the permission result and the dialog
        // callbacks need this sound type and index later.
        permissionTrackIndex = trackIndex;

        // Also check/request WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale path explains the request first. OK requests the permission with
            // permissionRequestCode, which equals requestCode here; Cancel, any other button or
            // dismissing the dialog clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission is denied; explain that we need this permission, then request again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request WRITE_EXTERNAL_STORAGE permission.
                                        ActivityCompat.requestPermissions(Audio573129.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the pending request codes.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        // Clear the pending request codes.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Clear the pending request codes.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }

            // Returns with the fields still set, so onRequestPermissionsResult can read the track
            // index when the grant arrives.
            return;
        } else {
            // This else block gets executed if permission is already granted.
            switch (requestCode) {
                case permissionRequestRingtone:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case permissionRequestNotificationSound:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case permissionRequestAlarmSound:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending request codes.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving it the maximum
     * acceptable age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast that follows.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent msgIntent = new Intent("com.selratia.alisan.Audio573129.PlaylistManager.action.LOAD", null, this,
                Audio573129_PlaylistManager.class);
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME",
                "Audio573129_playlist.json");
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Takes a finished info fetch, clears the pending fetch state and, on the handler thread,
     * replaces the progress dialog (3) with the info dialog (2) after filling the text fields from
     * the item and the optional stream result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            //noinspection Convert2Lambda
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3); // Get Track Info Dialog

                    String lsEol = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by reference, so only that exact object, or
                    // null, counts as no stream data.
                    if ((result != null) && (result != LoadResult.empty())) {
                        // A stream song title is appended after a blank line, for example item
                        // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lsEol + lsEol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline from status (non-zero means
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // from a format string.
                        trackInfoShoutcast = getString((result.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lsEol
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + lsEol
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + lsEol
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + lsEol
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Tells onPrepareDialog to fill the view and is saved in onSaveInstanceState;
                    // OK or cancel on the info dialog clears it.
                    showingTrackInfo = true;
                    showDialog(2); // Track Info Dialog

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    // The track info pieces (Audio573129TrackInfoCallback, Audio573129ShowEmptyInfo) call these
    // for the steps showTrackInfo does inline: the pending fetch and its item are cleared,
    // and the dialog opens scrolled to the top.
    void stopTrackInfoLoad()
    {
        trackInfoTask = null;
    }

    void applyTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoItem = null;
    }

    /**
     * True while the track info dialog should show its contents. In onCreate a restored true value
     * also forces a playlist load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it inactive; SHUFFLE only
     * retints the current icon with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, persists it under
     * PLAYLIST_MODE and shows the toast if one is given. Both playlists are reordered when shuffle
     * is turned on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service's playlist already has the same order as the activity's freshly
                // shuffled one, it is not shuffled again. When both fields refer to one object, a
                // second shuffle would otherwise reorder it once more.
                boolean skipShuffle = false;
                currentPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        skipShuffle = currentPlaylist.hasSameOrder(playlist);
                    }
                    if (!skipShuffle) {
                        currentPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // after this call.
                edit.commit();
            }
        }

        // A null or empty message shows no toast; the menu paths pass null, and the indicator
        // button passes a text.
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon tinted inactive. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the indicator and
     * persists the mode under REPEAT_MODE, where getSavedRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Shows a dialog with the specified message and Cancel/OK buttons.
     *
     * @param dialogMessage          The message to show in the dialog
     * @param dialogButtonListener   The function to handle button clicks.
     * @param dialogCancelListener   The function to handle dialog cancellation.
     */
    private void showConfirmDialog(String dialogMessage,
                                   DialogInterface.OnClickListener dialogButtonListener,
                                   DialogInterface.OnCancelListener dialogCancelListener)
    {
        // One listener serves both buttons, so the callers tell OK from Cancel by the which
        // argument; dismissing by back or outside touch reaches the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, dialogButtonListener)
                .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                .setOnCancelListener(dialogCancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows pause only when bPlaying is true and the service plays this activity's playlist; in
     * every other case play is shown. Both views are looked up once and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean bPlaying)
    {
        boolean bShowPause = false;
        if (bPlaying && isCurrentPlaylistPlaying()) {
            bShowPause = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one stored in lastBadUrl.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return null != url
                && !url.equals(lastBadUrl);
    }

    /**
     * Stream URL compared in isNotLastBadUrl. Live stream metadata is not fetched for this URL,
     * and the value is saved and restored across recreation. volatile makes writes from one thread
     * visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Stores the pending sound type and index, then offers the system screen where the user can
     * allow writing settings. onActivityResult continues the flow with request code
     * permissionWriteSettings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the WRITE_SETTINGS permission; show system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // itself rather than the general list.
                                intent.setData(Uri.parse("package:com.selratia.alisan"));
                                startActivityForResult(intent, permissionWriteSettings);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                // Clear the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text. The single Toast is created lazily with empty text and then
     * updated for each message.
     */
    private void showToast(String msg)
    {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio573129.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The view is looked up only when the cached field is null; onStop does not clear this one, so
     * it stays cached for the activity's lifetime.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 means no color was supplied, so the active color becomes the foreground color for the
     * toolbar theme's background; if that theme cannot be resolved, the previous active color
     * stays. Other values are used directly.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1) {
            int themeResID = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                int appBarColor = ThemeAttributes.resolveBackgroundColor(this, themeResID);
                activeIconColor = ThemeAttributes.getForegroundColor(appBarColor);
            }
        } else {
            activeIconColor = primaryColor;
        }
        // The inactive color defaults to the active one and is then derived from the app bar
        // background when the theme resolves.
        inactiveIconColor = activeIconColor;

        int themeResID = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            int appBarColor = ThemeAttributes.resolveBackgroundColor(this, themeResID);
            inactiveIconColor = ThemeAttributes.getInactiveColor(appBarColor, activeIconColor);
        }

        // Play, pause, previous, next and both time texts get the active color, while the shuffle
        // and repeat indicators start inactive until their update methods retint them.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Sets ringtone by starting the SetRingtoneService.
     * Sends an intent with the necessary info to the service.
     *
     * @param itemIndex     The index of the item in the playlist.
     * @param ringtoneType  The type of ringtone. Choose from one of the settings
     *                      in RingtoneManager, such as
     *                      TYPE_NOTIFICATION or TYPE_ALARM
     *
     * @see #setMediaWithPermission(int, int)
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType)
    {
        // Setting a sound requires mounted external storage; otherwise a long toast names the
        // sound type and nothing else happens.
        String sStorageStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sStorageStatus)) {
            Toast.makeText(Audio573129.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            // An index outside the playlist leaves selectedItem null, which ends in the
            // could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                // Currently not supporting using live stream as ringtone.
                if (selectedItem.trackType.isLiveStream()) {
                    Toast.makeText(Audio573129.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getMediaTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only Android phones can set the ringtone.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio573129.this,
                            getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist folder and the RingtoneManager type
                // as extras; the activity does not wait for its result.
                Intent startSrs = new Intent(Audio573129.this, SetRingtoneService.class);
                startSrs.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                startSrs.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startSrs.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(startSrs);
            } else {
                Toast.makeText(Audio573129.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio573129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. Nothing starts playing
     * without a connected service, although the cursor has already moved.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // The item is taken from the adapter, so a missing adapter or an index it cannot resolve
        // stops playback before the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)
                ? adapter.getItem(itemIndex)
                : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // The service gets this playlist with position 0 and autoplay off before the play
                // intent, so the TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startAUS = new Intent(audioService.getPlayAction(), null,
                        Audio573129.this, audioService.getClass());
                startAUS.putExtra("com.selratia.alisan.extra.TRACK_INDEX", itemIndex);

                startService(startAUS);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;

                // If the connection is not up yet, binding makes onServiceConnected refresh the
                // controls later; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startAUS, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getMediaTypeLabel(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText keeps the text even when the view cannot be found, so later comparisons and
     * instance state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Receives the playback service. It refreshes the controls, reconciles the two playlists,
     * performs any pending autoplay and finally syncs the shuffle and repeat indicators with the
     * saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null) {
                // A connection made while this playlist is paused starts the blink at once, since
                // no Paused broadcast will arrive for it.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's playlist, with
                // position 0 and autoplay off so it stays idle.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The current playlist is the same playlist that is being played by the service.
                    // Use the playlist from the service as the current playlist, but do not allow
                    // it to auto-play.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // If request to autoplay first item, and service is connected, then play it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's serviceReference gives the service instance, which is then told which
            // cache data file to use and which one to preload.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio573129_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound stops onStop from unbinding a connection that is already gone.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Checks the cache records of every playlist item against the files on disk and the service's
     * playback state, on a background thread. The activity field must be set before execute. The
     * Boolean result says whether any record changed, and onPostExecute then refreshes the rows.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio573129 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean bChanged = false;
            int itemCount;
            // Nothing is checked unless the activity has both a playlist and a bound cache
            // service; the result is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Figure out the current audio item.
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so isSameAs matches no row.
                    boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = serviceIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop between items.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.isItemTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded is kept only when auto-caching is on
                                // and its named file exists. For example, with auto-caching off
                                // every downloaded record loses its flag and the result becomes
                                // true.
                                if (cacheItem.downloaded) {
                                    // Need to reset this cache item.
                                    boolean cacheItemOkay = false;
                                    if (autoCache && (activity.cacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                cacheItemOkay = true;
                                            }
                                        }
                                    }
                                    if (!cacheItemOkay) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        bChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state whose flag is unset is either confirmed
                                    // as downloaded, if the file exists, or reset to NONE. Both
                                    // outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check file is okay.
                                        boolean cacheItemOkay = false;
                                        if (autoCache && (activity.cacheService != null)) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String filePath =
                                                        activity.cacheService.getCachedPath(cacheItem.fileName);
                                                File cacheFile = new File(filePath);
                                                if (cacheFile.exists()) {
                                                    cacheItemOkay = true;
                                                }
                                            }
                                        }
                                        if (cacheItemOkay) {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }

                                // The next state is read from the record fetched at the top of
                                // this iteration. A QUEUED item starts downloading when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                CacheItem.CacheState nextState = cacheItem.state;
                                if (autoDownload && (nextState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            activity.cacheService.downloadFileDefault(audioItem.uri);
                                        }
                                    }
                                } else if ((nextState == CacheItem.CacheState.PLAYING) ||
                                        (nextState == CacheItem.CacheState.STREAMING)) {
                                    // A leftover PLAYING or STREAMING state on anything other than
                                    // the service's current item is set to STOPPED.
                                    if (!serviceIsPlaying || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        bChanged = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused. In any other service state the loop moves
                            // on without changing the record.
                            if (serviceIsPlaying) {
                                if (isCurrentItem) {
                                    // Set the correct playing state.
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, cacheState);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                } else { // Audio service is not yet bound.
                    // Without the playback service only the file checks run; queued downloads and
                    // play states are left alone until the service is bound.
                    itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isItemTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Figure out if DOWNLOADED files are okay.
                                if (cacheItem.downloaded) {
                                    // Need to reset this cache item.
                                    boolean cacheItemOkay = false;
                                    if (autoCache && (activity.cacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                cacheItemOkay = true;
                                            }
                                        }
                                    }
                                    if (!cacheItemOkay) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        bChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check file is okay.
                                    boolean cacheItemOkay = false;
                                    if (autoCache && (activity.cacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                cacheItemOkay = true;
                                            }
                                        }
                                    }
                                    if (cacheItemOkay) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(bChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            Boolean bChanged = (Boolean)result;
            if (!isCancelled()) {
                if (bChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Copies the service's position to the seek bar and the current-time text, then reposts itself
     * every 1000 ms while the service keeps playing. Once playback stops the loop ends until
     * refreshPlayerControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar unchanged, but the time text
                    // shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors playback broadcasts on the controls. Every broadcast is ignored unless the service
     * plays this activity's playlist, so another playlist's playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                    int playerType = intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);

                    // The state travels as an enum constant name; valueOf throws
                    // IllegalArgumentException for a name that is not a PlayerState constant.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateText);
                    switch (newState) {
                        // Preparing shows the service's now-playing text, shows pause, stops the
                        // blink and resets the position to 0:00 before any progress arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets position and buttons and blanks the title unless it
                        // already shows the no_track placeholder. The seek bar is looked up again
                        // here because onStop clears the field.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Playing:
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;
                        // Paused is the only state that starts the blink; every other state stops
                        // it through startTitleBlink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can show the playing,
                    // paused or stopped state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped
                    // any other text is blanked unless the placeholder already shows; for example
                    // "Song A" arriving after Stopped leaves an empty title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selratia.alisan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String errorMsg = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.alisan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it
     * afterwards, and shows the refresh spinner. PLAYLIST_EXPANDED, ERROR_EXPANDING and onStop
     * hide the spinner again.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent("com.selratia.alisan.Audio573129.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573129_PlaylistManager.class);
        // The playlist skeleton with the saved modes and owner class is handed over through the
        // manager's static setCurrentPlaylist before the service starts; the intent itself carries
        // only resource ids and the file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistPath;
        expander.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio573129_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573129_track_files);
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573129_track_titles);
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573129_track_descriptions);
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573129_track_types);
        msgIntent.putExtra(
                "com.selratia.alisan.PlaylistManager.extra.FILENAME",
                "Audio573129_playlist.json");
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);

        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, scrolls to the saved row and then runs any pending autoplay.
     * Without a recycler view it does nothing.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only given the new playlist on later calls,
        // so the list keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio573129));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from the activity's own preferences, written by savePlaybackState; 0 is
        // used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If autoplay is requested and service is connected, then play it.
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it does not interrupt this playlist's playback. The request is cleared even when it
            // does not start.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        String eventID = getEventName();
        String eventText = getActivityTitleForAnalytics();
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the list position uses
     * getPreferences instead, which is a separate file private to this activity.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The fallback chain of playlist, service and OFF is used only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // NO_POSITION, which occurs for example with an empty list or when no row fits
            // completely on screen, is stored as 0.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        // The player state name and current index are saved alongside the row
                        // position.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is connected and its playlist is the same playlist as the
     * activity's, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private boolean canWriteSystemSettings()
    {
        boolean hasWriteSettingsPermission = true;

        // Before API 23 WRITE_SETTINGS is granted at install, so the check is needed only from
        // Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }

        return hasWriteSettingsPermission;
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, as on a device
        // without cellular hardware, returns false.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when the service already plays a playlist with the same items.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's, the new list is handed
                // over only when it is the same playlist as the service's. In that case its cursor
                // is moved to the track the service is on.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same set of items, so select the item the service is on.
                    int curItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first by
                    // identity and then by URI. -1 leaves the new list's cursor unchanged.
                    if (curItemIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(curItemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            curItemIndex = newPlaylist.indexOf(serviceItem);
                            if (curItemIndex == -1) {
                                curItemIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            curItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curItemIndex)) {
                        newPlaylist.setCurrentIndex(curItemIndex);
                    }
                }
                // The new list takes the service's player state, so row states stay right after
                // the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also reaches this point and receives the new list, with
            // no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, gets the saved modes and is synced to the service. A missing saved playlist
     * triggers expansion, and only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or plays this one, so the loaded one replaces it.
                boolean bIsPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio573129_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is saved straight back; the expanded path skips this
                    // because its expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (bIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist the resource arrays are expanded instead, which shows
                // the spinner.
                expandPlaylist();
            } else if ("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service has no playlist or plays this one, so the expanded one replaces it.
                boolean bIsPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio573129_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (bIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file; PLAYLIST_SAVED and ERROR_SAVING are not acted on.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.selratia.alisan.Audio573129.PlaylistManager.action.SAVE", null, this,
                Audio573129_PlaylistManager.class);
        msgIntent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME",
                "Audio573129_playlist.json");
        Audio573129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Stops the blinker and leaves the current-time text visible; it is called for every state
     * except Paused. Without the time view it does nothing.
     */
    private void startTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName()
    {
        String classTypeName = "Audio";
        return (classTypeName.toLowerCase() + "_event");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities this one may treat as parents, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573129_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker with this activity and the "material" argument.
        return parentReachability.isReachable(Audio573129.this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, and then picks the
     * playlist source. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        broadcastManager = LocalBroadcastManager.getInstance(Audio573129.this);

        setToolbarTitle(R.string.Audio573129_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, because setHasFixedSize is called without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = AppUtils.getAppNameResId(this);
        }

        // Set when a track info fetch was pending at recreation; together with showingTrackInfo it
        // forces a fresh playlist load.
        boolean hasPageData = false;
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstance.getString("LastBad7Html");
            trackInfoItem = savedInstance.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasPageData = true;
            }
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                // The restored status text is pushed back into the title view, because the layout
                // was just inflated empty.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When no load is in progress, an expandable playlist is loaded with max age 0 if track
        // info was showing or being fetched, and otherwise with 86400000 ms (24 × 60 × 60 × 1000,
        // one day). A plain playlist is built from the resource arrays right away.
        if (!Audio573129_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573129_track_types,
                    R.array.Audio573129_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad((showingTrackInfo || hasPageData)
                        ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = playlistPath;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio573129_track_files,
                        R.array.Audio573129_track_titles,
                        R.array.Audio573129_track_descriptions,
                        R.array.Audio573129_track_types);
                tracks.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example one started before the activity was
            // recreated. Its result arrives through the receiver registered in onStart, and the
            // spinner is shown again if an expansion is in progress.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573129_track_types,
                        R.array.Audio573129_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio573129_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control to audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio573129.this, contentAdLayout);

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch, which leaves the control bar background unchanged; the body text
        // color still goes to applyThemeColors, where -1 again means theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The info view is inflated each time this dialog is created and kept in trackInfoView
            // for onPrepareDialog; both OK and cancel clear showingTrackInfo.
            case 2: { // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            // Indeterminate progress shown while info loads. Cancelling it cancels the running
            // task and removes the dialog, so the next showDialog(3) builds a fresh dialog and
            // onPrepareDialog starts a new fetch.
            case 3: { // Get Track Info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track Info
                // Each section (artist, album, year, stream data, description) shows its heading,
                // divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; it is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // onPrepareDialog runs on every showDialog(3), so each showing starts a fetch for
            // trackInfoItem. Without an item an error runnable is posted instead.
            case 3: { // Get Track Info
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio573129InfoErrorRunnable(this));
                    }
                    break;
                }

                // Live stream metadata is only fetched for a URL other than lastBadUrl;
                // otherwise an empty result is shown at once.
                if (item.trackType.isLiveStream()) {
                    // A live stream is fetched with MetadataFetchTask unless its URL equals
                    // lastBadUrl, in which case the empty result is shown at once.
                    if (isNotLastBadUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.ResultListener r = new Audio573129MetadataListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(r);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    break;
                }

                trackInfoItem = item;
                TrackInfoListener r = new Audio573129TrackInfoCallback(this, item);
                // Assets are read through an AssetFileDescriptor opened from the asset path; for
                // example folder "audio" and uri "a.mp3" open "audio/a.mp3", and without a folder
                // the uri alone is used.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(r);
                    trackInfoTask = task;

                    try {
                        // Get this from asset file path, not local URL (not valid).
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = fileName;
                        if ((folder != null) && !"".equals(folder)) {
                            path = folder + "/" + fileName;
                        }
                        AssetManager assets = getAssets();
                        AssetFileDescriptor afd = assets.openFd(path);
                        AssetFileDescriptor[] descriptors = new AssetFileDescriptor[] { afd };
                        task.execute(descriptors);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the fetch state is cleared and the info
                        // is shown with the title and description only, which also closes the
                        // progress dialog.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio573129ShowEmptyInfo(this, item));
                        }
                    }
                    break;
                }

                // Items that are neither live streams nor assets are fetched by URI with
                // CacheFetchTask.
                CacheFetchTask task = new CacheFetchTask(r);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so after recreation a null value means
        // no fetch was running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", Audio573129.this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (Audio573129.this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio573129.this, contentAdLayout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance)
    {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are written every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart: an EXPANDED status expands again and a
        // SAVED status reloads with a one-day max age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573129_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, then
     * refreshes the controls; on a first start audioService is still null, so the idle "no track"
     * state shows until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio573129.this);

        // Try to bind to the service if not yet bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startAUS = new Intent(Audio573129.this, AudioService.class);
            startAUS.setAction("com.selratia.alisan.audio.action.START");
            startAUS.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            bindService(startAUS, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind returns false and leaves cacheBound false, so onStop does not try to
            // unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selratia.alisan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.alisan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Local broadcasts stay inside this process; the filters name every action each
                // receiver handles.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.alisan.Audio573129.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Redraws the controls from the service. Only while the service plays this playlist is the
     * seek bar enabled and filled; otherwise everything shows the idle state. The seek bar is
     * looked up on each call because onStop clears it.
     */
    private void refreshPlayerControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean bActivePlayer = false;

            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                bActivePlayer = audioService.isPrepared();
                // Duration and position are read only once the player is prepared; before that the
                // bar just stays at 0.
                if (bActivePlayer) {
                    int len = audioService.getDuration();
                    seekBar.setMax(len);

                    // The title is taken from the service only when no title view is cached, no
                    // text is stored or the placeholder shows, so a title already on screen is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeText = "";
                    int position = audioService.getCurrentPosition();
                    // -1 from the service, for either position or duration, shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalLen = audioService.getDuration();
                    if (totalLen != -1) {
                        timeText = TimeFormatter.format(totalLen);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // The one-second progress loop starts only while playing; for a paused or
                    // stopped player the bar stays put.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. User drags seek the service only
                // while it plays this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                // Perform seek to position "progress".
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state disables the bar, zeroes both times, shows the placeholder title
                // without blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        startTitleBlink();

        // An expandable playlist is saved when the activity stops, unless a save is already
        // running.
        if (playlistExpandable) {
            boolean isPlaylistSaving = Audio573129_PlaylistManager.isSaving(this);
            if (!isPlaylistSaving) {
                savePlaylist();
            }
        }

        // Cancelling the cache task stops its item loop, and onPostExecute then skips the row
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only unbinds when bound or binding; unbinding a connection never bound throws
        // IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so that onStart registers them again and no
        // broadcast reaches a stopped activity.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so lookups after restart find the current ones.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A pending info fetch is cancelled and the service reference cleared before the activity
        // is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, start the progress once the menu is created.
        boolean waitForMenu = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitForMenu = false;
        }

        // The flag stays true only while the menu item is missing; onCreateOptionsMenu checks it
        // and starts the spinner then.
        startProgressWhenReady = waitForMenu;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted; canWrite is queried again because only it tells
        // whether the user allowed the change.
        if (requestCode == permissionWriteSettings) {
            boolean hasWriteSettingsPermission = canWriteSystemSettings();

            if (!hasWriteSettingsPermission) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            } else if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                setMediaWithPermission(permissionRequestCode, permissionTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // permissionTrackIndex holds the playlist index saved when the request began. Both codes
        // are cleared after any result, granted or not.
        switch (requestCode) {
            case permissionRequestRingtone: {
                // An empty grantResults array means the request was interrupted, which counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case permissionRequestNotificationSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case permissionRequestAlarmSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request codes.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the items that match the saved shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resourceID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    // Unknown repeat modes fall through to the OFF entry.
                    default: /* fall through */
                    case OFF:
                        resourceID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceID = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resourceID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the app bar with the share icon; otherwise it is removed
        // from the menu.
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int badgeResID = R.drawable.ic_share_black_24dp;
                    item.setIcon(badgeResID);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is shown now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        boolean processed = false;
        // Items that leave processed false are also passed to the superclass; this applies to the
        // shuffle items and to the repeat items when no playlist exists.
        switch (id) {
            case R.id.goto_current_track: {
                processed = true;
                // The goto-current-track item always answers with the no-current-track toast.
                Toast.makeText(Audio573129.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.refresh: {
                processed = true;
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                String eventID = getEventName();
                String eventText = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Intent startAUS = new Intent(audioService.getStopAction(), null,
                            Audio573129.this, audioService.getClass());
                    startService(startAUS);
                }
                break;
            case R.id.share: {
                processed = true;
                String title = "";
                // With a prepared service the share text comes from its now-playing text, unless
                // that is empty or the placeholder, plus the URI of a remote current item. For
                // example "Tune" on a remote stream gives the listening_to text for "Tune", a
                // space and the URI.
                if (audioService != null && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if ((nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else {
                    // Without a prepared service the text comes from the playlist's current item
                    // through getListeningText, and the app name is the fallback when nothing else
                    // gave text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appIdentifier));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's id is the row position and its group id selects the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. An invalid position adds no entries.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with a phone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu item id carries the playlist row index (see onCreateItemContextMenu),
        // and the group id selects the action.
        int itemNumber = item.getItemId();
        // An id of -1 goes straight to the superclass; every group handled below returns true,
        // even when its checks skip the action.
        if (itemNumber != -1) {
            switch (item.getGroupId()) {
                case 1: { // Ringtone
                    // Writing a system sound first needs WRITE_SETTINGS; with it
                    // setMediaWithPermission goes on to the storage check, and without it the
                    // settings screen is offered first.
                    if (ringtoneMenuEnabled) {
                        boolean hasWriteSettingsPermission = true;
                        hasWriteSettingsPermission = canWriteSystemSettings();

                        if (hasWriteSettingsPermission) {
                            setMediaWithPermission(permissionRequestRingtone, itemNumber);
                        } else {
                            requestWriteSettingsPermission(permissionRequestRingtone, itemNumber);
                        }
                    }
                    break;
                }
                case 2: { // Notification Sound
                    if (notificationMenuEnabled) {
                        boolean hasWriteSettingsPermission = true;
                        hasWriteSettingsPermission = canWriteSystemSettings();

                        if (hasWriteSettingsPermission) {
                            setMediaWithPermission(permissionRequestNotificationSound, itemNumber);
                        } else {
                            requestWriteSettingsPermission(permissionRequestNotificationSound, itemNumber);
                        }
                    }
                    break;
                }
                case 3: { // Alarm Sound
                    if (alarmMenuEnabled) {
                        boolean hasWriteSettingsPermission = true;
                        hasWriteSettingsPermission = canWriteSystemSettings();

                        if (hasWriteSettingsPermission) {
                            setMediaWithPermission(permissionRequestAlarmSound, itemNumber);
                        } else {
                            requestWriteSettingsPermission(permissionRequestAlarmSound, itemNumber);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemNumber);
                            if (selectedItem != null) {
                                String title = getListeningText(selectedItem);
                                // The app name is used if the listening text is empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appIdentifier));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio573129.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio573129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: { // Get Track Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            // onPrepareDialog(3) reads trackInfoItem, so it must be set before the
                            // dialog is shown.
                            trackInfoItem = selectedItem;
                            showDialog(3); // Get Track Info Dialog
                        }
                    }
                    break;
                }
                // Downloads the item into the cache and then plays it. The play request is wrapped
                // in a PendingIntent for AudioService with the index, playlist id, manager prefix,
                // title and a PendingIntent that reloads the saved playlist.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!selectedItem.trackType.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // PendingIntentIds, so the system does not merge it with an
                                    // earlier matching one.
                                    int downloadID = PendingIntentIds.next();
                                    Playlist listPlaylist = playlist;
                                    String title = selectedItem.title;
                                    Intent startAUS = new Intent("com.selratia.alisan.audio.action.PLAY", null,
                                            Audio573129.this, AudioService.class);
                                    startAUS.putExtra("com.selratia.alisan.extra.TRACK_INDEX", itemNumber);
                                    startAUS.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                                    if (listPlaylist != null) {
                                        startAUS.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", listPlaylist.id);
                                    }
                                    startAUS.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio573129_PlaylistManager.getActionPrefix());
                                    if (title != null) {
                                        if (!title.isEmpty()) {
                                            startAUS.putExtra("com.selratia.alisan.extra.TITLE", title);
                                        }
                                    }
                                    Intent loadPlaylistIntent = Audio573129_PlaylistManager.createLoadIntent(
                                            Audio573129.this, "Audio573129_playlist.json");
                                    PendingIntent loadPlaylistPI = PendingIntent.getService(
                                            this, PendingIntentIds.next(), loadPlaylistIntent, 0);
                                    startAUS.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPI);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, downloadID, startAUS, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service takes the download directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY true carries
                                        // the play PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent startAutoPlay = new Intent(
                                                    "com.selratia.alisan.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            startAutoPlay.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                            startAutoPlay.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
                                            startAutoPlay.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(startAutoPlay);
                                        }
                                    } else {
                                        Toast.makeText(Audio573129.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    String eventID = getEventName();
                                    String eventText = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: { // Cache (Download)
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!selectedItem.trackType.isLiveStream()) {
                                    // Downloads without autoplay: directly through the bound cache
                                    // service, or through a DOWNLOAD intent with AUTOPLAY false.
                                    if (cacheService != null) {
                                        cacheService.downloadFileDefault(selectedItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.selratia.alisan.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14: /* fall through */
                case 15: { // Play
                    playTrackAt(itemNumber);

                    String eventID = getEventName();
                    String eventText = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    // Pause acts only on the row that is the current track of the playlist the
                    // service plays; other rows fall through with no effect.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemNumber)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent startAUS = new Intent(audioService.getPauseAction(), null,
                                    Audio573129.this, audioService.getClass());
                            startService(startAUS);
                            return true;
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemNumber)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent startAUS = new Intent(audioService.getStopAction(), null,
                                    Audio573129.this, audioService.getClass());
                            startService(startAUS);
                            return true;
                        }
                    }
                    break;
                }
                case 18: { // Clear bookmark
                    boolean processed = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // zeroed; for any other row only the stored progress is zeroed, keyed by the
                    // track key. The rows are then redrawn.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemNumber)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            processed = true;
                            if (cacheService != null) {
                                String url = playlist.getTrackKey(itemNumber);
                                cacheService.setItemProgress(url, 0);
                            }
                        } else if (cacheService != null) {
                            processed = true;
                            String url = playlist.getTrackKey(itemNumber);
                            cacheService.setItemProgress(url, 0);
                        }
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete cached copy
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or with a DELETE intent
                            // when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.selratia.alisan.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and asks for its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startAUS = new Intent(audioService.getPlayAction(), null,
                            Audio573129.this, audioService.getClass());
                    startAUS.putExtra("com.selratia.alisan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startAUS.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
                    startService(startAUS);

                    String eventID = getEventName();
                    String eventText = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startAUS = new Intent(audioService.getPauseAction(), null,
                            Audio573129.this, audioService.getClass());
                    startService(startAUS);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startAUS = new Intent(audioService.getStopAction(), null,
                            Audio573129.this, audioService.getClass());
                    startService(startAUS);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service; this
                // also means audioService is non-null here. Otherwise only the playlist cursor
                // moves and the rows are redrawn, with no playback.
                boolean isPlaylistPlaying = isCurrentPlaylistPlaying();
                if (isPlaylistPlaying) {
                    Intent startAUS = new Intent(audioService.getPreviousAction(), null,
                            Audio573129.this, audioService.getClass());
                    startService(startAUS);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio573129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlaylistPlaying = isCurrentPlaylistPlaying();
                if (isPlaylistPlaying) {
                    Intent startAUS = new Intent(audioService.getNextAction(), null,
                            Audio573129.this, audioService.getClass());
                    startService(startAUS);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio573129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode nextMode = getSavedShuffleMode();
                if (nextMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    nextMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(nextMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    nextMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(nextMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode - off, one-track, all-tracks.
                Playlist.RepeatMode nextMode = getSavedRepeatMode();
                switch (nextMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
