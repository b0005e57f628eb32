/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast plus a status value committed to shared
 * preferences. The current playlist is held in a static field that every instance and the static
 * accessors share. Expand and save work on whatever that field holds, so they need a prior
 * successful load, expand or setCurrentPlaylist call. A cancel request is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service; its queued copy does nothing.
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
 * An IntentService is a Service that handles asynchronous requests (as
 * Intents) on demand. Clients send requests through startService(Intent)
 * calls; the service is started as needed, handles each Intent in turn
 * using a worker thread, and stops itself when it runs out of work.
 */
public class Audio573128_PlaylistManager extends IntentService {
	// commands
	private static final String ACTION_LOAD = "com.selratia.alisan.Audio573128.PlaylistManager.action.LOAD";
	/**
	 * ACTION_LOAD is the only action with a builder in this class (createLoadIntent); the other
	 * action strings are private, so the other requests can only be built here.
	 */
	private static final String ACTION_EXPAND = "com.selratia.alisan.Audio573128.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.alisan.Audio573128.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.alisan.Audio573128.PlaylistManager.action.CANCEL";

	// command arguments
	public static final String LOAD_MAX_AGE_MILLISECS = "com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each resource id must name a string-array resource; a missing extra reads as 0, which is not
	 * a valid resource id.
	 */
	public static final String EXPAND_FILES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXPAND_TITLES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXPAND_DESCRIPTIONS_RES_ID = "com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_TRACK_TYPES_RES_ID = "com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand also needs EXTRA_FILENAME on the same intent.
	 */
	public static final String EXPAND_SAVE_AFTER_EXPANDING = "com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts
	private static final String BROADCAST_PREFIX = "com.selratia.alisan.Audio573128.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// broadcast extras
	public static final String EXTRA_STATUS = "com.selratia.alisan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.selratia.alisan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID";

	// other constants
	private static final String SHARED_PREFS = "com.selratia.alisan.Audio573128.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// save status for reporting to clients
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// playlists
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	// cancellation
	private volatile boolean cancelled;

	// broadcaster
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "com.selratia.alisan.Audio573128.PlaylistManager.";
	}

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Audio573128_PlaylistManager() {
		super("Audio573128_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any start request is handled, so broadcaster is set whenever
		// onHandleIntent or savePlaylist uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the service is restarted; such a request does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist
					// was read, and the error broadcast carries the filename.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (newPlaylist == null) {
						// set message to indicate error loading
						Intent notLoadedIntent = new Intent();
						// EXTRA_STATUS tells the cause: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else {
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							loadedPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change the base mid-expand.
				final Playlist basePlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				if (basePlaylist != null) {
					String baseId = basePlaylist.id; // for reporting error
					final int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist rejects
					// it and broadcasts ERROR_SAVING.
					boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point returns early, before any expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field before building so a cancel from onStartCommand or
							// onDestroy can reach it mid-build.
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (this.expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Only the tracks come from resources; folder, modes and
								// owner come from the base playlist.
								expander.path = basePlaylist.folder;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;
								newPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build discards the built playlist and reports
					// CANCELLED_EXPANDING with the base id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else {

						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before receivers of the expanded broadcast hear
							// about it.
							AudioService.onPlaylistExpanded(newPlaylist);
							// set message to indicate new playlist
							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								loadedPlaylist = newPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							
							// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
							// or ERROR_SAVING.
							if (save) {
								savePlaylist(newPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseId);
						}
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; when none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
				// handled before getting command
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches work already running on the worker thread; super still queues the cancel intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even while requests are still
				// queued, and onDestroy then cancels a running loader or expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// actions
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, context, Audio573128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(LOAD_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist newPlaylist = null;

		// Assigned before open() so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before open(). Example: now 1,000,000 and stored timestamp 900,000 gives
				// age 100,000 ms, fresh under a one-day limit of 86,400,000.
				final long loadTimestamp = System.currentTimeMillis();
				loader.open(this, filename);
				// A store that was only cancelled returns null with the status left at LOADING;
				// the caller then sees the cancel through loader.isCancelled.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// An age below zero, meaning the stored timestamp is later than now, also counts
				// as stale.
				final long age = loadTimestamp - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Read only after the age check, so a stale file is never parsed.
				newPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Needs no running service; the next expand or save request uses this playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel request sets this store's state, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// notify listeners that the playlist was saved
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					// log and fall through
					e.printStackTrace();
				}
			}
		}
		// if we get here, something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so getStatus from another component sees
	 * the value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	// check status
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// status
	static boolean isLoading(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving here, because an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Null until a load or expand succeeds, or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is running or pending is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

}
