/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives a bound playback service
 * and a bound cache service from it. onStart binds both services and registers three local
 * broadcast receivers; onStop saves, unbinds and unregisters them, so each start is paired with a
 * stop. The playlist is either built at once in onCreate from resource arrays, or comes from the
 * playlist manager service (load first, expand when nothing was loaded) and arrives through
 * PlaylistManagerReceiver. Playback state flows back through AudioServiceReceiver into the seek
 * bar, time texts, title and play/pause buttons. Shuffle and repeat modes persist in shared
 * preferences and are applied to both this activity's playlist and the service's copy.
 */
package com.selratia.alisan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Audio activity class
public class Audio573127 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the five playback actions registered in onStart. The early return below means
		 * every branch runs only while the service holds the same playlist as this activity, so
		 * broadcasts about another screen's playlist leave this one untouched.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// If this isn't the currently-playing playlist, ignore the broadcast
			if (!isPlayingThisPlaylist())
				return;

			// A state change is mapped onto the controls, then the list is redrawn so the rows can
			// show the new state of the current track.
			if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.selratia.alisan.extra.STATE");
				intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlayerState constant. valueOf
				// throws on null or on any other text.
				final AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);
				// Blinking of the current time runs only in Paused; Stopped, Playing and Preparing
				// all stop it so the time text ends up visible.
				switch (playbackState) {
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked on stop unless it already reads the no-track
						// string, so that message survives a stop instead of being replaced by an
						// empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// refreshPlaybackUi rereads position and duration from the service and, while
					// playing, schedules the one-second progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// Preparing shows the service's now-playing text at once and the pause button
					// (true is passed), and zeroes the progress because the new track has no
					// position yet.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// recyclerView is assigned in onCreate and is not null-checked here, so this
				// receiver relies on onCreate having run, which onStart registration guarantees.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra serves both as the seek bar progress and, formatted by
				// TimeFormatter, as the current time text; a missing extra gives 0.
				if (seekBar != null) {
					final int progress = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string; otherwise, when the service
				// is stopped and the title is not already the no-track string, the text is
				// blanked, matching what the Stopped state does.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					title = "";
				setTrackTitle(title);
			} else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.alisan.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without the message extra
				// changes nothing.
				final String errMsg = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
				if (errMsg != null)
					setTrackTitle(errMsg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the two ringtone service actions; both branches are empty, so
	 * these broadcasts change nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.alisan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// updatePlayer is computed before the field is replaced: it is true when the service
			// has no playlist or holds one equal to the playlist shown so far, so a service busy
			// with another playlist is not redirected.
			if ("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist has been loaded
				final boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences, so the user's last shuffle and repeat choices
				// override whatever the loaded playlist carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static slot rather than the
				// intent; null means nothing usable was loaded and the screen keeps its current
				// playlist.
				final Playlist loadedPlaylist = Audio573127_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylist runs before the list refresh so a track index taken over from
					// the service is already set when the rows are bound.
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Saving right after loading writes the playlist back with the modes just
					// applied.
					savePlaylist();
					// Even if attachPlaylist already gave the playlist to the service, this resets
					// it and rewinds the start position to 0 whenever the service was free or on
					// this playlist.
					if (updatePlayer) {
						// Update the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// refreshPlaybackUi never starts the blink, so a paused service needs it
					// restarted here to keep the paused look.
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the tracks are expanded from resources; the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist has been expanded
				final boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same hand-off as the loaded case, but nothing is saved here because the expand
				// request asked the manager to save after expanding, and the playback controls are
				// not refreshed.
				final Playlist loadedPlaylist = Audio573127_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updatePlayer) {
						// Update the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not an expanded playlist was received.
				stopRefreshSpinner();
			} else if ("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws on
				// any other text; only ERROR_EXPANDING has an effect.
				final String statusName = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// Nothing we can do, so stop the spinny thing
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Synchronizes the cache states of the playlist items
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity whose playlist and services the task reads; doInBackground dereferences it
		 * without a check, so it must be set before execute.
		 */
		Audio573127 owner;

		/**
		 * Runs off the UI thread and reconciles each playlist item's cache record with the files
		 * on disk and with what the playback service is doing. It returns true when any record was
		 * changed, and onPostExecute then redraws the list. Cancellation is checked before every
		 * item, so a cancel stops the walk between items.
		 */
		@Override
		protected Object doInBackground(final Object... params) {
			boolean updateUi = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// When the cache setting is off, fileExists is always false below, so every record
				// marked as downloaded is reset.
				final boolean keepDownloadedFiles = CacheSettings.isEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When another playlist is playing, currentItem is the empty item, so isSameAs
					// below matches nothing and no row is treated as the playing one.
					final boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = isThisPlaylist ? owner.audioService.getCurrentItem() :
							AudioItem.empty();

					final int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isPlaying = item.isSameAs(currentItem);
							if (owner.audioCacheService.isItemTracked(url)) {
								// Check for stopped or queued items
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								// A record flagged downloaded whose file is gone (or whose caching
								// is off) loses the flag.
								if (cacheItem.downloaded) {
									final boolean fileExists = keepDownloadedFiles &&
											owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setItemDownloaded(url, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = keepDownloadedFiles &&
											owner.cachedFileExists(cacheItem.fileName);

									if (fileExists)
										owner.audioCacheService.setItemDownloaded(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									updateUi = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only for cacheable tracks that are not live streams.
								if (downloadQueued &&
										state == CacheItem.CacheState.QUEUED) {
									// Queued items are downloaded only if the setting is in place
									if (item.isCacheable() && !item.trackType.isLiveStream())
										owner.audioCacheService.downloadFileDefault(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on a track that is not the one
									// playing in this playlist is stale and becomes STOPPED.
									if (!isThisPlaylist || !isPlaying) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}

							// The playing track's record then takes the service's current state:
							// STREAMING or PLAYING while playing, PAUSED when paused; a stopped
							// service leaves it as it is. This runs whether or not the item was
							// tracked before.
							if (isThisPlaylist && isPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										updateUi = true;
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										updateUi = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Playback service not started yet
					final int n = owner.playlist.size();
					// Without a bound playback service only the file-based reconciliation runs;
					// playback states are left alone.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (owner.audioCacheService.isItemTracked(url)) {
								// Check for stopped or queued items
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									final boolean fileExists = keepDownloadedFiles &&
											owner.cachedFileExists(cacheItem.fileName);

									if (!fileExists) {
										owner.audioCacheService.setItemDownloaded(url, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = keepDownloadedFiles &&
											owner.cachedFileExists(cacheItem.fileName);

									if (fileExists)
										owner.audioCacheService.setItemDownloaded(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									updateUi = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			// The flag is boxed here and unboxed in onPostExecute, so the result is never null.
			return new Boolean(updateUi);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			final boolean updateUi = (Boolean) result;
			if (!isCancelled() && updateUi) {
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Recyclerview layout manager
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned in onCreate; many methods call getAdapter on it without a null check and rely on
	 * that.
	 */
	protected RecyclerView recyclerView;

	// This is used to manage the color of all the UI elements in the toolbar. This may be
	// set to -1, which means the theme's colors should be used, or a custom color which
	// will be used directly.
	private int accentColor = -0x20000001;
	// Color of the unselected shuffle and repeat indicators
	private int secondaryColor = -0x20000001;

	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBindPending
	 * is set as soon as bindService is called, so onStart and playTrack never bind twice while a
	 * connection is on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; null until then, and methods fall back to starting the
	 * service by intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheBinding cacheBinding;
	/**
	 * Holds the value returned by bindService, so a failed bind leaves it false and onStop does
	 * not unbind.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * The item whose track info is being fetched; it must be set before showDialog(3) because
	 * onPrepareDialog reads it, and it is saved in the instance state so a fetch resumes after
	 * recreation.
	 */
	AudioItem infoItem;
	/**
	 * The running track-info fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	CancellableTask infoTask;
	/**
	 * A URI for which isNotLastBadUrl returns false, so its live metadata is not fetched again;
	 * volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;
	/**
	 * Scroll offset of the track-info dialog, read back from its ScrollView in onSaveInstanceState
	 * and applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * refreshNeeded decides whether the refresh menu item exists; playlistExpandable says the
	 * playlist goes through the manager service; refreshSpinning remembers a spinner request made
	 * while the menu item did not exist yet.
	 */
	private boolean refreshNeeded, playlistExpandable, refreshSpinning;
	/**
	 * Flipped by the blinker on each tick; it is the visibility to apply next, not the current
	 * one.
	 */
	private boolean timeVisible = false;
	/**
	 * True while the track-info dialog is open; it decides whether onPrepareDialog fills the
	 * dialog and whether a saved playlist of any age is accepted at creation.
	 */
	boolean showingTrackInfo;
	/**
	 * Gate which entries the item context menu offers and whether the matching selections act.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true, shareItemShown = true;
	/**
	 * playFirstPending asks for track 0 to start once the playlist and service are both ready.
	 */
	private boolean playFirstPending, retaining;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Resource id of the app name, resolved lazily in onCreate; used for the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; several places
	 * compare it with the no-track string before overwriting, and it is saved across recreation.
	 */
	private String statusText;
	private static boolean defaultFlag = true;
	private int toolbarColor;

	// Tracking for permission requests
	private int permissionRequestCode = -1, permissionTrackIndex = -1;

	// Toast
	private Toast toast = null;

	/**
	 * Created with the activity on the main thread, so runnables posted from the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Texts shown by the track-info dialog; filled by setTrackInfoFields, restored in onCreate and
	 * saved in onSaveInstanceState.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Always returns "audio_event", so the null checks around its callers always pass.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Blinks the current time display while playback is paused
	private Blinker timeBlinker = new Blinker(
			new Runnable() {
				// Each tick applies the pending visibility and flips it, so consecutive ticks
				// alternate the time text between shown and hidden.
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			}
	);

	// Asks the user to grant the permission to write system settings
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// Save the request
		permissionRequestCode = requestCode;
		// The request is stored so onActivityResult can repeat it once the user returns from the
		// system settings screen.
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page that grants this package permission to
								// modify system settings; the result comes back to
								// onActivityResult under request code 50.
								final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.selratia.alisan"));
								startActivityForResult(i, 50);
								break;

							// Any other button clears the stored request so a later settings
							// result does not replay it.
							default:
								// Cancel the pending request
								permissionRequestCode = -1;
								permissionTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						// Cancel the pending request
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	// Callback for result from launching a permissions request
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 is the write-settings screen. When the permission is now granted and a request
		// is stored, requestSetAsSound replays it and so also checks the storage permission;
		// otherwise the stored request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						// Request again
						requestSetAsSound(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Callback for the runtime permission request
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
		// requestSetAsSound. An empty grantResults, as on an interrupted request, sets nothing;
		// the stored index is used because the callback carries none.
		switch (requestCode) {
			case 1:
				// Write permissions
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Whatever happened, clear the request ID
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	// This test is for devices that have only WiFi and no telephony capabilities
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as no telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playback is on and the service is
	 * playing this playlist, play otherwise. The buttons are looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = Audio573127.this.findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = Audio573127.this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The view is looked up lazily; if the layout has no such view the text is dropped silently.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded before the view lookup so the saved state and later comparisons see
	 * the text even without a title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves the first completely visible row, or 0 when none is fully visible, to the activity's
	 * private preferences, where refreshList reads it back. The player state and current track are
	 * saved only when a playlist exists, and commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No completely visible item
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEd = prefs.edit();
				if (prefsEd != null) {
					prefsEd.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEd.putString("playerState", playlist.playerState.name());
						prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEd.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is found again on every call because onStop clears the field. Two outcomes:
	 * when this playlist is not the one playing, every control is reset and the list is redrawn;
	 * otherwise position, duration and title come from the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = Audio573127.this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				// This playlist is not playing, disable the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// Playlist is running---use real values
			final boolean isPlayerStarted = audioService.isPrepared();
			final int progress;
			final int duration;
			seekBar.setEnabled(true);
			if (isPlayerStarted) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when there is none or it shows the
				// no-track string, so an error message stays visible.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				progress = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when the position is unknown; both the bar and the
				// time text then show 0.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");
				// Starts the once-per-second progress loop; progressUpdater reschedules itself
				// only while the service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			// A fresh listener is installed on each call; only a drag by the user seeks, and only
			// when this playlist is playing, but the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) { }

				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			// The button state comes from the service, so Preparing and other non-playing states
			// show the play button.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static slot before the service starts; the
	 * manager writes it to the json file named in the intent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.selratia.alisan.Audio573127.PlaylistManager.action.SAVE", null, this,
				Audio573127_PlaylistManager.class);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573127_playlist.json");
		Audio573127_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the row saved by savePlaylistState. Once both playlist and service exist it serves a
	 * pending autoplay track, or else a pending play-first request.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573127);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Set the list to the correct index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			// Check for a pending autoplay request
			if (autoPlayTrack >= 0) {
				final boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist. A service playing, or paused on this playlist, is not
				// interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist) {
					// Play the selected track
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was started, so the launch request is honoured at most
				// once.
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				final boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist) {
					// Play the first item
					playTrack(0);
				}
			} else {
				// Nothing pending, bail
				return;
			}

			// Reached only through one of the two pending branches, since the else returns early.
			playFirstPending = false;
		}
	}

	// Convenience functions
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			// Start playback
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio573127.this, audioService.getClass());
				intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				// startService alone does not connect, so a bind is started when there is no
				// connection yet, and onServiceConnected refreshes the screen; with a connection
				// the screen is refreshed at once.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					// Ensure the onscreen status is correct
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the previous one;
	 * null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Parent reachability check
	@Override
	protected boolean isParentReachable() {
		// The shared static checker is queried with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Analytics override
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Overrides for settings storage
	private SharedPreferences getPrefs() {
		// Modes live in this named preferences file, separate from the activity-private file that
		// holds the list position.
		return getSharedPreferences("com.selratia.alisan.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Because getString is given a default, the preference path always yields a mode when prefs
	 * exist, so the fallback chain below applies only if prefs are null. A stored name that is not
	 * a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.
					getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
					getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE only tints the current drawable with the accent color; SEQUENTIAL and anything else
	 * restore the shuffle drawable and tint it with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton imageView =
				findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Shuffles this activity's playlist, then the service's playlist only when its order differs
	 * from this one's, so a shared or already matching order is not shuffled twice. The mode is
	 * persisted and the toast shown last.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is only shuffled if it doesn't already match this one
				if (playlist == null || !p.hasSameOrder(playlist))
					p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The repeat icon changes for ONE_TRACK; ALL_TRACKS and OFF share the plain icon and differ
	 * only by accent versus inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView imageView =
				findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, redraws the indicator, persists it
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Both indicators reflect the persisted modes, not the playlist's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Checks whether the app may write system settings
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		// Before API 23 the permission is granted in the manifest
		return true;
	}

	// This is the method that actually sends an Intent to the IntentService to set the
	// selected sound.
	private void setAsSound(final int trackIndex, final int type) {
		// Setting a sound needs mounted external storage. Live streams are refused, and so is the
		// ringtone type on devices without telephony.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getSoundTypeName names the sound type in the message; the three types passed in this
			// file are the only ones it accepts.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// A local copy is used for the rest of the method.
		final Playlist playlist = this.playlist;
		if (playlist != null) {
			// Get the selected item
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// Do not allow streams to be set as ringtones
				if (audioItem.trackType.isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					// The service receives the item, the playlist folder and the sound type; its
					// answers are the RINGTONE_SET and ERROR broadcasts registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				// An out-of-range index yields a null item and lands here.
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Requests the storage permission if needed, then sets the sound
	private void requestSetAsSound(final int requestCode, final int trackIndex) {
		// Save the request
		permissionRequestCode = requestCode;
		// The request is stored first so onRequestPermissionsResult can finish it with the same
		// track.
		permissionTrackIndex = trackIndex;

		// Don't request the permission again if we already have it, just set the sound
		boolean hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// With storage permission missing, a rationale dialog precedes the system prompt when the
		// platform asks for one; either way the request code is reused as the permission request
		// code, so the result arrives as code 1, 2 or 3.
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Re-request the permission
										ActivityCompat.requestPermissions(Audio573127.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									default:
										// Cancel the pending request
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								// Cancel the pending request
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already held the sound is set at once; a code other than 1, 2 or 3
			// does nothing but still clears the request.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cancel the pending request
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	// Dialog to confirm an action
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel and tells them apart by the button passed in;
		// dismissing by back or outside touch calls the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False for a null URL or one equal to lastBadUrl; with lastBadUrl null, every non-null URL
	 * returns true.
	 */
	private boolean isNotLastBadUrl(final String url) {
		if (url != null && !url.equals(lastBadUrl))
			return true;

		return false;
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise the name is
	 * resolved by the service to a path and checked on disk.
	 */
	private boolean cachedFileExists(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Hands the playlist to the audio service, keeping the current track when the
	// service is already playing an equivalent playlist
	private void attachPlaylist(final Playlist newPlaylist) {
		// With no playlist on the service, the new one is attached directly. Otherwise the
		// service's playlist must either match the playlist shown so far or be the same playlist
		// as the new one; any other playlist makes the method return without attaching.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist))
						return;
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new playlist, by
					// identity first and then by URI. Example: service index 3 holding its current
					// item gives the new playlist index 3.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's player state so rows render as playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Without the refresh menu item the request is only remembered in refreshSpinning;
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the pending flag even when no item exists, so a stop before the menu is built cancels
	 * the remembered start.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Builds an empty playlist shell with this playlist's path, modes and owner and hands it to
	 * the manager through its static slot; the intent then names the resource arrays holding
	 * files, titles, descriptions and types. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.selratia.alisan.Audio573127.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio573127_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio573127/playlist_1013161_841869_573127";
		expander.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio573127_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573127_track_files);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573127_track_titles);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573127_track_descriptions);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573127_track_types);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573127_playlist.json");
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
	 * maxAgeMillis is not accepted.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.selratia.alisan.Audio573127.PlaylistManager.action.LOAD", null, this,
				Audio573127_PlaylistManager.class);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573127_playlist.json");
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Overrides for saving activity state
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Every key written here is read back in onCreate; the scroll offset is taken from the
		// dialog only while it is showing.
		super.onSaveInstanceState(outState);

		if (infoItem != null)
			outState.putParcelable("GettingTrackInfo", infoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Overrides for lifecycle
	@Override
	protected void setContentView() {
		// Called by the base activity to install this screen's layout.
		setContentView(R.layout.audio_main);
	}

	// Toolbar color override
	@Override
	protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int primaryTextColor) {
		// A background color of -1 leaves the controls' background alone; the text color then
		// becomes the accent color, where -1 again means the theme's colors.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(primaryTextColor);
	}

	/**
	 * False whenever the service is unbound or no playlist exists; otherwise it compares the two
	 * playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Color scheme application
	private void applyThemeColors(final int accentColor) {
		// With -1 the accent is derived from the toolbar theme's background; if that theme cannot
		// be resolved the accent keeps its previous value.
		if (accentColor == -1) {
			// Use the foreground color of the toolbar theme
			final int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.accentColor = ThemeAttributes.getForegroundColor(
						ThemeAttributes.resolveBackgroundColor(this, themeResId));
			}
		} else {
			this.accentColor = accentColor;
		}
		// The inactive color starts equal to the accent and is replaced by a dimmer variant when
		// the toolbar theme resolves; shuffle and repeat use it, the other controls use the
		// accent.
		secondaryColor = this.accentColor;
		final int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttributes.getInactiveColor(
					ThemeAttributes.resolveBackgroundColor(this, toolbarTheme), this.accentColor);
		}

		final ImageView playImageView =
				findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView =
				findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleTextView =
				findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(this.accentColor);
		final TextView currentTimeTextView =
				findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(this.accentColor);

		final ImageView prevImageView =
				findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImageView =
				findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView =
				findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImageView =
				findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView =
				findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(this.accentColor);
	}

	// Starts blinking the time display
	private void startTimeBlink() {
		// Paired with stopTimeBlink; the Blinker decides the tick rate.
		if (timeBlinker != null)
			timeBlinker.start();
	}

	// Stops blinking the time display
	private void stopTimeBlink() {
		// Does nothing until the time view has been looked up; otherwise it forces the view
		// visible because a stop can land on a hidden tick.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// This utility function returns a consistent name for the specified track
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; a remote item
		// adds a space and its URI. With no title the URI alone is used, or an empty string. The
		// result is wrapped in the listening_to string.
		String title = "";
		if (item != null) {
			title = item.title;
			if (title == null || title.length() <= 0) {
				if (item.uri == null || item.uri.length() <= 0)
					title = "";
				else
					title = item.uri;
			} else {
				// Attempt to include extra track information
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist)
						title += artist;
					if (hasAlbum)
						title += (hasArtist ? ", " : "") + album;
					if (hasYear)
						title += (hasArtist || hasAlbum ? ", " : "") + year;
					title += ")";
				}
				if (item.isRemote())
					title = title + (title.length() > 0 ? " " : "") + item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	// Item click listener methods
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		final String eventName = getEventName();
		if (eventName != null) {
			final String title = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's group id is the action code and its item id is the row position;
		// onContextItemSelected reads both back. Track info needs an item, and the ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * May be called from a background callback: the fields are cleared at once, while the dialog
	 * work is posted to the main thread, where the progress dialog 3 is removed and the info
	 * dialog 2 is shown scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult streamMetadata) {
		// Clear the item and task
		infoTask = null;
		infoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Tear down the "getting" dialog
					removeDialog(3);
					setTrackInfoFields(audioItem, streamMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(audioItem.uri);
				}
			});
		}
	}

	// The track info pieces (Audio573127TrackInfoCallback, Audio573127ShowEmptyInfo) call these
	// for the steps showTrackInfo does inline: the pending task and the pending item are cleared,
	// and the dialog opens scrolled to the top.
	void stopTrackInfoLoad() {
		infoTask = null;
	}

	void applyTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		infoItem = null;
	}

	/**
	 * LoadResult.empty() and null both mean no stream metadata. With metadata, a non-empty song
	 * title is appended after two line breaks, and a status text (online when status is non-zero),
	 * listener counts and bitrate are gathered. Artist, album and year are always blanked, so the
	 * dialog hides those rows.
	 */
	private void setTrackInfoFields(final AudioItem audioItem, final LoadResult streamMetadata) {
		// LoadResult.empty() is compared by identity and means no metadata at all.
		if (streamMetadata != null && streamMetadata != LoadResult.empty()) {
			String lineBreak = System.getProperty("line.separator");

			trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ?
					audioItem.title + lineBreak + lineBreak +
							streamMetadata.getSongTitle() : audioItem.title;

			StringBuilder builder = new StringBuilder();
			builder.append(getString(streamMetadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak);
			builder.append(getString(R.string.metadata_current_listeners,
					streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(lineBreak);
			builder.append(getString(R.string.metadata_peak_listeners,
					streamMetadata.peakListeners)).append(lineBreak);
			builder.append(getString(R.string.metadata_max_listeners,
					streamMetadata.maxListeners)).append(lineBreak);
			builder.append(getString(R.string.metadata_bitrate,
					streamMetadata.bitrate));
			trackInfoShoutcast = builder.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Dispatches on the id of the tapped control.
		final int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist; before the service connects the button does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio573127.this, audioService.getClass());
				intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
				startService(intent);

				final String eventName = getEventName();
				if (eventName != null) {
					final String title = getActivityTitleForAnalytics();
				}
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio573127.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio573127.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service only when it plays this playlist; otherwise
			// they only move the local current index and redraw the list, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio573127.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Audio573127.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	// Menu inflation and click handler
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share option on the ActionBar
		if (shareItemShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested earlier
		// starts now that the item is available.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the persisted modes each time the menu opens.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem item = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled stays true unless a case clears it, and only then does the base class see the
		// item; shuffle entries always pass through, and repeat entries do so when there is no
		// playlist.
		boolean handled = true;
		int id = item.getItemId();

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh: {
				// Save any active list status
				savePlaylistState();
				// Refresh the playlist
				expandPlaylist();

				final String eventName = getEventName();
				if (eventName != null) {
					final String title = getActivityTitleForAnalytics();
				}

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio573127.this, audioService.getClass()));
				}

				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.share: {
				// Determine the current audio item
				String shareText = "";
				String currentTrack = "";

				// The service's now-playing text is preferred when its player is prepared, with
				// the URI appended for remote items; otherwise the local current item is
				// described, and with neither the app name is used.
				if (audioService != null && audioService.isPrepared()) {
					currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 &&
							!currentTrack.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, currentTrack);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0)
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}

				// Were we able to get a share text?
				if (shareText.length() == 0) {
					// Fall back to a default share text
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	// Dialog support
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress dialog
		// shown while info is fetched.
		Dialog dialog;

		switch (id) {
			case 2: {
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case 3: {
				// "Getting track info" dialog
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						// Kill the async task and remove the dialog
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = d;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For dialog 2 each optional section is shown only when its text is non-empty; for dialog
		// 3 the fetch for infoItem is started.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Title
						TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}

						// Artist
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						// Album
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						// Year
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						// Shoutcast
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						// Description
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								// Restore the scroll position
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case 3: {
				// Get the item associated with the task
				final AudioItem item = infoItem;
				// Streams fetch live metadata, unless isNotLastBadUrl is false for the URI; then
				// empty metadata is shown at once. Assets are read from the APK, and everything
				// else is read remotely.
				if (item != null) {
					// infoTask is set before each task starts so cancelling the progress dialog
					// reaches it.
					if (item.trackType.isLiveStream()) {
						if (isNotLastBadUrl(item.uri)) {
							infoItem = item;
							MetadataFetchTask.ResultListener streamListener = new Audio573127MetadataListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						infoItem = item;
						TrackInfoListener listener = new Audio573127TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;
							try {
								final String filepath = item.uri;
								// Asset paths are relative to the playlist's folder when it has
								// one, else used as they are.
								final String folder = playlist != null ? playlist.folder : null;
								String fullpath =
										folder != null && !"".equals(folder) ? folder + "/" + filepath :
												filepath;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullpath)});
							} catch (final IOException e) {
								// When the asset cannot be opened, the pending state is dropped
								// and an empty info dialog is posted instead.
								e.printStackTrace();
								infoTask = null;
								infoItem = null;
								if (handler != null) {
									handler.post(new Audio573127ShowEmptyInfo(this, item));
								}
							}
						} else {
							CacheFetchTask remoteTask = new CacheFetchTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						// With no pending item an error runnable is posted instead of a fetch.
						handler.post(new Audio573127InfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	// Overrides for context menu handling
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position and the group id the action; -1 or an unknown group
		// goes to the base class.
		boolean result = true;

		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 14:
				case 15:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 18:
					boolean updateUi = false;

					if (audioService != null && playlist != null) {
						// Only the current track of the playlist the service holds is rewound and
						// seeked to 0; for any other row only the saved progress in the cache is
						// reset.
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(pos);
						if (isThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getTrackKey(pos), 0);
							updateUi = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackKey(pos), 0);
							updateUi = true;
						}
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					break;

				case 16:
					// Pause acts only when the chosen row is the current track of the playing
					// playlist; stop below uses the same test.
					if (audioService != null && playlist != null) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(pos);
						if (isThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio573127.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(pos);
						if (isThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio573127.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 11:
					// Downloads the track and, through a PendingIntent, asks the playback service
					// to play it afterwards; live streams and non-cacheable items are skipped.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from PendingIntentIds. Equal
							// intents with the same code would otherwise share a single
							// PendingIntent and overwrite each other's extras.
							int requestId = PendingIntentIds.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent audioIntent = new Intent("com.selratia.alisan.audio.action.PLAY",
									null, Audio573127.this, AudioService.class);

							audioIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", pos);
							audioIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								audioIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", currentPlaylist.id);
							audioIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio573127_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
								audioIntent.putExtra("com.selratia.alisan.extra.TITLE", itemTitle);

							// The play intent also carries a PendingIntent that starts the
							// playlist manager's load of the same json file, under its own request
							// code.
							Intent loadIntent = Audio573127_PlaylistManager.createLoadIntent(this, "Audio573127_playlist.json");
							audioIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.
									getService(this, PendingIntentIds.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.
									getService(this, requestId, audioIntent, 0);

							if (autoPlayIntent != null) {
								// A bound cache service is called directly; without one the
								// download is requested by starting the service with the same URI,
								// autoplay flag and PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false,
											true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								final String eventName = getEventName();
								if (eventName != null) {
									final String title = getActivityTitleForAnalytics();
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// Plain download without autoplay, again by direct call or by intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFileDefault(audioItem.uri);
							} else {
								Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.alisan.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DELETE",
										null, Audio573127.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.alisan.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case 1:
					// Codes 1, 2 and 3 also serve as permission request codes; the write-settings
					// permission is obtained first when missing.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestSetAsSound(1, pos);
						else
							requestWriteSettings(1, pos);
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestSetAsSound(2, pos);
						else
							requestWriteSettings(2, pos);
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestSetAsSound(3, pos);
						else
							requestWriteSettings(3, pos);
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							// infoItem must be set before showDialog(3), because onPrepareDialog
							// starts the fetch from it.
							infoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						String shareText = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null)
								shareText = buildNowPlayingText(audioItem);
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// Without a share text no intent is built; the item-missing or
						// playlist-missing toast has already been shown.
						Intent i = shareText != null ? new Intent(android.content.Intent.ACTION_SEND) : null;
						if (i != null) {
							// Were we able to get a share text?
							if (shareText.length() == 0) {
								// Fall back to a default share text
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}

							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							startActivity(i);
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The base class is called first, then the content ad is loaded into this screen's layout.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Lifecycle methods
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired before state is restored, and the
		// recycler and layout manager exist before refreshList can run.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573127_activity_title);

		ViewStub musicControlStub = findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout; when
			// inflation yields nothing the stub is hidden.
			musicControlStub.setInflatedId(View.NO_ID);
			if (musicControlStub.inflate() == null)
				musicControlStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = Audio573127.this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = Audio573127.this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		final ImageButton prevView = Audio573127.this.findViewById(R.id.prev);
		if (prevView != null)
			prevView.setOnClickListener(this);
		final ImageButton nextView = Audio573127.this.findViewById(R.id.next);
		if (nextView != null)
			nextView.setOnClickListener(this);

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		// Restore the UI state of this activity
		boolean needsUpdate = false;
		// Showing or fetching track info marks needsUpdate, which later lets a saved playlist of
		// any age be loaded.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needsUpdate = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null)
				needsUpdate = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is -1 when missing, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or build the playlist unless the playlist manager is already working on it
		playFirstPending = false;
		// While the manager is already loading, its broadcast delivers the playlist later;
		// otherwise an expandable playlist is loaded from its saved file and a fixed one is built
		// here.
		if (!Audio573127_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio573127_track_types, R.array.Audio573127_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Accept a saved playlist of any age if track info is being shown or fetched
				loadPlaylist(!showingTrackInfo && !needsUpdate ? 86400000L : 0L);
			} else {
				// No need to load---build the playlist now and refresh
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio573127/playlist_1013161_841869_573127";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio573127_track_files,
						R.array.Audio573127_track_titles,
						R.array.Audio573127_track_descriptions, R.array.Audio573127_track_types);
				tracks.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				// The built playlist takes the persisted modes, and refreshList then shows it and
				// serves any pending autoplay.
				playlist = tracks.build();

				refreshList();
			}
		} else {
			// On a fresh start the expandable flags must be computed here; after recreation they
			// were already restored from the bundle.
			if (savedInstanceState == null) {
				// The manager will broadcast when the playlist is ready, but we still need to
				// know if this one is expandable
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio573127_track_types, R.array.Audio573127_track_files);
			}
			if (Audio573127_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			displayRotation = disp.getRotation();

		// -1 applies the theme's colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped so no callback reaches a
		// destroyed screen through them.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expandable playlists are synced again on return: after an expansion the playlist is
		// expanded anew, after a save it is reloaded with the one-day limit, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio573127_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			// Re-load the saved playlist
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The START action binds without asking for playback; pending and bound flags keep one
		// bind per start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.selratia.alisan.audio.action.START", null, Audio573127.this,
					AudioService.class);
			intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// bindService's return value is stored, so a failed bind is retried on the next onStart.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Playback intents
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start and set to null in onStop, so
			// start and stop stay paired.
			final IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selratia.alisan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Playlist management intents
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selratia.alisan.Audio573127.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Shows the not-playing state until onServiceConnected refreshes with real values.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the list position on pause lets refreshList scroll back after recreation.
		savePlaylistState();
		retaining = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeBlink();

		// Save the playlist if a request is not already pending
		// and the playlist may be expanded
		if (playlistExpandable && !Audio573127_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Release the broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These cached views are dropped so they are looked up again, and progressUpdater stops at
		// its next tick because seekBar is null.
		titleView = null;
		seekBar = null;

		// Ensure the refresh progress animation is stopped
		stopRefreshSpinner();
	}

	/**
	 * Polls the service once per second while it plays; it stops rescheduling when playback stops,
	 * the service is gone, or onStop clears seekBar. A position of -1 shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null)
				return;
			final int progress = audioService.getCurrentPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The service instance comes from the binder's reference and may be null, which the checks
		// below allow. After the screen refresh the playlists are reconciled: a non-empty service
		// playlist equal to this one replaces the local instance so both share it, an empty or
		// missing one is replaced by this playlist, and a different non-empty one is left alone.
		// Pending autoplay or play-first requests run last.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			// Update the UI
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			// Start playback if a request has been made
			if (playlist != null && audioService != null) {
				// Check for a playlist with different content or an updated
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				} else {
					// No playlist on service, or service not running
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Start playback if autoplay is set
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else {
					// Otherwise start the first item if requested
					if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag is cleared; the service reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The cache state files are set up as soon as the service connects.
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;

			// Set up the cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio573127_cache.dat");
		}

		// This method is called when an unexpected disconnect occurred (i.e., the service crashed)
		public void onServiceDisconnected(ComponentName className) {
			// The bound flag is cleared so the next onStart binds again.
			cacheBound = false;
			cacheBinding = null;
		}
	};

}
