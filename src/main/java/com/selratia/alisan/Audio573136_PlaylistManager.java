/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread. Each step records its progress as a status name in private shared preferences, which the
 * static status checks read back, and reports the result through local broadcasts. A load reads a
 * stored playlist and may reject it for age; an expand builds a new playlist from the current one
 * plus four string-array resources and can save it afterwards. The current playlist lives in a
 * static field that both these handlers and the static accessors use. Cancel intents are acted on
 * in onStartCommand, and the worker checks the resulting flags after each step.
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

public class Audio573136_PlaylistManager
		extends IntentService {

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is passed to valueOf,
	 * so it must be an enum constant name; updateStatus always writes status.name(), which keeps
	 * this round trip valid.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(
						PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final String statusQuery = "STATUS";
			if (preferences.contains(statusQuery)) {
				String stringValue = preferences.getString(
						statusQuery,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stringValue);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The action and broadcast names below begin with this prefix; the extra keys use a different
	 * prefix and do not.
	 */
	public static String getActionPrefix() {
		return "com.selratia.alisan.Audio573136.PlaylistManager.";
	}

	/**
	 * The static field is shared by all service instances and callers. onHandleIntent replaces it
	 * after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/******************************************************************
	 * IntentService.
	 */

	public Audio573136_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio573136_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The status itself is stored under the key "STATUS" in the preferences file named by
	 * PREFERENCES_NAME.
	 */
	private static final String
			PREFERENCES_NAME = "com.selratia.alisan.Audio573136.PlaylistManager",
			ACTION_LOAD = "com.selratia.alisan.Audio573136.PlaylistManager.action.LOAD",
			EXTRA_FILENAME = "com.selratia.alisan.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID =
					"com.selratia.alisan.PlaylistManager.extra.PLAYLIST_ID",
			ACTION_EXPAND = "com.selratia.alisan.Audio573136.PlaylistManager.action.EXPAND",
			EXTRA_FILES_RES_ID =
					"com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID =
					"com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					"com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID =
					"com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING =
					"com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			ACTION_CANCEL = "com.selratia.alisan.Audio573136.PlaylistManager.action.CANCEL",
			ACTION_SAVE = "com.selratia.alisan.Audio573136.PlaylistManager.action.SAVE",
			EXTRA_MAX_AGE_MILLISECS =
					"com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = "com.selratia.alisan.PlaylistManager.extra.STATUS",
			BROADCAST_PLAYLIST_LOADED =
					"com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED =
					"com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED =
					"com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED =
					"com.selratia.alisan.Audio573136.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR =
					"com.selratia.alisan.Audio573136.PlaylistManager.broadcast.ERROR";
	/**
	 * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus _status =
			PlaylistStatus.UNKNOWN;
	private static Playlist _currentPlaylist = null;
	private volatile Playlist.PlaylistStore _playlistStore = null;
	private volatile Playlist.PlaylistExpander _playlistExpander = null;
	/**
	 * Set on the main thread by a cancel intent and read by the worker. Nothing shown here clears
	 * it, so for this instance it stays set once raised.
	 */
	private volatile boolean _canceled = false;
	private LocalBroadcastManager _broadcastManager = null;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load from this intent accepts a
	 * playlist of any age. Load intents without the extra default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio573136_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, store failure, stale data, a missing file or an I/O error, after
	 * setting the matching status. On success it returns the playlist with status FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		_playlistStore = new Playlist.PlaylistStore();
		if (_playlistStore != null) {
			PlaylistStatus errorStatus;
			try {
				/*
				 * Only return a playlist if it is not too old.
				 */
				long nowMillis = System.currentTimeMillis();
				_playlistStore.open(this, filename);
				if (_playlistStore.isCancelled() || _playlistStore.hasFailed()) {
					// A failed store sets ERROR_LOADING; after a cancelled one the status stays,
					// and the caller's cancellation checks decide what gets reported.
					if (_playlistStore.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age of 90,000,000 is larger, so the result is STALE. A negative age, from a
				// timestamp in the future, is also treated as stale.
				long playlistAgeMillis =
						nowMillis - _playlistStore.timestamp;
				if (maxAgeMillis > 0 &&
						(playlistAgeMillis < 0 ||
								playlistAgeMillis > maxAgeMillis)) {
					updateStatus(
							PlaylistStatus.STALE);
					return null;
				}
				playlist = _playlistStore.read(this);
				updateStatus(
						PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, but the loaded broadcast is sent
				// later by onHandleIntent, after its cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch branches reach this line; the success path and the early exits return
			// before it.
			updateStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the store and goes straight to
	 * ERROR_SAVING and an error broadcast. An IOException during save reaches the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !filename.equals("")) {
			updateStatus(PlaylistStatus.SAVING);
			_playlistStore = new Playlist.PlaylistStore(playlist);
			if (_playlistStore == null)
				return;
			try {
				_playlistStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, filename);
				_broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, and then the value is written with commit. Because commit is
	 * synchronous, getStatus called from elsewhere sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences preferences = null;
		preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null)
			return; // Error.
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * The broadcast carries the current _status, so callers must call updateStatus before calling
	 * this method.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS, _status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}

	/******************************************************************
	 * Service. No binding.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent is handled,
		// so it is set before use.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left running. Otherwise any running or
		// pending read or write is marked cancelled.
		if (_status != PlaylistStatus.SAVING &&
				_playlistStore != null &&
				(_playlistStore.isRunning() ||
						_playlistStore.isPending())) {
			_playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		// Unlike the store, the expander is cancelled whatever the current status is.
		if (_playlistExpander != null &&
				(_playlistExpander.isRunning() ||
						_playlistExpander.isPending())) {
			_playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker is still busy.
		// The intent is still passed to super, which queues it, and it later arrives in
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			_canceled = true;
			if (_playlistStore != null) {
				_playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (_playlistExpander != null) {
				_playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so an empty filename moves from
			// LOADING to ERROR_LOADING.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			/*
			 * If not specified, the default MAX_AGE_MILLISECS is 1 day.
			 */
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename != null && !filename.equals("")) {
				playlist = loadPlaylist(
						filename, maxAgeMillis);
				// Cancellation is checked after loading returns and overrides its result, even
				// when a playlist was loaded.
				if (_canceled ||
						(_playlistStore != null && _playlistStore.isCancelled()) ||
						(_playlistExpander != null && _playlistExpander.isCancelled())) {
					updateStatus(
							PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				updateStatus(
						PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcastLoaded = new Intent();
				broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only when a load succeeds.
				_currentPlaylist = playlist;
				broadcastLoaded.putExtra(
						EXTRA_FILENAME, filename);
				broadcastLoaded.putExtra(
						EXTRA_PLAYLIST_ID, playlist.id);
				_broadcastManager.sendBroadcast(broadcastLoaded);
			} else {
				/*
				 * Warn that the playlist cannot be loaded.
				 */
				Intent broadcastNotLoaded = new Intent();
				// The status set by loadPlaylist is included so that receivers can tell STALE from
				// NOT_FOUND or ERROR_LOADING.
				broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastNotLoaded.addCategory(
						Intent.CATEGORY_DEFAULT);
				broadcastNotLoaded.putExtra(
						EXTRA_STATUS, _status.name());
				broadcastNotLoaded.putExtra(
						EXTRA_FILENAME, filename);
				_broadcastManager.sendBroadcast(broadcastNotLoaded);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			// From this point until the status changes, isLoading and isSaving both return true.
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = _currentPlaylist;
			if (currentPlaylist == null) {
				updateStatus(
						PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = currentPlaylist.id;
			// Each id names a string-array resource. The four arrays are read and passed together
			// to addTracks.
			int
					filesResID =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResID =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResID =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					typesResID =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns the save off. A null filename with the flag set still leads
			// to savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			// A cancel that arrived before this intent ran stops the expand before any resources
			// are read.
			if (_canceled) {
				updateStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					_playlistExpander =
							new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
					if (_playlistExpander != null) {
						String[]
								files = resources.getStringArray(filesResID),
								titles = resources.getStringArray(titlesResID),
								descriptions = resources.getStringArray(descriptionsResID),
								types = resources.getStringArray(typesResID);
						// The new playlist takes its folder, shuffle mode, repeat mode and owner
						// from the current playlist.
						_playlistExpander.path = currentPlaylist.folder;
						_playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
						_playlistExpander.repeatMode = currentPlaylist.repeatMode;
						_playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
						playlist = _playlistExpander.addTracks(
								files, titles, descriptions, types).build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled expand is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (_playlistExpander != null && _playlistExpander.isCancelled()) {
				updateStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if (playlist != null) {
				// The order is: status EXPANDED, notify AudioService, replace the current
				// playlist, broadcast, then optionally save. A save then moves the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				updateStatus(
						PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastExpanded = new Intent();
					broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = playlist;
					broadcastExpanded.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
					_broadcastManager.sendBroadcast(broadcastExpanded);
				}
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				updateStatus(
						PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// This saves whatever playlist is current at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(_currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}
}
