/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * load goes through loadPlaylist and a PlaylistStore, expand builds a new playlist from the
 * current one plus string-array resources, and save writes the current playlist through
 * savePlaylist. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, which the static helpers getStatus, isLoading, isSaving and isExpanding read from
 * any context. The loaded or expanded playlist is kept in a static field that later expand and
 * save requests work on. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags and marks the running store or expander that the worker checks after loading and
 * around expanding.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio573131_PlaylistManager extends IntentService {

    /*
     * # Threading
     *
     * The PlaylistManager runs on a background thread and communicates with any activity thread
     * by broadcasting messages using a LocalBroadcastManager:
     *
     * - PLAYLIST_NOT_LOADED (see BROADCAST__PLAYLIST_NOT_LOADED, broadcasted whenever loading has been finished but
     * hasn't got a new, loaded playlist)
     * - PLAYLIST_LOADED (see BROADCAST__PLAYLIST_LOADED, broadcasted when loading has finished and has a loaded playlist)
     * - PLAYLIST_EXPANDED (see BROADCAST__PLAYLIST_EXPANDED, broadcasted when expanding has finished and has a loaded playlist)
     * - PLAYLIST_SAVED (see BROADCAST__PLAYLIST_SAVED, broadcasted when saving has finished)
     * - ERROR (see BROADCAST__ERROR, broadcasted when an action failed or was cancelled)
     *
     * # Sharing
     *
     * The PM holds only one playlist at a time. Its status is kept in shared preferences
     * and gotten using a static call.
     *
     * # Intents
     *
     * - Load:
     * ACTION__LOAD - filename, maximum age
     *
     * - Cancel:
     * ACTION__CANCEL --
     *
     * - Expand:
     * ACTION__EXPAND - file, title, description, track type resource IDs, filename, and save after expanding
     *
     * - Save:
     * ACTION__SAVE - filename
     */

    public static final String ACTION__LOAD =
            "com.selratia.alisan.Audio573131.PlaylistManager.action.LOAD";
    public static final String ACTION__EXPAND =
            "com.selratia.alisan.Audio573131.PlaylistManager.action.EXPAND";
    public static final String ACTION__SAVE =
            "com.selratia.alisan.Audio573131.PlaylistManager.action.SAVE";
    public static final String ACTION__CANCEL =
            "com.selratia.alisan.Audio573131.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings. Load reads FILENAME
     * and MAX_AGE_MILLISECS, expand reads the four resource IDs, FILENAME and
     * SAVE_AFTER_EXPANDING, and STATUS and PLAYLIST_ID are written only into outgoing broadcasts.
     */
    public static final String EXTRA__FILENAME =
            "com.selratia.alisan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA__SAVE_AFTER_EXPANDING =
            "com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA__MAX_AGE_MILLISECS =
            "com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA__STATUS =
            "com.selratia.alisan.PlaylistManager.extra.STATUS";
    public static final String EXTRA__FILES_RES_ID =
            "com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA__TITLES_RES_ID =
            "com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA__DESCRIPTIONS_RES_ID =
            "com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA__TRACK_TYPES_RES_ID =
            "com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA__PLAYLIST_ID =
            "com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT through the LocalBroadcastManager, so
     * only receivers in this process see it.
     */
    public static final String BROADCAST__PLAYLIST_LOADED =
            "com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST__PLAYLIST_NOT_LOADED =
            "com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST__PLAYLIST_SAVED =
            "com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST__PLAYLIST_EXPANDED =
            "com.selratia.alisan.Audio573131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST__ERROR =
            "com.selratia.alisan.Audio573131.PlaylistManager.broadcast.ERROR";
    /**
     * Used only when a load intent has no max-age extra; 24 h × 3600 s × 1000 ms gives 86400000.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * Static, so it outlives this service instance, which is destroyed once its queue is empty.
     * Expand and save act on whatever it holds, and it is replaced only by a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this store cancelled
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore playlistIo;
    /**
     * In-memory copy of the status last persisted by setStatus; broadcastError and the not-loaded
     * broadcast put its name into their STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Written only in onStartCommand and never cleared, so any load or expand this same instance
     * handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast sent by this class goes through it.
     */
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The string names the worker thread. The field starts as UNKNOWN, while the persisted status
     * keeps its previous value until the first setStatus.
     */
    public Audio573131_PlaylistManager() {
        super("Audio573131_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent for action LOAD of the given playlist filename, loading it
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION__LOAD, null, context, Audio573131_PlaylistManager.class);
        intent.putExtra(EXTRA__FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
        // the limit is above zero.
        intent.putExtra(EXTRA__MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null unless the store opens without failing or being cancelled and, with a positive
     * limit, the file's timestamp is within the limit. Each outcome sets a status, which
     * onHandleIntent then puts into its broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field before opening so that a concurrent cancel in onStartCommand or
        // onDestroy can mark this store.
        playlistIo = new Playlist.PlaylistStore();

        Playlist loaded = null;
        if (this.playlistIo != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                this.playlistIo.open(this, filename);
                // A failed store sets ERROR_LOADING; after a cancelled one the status stays LOADING
                // and onHandleIntent then checks for cancellation.
                if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed()) {
                    if (this.playlistIo.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }

                // Example: limit 86400000 and a timestamp 25 h old gives age 90000000, so STALE
                // and null. A timestamp in the future gives a negative age, which is also treated
                // as STALE.
                long age = now - this.playlistIo.timestamp;
                if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loaded = this.playlistIo.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(loaded);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Shared prefix of the ACTION__ and BROADCAST__ strings only; the EXTRA__ keys start
     * differently.
     */
    public static String getActionPrefix() {
        return "com.selratia.alisan.Audio573131.PlaylistManager.";
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.selratia.alisan.Audio573131.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Returns UNKNOWN when no status has ever been persisted.
            value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /*
        status functions
    */

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Called with status already SAVING by ACTION__SAVE, and with status EXPANDED after an expand.
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field; onDestroy leaves this store alone while the status is
            // SAVING.
            this.playlistIo = new Playlist.PlaylistStore(playlist);

            if (this.playlistIo == null) {
                return;
            }

            try {
                this.playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST__PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA__FILENAME, filename);

                // Sent only after SAVED is committed, so a receiver calling getStatus sees SAVED.
                this.broadcaster.sendBroadcast(i);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs when the queue is empty or after stopSelf. A store that is still running or pending
        // is marked CANCELLED unless a save is in progress, and an active expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistIo != null) {
            if (this.playlistIo.isRunning() || this.playlistIo.isPending()) {
                this.playlistIo.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.selratia.alisan.Audio573131.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the persisted status is in place before the
                // broadcast that follows each setStatus call.
                editor.commit();
            }
        }
    }

     /*
    BROADCAST methods
*/

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST__ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA__STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA__FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA__PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION__LOAD.equals(action)) {
                /*
                    LoadPlaylist (filename, maxAgeMilliseconds) & send BROADCAST__PLAYLIST_LOADED.
                */
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA__FILENAME);
                // Without the extra, a playlist older than 24 hours is reported STALE;
                // createLoadIntent sends 0 to load any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA__MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING, before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result, so even a loaded playlist is discarded. A
                    // cancelled expander left from an earlier expand in this instance also counts.
                    if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST__PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA__FILENAME, filename);
                            i.putExtra(EXTRA__PLAYLIST_ID, playlist.id);

                            this.broadcaster.sendBroadcast(i);
                        }
                    } else {

                        // The status extra is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST__PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA__STATUS, this.status.name());
                        i.putExtra(EXTRA__FILENAME, filename);

                        this.broadcaster.sendBroadcast(i);
                    }

                }

            } else if (ACTION__EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {

                    String playlistId = playlist.id;


                    // Each ID must name a string-array resource: a missing extra gives 0, and
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResourceId = intent.getIntExtra(EXTRA__FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA__TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA__DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA__TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA__FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING after the expand succeeds.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA__SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel that arrived earlier in this instance
                    // ends the expand at once.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while tracks are added.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                    // folder, modes and owner come from the current playlist, the tracks from the resource arrays
                                    Playlist.PlaylistExpander expander = this.expander;
                                    expander.path = playlist.folder;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards the built
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST__PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA__PLAYLIST_ID, expandedPlaylist.id);

                            this.broadcaster.sendBroadcast(i);
                        }
                        // Status then moves EXPANDED, SAVING, SAVED (or ERROR_SAVING), with its
                        // own saved or error broadcast after the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist, so there is no ID to put into the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION__SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist turns the SAVING status into ERROR_SAVING
                // and broadcasts an error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA__FILENAME));

            } else if (ACTION__CANCEL.equals(action)) {
                // cancelling is done in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind queued work; this is what lets a cancel reach an in-progress load or
        // expand.
        if (intent != null && ACTION__CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if (this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service and so leads to onDestroy; the cancel intent is still passed to
            // super, which queues it like any other.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
