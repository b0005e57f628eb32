/*
 * Runs a playlist screen for an audio player. In onStart it binds to a playback service and a
 * cache service and registers local broadcast receivers for player, ringtone and playlist-manager
 * events; onStop undoes all of this. While bound, it keeps the seek bar, time labels, title and
 * play/pause buttons in step with the playback service. The playlist is either built straight from
 * resource arrays or loaded and expanded by a separate playlist-manager service. That service
 * reports back through broadcasts, after which the activity merges the result with whatever
 * playlist the playback service already holds. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service, while context-menu items lead
 * to ringtone setting behind a two-step permission flow, sharing, cache downloads and a track-info
 * dialog filled by background metadata tasks.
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
import android.graphics.Color;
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

import com.selratia.alisan.AudioService.PlayerState;
import com.selratia.alisan.CacheItem.CacheState;
import com.selratia.alisan.Playlist.RepeatMode;
import com.selratia.alisan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and both listener objects
 * handed to PlaylistAdapter, so button presses, row taps and row context menus all come back into
 * this class.
 */
public class Audio573135 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {
	/**
	 * -1 means the app-name resource id has not been looked up yet; onCreate resolves it once, and
	 * the share actions use it for their fallback text.
	 */
	int appNameId = -1;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	/**
	 * The item whose track info is being fetched; it is saved as a Parcelable across recreation,
	 * and when it is non-null after restore onCreate treats the track-info dialog as wanted.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	CancellableTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Compared by isNotLastBadUrl before a live-stream metadata fetch, and carried across
	 * recreation under the key LastBad7Html; volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadUrl;
	/**
	 * Holds the context-menu group of a ringtone request in progress: 1 ringtone, 2 notification
	 * sound, 3 alarm sound, the same codes later handed to requestPermissions.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	private Toast toast = null;
	/**
	 * Color.WHITE is 0xffffffff, so the mask leaves white with alpha 0xdf (223 of 255);
	 * applyThemeColors replaces both colors from the toolbar theme.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff;
	private int inactiveColor = Color.WHITE & 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStop unbinds when either is set, so a bind still in flight is
	 * also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareShown = true;
	/**
	 * True when the track resources describe a playlist that the playlist manager must expand; it
	 * decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to start once the playlist and service are both ready;
	 * refreshAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean cacheServiceBound;
	/**
	 * Background cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, present only when needRefresh is set; null otherwise, so spinner
	 * updates are deferred.
	 */
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Static, so one ParentChecker is shared by every instance of this activity.
	 */
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * applies it once the item is found, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	private CacheBinding bindingHolder;
	/**
	 * Last text put in the title view; kept separately so it survives view lookups failing and can
	 * be compared with the no_track string.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the time label between visible and invisible, so repeated runs make it blink;
	 * it is started for the Paused state and stopped by stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * and the dialog code use it to run UI work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private SeekBar seekBar;
	boolean showingTrackInfo;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used so it starts at most one track.
	 */
	private int autoPlayTrack = -1;
	private TextView titleView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Unwraps the cache service from the binder's weak reference, then points it at the activity's
	 * cache data files; on disconnect the bound flag and binding holder are cleared so later code
	 * does not rely on the old connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio573135_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			bindingHolder = null;
		}
	};
	/**
	 * Maps a RingtoneManager type to its display label for error toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getTypeLabel(int ringtoneType) {
		int resid;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: resid = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resid = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resid);
	}
	/**
	 * A null TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to take a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so the answer is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	private boolean isNotLastBadUrl(String url) {
		boolean result = false;
		// A null url is never new. Anything else is new unless it equals lastBadUrl exactly.
		result = (url != null && ! url.equals(lastBadUrl));
		return result;
	}
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The same listener serves both buttons and tells them apart by the which value; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener buttonListener, android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	/**
	 * Clears the pending fetch state, then posts the rest so the UI work happens on the handler's
	 * thread even when called from a background callback. The progress dialog 3 is removed, the
	 * text fields are filled, and dialog 2 is shown, whose onPrepareDialog reads these fields.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		pendingItem = null;
		pendingTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String status = "";
					// The test is by reference, so only the very object that LoadResult.empty()
					// returns is treated as no data.
					if (result != null && result != LoadResult.empty()) {
						String lineBreak = System.getProperty("line.separator");
						// With a song title the dialog title stacks item and song, for example
						// title Radio and song Tune become Radio, a blank line, then Tune;
						// otherwise it is just the item title.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline depending on whether status is non-zero,
						// then listener counts, peak, maximum and bitrate, each filled into its
						// string resource.
						status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineBreak
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ lineBreak
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ lineBreak
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ lineBreak
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					// Artist, album and year are set empty so onPrepareDialog hides those rows for
					// this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}
	/** Forgets the finished fetch task, as showTrackInfo does. */
	void stopTrackInfoLoad() {
		pendingTask = null;
	}
	/** New info opens scrolled to the top. */
	void applyTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	/** Forgets the item whose info is now shown, as showTrackInfo does. */
	void prepareTrackInfoDialog() {
		pendingItem = null;
	}
	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
	 * reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: 
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: 
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies the mode to the local playlist first, then to the service's playlist, and reshuffles
	 * the service copy only when its order no longer matches the local one, so a playlist whose
	 * order already matches is not shuffled a second time. The indicator is updated, the mode
	 * stored under PLAYLIST_MODE for getPlaylistMode, and the optional message shown.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusMessage) {
		Playlist p;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				if (playlist != null) {
					shuffle = ! p.hasSameOrder(playlist);
				}
				else {
					shuffle = true;
				}
				if (shuffle) {
					// Shuffle the service's playlist.
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getPlaylistMode call straight after sees the
				// new value.
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	/**
	 * Shows exactly one of play and pause. The pause button appears only when the caller says
	 * playing and the service is playing this activity's playlist; both views are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the same icon and
	 * ONE_TRACK the repeat-one icon, both in the active tint; in ALL_TRACKS the second
	 * setColorFilter replaces the first, so the icon ends up tinted with activeColor in SRC_IN
	 * mode.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * First step of the ringtone flow when system settings are not yet writable: OK opens the
	 * system write-settings screen with request code 50, and onActivityResult re-enters
	 * requestRingtonePermission with the stored code and position; cancel clears both fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The second argument is the list position from the context menu; pendingRequestPosition holds
		// that position, not a RingtoneManager type. -1 in either field means nothing is pending.
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.selratia.alisan"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		});
	}
	/**
	 * Second step of the ringtone flow, checking external-storage write access. When granted it
	 * acts at once and clears the pending fields; when a rationale is due it asks first and
	 * requests with pendingRequestCode on OK; otherwise it requests directly, and
	 * onRequestPermissionsResult completes the job using the stored position.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573135.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification sound and alarm; any other code does
			// nothing, and the pending fields are cleared either way.
			switch (requestCode) {
				case 1:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and, for the ringtone type only, that the device has
	 * telephony; each failure shows a long toast. When all pass, the item, playlist folder and
	 * type go to SetRingtoneService as extras, so an alarm sound can still be set on a device
	 * without telephony.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (! item.trackType.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * statusText is stored even when the view cannot be found, so it is still available for saving
	 * and for the no_track comparisons elsewhere.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	/**
	 * Most UI updates are gated on this: true only when a service reference exists, a local
	 * playlist exists, and the service holds a playlist that isSamePlaylist reports as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Moves the local cursor, fetches the item through the adapter, then hands the playlist to the
	 * service with start position 0 and autoplay off and sends the play action with TRACK_INDEX.
	 * When not yet bound it binds with the same intent so onServiceConnected refreshes the
	 * controls; otherwise it refreshes at once. recyclerView must already exist because it is
	 * dereferenced here.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clear cached reference to title view so it will be refreshed.
			titleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}
	/**
	 * progressPending is set first and cleared only when the menu item exists, so a request made
	 * before the menu is built is replayed by onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		progressPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
	}
	/**
	 * Clears the pending flag too, so a spinner requested earlier is not shown later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
	/**
	 * Starts an expansion by the playlist manager. A playlist descriptor with its path, the stored
	 * modes and this class as owner is handed over through a static setter, while the intent
	 * carries the resource ids of the track arrays and the file to save to after expanding. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selratia.alisan.Audio573135.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio573135_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio573135/playlist_1013161_841869_573135";
		pe.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		// The playlist travels through the manager's static setter rather than the intent;
		// PlaylistManagerReceiver later reads the result back with getCurrentPlaylist.
		Audio573135_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573135_track_files);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573135_track_titles);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573135_track_descriptions);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573135_track_types);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573135_playlist.json");
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}
	/**
	 * Re-finds the seek bar each time, then takes one of two branches. When the service is playing
	 * this playlist and is prepared, the bar max is set to the duration, the position and total
	 * time are shown, and progressUpdater is scheduled if playback is running. When the service is
	 * not playing this playlist, the controls are reset to zero and no_track and the list is
	 * redrawn.
	 */
	private void refreshControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service when no view is cached yet or the
					// shown text is unset or the no_track placeholder, so an error or custom
					// status already shown is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String s = "0:00";
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, so the bar and label
					// show 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(s);
					int duration = audioService.getDuration();
					s = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTime(s);
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every second while playing, so this
						// starts the tick chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is attached on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the setProgress calls made by the updater and
						// broadcasts arrive with fromUser false and so do not seek back into the
						// stream.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Forces the label visible after stopping, so it is not left hidden halfway through a blink;
	 * it needs the cached time view, else nothing happens.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Hands the current playlist to the manager through its static setter and asks it to save it
	 * to the JSON file; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.alisan.Audio573135.PlaylistManager.action.SAVE", null,
			this, Audio573135_PlaylistManager.class);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573135_playlist.json");
		Audio573135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Creates the adapter on first use, with this activity as both item and adapter listener, or
	 * swaps the playlist into the existing one. It then scrolls to the position savePlaybackState
	 * stored under listIndex in the activity's private preferences, which are a different file
	 * from getPrefs. Requires recyclerView; with none it returns at once.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573135));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int firstVisibleItem = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		// The playlist adapter is now up to date, so select and
		// optionally auto-play an item if we should do so.
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so a paused track of this playlist is not restarted; autoPlayTrack is
			// cleared whether or not it was played.
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					// Play the requested track in the new playlist.
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					// Play the first track in the new playlist.
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * The shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.selratia.alisan.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. valueOf throws
	 * IllegalArgumentException for an unknown name rather than returning null, so the fallbacks
	 * below apply only when no preferences object is returned.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Same scheme as getPlaylistMode, keyed REPEAT_MODE and defaulting to OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}
	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores the
	 * mode for getRepeatMode, and shows the message only when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, so 0 is stored instead. The player state name and current index are
	 * stored too when a playlist exists; nothing is written without a layout manager.
	 */
	private void savePlaybackState() {
		int firstVisible = -1;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Builds the share text from the item's fields. With a title, non-empty artist, album and year
	 * are added in brackets in that order, so title Song with album Live and year 1999 and no
	 * artist gives Song (Live, 1999); remote items get their URI appended after a space. Without a
	 * title the URI alone is used, and the result always passes through the listening_to format,
	 * even when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasYear) {
						s += year;
					}
					s += ")";
				}
				else {
					s = title;
				}
				boolean remote = item.isRemote();
				if (remote) {
					if (s.length() > 0) {
						s += " ";
					}
					String path = item.uri;
					s += path;
				}
			}
			else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}
	/**
	 * Every tick re-reads the position, updates the bar and label, and reposts itself one second
	 * later only while the service is playing, so the chain ends once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					String time = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					}
					else {
						// -1 is passed straight to the bar, and SeekBar clamps progress into its
						// range.
						seekBar.setProgress(pos);
					}
					setCurrentTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect it refreshes the controls, starts blinking if paused on this playlist, and
	 * reconciles playlists. If the service has no playlist or an empty one it takes ours; if it
	 * holds the same playlist the activity adopts the service's object so both share one state; a
	 * different non-empty playlist is left as it is. Any pending auto-play then runs, and the
	 * indicators are drawn from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshControls();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = null;
				p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// Send the activity's currently selected playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(p)) {
					// The service already holds this playlist, so use its copy.
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// A specific track from the intent takes precedence over the generic play-first
				// request, and both flags are cleared after use.
				if (autoPlayTrack >= 0) {
					// Change to the requested track.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Change to the first track in the playlist.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573135_activity_title);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Depends on the shared static checker with the material argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Registered in onStart for the ringtone service's result and error actions; both are matched,
	 * and neither branch does anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if ("com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(s)) {
			}
			else if ("com.selratia.alisan.SetRingtoneService.ERROR".equals(s)) {
			}
		}
	}
	/**
	 * Reacts to playback-service broadcasts, but only while the service is playing this activity's
	 * playlist; broadcasts about another playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				// Ignore states for current playlist if we're not playing it.
				return;
			}
			if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.selratia.alisan.extra.STATE");
				intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant, since valueOf throws on
				// anything else.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
					// Preparing shows the service's now-playing text and the pause button and
					// resets the position to 0:00 before playback begins.
					case Preparing:
						if (audioService != null) {
							String status = audioService.getNowPlayingText();
							setTrackTitle(status);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and time and shows play; a real track title is
					// blanked, while the no_track placeholder is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// Playing does a full refresh, which also restarts the one-second progress
					// chain.
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row state icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String text = TimeFormatter.format(progress);
					setCurrentTime(text);
				}
			}
			else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == PlayerState.Stopped) {
						if (statusText != null) {
							if (! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.selratia.alisan.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}
	/**
	 * Accepts cache-service broadcasts and takes no action on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Handles playlist-manager results. On a load or an expansion it checks whether the service
	 * still shows the old local playlist, adopts the manager's playlist with the stored modes,
	 * merges it with the service, and redraws. A failed load falls back to an expansion, and an
	 * expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check runs before playlist is replaced, so it compares the service against
				// the old local playlist; a service with no playlist still counts as matched.
				boolean clientPlaylistMatched = true;
				if (audioService == null) {
					clientPlaylistMatched = false;
				}
				else {
					Playlist p = audioService.getPlaylist();
					if (p != null && ! p.isSamePlaylist(playlist)) {
						clientPlaylistMatched = false;
					}
				}
				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getPlaylistMode();
				Playlist p = Audio573135_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Modes from preferences override whatever the loaded file carried, so the
					// user's last choice wins.
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					mergeActivePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only loaded playlists are saved here; expansions were asked to save
					// themselves through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (clientPlaylistMatched) {
						// clientPlaylistMatched can only be true when audioService was non-null
						// above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved copy could not be used, so the manager is asked to build it afresh.
				expandPlaylist();
			}
			else if ("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean clientPlaylistMatched = true;
				if (audioService == null) {
					clientPlaylistMatched = false;
				}
				else {
					Playlist p = audioService.getPlaylist();
					if (p != null && ! p.isSamePlaylist(playlist)) {
						clientPlaylistMatched = false;
					}
				}
				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getPlaylistMode();
				Playlist p = Audio573135_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					mergeActivePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (clientPlaylistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
					// Only ERROR_EXPANDING has a spinner to clear; load and save errors leave the
					// screen as it is.
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
        /**
         * Moves the service onto the new playlist object while keeping the track that is playing.
         * When the service's playlist no longer matches the local one but is the same playlist as
         * p, the current index is taken from the service if its item is the one playing, otherwise
         * the playing item is looked up in p by identity and then by URI. An invalid index leaves
         * p's cursor unchanged. Both callers have already set playlist to p.
         */
        private void mergeActivePlaylist(Playlist p) {
			if (audioService != null && p != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					if (! servicePlaylist.matches(playlist)) {
						if (! servicePlaylist.isSamePlaylist(p)) {
							// A service playing an unrelated playlist is left alone: nothing is
							// pushed to it.
							return;
						}
						int index = servicePlaylist.getCurrentIndex();
						boolean isCurrent = (index != -1 && AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()));
						if (! isCurrent) {
							// Get what we think the active track is, use it if it's in the new p.
							AudioItem playingItem = audioService.getCurrentItem();
							if (playingItem != null) {
								index = p.indexOf(playingItem);
								if (index == -1) {
									index = p.indexOfUri(playingItem.uri);
								}
							}
							else {
								index = -1;
							}
						}
						if (p.isValidIndex(index)) {
							p.setCurrentIndex(index);
						}
					}
					// Carry the service's player state over to the new playlist.
					p.playerState = audioService.getState();
				}
				// Sync the service to the new shared playlist.
				audioService.setPlaylist(p);
				audioService.startPosition = 0;
			}
        }
	}
	/**
	 * Runs in the background over every item of the activity's playlist, reconciling each tracked
	 * cache record with the file on disk and, when the player is bound, with what is playing. It
	 * returns whether any record changed, and onPostExecute then redraws the list. The activity
	 * field must be set before execute, and cancelling stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio573135 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canUseFileCache = CacheSettings.isEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int aCount = activity.playlist.size();
					for (int i = 0; (i < aCount) && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean nowPlayingItem = item.isSameAs(nowPlaying);
							if (activity.audioCacheService.isItemTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// A cached file counts only when caching is enabled, the record
								// names a non-empty file, and that file exists under the service's
								// cache path.
								boolean fileExists = (canUseFileCache
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								// A record marked downloaded whose file has gone is unmarked; a
								// record in state DOWNLOADED without the flag gains the flag if
								// the file exists and drops to NONE otherwise.
								if (cacheItem.downloaded) {
									if (! fileExists) {
										activity.audioCacheService.setItemDownloaded(path, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheState.NONE);
									}
									refresh = true;
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only for cacheable, non-live tracks.
								if (networkAvailable && state == CacheState.QUEUED) {
									if (item.isCacheable() && ! item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFileDefault(item.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (! playingCurrentPlaylist || ! nowPlayingItem) {
										activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The now-playing item gets STREAMING, PLAYING or PAUSED from the live
							// service; this runs whether or not the item was tracked before.
							if (playingCurrentPlaylist && nowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
									}
									refresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else {
					int aCount = activity.playlist.size();
					for (int i = 0; (i < aCount) && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.isItemTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								boolean fileExists = (canUseFileCache
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								if (cacheItem.downloaded) {
									if (! fileExists) {
										activity.audioCacheService.setItemDownloaded(path, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			Boolean result = new Boolean(refresh);
			return result;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the list, even if it found changes.
			if (! isCancelled() && ((Boolean) result)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Dispatches the transport buttons. Play pushes the playlist and plays its current index, or
	 * index 0 when there is no playlist. Previous and next go to the service when it is playing
	 * this playlist, and otherwise just move the local cursor and redraw. Shuffle toggles between
	 * its two modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int trackNumber = 0;
					if (playlist != null) {
						trackNumber = playlist.getCurrentIndex();
					}
					intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}
	/**
	 * Negative positions, such as a tap on a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The group id encodes the action and the item id encodes the row position, and
	 * onContextItemSelected reads both back. The ringtone entry appears only on devices with
	 * telephony, and track info only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Inflates the control bar, wires the buttons, and sets up the list, which must exist before
	 * refreshAdapter or playTrackAt can run. Saved state is then restored and the AutoPlayTrack
	 * extra read. Finally a playlist is chosen: a saved one loaded through the manager, one built
	 * straight from resources, or, while the manager is already loading, just the flags and
	 * spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573135_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate returns the inflated layout; if it gives null the stub is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameResId(this);
		}
		boolean showTrackManually = false;
		// A restored track-info dialog or pending fetch forces a fresh playlist, since maxAge is
		// set to 0 further down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackManually = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackManually = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once so the line is not blank before the service
				// connects.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When no load is running the activity starts one; otherwise it waits for that load's
		// broadcast instead of starting a second.
		if (! Audio573135_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573135_track_types, R.array.Audio573135_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 60 × 60 × 1000 gives 3,600,000 ms in an hour, and × 24 gives 86,400,000 ms for
				// the default maximum age.
				long oneHour = (long)(60 * 60 * 1000);
				long oneDay = 24 * oneHour;
				long maxAge = oneDay;
				if (showTrackManually || showingTrackInfo) {
					maxAge = 0;
				}
				// Load the saved playlist, accepting it only if it is younger than maxAge.
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown straight away.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio573135/playlist_1013161_841869_573135";
				pe = pe.addTracks(this,
					R.array.Audio573135_track_files,
					R.array.Audio573135_track_titles,
					R.array.Audio573135_track_descriptions,
					R.array.Audio573135_track_types);
				pe.source = Playlist.PlaylistUpdateMode.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshAdapter();
			}
		}
		else {
			// Only a fresh start recomputes the flags; after recreation the saved values already
			// hold them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573135_track_types, R.array.Audio573135_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already under way gets its spinner back.
			if (Audio573135_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 tells applyThemeColors to derive colors from the toolbar theme.
		int preferredColor = -1;
		applyThemeColors(preferredColor);
	}
	/**
	 * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. On
	 * return the permission is re-checked: if granted and both pending fields are set, the flow
	 * moves on to the storage step, otherwise the request is dropped. super is called for every
	 * code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
						requestRingtonePermission(pendingRequestCode, pendingRequestPosition);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Stops any metadata fetch so it cannot post into a destroyed activity, and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Set when the system keeps state across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Handles the toolbar menu. Shuffle items leave consumed false, so super also sees them after
	 * the mode changes, and the repeat items act only when a playlist exists. Share prefers the
	 * service's now-playing text and remote URI when it is prepared, falls back to the local
	 * current item, and finally to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null) {
						// The no_track placeholder is not shared as a title.
						if (title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildNowPlayingText(currentItem);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent stopIntent = new Intent(action, null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
		}
		if (! consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes, so the radio groups
	 * open showing the current choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				switch (getPlaylistMode()) {
					case SEQUENTIAL: itemId = R.id.shuffle_mode_off; break;
					case SHUFFLE: itemId = R.id.shuffle_mode_on; break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				switch (getRepeatMode()) {
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: itemId = R.id.repeat_mode_off; break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The item id carries the row position and the group id the action. Groups 1 to 3 go straight
	 * to the storage-permission step when settings are writable and through the write-settings
	 * step first otherwise. Handled groups return true, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int itemType = item.getGroupId();
			switch (itemType) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						AudioItem selectedItem = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String text = buildNowPlayingText(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Opens progress dialog 3, whose onPrepareDialog starts the fetch for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.trackType.isLiveStream();
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Download, then play: a PLAY intent for this position, carrying the playlist id,
				// the manager prefix and the title, is wrapped in a PendingIntent together with a
				// second PendingIntent that reloads the saved playlist. The cache service fires
				// them when the download ends; if it is not bound, the request goes to it as a
				// DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isCacheable() && ! selectedItem.trackType.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// PendingIntentIds.next(), since PendingIntents that differ only
								// in extras and share a request code would be treated as the same
								// one.
								int serviceRequestId = PendingIntentIds.next();
								Playlist currentPlaylist = playlist;
								String title = selectedItem.title;
								Intent serviceIntent = new Intent("com.selratia.alisan.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", position);
								serviceIntent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX", Audio573135_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()) {
									serviceIntent.putExtra("com.selratia.alisan.extra.TITLE", title);
								}
								Intent actionIntent = Audio573135_PlaylistManager.createLoadIntent(this, "Audio573135_playlist.json");
								PendingIntent loadIntent = PendingIntent.getService(this, PendingIntentIds.next(), actionIntent, 0);
								serviceIntent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT", loadIntent);
								PendingIntent autoPlayIntent = PendingIntent.getService(this, serviceRequestId, serviceIntent, 0);
								if (autoPlayIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
									}
									else {
										Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
										intent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Download only, for cacheable non-live tracks, either directly or through a
				// DOWNLOAD intent when the cache service is not bound.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFileDefault(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancel works only while the cache service is bound.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								String action = audioService.getPauseAction();
								Intent intent = new Intent(action, null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								String action = audioService.getStopAction();
								Intent intent = new Intent(action, null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// For the playing row this seeks to 0 and clears the saved progress; for any other
				// row only the saved progress is cleared, and then only when the cache service is
				// bound.
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getTrackKey(position), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackKey(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, directly or through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.selratia.alisan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.alisan.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Keeps share always visible when shareShown is set. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested earlier is applied now that the item can be
	 * found; otherwise it is removed and its reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Codes 1 to 3 are those passed to requestPermissions by the ringtone flow; on a grant the
	 * stored row position is used. The pending fields are cleared after every outcome, including a
	 * denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields, and each optional section, with its heading
	 * and divider, is hidden when its value is null or empty. Dialog 3 starts the fetch for
	 * pendingItem and keeps the task in pendingTask so it can be cancelled.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					View headingView;
					TextView valueView;
					tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String s = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							s = trackInfoTitle;
						}
						else {
							s = getString(R.string.track_has_no_title);
						}
						tv.setText(s);
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					valueView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					valueView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					valueView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					valueView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					valueView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(trackInfoDescription);
							valueView.setVisibility(View.VISIBLE);
							// Restore text pane scroll position if necessary.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; scrolling before layout would have no content height
								// to move through.
								scrollView.post(new Runnable(){
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				AudioItem item = pendingItem;
				if (item != null) {
					final String[] paths = new String[1];
					// Live streams are queried over the network unless the URL equals lastBadUrl,
					// in which case an empty result is shown at once.
					if (item.trackType.isLiveStream()) {
						if (isNotLastBadUrl(item.uri)) {
							pendingItem = item;
							final Audio573135MetadataListener callback = new Audio573135MetadataListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							pendingTask = task;
							paths[0] = item.uri;
							task.execute(paths);
						}
						else {
							showTrackInfo(item, LoadResult.empty());
						}
					}
					else {
						pendingItem = item;
						final Audio573135TrackInfoCallback callback = new Audio573135TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask = task;
							try {
								String path = item.uri;
								String dir = playlist != null ? playlist.folder : null;
								// Assets are opened relative to the playlist folder, so folder
								// music and file a.mp3 open music/a.mp3.
								if (dir != null && ! "".equals(dir)) {
									path = dir + "/" + path;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio573135ShowEmptyInfo(this, item));
								}
							}
						}
						else {
							CacheFetchTask task = new CacheFetchTask(callback);
							pendingTask = task;
							paths[0] = item.uri;
							task.execute(paths);
						}
					}
				}
				else if (handler != null) {
					// With no pending item, for example after restore, the handler clears the
					// progress dialog and shows the failure toast.
					handler.post(new Audio573135InfoErrorRunnable(this));
				}
				break;
		}
	}
	/**
	 * Reloads the content ad after a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Dialog 2 inflates trackInfoView and keeps it in a field so onPrepareDialog and
	 * onSaveInstanceState can reach its views, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
	 * dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;	
					}
				})
				.create();
				break;
			}
			case 3: {
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				result = pd;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	/**
	 * Asks the manager to load the saved JSON playlist and to accept it only if it is no older
	 * than maxAge milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.selratia.alisan.Audio573135.PlaylistManager.action.LOAD", null,
			this, Audio573135_PlaylistManager.class);
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", "Audio573135_playlist.json");
		intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the player unless a bind is already bound or pending and binds the cache service. It
	 * then registers the three receivers on the LocalBroadcastManager, so they hear only
	 * in-process broadcasts, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			final String ACTION = "com.selratia.alisan.audio.action.START";
			Intent intent = new Intent(ACTION, null, this, AudioService.class);
			intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			// bindService reports whether the bind was accepted, so the flag is true before
			// onServiceConnected runs, and onStop unbinds on that basis.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
			final String nowPlayingTextChanged = "com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(nowPlayingTextChanged);
			final String positionChanged = "com.selratia.alisan.broadcast.POSITION_CHANGED";
			filter.addAction(positionChanged);
			final String trackChanged = "com.selratia.alisan.broadcast.TRACK_CHANGED";
			filter.addAction(trackChanged);
			final String serviceError = "com.selratia.alisan.broadcast.ERROR";
			filter.addAction(serviceError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
			final String actionError = "com.selratia.alisan.SetRingtoneService.ERROR";
			filter.addAction(actionError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			final String playlistNotLoaded = "com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(playlistNotLoaded);
			final String ACTION_PLAYLIST_SAVED = "com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(ACTION_PLAYLIST_SAVED);
			final String ACTION_PLAYLIST_EXPANDED = "com.selratia.alisan.Audio573135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			final String ACTION_ERROR = "com.selratia.alisan.Audio573135.PlaylistManager.broadcast.ERROR";
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshControls();
	}
	/**
	 * Mirrors onStart: it saves an expandable playlist unless a save is already running, cancels
	 * the cache task, unbinds both services, and unregisters all three receivers. Cached views are
	 * dropped so the next refresh finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();
		if (playlistExpandable) {
			if (! Audio573135_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * On return from the background an expandable playlist is refreshed according to the manager's
	 * last status: re-expanded if it was EXPANDED, reloaded with the one-day limit if it was
	 * SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio573135_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long oneHour = (long)(60 * 60 * 1000);
				long oneDay = 24 * oneHour;
				long maxAge = oneDay;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}
	/**
	 * -1 derives the active color from the toolbar theme's background, while any other value is
	 * used as is. The inactive color is then derived from that background and the active color.
	 * Transport buttons, title and times take the active color; shuffle and repeat start inactive
	 * until their indicators are updated.
	 */
	private void applyThemeColors(final int preferredColor) {
		if (preferredColor == -1) {
			int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveBackgroundColor(this, theme));
			}
		}
		else {
			activeColor = preferredColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveBackgroundColor(this, theme), activeColor);
		}
		ImageView controlImage = findViewById(R.id.play);
		if (controlImage != null) {
			controlImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = findViewById(R.id.pause);
		if (controlImage != null) {
			controlImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		controlImage = findViewById(R.id.prev);
		if (controlImage != null) {
			controlImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = findViewById(R.id.next);
		if (controlImage != null) {
			controlImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = findViewById(R.id.indicator_shuffle);
		if (controlImage != null) {
			controlImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = findViewById(R.id.indicator_repeat);
		if (controlImage != null) {
			controlImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	/**
	 * A swatch of -1 means no swatch, so only the colors are reapplied; the text color is passed
	 * on, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	/**
	 * The keys match those read in onCreate. The dialog's scroll position is captured only while
	 * it is showing, so a dialog that was closed saves no position.
	 */
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Restoration happens in onCreate; only the default behaviour runs here.
	 */
	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
