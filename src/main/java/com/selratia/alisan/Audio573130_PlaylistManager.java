/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a stored playlist through a
 * PlaylistStore and rejects it as stale when it is older than the requested max age. EXPAND
 * rebuilds the current shared playlist from four string-array resources through a PlaylistExpander
 * and can then save it, while SAVE writes the shared playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, which the static query
 * methods read. The static sharedPlaylist carries the loaded or expanded playlist from one request
 * to the next, and CANCEL is caught on the main thread in onStartCommand so it can reach work
 * already running.
 */
package com.selratia.alisan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio573130_PlaylistManager extends IntentService {
    /**
     * Static, so it is not tied to one service instance; it is set after a successful LOAD or
     * EXPAND or by setCurrentPlaylist, and it is read as the source for EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the store of the most recent load or save.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * The expander of the most recent EXPAND, kept so that CANCEL and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast put its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expansion; this class never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so every broadcast method depends on onCreate having run first; local
     * broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio573130_PlaylistManager() {
        super("Audio573130_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load the playlist stored in
     * {@code filename}, regardless of its age.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.selratia.alisan.Audio573130.PlaylistManager.action.LOAD", null, context, Audio573130_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which is how this intent
        // loads regardless of age; without the extra, onHandleIntent would default to one day.
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * Opens the store, returns null early if the store reports cancelled or failed, and otherwise
     * compares the stored timestamp with the time taken just before opening. It returns null when
     * the file is missing, unreadable or stale, leaving the reason in the status, and otherwise
     * returns the read playlist after passing it to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening does not add to the computed age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                
                // A cancelled store returns null without changing the status, leaving LOADING in
                // place for the cancellation check in onHandleIntent.
                if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: a timestamp 25 hours before now with a maxAge of one day (86,400,000
                // ms) gives an age of 90,000,000, which is over the limit, so the status becomes
                // STALE; a timestamp in the future gives a negative age, which is also treated as
                // stale.
                long age = now - playlistLoader.timestamp;

                // A max age of zero or less disables the staleness check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the status from shared preferences rather than from the instance field, so callers
     * need only a context and see the last value committed by setStatus; an absent key gives
     * UNKNOWN. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.selratia.alisan.Audio573130.PlaylistManager", MODE_PRIVATE);
        
        if (sharedPreferences != null
            && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * The common start of the action strings for the LOAD, EXPAND, SAVE and CANCEL intents and of
     * the broadcast actions.
     */
    public static String getActionPrefix() {
        return "com.selratia.alisan.Audio573130.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success it sends PLAYLIST_SAVED with the filename and returns before the error
     * path, while an IOException from save falls through to that same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wrapping the playlist replaces playlistLoader, so CANCEL and onDestroy
            // now see the store that is doing the save.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.selratia.alisan.Audio573130.PlaylistManager", MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null) {
                // Stores the enum name, which getStatus turns back into a constant with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status name, so callers set the failure status first. Filename
     * and playlist id are added only when non-null, so receivers must handle either one being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.selratia.alisan.PlaylistManager.extra.STATUS", this.status.name());
        
        if (filename != null) {
            errorBroadcast.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            errorBroadcast.putExtra("com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(errorBroadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Reads the persisted status, so it can be asked from any context without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context); 
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Counts EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context); 
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because onHandleIntent and both broadcast
        // helpers send through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load when the service is destroyed, but leaves the store alone
        // while the status is SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isRunning()
                || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        
        // An unfinished expansion is cancelled whatever the status is.
        if (playlistExpander != null
            && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND supplies the playlist that the EXPAND works on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selratia.alisan.Audio573130.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a request with a bad
                // filename still passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME");
                // Without this extra, a stored playlist older than one day is rejected as stale.
                final long maxAge = intent.getLongExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null
                    || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load, so a CANCEL that arrives during the load turns any
                    // result into CANCELLED_LOADING, and the playlist is not made current.
                    if (cancelled
                        || (playlistLoader != null
                            && playlistLoader.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before broadcasting, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                intentLoaded.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", filename);
                                intentLoaded.putExtra("com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, and it tells
                            // receivers why nothing was loaded.
                            intentNotLoaded.putExtra("com.selratia.alisan.PlaylistManager.extra.STATUS", this.status.name());
                            intentNotLoaded.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }
                }
            } else if ("com.selratia.alisan.Audio573130.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already set by an earlier LOAD or by setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    // Captured from the source so that cancellation and error broadcasts can name
                    // the playlist even when no expanded playlist is built.
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // are read from these ids and handed together to addTracks.
                    int filesResId = intent.getIntExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so SAVE_AFTER_EXPANDING
                    // without a filename leads savePlaylist to ERROR_SAVING, whereas an empty
                    // filename turns the save off here.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;

                    // A CANCEL that arrived before the expansion starts ends the request here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources;
                        if (sourcePlaylist != null && (resources = getResources()) != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (playlistExpander != null) {
                                String[] allAudios = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander takes the source's folder, shuffle and repeat modes
                                // and owner class, so the rebuilt playlist keeps them and only its
                                // tracks come from the resources.
                                playlistExpander.path = sourcePlaylist.folder;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = playlistExpander.addTracks(allAudios, audioTitles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during the build takes priority over any result, so a cancelled
                    // expansion is never made current or saved.
                    if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, which becomes the shared playlist
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent intentExpanded = new Intent();
                                intentExpanded.setAction("com.selratia.alisan.Audio573130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                intentExpanded.putExtra("com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentExpanded);
                            }
                            // The save runs only after the expanded broadcast and uses the new
                            // playlist that was just made current.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selratia.alisan.Audio573130.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is current when this intent is handled, which may
                // come from a LOAD or EXPAND queued earlier.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME"));
            } else if ("com.selratia.alisan.Audio573130.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
            // earlier intent is still being handled instead of waiting its turn.
            if ("com.selratia.alisan.Audio573130.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null) {
                    // Marking the store CANCELLED lets loadPlaylist and onHandleIntent see the
                    // cancel through isCancelled.
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Stops the service after cancelling; the CANCEL intent is still passed to
                // super.onStartCommand below, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
