/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by intent action and ending each with a local broadcast that reports the outcome. Progress
 * is written to shared preferences through setStatus, so static helpers such as isLoading can read
 * it from any component. The static loadedPlaylist holds the result that EXPAND and SAVE work on.
 * A CANCEL intent is handled in onStartCommand on the main thread before it is queued, and it
 * flags the storage and expander objects that the worker checks; the volatile fields carry that
 * state between the threads.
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

public class Audio573132_PlaylistManager extends IntentService {
	/*
	 * Constants for playlists. 
	 */
	static private final String PREFIX = "com.selratia.alisan.Audio573132.PlaylistManager.";
	static private final String PREFS_NAME = "com.selratia.alisan.Audio573132.PlaylistManager";
	static private final String EXTRA_PREFIX = "com.selratia.alisan.PlaylistManager.extra.";
	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	static private final String KEY_STATUS = "STATUS";
	static private final String ACTION_LOAD = PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE = PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static private final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static private final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The worker thread replaces storage and expander, and onStartCommand and onDestroy read them
	 * on the main thread to flag cancellation.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
	 * while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE take their input from it, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	static private Playlist loadedPlaylist;
	
	public Audio573132_PlaylistManager() {
		super("Audio573132_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so this intent loads the file
	 * however old it is; an intent without the extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573132_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled, or when storage
	 * reports an error, which sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			Playlist playlist = null;
			try {
				// Example with maxAge 86,400,000: a timestamp two days old gives age 172,800,000,
				// which is STALE; a timestamp in the future gives a negative age, also STALE.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				// If storage was cancelled without failing, no status is set here and it stays
				// LOADING; onHandleIntent then sees the cancel and records CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the status persisted by setStatus, defaulting to UNKNOWN when nothing is stored;
	 * setStatus is the only writer of KEY_STATUS, so the stored string is an enum name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other components replace the playlist that a later EXPAND or SAVE intent will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Ends in either PLAYLIST_SAVED with the filename or an error broadcast carrying ERROR_SAVING;
	 * a null playlist, a null or empty filename, or an IOException takes the error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"" .equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					/*
					 * Send a broadcast to say that we've saved the playlist to storage.
					 */
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// We only got here if there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a status set here is visible to getStatus in other
	 * components before the broadcast that follows goes out.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers must call setStatus before this to
	 * report the right outcome.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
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

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		// LOADING and EXPANDING both count as loading.
		return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		// EXPANDING counts here as well as in isLoading, so during an expansion both helpers
		// return true.
		return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Service lifecycle methods
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created only here, so every broadcast path depends on onCreate
		// having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * As long as we're not saving, cancel any data loading in progress.
		 */
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always passes 0, which
				// disables it.
				final long expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"" .equals(filename))) {
					Playlist newPlaylist = loadPlaylist(filename, expiry);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Loading or expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting, so receivers calling
								// getCurrentPlaylist see the new one.
								loadedPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel; the status
							// extra carries the reason, such as STALE or NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/*
				 * Get hold of the current playlist so we can expand it.
				 */
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					/*
					 * Find out the resources to expand the existing playlist with.
					 */
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					/*
					 * These are optional. Get the name of a file for storing the new playlist.
					 */
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the save flag alone
					// decides; savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					/*
					 * Time to do some work! 
					 */
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is put in the field before work starts, so a concurrent
							// CANCEL can reach it through onStartCommand or onDestroy.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes id and name from the constructor and copies
								// folder, shuffle, repeat and owner from the current playlist
								// before the tracks are added.
								Playlist.PlaylistExpander theExpander = expander;
								theExpander.path = playlist.folder;
								theExpander.shuffleMode = playlist.shuffleMode;
								theExpander.repeatMode = playlist.repeatMode;
								theExpander.ownerClassName = playlist.ownerClassName;
								newPlaylist = theExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build takes precedence over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						// Expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers reading getCurrentPlaylist
							// get the expanded playlist.
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						/*
						 * Shall we save the playlist?
						 */
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even when savePlaylist then fails its input checks and moves
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a LOAD or EXPAND already running on the worker instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which flags storage and expander again; the CANCEL
			// intent is still passed to super and queued, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
