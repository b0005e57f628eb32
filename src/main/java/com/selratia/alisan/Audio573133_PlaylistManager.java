/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts named under ACTION_PREFIX. onHandleIntent
 * dispatches by action: loading reads a file through a Playlist.PlaylistStore, expanding builds a
 * new playlist from four resource string arrays through a Playlist.PlaylistExpander, and saving
 * writes loadedPlaylist back through a store. Each step records a PlaylistStatus in a private
 * SharedPreferences file, so other components can query it with getStatus and its wrappers. The
 * static loadedPlaylist holds the latest load or expansion result. A cancel intent is handled in
 * onStartCommand on the main thread; it flags the running store and expander, so the worker
 * reports a cancellation.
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
 * An {@link IntentService} subclass for loading and saving playlists in a
 * background thread while communicating their results to the caller.
 */
public class Audio573133_PlaylistManager extends IntentService {

// Playlist loading, expansion, and saving tasks
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Both task fields are assigned on the worker thread but read in onStartCommand and onDestroy
     * on the main thread, which is why they are volatile; each new operation replaces the previous
     * object.
     */
    private volatile Playlist.PlaylistStore playlistStore;

// Most recently loaded or expanded playlist
    private static Playlist loadedPlaylist;

// Sends the local broadcasts of this service
    private LocalBroadcastManager broadcastManager;

// Current state of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// Set to true when current operation is cancelled
    private volatile boolean cancelled;

    // Intent actions
    private static final String ACTION_PREFIX = "com.selratia.alisan.Audio573133.PlaylistManager.";

    /**
     * The preference file used by getStatus and setStatus is named with this prefix minus its
     * trailing dot.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    /**
     * onHandleIntent acts only on load, save and expand; ACTION_CANCEL is acted on in
     * onStartCommand instead, and any other action is ignored.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * A load ends in one of three broadcasts: PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED when
     * the file was stale, missing or unreadable, and ERROR for a cancellation or a missing
     * filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.selratia.alisan.PlaylistManager.";

    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read as a long: 0 or less disables the age check in loadPlaylist, and an intent without this
     * extra is held to one day.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * The four *_RES_ID extras are string-array resource IDs read by the expand action; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion requires this flag to be true and the filename not to be the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences key of the stored status
    private static final String KEY_STATUS = "STATUS";

    /**
     * IntentService needs a no-argument constructor so the system can create it; the name labels
     * the worker thread.
     */
    public Audio573133_PlaylistManager() {
        super("Audio573133_PlaylistManager");
    }

    /**
     * Build Intent for load playlist operation without an age limit.
     *
     * @param filename Playlist file to load into memory
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component class means only this service receives the intent. Putting 0L
        // turns off the age check, whereas a load intent built without the extra would reject
        // playlists older than a day.
        final Intent result = new Intent(Audio573133_PlaylistManager.ACTION_LOAD, null, context, Audio573133_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Load a playlist from a file, unless it is older than a positive maximum age.
     *
     * @param filename Playlist file to load
     * @param maxAge Maximum age in milliseconds; not checked when zero or less
     * @return loaded playlist, or null
     */
    private Playlist loadPlaylist (final String filename, final long maxAge) {
        Playlist result = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while open or read is running.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so age is measured from when loading began.
                // Example: maxAge 86,400,000 (one day) and a timestamp 7,200,000 ms earlier give
                // millisAge 7,200,000, which passes. A timestamp later than now gives a negative
                // age and is treated as STALE.
                final long millisNow = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled store sets no status here, so the status stays LOADING and the
                // caller sees a null result while isCancelled is true.
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        final long millisAge = millisNow - playlistStore.timestamp;
                        if (maxAge <= 0L || (millisAge >= 0L && millisAge <= maxAge)) {
                            result = playlistStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here on the worker thread, before the
                            // caller stores the result in loadedPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get the manager status from SharedPreferences
     */
    static PlaylistStatus getStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preference file that setStatus writes, so any component with a Context
        // sees the worker's latest status, even after the service has been destroyed.
        // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
        // constant name.
        final SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the shared playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist (final Playlist loadedPlaylist) {
        Audio573133_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Save a Playlist to persistent storage.
     *
     * @param playlist Playlist to save to storage
     * @param filename File to save the playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // SAVED is set only once save returns without an IOException; the early return
                // below keeps the error path from running after a success.
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException; filename may be null here, and then the
        // broadcast carries no filename.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status first, which broadcastError and the NOT_LOADED broadcast read,
     * then persists it for getStatus.
     */
    private void setStatus (final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously, so getStatus in other components sees the new
                // status once this returns.
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries whatever status was set last, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast with current status and a filename or playlist ID when appropriate
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, so the last loaded or expanded playlist is shared across service instances and
     * callers can read it without binding.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Status convenience wrappers.
     */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        // EXPANDING counts as both loading and saving in the wrappers below, since an expansion
        // replaces loadedPlaylist and may save it.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the store task if running, unless saving
        if (status != PlaylistStatus.SAVING) {
            // Runs after stopSelf, or when the queue has drained. A store whose status is SAVING
            // is left running so the file write is not interrupted; any other running or pending
            // store is marked CANCELLED directly through its state field.
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel expanding if running
        if (playlistExpander != null) {
            // The expander is cancelled through its own method, and the expand branch then detects
            // this with isCancelled.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
        // Each intent runs to completion on the single worker thread before the next one starts,
        // so only one load, expand or save is in progress at a time.
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist from file
            if (ACTION_LOAD.equals(action)) {
                // Load playlist synchronously
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day; createLoadIntent always sets
                // 0L.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxPlaylistAge);
                    // Incoming cancel overrides any result
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Checked after loadPlaylist returns, so a cancel arriving during the load
                        // discards even a successful result. The cancelled flag is checked as well
                        // as the task flags because a cancel intent can arrive before the store
                        // exists.
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        // Broadcast playlist to consumers
                        if (result != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only on success, so a failed or cancelled
                            // load keeps the previous playlist for the expand and save actions.
                            loadedPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast failed load attempt
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the store reported a cancellation.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand loaded playlist and optionally save the result
            else if (ACTION_EXPAND.equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot switch
                // playlists midway.
                final Playlist current = loadedPlaylist;
                // Require loaded playlist to do anything
                if (current != null) {
                    // The ID is kept so the cancellation and error broadcasts can name the
                    // playlist even when result is null.
                    final String playlistId = current.id;
                    boolean save = false;
                    // Each ID defaults to 0 when its extra is missing. 0 is not a valid resource
                    // ID, so getStringArray below throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so save can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    Playlist result = null;
                    // Incoming cancel overrides any result
                    if (cancelled) {
                        // A cancel received before expansion starts returns at once and leaves
                        // loadedPlaylist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field so a cancel intent or onDestroy can reach it
                            // while addTracks and build run. The new playlist keeps the current
                            // ID, name, folder, shuffle and repeat modes and owner, and takes its
                            // tracks from the four arrays passed together to addTracks.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (playlistExpander != null) {
                                final String[] fileList = res.getStringArray(filesId);
                                final String[] titleList = res.getStringArray(titlesId);
                                final String[] descList = res.getStringArray(descriptionsId);
                                final String[] typeList = res.getStringArray(trackTypesId);
                                playlistExpander.path = current.folder;
                                playlistExpander.shuffleMode = current.shuffleMode;
                                playlistExpander.repeatMode = current.repeatMode;
                                playlistExpander.ownerClassName = current.ownerClassName;
                                result = playlistExpander
                                        .addTracks(fileList, titleList, descList, typeList)
                                        .build();
                            }
                        }
                    }
                    // Even if process ended by itself, also check if cancel was signaled before it finished
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Checked even when build returned a playlist, so a late cancel still
                        // discards the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; consumers get it through
                        // loadedPlaylist.
                        AudioService.onPlaylistExpanded (result);
                        if (result != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            loadedPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save after expanding
                        if (save) {
                            // The save comes after the EXPANDED broadcast and sets its own status,
                            // so a failed save ends with ERROR_SAVING even though the expansion
                            // succeeded.
                            savePlaylist (result, filename);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save loaded playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus (PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this intent is handled, which may come
                // from setCurrentPlaylist, a load or an expansion.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before the intent is
            // queued, so a cancel takes effect while an earlier intent is still being handled on
            // the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service once cancelled
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
