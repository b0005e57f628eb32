/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load opens a file with a PlaylistStore,
 * rejects it if it is older than a given age, and then reads it. Expand rebuilds the held playlist
 * by adding tracks from four string-array resources through a PlaylistExpander. Save writes the
 * held playlist through a new store. The static loadedPlaylist field carries the result between
 * these steps and to receivers, and every step records its status both in a field and in private
 * SharedPreferences, which the static query methods read. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the store or expander that is running.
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

// A service to manage the loading, expanding and saving of playlist files
public class Audio573127_PlaylistManager extends IntentService {

	/**
	 * PREFIX also names the SharedPreferences file that holds the status, besides starting every
	 * action and broadcast name.
	 */
	private static final String PREFIX = "com.selratia.alisan.Audio573127.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	/**
	 * Extras use their own prefix without the Audio573127 segment, so receivers must read these
	 * exact keys rather than build them from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.selratia.alisan.PlaylistManager.extra";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	/**
	 * Mirrors the last value passed to setStatus; volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel and never cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so after a save it refers to the saving store, which
	 * onDestroy then leaves alone.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so that it outlives the service instance and can be read by receivers through
	 * getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
		{ return PREFIX + "."; }

	// Static method to create and return an intent for loading a playlist file.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio573127_PlaylistManager.ACTION_LOAD, null, context, Audio573127_PlaylistManager.class);
		intent.putExtra(Audio573127_PlaylistManager.EXTRA_FILENAME, filename);
		// Passing 0 explicitly overrides the one-day default that onHandleIntent applies when this
		// extra is absent.
		intent.putExtra(Audio573127_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables judging freshness
		return intent;
	}

	// Static method to determine the manager's most recent status from SharedPreferences.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been committed yet; setStatus only ever stores
		// enum names, which valueOf turns back into the constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) if (preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Static method to set the loaded playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		Audio573127_PlaylistManager.loadedPlaylist = playlist;
	}

	// Static method to get the loaded playlist.
	static Playlist getCurrentPlaylist()
		{ return loadedPlaylist; }

	// Static method to return whether expansion is occurring, using the manager's status.
	static boolean isExpanding(ContextWrapper context)
		{ return getStatus(context) == PlaylistStatus.EXPANDING; }

	// Static method to return whether loading or expansion is occurring, using the manager's status.
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, since an expand may be followed by a save
		// on the same request.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Static method to return whether saving or expansion is occurring, using the manager's status.
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio573127_PlaylistManager()
		{ super("Audio573127_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService queues intents, so a cancel would otherwise wait
		// behind the running request. The intent is still passed to super, so it is also queued
		// and later reaches the empty cancel branch of onHandleIntent.
		if (intent != null) if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the filename check, so a status query during that
				// check already sees a load in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS); // one day

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH before returning; on
				// a cancelled store it leaves LOADING for the branch below to replace.
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);

				// Any of the three signals yields CANCELLED_LOADING even when a playlist was read;
				// the expander may remain from an earlier expand in this instance.
				if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else {
					// The not-loaded broadcast carries the status left by loadPlaylist, so
					// receivers can tell a stale file from a missing one.
					if (loadedPlaylist == null) {
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					} else {
						// Hand loadedPlaylist over by static assignment, and inform whom it may concern.
					if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is assigned before the broadcast so receivers calling
							// getCurrentPlaylist see it. Only its id travels in the intent.
							Audio573127_PlaylistManager.loadedPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// Works on the static loadedPlaylist, so a load or setCurrentPlaylist must come
				// first, otherwise the request ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist notExpandedPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (notExpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = notExpandedPlaylist.id;
				// Each id names a string array read below; a missing extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAs = intent.getStringExtra(EXTRA_FILENAME); // used only if saving after expanding
				// Saving needs the boolean extra set and a name other than the empty string; a
				// null name passes here and is rejected later by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveAs))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Catches a cancel that arrived before this intent was taken from the queue.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, notExpandedPlaylist.id);
					return;
				}

				else if (notExpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before build so that onStartCommand
						// and onDestroy can cancel it from the main thread.
						expander = new Playlist.PlaylistExpander(notExpandedPlaylist.id, notExpandedPlaylist.name);
						if (expander == null)
							return;

						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Carry the playlist's other properties over to the expander.
						expander.path = notExpandedPlaylist.folder;
						expander.shuffleMode = notExpandedPlaylist.shuffleMode;
						expander.repeatMode = notExpandedPlaylist.repeatMode;
						expander.ownerClassName = notExpandedPlaylist.ownerClassName;

						// build returns the new playlist, or null, which leads to ERROR_EXPANDING
						// below.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// cancel() may be called on the main thread during build(), so the expander is
				// checked after it returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				} else {
					// EXPANDED is committed and AudioService informed before the broadcast; the
					// static playlist is replaced first, so a receiver calling getCurrentPlaylist
					// gets the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio573127_PlaylistManager.loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs on the same worker thread and moves the status on to SAVED or
					// ERROR_SAVING, with its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveAs);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is currently held statically, whether loaded, expanded
				// or set through setCurrentPlaylist.
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		loader = new Playlist.PlaylistStore();
		if (loader == null) return null;
		Playlist loadedPlaylist = null;
		
		try {
			long presentTime = System.currentTimeMillis();
			loader.open(this, filename);

			// A cancelled store returns null without touching the status.
			if (loader.isCancelled())
				{}
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			else {
				// The current time is taken before open(), so load time does not count toward age.
				// A creation time in the future is treated as stale. Example: with a one-day limit
				// of 86400000 ms, a file created 90000000 ms ago returns null with status STALE.
				long timeSinceCreation = presentTime - loader.timestamp;
				// A limit of 0 or less skips the age check, so intents from createLoadIntent read
				// the file whatever its age.
				if (maxAgeInMilliseconds > 0)
					if ((timeSinceCreation < 0) || (timeSinceCreation > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

				// FRESH is set and AudioService informed here, before onHandleIntent checks for
				// cancellation.
				loadedPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}

		} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Only a successful save returns early; a null playlist, a null or empty name, or an
		// IOException from save all fall through to ERROR_SAVING and an error broadcast.
		if (playlistToSave != null)
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Held in loader so that onDestroy, seeing status SAVING, leaves this store to
				// finish.
				loader = new Playlist.PlaylistStore(playlistToSave);
				if (loader == null) return;

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException e) { e.printStackTrace(); }
			}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus called from another component reads the new
		// value once setStatus returns.
		SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled. A store that is saving is left to finish.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

		// Only a pending or running expander is cancelled; a finished one is left as is.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING;
		// filename and id are added only when known, so receivers must allow either to be absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
