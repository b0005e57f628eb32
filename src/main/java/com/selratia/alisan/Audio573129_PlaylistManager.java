/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action in onHandleIntent. CANCEL is caught earlier in onStartCommand on the
 * main thread, so it can flag the running loader or expander while a request is still in progress.
 * Each step writes its PlaylistStatus both to the volatile _status field and to a private
 * preferences file, which is how the static getStatus, isLoading, isSaving and isExpanding queries
 * see progress from other components. The resulting playlist is held in the static
 * _currentPlaylist, which EXPAND reads as its source and SAVE writes out. EXPAND and SAVE
 * therefore need an earlier successful LOAD or a setCurrentPlaylist call, and without one they end
 * in ERROR_EXPANDING or ERROR_SAVING. Outcomes go out as local broadcasts that carry the filename,
 * the playlist id or the status name.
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

// Loads, expands and saves playlists in the background, keeps the last status in the shared preferences
// and reports the results through local broadcasts.
public class Audio573129_PlaylistManager extends IntentService
{
	// List of actions
    private static final String _action_prefix = "com.selratia.alisan.Audio573129.PlaylistManager.";
    /**
     * Intents with any action other than these four match no branch of onHandleIntent and do
     * nothing.
     */
    private static final String ACTION_LOAD = _action_prefix + "action.LOAD";
    private static final String ACTION_EXPAND = _action_prefix + "action.EXPAND";
    private static final String ACTION_SAVE = _action_prefix + "action.SAVE";
    private static final String ACTION_CANCEL = _action_prefix + "action.CANCEL";
    
    // List of broadcasts
    private static final String _broadcast_prefix = _action_prefix + "broadcast.";
    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the playlist id, SAVED the filename, and ERROR the status plus whichever of filename and id
     * is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = _broadcast_prefix + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = _broadcast_prefix + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = _broadcast_prefix + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = _broadcast_prefix + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = _broadcast_prefix + "ERROR";
    
    // List of extra keys to read from & put to in the intent
    private static final String _extra_prefix = "com.selratia.alisan.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, one without the Audio573129 part, so
     * senders must use these constants rather than build keys from getActionPrefix().
     */
    private static final String EXTRA_FILENAME = _extra_prefix + "extra.FILENAME";
   	private static final String EXTRA_PLAYLIST_ID = _extra_prefix + "extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays read by EXPAND; a missing one defaults to 0,
     * and Resources.getStringArray(0) throws NotFoundException, so all four must be supplied.
     */
    private static final String EXTRA_FILES_RES_ID = _extra_prefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = _extra_prefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = _extra_prefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string; if FILENAME is absent, "".equals(null)
     * is false, so the save is still attempted and savePlaylist ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = _extra_prefix + "extra.STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; a LOAD without this
     * extra gets the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = _extra_prefix + "extra.MAX_AGE_MILLISECS";

    // Preferences keys
    protected static final String STATUS_KEY_PREFIX = "com.selratia.alisan.Audio573129.PlaylistManager";
    /**
     * The status is stored as the enum constant name under this key, in the preferences file named
     * by STATUS_KEY_PREFIX.
     */
    protected static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so that it outlives this instance: an IntentService stops once its queue drains, and
     * a later EXPAND or SAVE on a new instance still finds the playlist here.
     */
    private static Playlist _currentPlaylist = null;
    
    private LocalBroadcastManager _bcMgr;
    /**
     * Volatile because setStatus writes it on the worker thread, while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by CANCEL and not reset in this class, so for the rest of this instance's life
     * every LOAD or EXPAND still queued ends as cancelled.
     */
    private volatile boolean _cancelled;

    /**
     * Holds the store used last, for either a load or a save, so that the main-thread cancel paths
     * can reach it.
     */
    private volatile Playlist.PlaylistStore _loader;
    private volatile Playlist.PlaylistExpander _expander;
    
    public Audio573129_PlaylistManager()
    {
        // The name passed to super becomes the name of the worker thread.
        super("Audio573129_PlaylistManager");
    }

    // Returns the prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix()
    {
        return _action_prefix;
    }

    // Returns the current status of the Playlist related operation or UNKNOWN if no information available
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
    	{
    		// valueOf needs an exact constant name, which setStatus always writes through
    		// status.name().
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}    	
    	return status;
    }
    
    // Checks if a Playlist is being expanded
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Checks if a Playlist is being loaded or expanded
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper); 
    	// Only one status is stored, so during EXPANDING both isLoading and isSaving return true.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    // Checks if a Playlist is being saved or expanded
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper); 
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void setStatus(PlaylistStatus status)
    {
    	// The field is updated first because broadcastError, often called right after, reports
    	// _status.name().
    	_status = status;
    	SharedPreferences prefs = getSharedPreferences(STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(PREF_KEY_STATUS, status.name());
	    		// commit() writes synchronously, so the stored status is in place before any
	    		// broadcast that follows.
	    		editor.commit();
	    	}		    	
	    }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present; filename and id are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _bcMgr.sendBroadcast(broadcast);
    }

    // Sets the current playlist to the supplied object
    static void setCurrentPlaylist(Playlist playlist)
    {
        _currentPlaylist = playlist;
    }

    // Gets the current playlist
    static Playlist getCurrentPlaylist()
    {
        return _currentPlaylist;
    }

    // Builds a LOAD Intent with the supplied filename
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age limit on the loaded data
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // Loads a Playlist from the given file, returning null if it is stale, missing or unreadable
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Returns null if stale, missing, unreadable, failed or cancelled; after a cancelled open
    	// the status stays LOADING.
    	Playlist playlist =  null;
    	// Stays null unless a failure is caught; STALE and FRESH are set directly inside the try.
    	PlaylistStatus status = null;
        _loader = new Playlist.PlaylistStore();
        if (_loader != null)
        {
            try
            {
                // The time is taken before open(), so time spent opening does not count toward the
                // file's age.
                long currentTimestamp = System.currentTimeMillis();
                _loader.open(this, filename);
                if ((!_loader.hasFailed()) && (!_loader.isCancelled()))
                {
                	// With a one-day limit of 86,400,000 ms and a file written 25 hours ago, diff
                	// is 90,000,000 > limit, so the playlist is STALE and null is returned; a
                	// timestamp in the future gives a negative diff and is also stale.
                	long diff = currentTimestamp - _loader.timestamp;
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = _loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // _currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (_loader.hasFailed())
                {
                	status = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e)
            {
            	// onHandleIntent then sends NOT_LOADED carrying this NOT_FOUND status.
            	status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            	status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null)
            {
            	setStatus(status);
            }
        }
        return playlist;
    }
    
    // Saves the Playlist to the given file and broadcasts the result
    private void savePlaylist(Playlist playlist, String outputFilename)
    {
        // A null playlist or a null or empty filename skips to the tail below: ERROR_SAVING and an
        // ERROR broadcast carrying the filename, which may itself be null.
        if ((playlist != null) && (outputFilename != null) && (!"".equals(outputFilename)))
        {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing _loader lets onStartCommand reach this store, while onDestroy leaves it
            // alone because the status is SAVING.
            _loader = new Playlist.PlaylistStore(playlist);
            if (_loader == null)
            {
                return;
            }
            try
            {
                _loader.save(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);
	            Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, outputFilename);
                _bcMgr.sendBroadcast(broadcast);
                // Returning here skips the error tail; an IOException falls through to it.
                return;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }               
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast path finds
        // the manager set.
        _bcMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a load or an expansion that is still running; a save is left to finish
        if ((_status != PlaylistStatus.SAVING) && (_loader != null) &&
        		(_loader.isRunning() || _loader.isPending()))
        {
        	// Marked the same way as in onStartCommand.
        	_loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((_expander != null) && (_expander.isRunning() || _expander.isPending()))
        {
        	_expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Each branch records its starting status first, so status queries see the work in
            	// progress.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename)))
                {
                    // An empty or missing filename fails at once without touching any store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Checked before the result, so a cancel reports CANCELLED_LOADING even if a
	                // playlist was read; _expander may be left over from an earlier EXPAND in this
	                // instance.
	                if (_cancelled || ((_loader != null) && _loader.isCancelled()) || ((_expander != null) && _expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	    broadcastError(filename, null);
                    }
	                else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        _bcMgr.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcast.putExtra(EXTRA_STATUS, _status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        _bcMgr.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // switch the source partway through the expansion.
                Playlist currentPlaylist = _currentPlaylist; 
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                Playlist newPlaylist = null;
	                // A CANCEL already received ends the request before any resources are read.
	                if (_cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    	return;
                    }
                    else if ((currentPlaylist != null))
                    {
                    	Resources resources = getResources();
                        if (resources != null)
                        {
                        	// Stored in the field so a cancel can reach it; id, name, folder,
                        	// shuffle and repeat modes and owner are copied from the current
                        	// playlist onto the expander.
                        	_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        	if (_expander != null)
                        	{
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
                        		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            _expander.path = currentPlaylist.folder;
	                            _expander.shuffleMode = currentPlaylist.shuffleMode;
	                            _expander.repeatMode = currentPlaylist.repeatMode;
	                            _expander.ownerClassName = currentPlaylist.ownerClassName;
	                            newPlaylist = _expander.addTracks(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
                    // A cancel seen during addTracks or build wins over a playlist that was
                    // already built.
                    if ((_expander != null) && _expander.isCancelled())
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    	return;
                    }
                    else if (newPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService receives the expanded playlist, before _currentPlaylist is
                    	// replaced.
                    	AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been notified, so a SAVE
                            // handled after this request writes the expanded playlist.
                            _currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            _bcMgr.sendBroadcast(broadcast);
                        }
                    	// The stored status then goes EXPANDED, then SAVING, then SAVED or
                    	// ERROR_SAVING.
                    	if (save)
                    	{
                    		// savePlaylist broadcasts the result
                    		savePlaylist(newPlaylist, filename);
                    	}                		
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again itself when its arguments are valid, and sets
            	// ERROR_SAVING otherwise.
            	savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Handles CANCEL right away, before the queued intents reach onHandleIntent()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so the flags change at once even while onHandleIntent is busy
        // on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            _cancelled = true;
            if (_loader != null)
            {
                _loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (_expander != null)
            {
            	_expander.cancel();
            }
            // IntentService's onDestroy quits the worker looper, so queued requests that have not
            // started are dropped; a request already running continues until it returns.
            stopSelf();
        }
        // CANCEL is still handed to super and queued like any intent; its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
