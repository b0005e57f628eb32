/*
 * Runs playlist work (loading a stored playlist file, expanding the current playlist from
 * string-array resources, saving it back to a file) one intent at a time on the IntentService
 * worker thread. Results go out as local broadcasts. The static currentPlaylist is shared across
 * actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND needs a playlist set
 * first by LOAD or setCurrentPlaylist. Each status change is also committed to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can query it from
 * any ContextWrapper. CANCEL is handled in onStartCommand on the main thread, where it sets flags
 * that the worker checks between steps.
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
 * Background service for managing playlists: loading them from files,
 * expanding them, saving them back to files.
 */
public class Audio573126_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent chooses a branch by exact match against these action strings.
	 */
	public static final String ACTION_PREFIX = "com.selratia.alisan.Audio573126.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in the
	 * same process get them.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX 
			+ "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Key of the status entry in the preferences file shared by setStatus and getStatus.
	 */
	public static final String STATUS = "STATUS";


	public static final String EXTRA_FILENAME = "com.selratia.alisan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When absent, onHandleIntent uses 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent puts
	 * 0, which loadPlaylist treats as "any age".
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.selratia.alisan.PlaylistManager.extra.STATUS";


	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * give other classes access to it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared, so after a CANCEL every later LOAD or EXPAND
	 * in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * broadcastError and the NOT_LOADED broadcast read this in-memory copy for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Returns null unless the file opens and its stored timestamp is recent enough. Example:
	 * maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms old gives STALE and null. A timestamp
	 * in the future (negative age) is rejected too whenever maxAgeMillis is positive. If the store
	 * is cancelled rather than failed, no status is set here and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistStore();

		Playlist playlist = null;
		if (playlistStore != null){
			try {
	    		// Taken before open(), so the age is measured from the moment loading began.
	    		long currentMillis = System.currentTimeMillis();
				playlistStore.open(this, filename);

	    		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
			    	long playlistAge = currentMillis - playlistStore.timestamp;

			    	// A non-positive maximum age accepts a playlist of any age.
		    		if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
		    			playlist = playlistStore.read(this);
	    	    		setStatus(PlaylistStatus.FRESH);

		    		    // AudioService is told before onHandleIntent runs its cancel check, sets
		    		    // currentPlaylist and broadcasts.
		    		    AudioService.onPlaylistLoaded(playlist);
		    			return playlist;
		    		} else {
	    	    		setStatus(PlaylistStatus.STALE);
		    		}
	    		} else if (playlistStore.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
        	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return playlist;
	}

	/**
	 * The preferences name is ACTION_PREFIX without its trailing dot, built by the same expression
	 * as in setStatus; both must match. Enum.valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		return (prefs == null || !prefs.contains(STATUS))
				? defaultStatus 
				: PlaylistStatus.valueOf(prefs.getString(STATUS, defaultStatus.name()));
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	public Audio573126_PlaylistManager() {
		super("Audio573126_PlaylistManager");
	}
	
	/**
	 * Builds the same string as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		String packageName = "com.selratia.alisan";
		return packageName + ".Audio573126.PlaylistManager.";
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, 
				context, 
				Audio573126_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);

		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
	 * carrying the filename if it is non-null. On success the status becomes SAVED and
	 * BROADCAST_PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
	    	setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outIntent);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns. It
	 * runs on the worker thread, where blocking is acceptable.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences, so broadcasts report the new status even when
		// no preferences object is returned.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(STATUS, status.name());
				prefsEd.commit();
			}
		}
	}


	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(outIntent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Also returns true while EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast in this class uses this instance, and onCreate runs before any
	    // onHandleIntent.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A store is left alone while SAVING, so a save in progress runs to completion; otherwise
		// a pending or running store is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || 
						playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService queues intents, so LOAD, EXPAND and SAVE never overlap within one
        // instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 
                		24 * 60 * 60 * 1000);

                // An empty filename is rejected before any store is opened.
                if (filename == null || "".equals(filename)) {
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
    		        return;
                }

    	    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

    	    	// Covers both the flag from onStartCommand and a store that was marked cancelled.
    	    	// A playlist that did load is then discarded without BROADCAST_PLAYLIST_LOADED,
    	    	// although loadPlaylist has already passed it to AudioService.
    	    	if (cancelled 
    	    				|| (playlistStore != null && playlistStore.isCancelled()) 
    	    				|| (playlistExpander != null && playlistExpander.isCancelled())) {
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		broadcastError(filename, null);
			        return;
    	    	}

    	    	if (playlist != null) {
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						Audio573126_PlaylistManager.currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outIntent);
					}
				} else {
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outIntent);
				}

            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
                // The expansion starts from whatever playlist the last LOAD, EXPAND or
                // setCurrentPlaylist left; if none, the branch ends with ERROR_EXPANDING and no
                // id.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (unexpandedPlaylist != null) {
                	playlistId = unexpandedPlaylist.id;
                	
                	// An absent extra yields 0, and getStringArray throws
                	// Resources.NotFoundException for that id; nothing here catches it.
                	final int filesResId = intent.getIntExtra(
                    		EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(
                    		EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(
                    		EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(
                    		EXTRA_TRACK_TYPES_RES_ID, 0);

                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A missing filename is null, which passes the empty-string check, so the
                	// later savePlaylist call ends with ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename) 
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	// A CANCEL that arrived before this point stops the action before any
                	// resources are read.
                	if (cancelled) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, unexpandedPlaylist.id);
	    				return;
	    	    	} else {
	                	if (unexpandedPlaylist != null) {
	                		Resources resources = getResources();
	                		if (resources != null) {
		                		playlistExpander = new Playlist.PlaylistExpander(
		                        		unexpandedPlaylist.id, 
		                        		unexpandedPlaylist.name);
		                		if (playlistExpander != null) {
		                			String[] trackFileNames = resources.getStringArray(
		                					filesResId);
		                        	String[] trackTitles = resources.getStringArray(
		                        			titlesResId);
		                        	String[] trackDescriptions = resources.getStringArray(
		                        			descriptionsResId);
		                        	String[] trackTypeNames = resources.getStringArray(
		                        			trackTypesResId);

		                        	// Copies folder, shuffle mode, repeat mode and owner class
		                        	// onto the expander, so the built playlist keeps these
		                        	// settings from the unexpanded one.
		                        	playlistExpander.path = unexpandedPlaylist.folder;
		                        	playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
		                        	playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
		                        	playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;

		                        	playlist = playlistExpander.addTracks(trackFileNames, 
		                        			trackTitles, trackDescriptions, trackTypeNames).build();
		                		}
	                		}
	        	    	}

                	}
    	    	} else {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, null);
    	    		return;
    	    	}
            	

    	    	// Checked after build(), so a CANCEL that arrived mid-expansion wins over the
    	    	// result.
    	    	if (playlistExpander != null && playlistExpander.isCancelled()) {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
			        return;
    	    	}
    	    	
    	    	// Order on success: EXPANDED, AudioService notified, currentPlaylist replaced and
    	    	// broadcast, then the optional save moves the status on to SAVING and SAVED or
    	    	// ERROR_SAVING.
    	    	if (playlist != null) {
    	    		setStatus(PlaylistStatus.EXPANDED);

				    // AudioService receives the expanded playlist. currentPlaylist is replaced
				    // only afterwards.
				    AudioService.onPlaylistExpanded(playlist);

				    if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio573126_PlaylistManager.currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outIntent);
				    }
				    
	    	    	if (saveAfterExpanding) {
	    	    		savePlaylist(playlist, filename);
	    	    	}

    	    	} else {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    	    	}
            } else if (ACTION_SAVE.equals(action)) {
	    		// Saves currentPlaylist; if none has been set, savePlaylist reports ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

    	    	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		if (playlistStore != null) {
        			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
        		// stopSelf leads to onDestroy, which cancels a pending or running store or
        		// expander again. The intent is still passed to super, which queues it, and
        		// onHandleIntent does nothing with it.
        		stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
