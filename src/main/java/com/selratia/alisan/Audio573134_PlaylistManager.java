/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the app through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context without reaching the service instance. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService.
 * Expanding needs a playlist already in place, rebuilds its tracks from string-array resources and
 * may then save it. A cancel request is caught in onStartCommand before it is queued and marks the
 * active store and expander cancelled; the running request checks those flags once its main work
 * returns.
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

public class Audio573134_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.selratia.alisan.Audio573134.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.selratia.alisan.Audio573134.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.selratia.alisan.Audio573134.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.selratia.alisan.Audio573134.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts go out through broadcastManager, a LocalBroadcastManager, so only receivers
     * registered in this app's process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.selratia.alisan.Audio573134.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a prefix without the Audio573134 segment, so unlike the action and
     * broadcast names they do not start with getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.selratia.alisan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.selratia.alisan.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status name to this preference file under PM_STATUS, and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.selratia.alisan.Audio573134.PlaylistManager";
    private static final String PM_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: load and expand replace it, and ACTION_SAVE
     * and ACTION_EXPAND read whatever it holds when their intent is handled.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The worker thread writes these in onHandleIntent, while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * broadcastError and the NOT_LOADED broadcast report this field, so a failure status must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio573134_PlaylistManager() {
        super("Audio573134_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio573134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // read; intents without this extra get one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a cancelled open, a failed open, a stale file or a missing file, and the
     * status tells them apart. A cancel leaves the status as it was, which onHandleIntent then
     * overrides with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel can arrive while open runs. In that case nothing is read and the status
                // is left as it was; a failed open sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    newPlaylist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAge one day (86,400,000 ms), a file stamped two hours ago has an age
                    // of 7,200,000 and is read as FRESH, while one stamped 25 hours ago is STALE.
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge is 0 or less.
                    long age = (now - loader.timestamp);
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for a cancel and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // stale
                        newPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                newPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                newPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Needs only a context, not the service instance. Returns UNKNOWN until some status has been
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PM_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PM_STATUS,
                    status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant begins with this string.
        return "com.selratia.alisan.Audio573134.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio573134_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Nothing is saved when the playlist is null or the filename is null or empty. Those cases and
     * I/O errors all fall through to ERROR_SAVING and an error broadcast carrying the filename. A
     * successful save returns early, which skips that error tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called only from code reached through onHandleIntent, so commit writes synchronously on the
     * worker thread, and getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PM_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null. For example, the expand
     * failures pass only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any long running tasks that aren't savings.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Resources res;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request briefly shows
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAge);

                // The cancel check runs after loadPlaylist returns. A playlist that was read is
                // dropped: currentPlaylist stays as it was, and an error broadcast with
                // CANCELLED_LOADING goes out instead of PLAYLIST_LOADED. The builder check also
                // catches an expander cancelled earlier on this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist == null) {
                    // BROADCAST NOT LOADED
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from this status, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (newPlaylist != null) {
                    // BROADCAST LOADED
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = newPlaylist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                // Expanding builds on the playlist from an earlier load or from
                // setCurrentPlaylist. Without one there is nothing to expand, so only an error
                // with no extras is sent.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = oldPlaylist.id;

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the flag set, savePlaylist is still
                // called, rejects the name and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier stops
                // this request before any work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                    return;
                } else if (oldPlaylist != null
                        && (res = getResources()) != null) {
                    // The new playlist keeps the old id, name, folder, modes and owner. Only its
                    // tracks come from the resource arrays.
                    builder = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.name);
                    if (builder != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        builder.path = oldPlaylist.folder;
                        builder.shuffleMode = oldPlaylist.shuffleMode;
                        builder.repeatMode = oldPlaylist.repeatMode;
                        builder.ownerClassName = oldPlaylist.ownerClassName;
                        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that lands while addTracks or build runs discards the result. The old
                // playlist stays current.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // The EXPANDED status and AudioService's notice come before currentPlaylist is
                    // replaced and before PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // BROADCAST EXPANDED
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs after the EXPANDED broadcast. Receivers get PLAYLIST_SAVED or an
                // error as a separate, later broadcast, and the status ends as SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again itself and reports ERROR_SAVING if
                // currentPlaylist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent waits its turn in the queue. This is what lets a cancel reach a load or
        // expand already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed to super, so it is queued too and is handled later as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
