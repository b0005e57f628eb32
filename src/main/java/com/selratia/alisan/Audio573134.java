/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar, and drives playback by
 * sending intents to AudioService, which is bound in onStart and unbound in onStop. The playlist
 * is either built from resource arrays or loaded, expanded and saved by
 * Audio573134_PlaylistManager, whose local broadcasts replace it and pass it to the service
 * through mergePlaylist. Service broadcasts update the controls only while the service plays the
 * displayed playlist. A per-track context menu shows track info (progress dialog 3, then info
 * dialog 2), sets sounds after permission checks, shares, and manages cached copies through
 * AudioCacheService. Shuffle and repeat modes persist in private preferences.
 */
package com.selratia.alisan;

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
import com.selratia.alisan.Playlist.AdvanceReason;
import com.selratia.alisan.Playlist.PlaylistExpander;
import com.selratia.alisan.Playlist.PlaylistUpdateMode;
import com.selratia.alisan.Playlist.RepeatMode;
import com.selratia.alisan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio573134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterListener {

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio573134_activity_title); } 

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; } 

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isToolbarEnabled() { return true; } 

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

    private static boolean featureEnabled = true; 
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves the app name resource; the share paths use it to build the
     * fallback "listening to" text with the app's name.
     */
    int appNameResId = -1;

	/**
	 * Obtained in onCreate. All three receivers register and unregister through it, so they hear
	 * only broadcasts sent through the local manager inside this app.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * -1 means no parked request. pendingRequestCode holds the menu type 1 to 3, and
     * pendingTrackIndex the track position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the toast
	 * already on screen instead of queuing another one.
	 */
	private Toast toast = null;
	
	/**
	 * The refresh action in the options menu. It is null before the menu exists and when
	 * onCreateOptionsMenu removed the refresh item; in both cases showRefreshAction only records a
	 * request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenActionReady records a spinner request made before the menu existed, and
	 * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays in
	 * the menu. Both survive recreation through the saved instance state.
	 */
	private boolean startProgressWhenActionReady, needRefreshAction;
	/**
	 * True while the info dialog (id 2) should be visible. Its OK and cancel handlers clear it,
	 * and onCreate treats a restored true value as a reason to reload the playlist with a zero max
	 * age.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It may be a different object from, or a different list than,
	 * the one AudioService plays; isSamePlaylist comparisons decide which one the controls
	 * reflect.
	 */
	private Playlist playlist;
	private CacheBinding cacheSession;
	private TextView totalTimeText, trackTitleText;
	private ImageButton playButton, pauseButton;
	/**
	 * The trackInfo fields hold what the info dialog displays. applyTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation so dialog 2 can be rebuilt without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched for the progress dialog. Non-null means a fetch is
	 * pending; it is parcelled into the saved state so a recreated activity knows it is resuming.
	 */
	AudioItem gettingTrackInfo;
    /**
     * The last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title area may be overwritten or cleared.
     */
    private String statusText;

    /**
     * applyTrackInfo does not touch these; applyToolbarTheme replaces both. highlightColor tints
     * active controls, and inactiveColor tints shuffle and repeat while their mode is off.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;
    /**
     * playlistIsExpandable selects the manager-driven load path and makes onStop and onRestart
     * save or reload the playlist. When autoPlayFirstTrack is true, the next service connection or
     * adapter refresh plays track 0. retainingInstance is set while a non-configuration instance
     * is handed over, and onPause clears it.
     */
    private boolean playlistIsExpandable, autoPlayFirstTrack, retainingInstance;

    /**
     * serviceBinding is raised before bindService, and serviceBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets the field to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Taken from the binder's weak reference on connection and set to null in onDestroy. Every use
	 * checks for null because the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
	 * again.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio573134.CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu and options-menu entries appear and whether their
     * handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	/**
	 * refreshControls and resetSeekBar look it up again, and onStop sets it to null so the next
	 * start finds the current view.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private View trackInfoView;
    /**
     * Flipped by each timeBlinker tick, which alternates the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it can touch views and dialogs.
	 */
	private final Handler mainHandler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * The display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either when the service connects or when refreshPlaylistAdapter runs with a
     * bound service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * The running metadata fetch, kept so that the progress dialog's cancel handler and onDestroy
	 * can cancel it.
	 */
	CancellableTask trackInfoTask;
	/**
	 * A stream URL that is skipped for metadata fetches: onPrepareDialog shows an empty result for
	 * it instead of fetching. It is saved to and restored from the instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * The file name the playlist manager loads from, saves to and expands into.
	 */
	private final static String FILE_TRACK_CACHE_JSON = "Audio573134_playlist.json";

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	public final void onItemClick(int i)
	{
		if (i < 0) { return; }
		
		playTrack(i);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int i)
	{
	    if (playlist == null || !playlist.isValidIndex(i)) { return; }
	    
	    AudioItem ai = playlist.getItem(i);
	    if (ai != null)
	    {
	        menu.setHeaderTitle(ai.title);
	        menu.add(6, i, 0, R.string.audio_context_menu_track_info);
	    }
	    else
	    {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    
	    if (ringtoneMenuEnabled && hasPhone())
	    {
	        menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
	    }
	    
	    if (notificationMenuEnabled) { menu.add(2, i, 0, R.string.audio_context_menu_notification_sound); }
	    if (alarmMenuEnabled) { menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound); }
	    if (shareMenuEnabled) { menu.add(4, i, 0, R.string.audio_context_menu_share); }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the system's write settings screen
        if (requestCode == 50)
        {
            // Back from the system write-settings screen, which was started with code 50. Only a
            // request that is still parked is replayed, and requestSetAsSound then goes on to
            // check the storage permission. If access is still denied, the parked request is
            // dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onClick(View v)
	{
		if (v == null) { return; }
		int id = v.getId();
		
		if (id == R.id.play)
		{
			if (audioService == null) { return; }

			// The service is given the displayed playlist first, so the TRACK_INDEX extra refers
			// to a position in this list; with no playlist the index sent is 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			
			// An explicit intent for the service's own class; startService delivers it to the
			// service even though the activity is already bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
        	startService(intent);

        	getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null) { return; }

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        	startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null) { return; }

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	startService(intent);
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, the service itself moves to the previous track.
			// Otherwise only the displayed playlist's cursor moves and the list is redrawn;
			// nothing starts playing.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	        	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
	        // Shuffle toggles between its two modes; setShuffleMode persists the choice and shows
	        // the toast text.
	        ShuffleMode shuffleMode = getShuffleMode();
	        if (shuffleMode == ShuffleMode.SEQUENTIAL)
	        {
	        	setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        }
	        else
	        {
	        	setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        }
		}
		else if (id == R.id.indicator_repeat)
		{
	        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
	        RepeatMode repeatMode = getRepeatMode();
	        switch (repeatMode)
	        {
	        case OFF:
	        	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        	break;
	        case ONE_TRACK:
	        	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        	break;
	        case ALL_TRACKS:
	        	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        	break;
	        default:
	        	break;
	        }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		if (i == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 6:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null)
				{
					// Remembering the item before showDialog(3) lets onPrepareDialog start the
					// fetch for it.
					audioItem.trackType.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		case 1:
			// Sound groups 1 to 3 either go straight to the storage check or first ask for
			// write-settings access; both paths park the type and the position.
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(1, i);
				}
				else
				{
					requestWriteSettingsPermission(1, i);
				}
			}
			return true;
		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(2, i);
				}
				else
				{
					requestWriteSettingsPermission(2, i);
				}
			}
			return true;
		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAsSound(3, i);
				}
				else
				{
					requestWriteSettingsPermission(3, i);
				}
			}
			return true;
		case 4:
		{
			// Share builds the text from the chosen track, not from what the service is playing,
			// and sends it as plain text with ACTION_SEND.
			if (!shareMenuEnabled) { return true; }

			Intent sendIntent = null;

			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(i);
				if (ai != null)
				{
					String nowPlayingText = buildNowPlayingText(ai);
					if (nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
					}

					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (sendIntent != null)
			{
				startActivity(sendIntent);
			}
			return true;
		}
		case 11:
		{
			// Download then play, for cacheable tracks that are not live streams. The play intent
			// names this track, this playlist's id and the manager prefix, and carries a second
			// PendingIntent that reloads the playlist file, so the service can rebuild the list
			// when the download finishes.
			if (playlist == null) { return true; }

			AudioItem selected = playlist.getItem(i);
			if (selected == null || !selected.isCacheable() || selected.trackType.isLiveStream()) { return true; }

			// Each PendingIntent gets a fresh request code from PendingIntentIds, so the system
			// treats the play intent and the load intent as distinct and does not hand back an
			// earlier one with old extras.
			int requestId = PendingIntentIds.next();
			Playlist list = playlist;
			String selectedTitle = selected.title;
			Intent intent = new Intent("com.selratia.alisan.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", i);
			intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
			if (list != null)
			{
				intent.putExtra("com.selratia.alisan.extra.PLAYLIST_ID", list.id);
			}

			intent.putExtra("com.selratia.alisan.extra.PLAYLIST_MANAGER_PREFIX", Audio573134_PlaylistManager.getActionPrefix());
			if (selectedTitle != null && !selectedTitle.isEmpty())
			{
				intent.putExtra("com.selratia.alisan.extra.TITLE", selectedTitle);
			}

			Intent load = Audio573134_PlaylistManager.createLoadIntent(this, FILE_TRACK_CACHE_JSON);
			intent.putExtra("com.selratia.alisan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), load, 0));

			PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
			if (pendingIntent == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}

			// With the cache service bound, the download is requested directly. Otherwise a
			// DOWNLOAD intent starts the service with the same URI, the autoplay flag and the play
			// PendingIntent.
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(selected.uri, false, true, pendingIntent);
			}
			else
			{
				Intent downloadIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selected.uri);
				downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(downloadIntent);
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 12:
		{
			// Download only: the same eligibility as group 11, with autoplay false and no play
			// intent.
			if (playlist == null) { return true; }

			AudioItem selected = playlist.getItem(i);
			if (selected == null || !selected.isCacheable() || selected.trackType.isLiveStream()) { return true; }

			if (audioCacheService != null)
			{
				audioCacheService.downloadFileDefault(selected.uri);
				return true;
			}

			Intent cacheIntent = new Intent("com.selratia.alisan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selected.uri);
			cacheIntent.putExtra("com.selratia.alisan.extra.AUTOPLAY", false);
			startService(cacheIntent);
			return true;
		}
		case 13:
		{
			// Cancelling needs a bound cache service; without one the request is dropped.
			if (playlist == null || audioCacheService == null) { return true; }

			AudioItem selected = playlist.getItem(i);
			if (selected != null)
			{
				audioCacheService.cancelDownload(selected.uri);
			}
			return true;
		}
		// Groups 14 and 15 both simply play the chosen track.
		case 14:
		case 15:
		{
			playTrack(i);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 16:
		{
			// Pause and stop act only when the chosen track is the current track of the list the
			// service is playing, so choosing them on another row does nothing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 17:
		{
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 18:
		{
			// Rewind. For the playing track the service seeks to 0; for any track, the cache
			// service's stored progress for that track key is reset to 0. The list is redrawn only
			// when one of these happened.
			boolean clearCache = false;
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getTrackKey(i), 0);
					}
					clearCache = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getTrackKey(i), 0);
					clearCache = true;
				}

				if (clearCache)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19:
		{
			// Deletes the cached copy: the call goes to the bound cache service, or a DELETE
			// intent is sent when the service is not bound.
			if (playlist == null) { return true; }

			AudioItem selected = playlist.getItem(i);
			if (selected == null) { return true; }

			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(selected.uri);
				return true;
			}

			Intent cacheIntent = new Intent("com.selratia.alisan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.selratia.alisan.extra.FROM_URI", selected.uri);
			startService(cacheIntent);
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573134_activity_title);
		
		// The controls live in a ViewStub that is inflated here; if inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
	        stub.setLayoutResource(R.layout.music_controls);
	        // With View.NO_ID the inflated root keeps the id from its own layout.
	        stub.setInflatedId(View.NO_ID);
	        View songControls = stub.inflate();
	        if (songControls == null)
	        {
	        	stub.setVisibility(View.GONE);
	        }
		}
		
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility; the other buttons only need a listener.
		if (playButton == null) { playButton = findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		
		if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
	    recyclerView = findViewById(R.id.recycler);
    	// A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
    	// change, which happens on every redraw triggered by a broadcast.
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	if (appNameResId == -1)
    	{
            appNameResId = AppUtils.getAppNameResId(this);
    	}
    	
		boolean resuming;
        // resuming becomes true when the info dialog was showing or a fetch was pending, and it
        // later makes the playlist load ignore the saved file's age.
        if (savedInstanceState != null)
        {
            resuming = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resuming;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
            	resuming = true;
         	}
            
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is pushed back into the title view, so the controls show it
			// before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	resuming = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
        	// Only the AutoPlayTrack extra is kept; that track plays once the service is bound.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirstTrack = false;
        
        // If the manager is already loading, for example across a rotation, this activity waits
        // for its broadcast instead of starting another load.
        boolean loading = Audio573134_PlaylistManager.isLoading(this);
    	if (!loading)
    	{
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio573134_track_types, R.array.Audio573134_track_files);
    	    if (playlistIsExpandable)
        	{
	            needRefreshAction = true;
	
	            // One day, 24 * 60 * 60 * 1000 = 86,400,000 ms, is the normal max age passed with
	            // the load; while info display is being resumed it drops to 0.
	            long age = 24 * 60 * 60 * 1000;
	            if (showingTrackInfo || resuming)
	            {
	            	age = 0;
	            }
	            
	            // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	            // makes the receiver call expandPlaylist.
	            refreshPlaylist(age);
        	}
	        else
	        {
	            // Playlists that are not expandable are built synchronously from the four resource
	            // arrays with the persisted shuffle and repeat modes, and are shown at once.
	            PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio573134/playlist_1013161_841869_573134";
	            expander = expander.addTracks(this, R.array.Audio573134_track_files, R.array.Audio573134_track_titles, R.array.Audio573134_track_descriptions, R.array.Audio573134_track_types);
	            expander.source = PlaylistUpdateMode.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
	            expander.ownerClassName = this.getClass().getName();
	            Playlist defaultPlaylist = expander.build();
	            playlist = defaultPlaylist;
	            refreshPlaylistAdapter();
	        }
    	}
    	else
    	{
    		// With no saved state the expandable flags are recomputed; after recreation they were
    		// already restored from the bundle.
    		if (savedInstanceState == null)
    		{
	    		playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio573134_track_types, R.array.Audio573134_track_files);
	    		needRefreshAction = playlistIsExpandable;
    		}
    		
    		// A running expansion shows the refresh spinner, or defers it until the menu exists.
    		boolean expanding = Audio573134_PlaylistManager.isExpanding(this);
            if (expanding)
            {
        		showRefreshAction();
            }
    	}

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
        
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
        
        // -1 asks applyToolbarTheme to derive the highlight colour from the toolbar theme;
        // onToolbarSwatchReady may later call it again with a real colour.
        applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
	        LinearLayout layout = findViewById(R.id.music_controls);
	        if (layout != null)
	        {
	        	layout.setBackgroundColor(controlsBackgroundColor);
	        }
		}
		
    	applyToolbarTheme(foregroundColor);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    if (id == 2)
	    {
	    	LayoutInflater inflater = LayoutInflater.from(this);
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	    	builder.setTitle(R.string.track_info_dialog_title);
	    	builder.setView(trackInfoView);

	    	// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
	    	// dialog.
	    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
	            	showingTrackInfo = false;
				}
    		});

	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
	            	showingTrackInfo = false;
				}
    		});

	    	return builder.create();
	    }
	    else if (id != 3)
	    {
		    return super.onCreateDialog(id);
	    }

	    ProgressDialog dialog = new ProgressDialog(this);
	    dialog.setMessage(getString(R.string.getting_track_info));
	    dialog.setIndeterminate(true);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
	            // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
	            // showDialog(3) builds a new one. With no task running, the cancel does nothing
	            // more.
	            if (trackInfoTask != null)
	            {
	                trackInfoTask.cancel(true);
	                trackInfoTask = null;
	            	gettingTrackInfo = null;
    	        	removeDialog(3);
	            }
			}
		});
	    
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null)
		        {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) { showRefreshAction(); }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
		}
    	gettingTrackInfo = null;
		
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
	    int menuItemId = mi.getItemId();
	    boolean handled = true;

	    switch (menuItemId)
	    {
	        case R.id.stop:
	            if (audioService != null)
	            {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            break;

	        case R.id.repeat_mode_all:
	            if (playlist != null)
	            {
	            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            }
	            else
	            {
	            	handled = false;
	            }
	            break;

	        case R.id.repeat_mode_off:
	            if (playlist != null)
	            {
	            	setRepeatMode(RepeatMode.OFF, null);
	            }
	            else
	            {
	            	handled = false;
	            }
	            break;

	        case R.id.repeat_mode_single:
	            if (playlist != null)
	            {
	            	setRepeatMode(RepeatMode.ONE_TRACK, null);
	            }
	            else
	            {
	            	handled = false;
	            }
	            break;

	        case R.id.shuffle_mode_off:
	        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
	            break;

	        case R.id.shuffle_mode_on:
	        	setShuffleMode(ShuffleMode.SHUFFLE, null);
	            handled = false;
	            break;

	        case R.id.refresh:
                // Refresh first stores the scroll position and the current track so the rebuilt
                // list can scroll back, then asks the manager to expand the playlist again.
                savePlaybackState();
                
	        	expandPlaylist();

	        	getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
	            break;

	        case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;

	        case R.id.share:
	        {
	            // The share text prefers what the prepared service reports as now playing, with a
	            // remote track's URI appended. Without a prepared service it uses the displayed
	            // playlist's current item, and the app name is the last fallback.
	            String textToShare = "";
	            if (audioService != null && audioService.isPrepared())
	            {
	                String nowPlayingText = audioService.getNowPlayingText();
	                if (nowPlayingText != null && nowPlayingText.length() > 0)
	                {
	                    // A now-playing text equal to the no_track string means nothing is
	                    // playing, so it is not shared.
	                    if (!nowPlayingText.equals(getString(R.string.no_track)))
	                    {
	                        textToShare = getString(R.string.listening_to, nowPlayingText);
	                    }
	                }

	                AudioItem selectedItem = audioService.getCurrentItem();
	                if (selectedItem != null && selectedItem.isRemote())
	                {
	                	if (textToShare.length() > 0)
	                	{
	                		textToShare += " ";
	                	}
	                	
	                    textToShare += selectedItem.uri;
	                }
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1)
	            {
	            	AudioItem audioItem = playlist.getCurrentItem();
	                textToShare = buildNowPlayingText(audioItem);
	            }
	            
	            if (textToShare.length() == 0)
	            {
	                textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
	            }
	            
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
	            startActivity(sendIntent);
	        	break;
	        }
	        default:
	            handled = false;
	    	break;
	    }

	    if (!handled)
	    {
			boolean result = super.onOptionsItemSelected(mi);
			if (result)
			{
				return true;
			}
			return false;
	    }
	    
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMgrItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMgrItem != null)
		{
			SubMenu shuffleModeMenu = shuffleMgrItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMgrItem = menu.findItem(R.id.repeat_mode);
		if (repeatMgrItem != null)
		{
			SubMenu repeatModeMenu = repeatMgrItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatItem = repeatModeMenu.findItem(resId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		
		return  super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    boolean granted;
		// Request codes 1 to 3 are the menu types that requestSetAsSound passed to
		// requestPermissions. pendingTrackIndex holds the track position, not a sound type. Alarm
		// (3) maps to setAsSound type 4, the value soundTypeName expects.
		switch (requestCode)
		{
		case 1:
	        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
	        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
	        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

        // The parked request is cleared whatever the code, even after an unrelated request went to
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo)
			{
			    if (trackInfoView != null)
			    {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or absent title shows the track_has_no_title text; the title
						// row is never hidden.
						String text = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text = trackInfoTitle;
						}
				        titleText.setText(text);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream statistics and
					// description) shows its heading, divider and text only when its value is
					// non-empty, and hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null)
						{
					        artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}
			        
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null)
						{
					        albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null)
						{
					        yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null)
						{
					        shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
						if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
						if (descText != null)
						{
					        descText.setText(trackInfoDescription);
					        descText.setVisibility(View.VISIBLE);
					        
			                // The saved scroll offset is applied in a posted runnable so that it
			                // runs after the dialog has been laid out, not during this prepare
			                // call.
			                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			                if (scrollView != null) {
			                	scrollView.post(new Runnable() {
			                	    @Override
			                	    public void run() { 
			                	    	scrollView.scrollTo(0, trackInfoScrollY);
			                	    }
			                	});
			                }
						}
					}
					else
					{
						if (descHeading != null) { descHeading.setVisibility(View.GONE); }
						if (descLine != null) { descLine.setVisibility(View.GONE); }
						if (descText != null) { descText.setVisibility(View.GONE); }
					}
			    }
			}
		}
		else if (id == 3)
		{
			// Live streams fetch metadata from the stream URL, asset tracks read it through an
			// asset file descriptor, and all other tracks go through CacheFetchTask with the URI.
			// Each started task is kept in trackInfoTask so that cancelling the dialog, or
			// onDestroy, can stop it.
			final AudioItem trackInfo = gettingTrackInfo;
	    	if (trackInfo != null)
	    	{
				if (trackInfo.trackType.isLiveStream()) // Live (Shoutcast) stream
				{
		            // A stream whose URL equals lastBadUrl is not fetched again and gets the
		            // empty result straight away.
		            if (isNotLastBadUrl(trackInfo.uri))
		            {
				    	gettingTrackInfo = trackInfo;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, trackInfo));
						trackInfoTask = task;
				    	task.execute(trackInfo.uri);
				    	return;
		            }

	    	    	showTrackInfo(trackInfo, LoadResult.empty());
				    return;
				}

    	    	gettingTrackInfo = trackInfo;
    	    	TrackInfoListener callback = new TrackInfoReceiver(this, trackInfo);

	    		if (trackInfo.isAsset())
	    		{
					AssetMetadataTask task = new AssetMetadataTask(callback);
    				trackInfoTask = task;

        			try
        			{
    					String file = trackInfo.uri;
    					// Asset tracks may sit under the playlist's folder, for example folder
    					// "music" and file "a.mp3" open "music/a.mp3". A null or empty folder
    					// leaves the name as is, as does a playlist still loading after a restore.
    					String folderName = playlist != null ? playlist.folder : null;
    					if (folderName != null && !"".equals(folderName))
    					{
    						file = folderName + "/" + file;
    					}
    			    	AssetFileDescriptor fd = getAssets().openFd(file);
    			        task.execute(fd);
    			        return;
    		    	}
    		    	catch (IOException e)
    		    	{
    		    		// If the asset cannot be opened, no task starts and TrackInfoFallback is
    		    		// posted to the main thread with the track.
    		    		e.printStackTrace();
    		    		trackInfoTask = null;
    		    		gettingTrackInfo = null;
    		    		if (mainHandler != null)
    		    		{
    		    			mainHandler.post(new TrackInfoFallback(this, trackInfo));
    		    		}
    		    		return;
    				}
	    		}

				CacheFetchTask task = new CacheFetchTask(callback);
				trackInfoTask = task;
    			task.execute(trackInfo.uri);
	    	}
	        else if (mainHandler != null)
	        {
				// With no item to fetch, close the progress dialog with the failure toast once this
				// prepare call has returned.
				mainHandler.post(new TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Can be called from any thread. The fields are cleared at once, but the dialog swap is posted
	 * to the main handler: the progress dialog is removed before the info dialog is filled and
	 * shown scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					applyTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/** Forgets the finished fetch task, as showTrackInfo does. */
	void stopTrackInfoLoad()
	{
		trackInfoTask = null;
	}

	/** New info opens scrolled to the top. */
	void applyTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Forgets the item whose info is now shown, as showTrackInfo does. */
	void prepareTrackInfoDialog()
	{
		gettingTrackInfo = null;
	}

	/**
	 * An empty result, either null or the shared LoadResult.empty() instance compared by identity,
	 * shows only the track title and blanks the stream section. Otherwise any song title goes
	 * under the track title after a blank line, so "Radio" and "Song" give "Radio", an empty line,
	 * then "Song". The stream section lists status, current and unique listeners, peak, maximum
	 * and bitrate, one per line.
	 */
	private void applyTrackInfo(AudioItem trackInfo, LoadResult info)
	{
		if (info == null || info == LoadResult.empty())
		{
			trackInfoTitle = trackInfo.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String lineSep = System.getProperty("line.separator");
			
			trackInfoTitle = info.getSongTitle().length() > 0 ? trackInfo.title + lineSep + lineSep + info.getSongTitle() : trackInfo.title;
			
			String text;
			// A non-zero status is shown as online, and zero as offline.
			text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
			text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
			text += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
			text += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
			text += getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = text;
		}

		// Artist, album and year are always cleared here, so those sections stay hidden; the
		// description comes from the track item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfo.description;
	}

    /**
     * True for a non-null value that differs from lastBadUrl. null is never new.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }
    
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }

    /**
    * Received broadcast notifications.
    */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.alisan.SetRingtoneService.RINGTONE_SET".equals(action)) { }
            else if ("com.selratia.alisan.SetRingtoneService.ERROR".equals(action)) { }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays the displayed playlist, so updates for
     * another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
	    {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) { return; }
	        
            if ("com.selratia.alisan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.selratia.alisan.extra.STATE");
                intent.getIntExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateName);
		        switch (state)
		        {
		            // Preparing shows the service's now-playing text, the pause button, and a
		            // zeroed seek bar and time.
		            case Preparing:
		                if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
		                updatePlayPauseButtons(true);
		                hideCurrentTimeBlink();
		                if (seekBar != null) { seekBar.setProgress(0); }
		                setCurrentTimeText("0:00");
		                break;

		            // Playing re-reads duration and position through refreshControls, which
		            // restarts the one-second seek-bar updater.
		            case Playing:
		                refreshControls();
		                updatePlayPauseButtons(true);
		                hideCurrentTimeBlink();
		                break;

		            // Paused starts blinking the current time. Stopped zeroes the bar and clears
		            // the title, unless the title already says no_track.
		            case Paused:
		                updatePlayPauseButtons(false);
		                showCurrentTimeBlink();
		                break;

		            case Stopped:
		                resetSeekBar();
		            	updatePlayPauseButtons(false);
		                hideCurrentTimeBlink();
		                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		                {
		                	setTrackTitle("");
		                }
		                break;

		            default:
		            	break;
		        }

                // The list is redrawn after any state change, so the row indicators follow the
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.selratia.alisan.broadcast.POSITION_CHANGED".equals(action))
            {
	    		if (seekBar != null)
	    		{
		    		int position = intent.getIntExtra("com.selratia.alisan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	    		}
            }
            else if ("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and a title is still shown blanks the title instead.
                String text = intent.getStringExtra("com.selratia.alisan.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                	text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                	text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.selratia.alisan.broadcast.TRACK_CHANGED".equals(action)) { }
            else if ("com.selratia.alisan.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a null message leaves it alone.
                String message = intent.getStringExtra("com.selratia.alisan.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the displayed one, keep
     * the current shuffle and repeat modes, and are merged into the service. A playlist that was
     * not loaded triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingNewList is decided before the displayed playlist is replaced. It is true
                // when the service has no playlist or plays the old displayed one, and false when
                // there is no service or it plays another list.
                boolean playingNewList = true;
		        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
		        {
		            playingNewList = false;
		        }

                // without these, the new playlist won't have repeat/shuffle modes properly set
                RepeatMode existingRepeatMode = getRepeatMode();
                ShuffleMode existingShuffleMode = getShuffleMode();
                
                Playlist defaultPlaylist = Audio573134_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null)
                {
	                playlist = defaultPlaylist;
		            playlist.repeatMode = existingRepeatMode;
		            playlist.shuffleMode = existingShuffleMode;
		            mergePlaylist(playlist);

		            refreshPlaylistAdapter();
		            updateModeIndicators();
		            
	                // A loaded playlist is saved back right away. The expanded case below is not
	                // saved here, because expandPlaylist already asked the manager to save after
	                // expanding.
	                savePlaylist();
	
	                if (playingNewList)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.startPosition = 0;
	                }
	                
	                refreshControls();
	                // If the service was paused on this list, the time starts blinking again after
	                // the controls are rebuilt.
	                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused)
		    	    {
		                showCurrentTimeBlink();
		    	    }
                }
            }
            else if ("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { expandPlaylist(); }
            else if ("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingNewList = true;
		        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
		        {
		            playingNewList = false;
		        }

                // without these, the new playlist won't have repeat/shuffle modes properly set
                RepeatMode existingRepeatMode = getRepeatMode();
                ShuffleMode existingShuffleMode = getShuffleMode();
                
                Playlist defaultPlaylist = Audio573134_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null)
                {
	                playlist = defaultPlaylist;
		            playlist.repeatMode = existingRepeatMode;
		            playlist.shuffleMode = existingShuffleMode;
		            mergePlaylist(playlist);

		            refreshPlaylistAdapter();
		            updateModeIndicators();
	
	                if (playingNewList)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.startPosition = 0;
	                }
                }

    			// The spinner stops whether or not the manager supplied a playlist.
    			hideRefreshAction();
            }
            else if ("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
            else if ("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.ERROR".equals(action))
            {
        		String statusStr = intent.getStringExtra("com.selratia.alisan.PlaylistManager.extra.STATUS");
        		if (statusStr != null)
        		{
            		// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
            		// changes the screen.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
            		switch (status)
        			{
        				case ERROR_EXPANDING:
                			hideRefreshAction();
        					break;
        				case ERROR_LOADING:
        					break;
        				case ERROR_SAVING:
        					break;
        				default:
        					break;
        			}
        		}
            }
        }
    }

    /**
     * For each track, reconciles the cache service's records with the files on disk and with what
     * the service is playing, and redraws the list when anything changed. The activity field must
     * be set before execute, because doInBackground reads the activity's playlist and services
     * from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio573134 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
    	{
			Boolean updated = (Boolean)result;
    		// A cancelled task never redraws, even if it had already changed records.
    		if (!isCancelled() && updated)
    		{
        		if (activity.recyclerView != null)
        		{
        			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        			if (adapter != null) { adapter.notifyDataSetChanged(); }
        		}
    		}
    	}

		@Override
		protected final Object doInBackground(Object[] args)
		{
        	boolean updated = false;
        	
			// Work happens only with a playlist and a bound cache service; otherwise the result is
			// false.
			Playlist list = activity.playlist;
	    	if (list != null && activity.audioCacheService != null)
	    	{
	            boolean cachingEnabled = CacheSettings.isEnabled();
	            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	            
	            if (activity.audioService != null)
	            {
	                Playlist current = activity.audioService.getPlaylist();
	                boolean found = activity.playlist.isSamePlaylist(current);
	                // When the service plays another list, AudioItem.empty() is used as the
	                // selection, so no track here matches as selected.
	                AudioItem selected = found ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                
	                int count = activity.playlist.size();
	    			for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    	    		AudioItem song = activity.playlist.getItem(i);
	    				if (song == null) { continue; }
            			
	    				String file = song.uri;
	    				boolean isSelected = song.isSameAs(selected);
	    				
	    				if (activity.audioCacheService.isItemTracked(file))
	    				{
                            CacheItem item = activity.audioCacheService.getCacheItem(file);
	    					// A record marked downloaded whose file is gone, or any downloaded
	    					// record while caching is disabled, is marked not downloaded.
	    					if (item.downloaded)
	    					{
	        		    		if (!(cachingEnabled && activity.isCachedFile(item.fileName)))
	            				{
		    						activity.audioCacheService.setItemDownloaded(file, false);
		    						updated = true;
	            				}
	    					}
	    					else if (item.state == CacheState.DOWNLOADED)
	    					{
	        		    		if (cachingEnabled && activity.isCachedFile(item.fileName))
	            				{
	            					activity.audioCacheService.setItemDownloaded(file, true);
	            				}
	    						else
	    						{
	    							activity.audioCacheService.setItemStatus(file, CacheState.NONE);
	    						}

		    					updated = true;
	    					}
	    					
		    				// By the record's state: queued tracks that are cacheable and not
		    				// streams start downloading when auto-download is on, and tracks shown
		    				// as playing or streaming that are not the service's current track are
		    				// set to STOPPED.
		    				CacheState state = item.state;
		    				if (autoDownload && state == CacheState.QUEUED)
		    				{
            					if (song.isCacheable() && !song.trackType.isLiveStream())
            					{
            						activity.audioCacheService.downloadFileDefault(song.uri);
            					}
            				}
	    					else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
	    					{
	    						if (!found || !isSelected)
	    	    				{
	    							activity.audioCacheService.setItemStatus(file, CacheState.STOPPED);
	    							updated = true;
	    	    				}
	    					}
	    				}
	    				
	    				// The service's current track gets STREAMING, PLAYING or PAUSED from the
	    				// service; in any other player state its record is left as it is.
	    				if (found && isSelected)
	    				{
	    					CacheState cs;
	    					if (activity.audioService.isPlaying())
	    					{
	    						cs = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
	    					}
	    					else if (activity.audioService.isPaused())
	    					{
	    						cs = CacheState.PAUSED;
	    					}
	    					else
	    					{
	    						continue;
	    					}
	    					
							activity.audioCacheService.setItemStatus(file, cs);
    						updated = true;
	    				}
	    			}
	            }
	            else
	            {
	                // Without the audio service only the file checks run: downloaded records
	                // without a file lose the flag, and DOWNLOADED records either gain the flag or
	                // fall back to NONE.
	                int count = activity.playlist.size();
	    			for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    	    		AudioItem song = activity.playlist.getItem(i);
	    				if (song == null) { continue; }
            			
	    				String file = song.uri;
	    				if (activity.audioCacheService.isItemTracked(file))
	    				{
                            CacheItem item = activity.audioCacheService.getCacheItem(file);
	    					if (item.downloaded)
	    					{
	        		    		if (cachingEnabled && activity.isCachedFile(item.fileName))
	            				{
	            					continue;
	            				}
	    						activity.audioCacheService.setItemDownloaded(file, false);
	    					}
	    					else
	    					{
	    						if (item.state != CacheState.DOWNLOADED)
	    						{
	    							continue;
	    						}
	        		    		if (cachingEnabled && activity.isCachedFile(item.fileName))
	            				{
	            					activity.audioCacheService.setItemDownloaded(file, true);
	            				}
	    						else
	    						{
	    							activity.audioCacheService.setItemStatus(file, CacheState.NONE);
	    						}
	    					}
	    					updated = true;
	    				}
	    			}
	            }
	    	}
	    	
	    	return new Boolean(updated);
		}
    }

    /**
     * True only with a bound cache service, a non-empty key, and an existing file at the path the
     * cache service maps the key to.
     */
    private boolean isCachedFile(String uriKey)
    {
        return audioCacheService != null && uriKey != null && uriKey.length() > 0 && new File(audioCacheService.getCachedPath(uriKey)).exists();
    }

    /**
    * Binds to the AudioService, then registers receivers for its broadcasts and those of the ringtone and playlist services.
    */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type is re-read on each start, so a preference changed elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
        	// Marked as binding before bindService, so a second onStart before the connection
        	// arrives does not bind twice.
        	serviceBinding = true;
            Intent intent = new Intent("com.selratia.alisan.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.selratia.alisan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null, so repeated starts
        // never register a receiver twice.
        if (audioServiceReceiver == null)
	    {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.alisan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
	    }
        
        if (setRingtoneReceiver == null)
	    {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.alisan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
	    }
        
        if (playlistManagerReceiver == null)
	    {
            IntentFilter filter = new IntentFilter("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.alisan.Audio573134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
	    }

	    // Before the service connects this shows the idle state; the connection callback refreshes
	    // the controls again.
	    refreshControls();
    }
    
    /**
    * Unregisters broadcast receivers and unbinds from the AudioService.
    */
    @Override
    protected void onStop()
    {
	    super.onStop();
	    hideCurrentTimeBlink();
	
	    // Expandable playlists are saved on stop unless the manager is already saving.
	    if (playlistIsExpandable && !Audio573134_PlaylistManager.isSaving(this))
	    {
	        savePlaylist();
	    }

	    if (cacheSyncTask != null)
		{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

	    if (serviceBound || serviceBinding)
	    {
		    unbindService(audioServiceConnection);
		    serviceBound = false;
            serviceBinding = false;
	    }
	    if (cacheServiceBound)
	    {
		    unbindService(cacheServiceConnection);
		    cacheServiceBound = false;
	    }
        
        if (audioServiceReceiver != null)
	    {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
	    }
	    
        if (setRingtoneReceiver != null)
	    {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
	    }
	    
        if (playlistManagerReceiver != null)
	    {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
	    }
	    
	    // Dropping these view references makes the next lookups fetch fresh views.
	    trackTitleText = null;
		seekBar = null;

		hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio573134_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
	            long age = 24 * 60 * 60 * 1000;
	            refreshPlaylist(age);
			}
		}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	if (gettingTrackInfo != null) { savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo); }
    	savedInstanceState.putString("LastBad7Html", lastBadUrl);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
        // The scroll offset is read from the dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
		{
	        View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollview != null)
			{
	        	trackInfoScrollY = scrollview.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() { }

	/**
	 * A device reporting no phone type has no telephony. An absent TelephonyManager counts as
	 * having one, so the ringtone entry is still offered.
	 */
	private boolean hasPhone()
	{
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    /**
     * From API 23, changing system sounds needs the special write-settings access granted on a
     * settings screen; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
        	return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * Parks the type and position, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult answers. The negative button,
     * any other button and cancelling all clear the parked request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
    	pendingRequestCode = type;
    	pendingTrackIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // showConfirmDialog gives this listener to both buttons, so the button is told
                // apart by which.
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selratia.alisan"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Records the first fully visible row (0 when there is none), the playlist's player state name
     * and its current index in this activity's private preferences; refreshPlaylistAdapter scrolls
     * back to listIndex. commit writes synchronously.
     */
    private void savePlaybackState()
    {
	    if (layoutManager == null) { return; }
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) { position = 0; }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }

        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) { return; }

        ed.putInt("listIndex", position);

        if (playlist != null)
        {
        	ed.putString("playerState", playlist.playerState.name());
        	ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        ed.commit();
    }

    /**
     * Parks the request, then needs the storage permission. Without it, either a rationale dialog
     * asks first or the permission is requested directly, with the menu type 1 to 3 as request
     * code so onRequestPermissionsResult can pick the sound type. With it, the type is mapped at
     * once, for example 3 to RingtoneManager.TYPE_ALARM, and the parked request is cleared.
     */
    private void requestSetAsSound(final int type, final int position)
    {
    	pendingRequestCode = type;
    	pendingTrackIndex = position;

    	int permResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permResult != PackageManager.PERMISSION_GRANTED)
        {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        	{
		        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		                switch (which)
		                {
		                    case DialogInterface.BUTTON_NEGATIVE:
		                        pendingRequestCode = -1;
		                        pendingTrackIndex = -1;
		                        break;
		                    case DialogInterface.BUTTON_POSITIVE:
		                    	// pendingRequestCode still holds the menu type here, because only
		                    	// the negative and cancel paths clear it.
		                    	ActivityCompat.requestPermissions(Audio573134.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
		                        break;
		                    default:
		                        pendingRequestCode = -1;
		                        pendingTrackIndex = -1;
		                        break;
		                }
		            }
		        };
		
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		        {
		            @Override
		            public void onCancel(DialogInterface dialog)
		            {
		                pendingRequestCode = -1;
		                pendingTrackIndex = -1;
		            }
		        };
		
		        String message = getString(R.string.file_save_permission_request);
		        showConfirmDialog(message, okListener, cancelListener);
		        return;
        	}

        	ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        	return;
        }

    	switch (type)
    	{
        case 1:
        	setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        	break;
        case 2:
        	setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case 3:
        	setAsSound(position, RingtoneManager.TYPE_ALARM);
        	break;
        default:
        	break;
    	}
    	
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }
    
    /**
     * On connection the service reference comes from the binder's weak reference, and the
     * displayed and playing playlists are reconciled. A non-empty service list that is the same
     * playlist replaces the displayed object, so the list shows the service's current position. An
     * empty or absent service list receives the displayed one, and a different list is left
     * playing. Then a requested autoplay track, or track 0, starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshControls();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused)
    	    {
                showCurrentTimeBlink();
    	    }
            
	        if (playlist != null && audioService != null)
	        {
	    		Playlist current = audioService.getPlaylist();
	    		if (current != null && current.size() != 0)
	    		{
	    			if (playlist.isSamePlaylist(current))
	    			{
	    				// From here on the list and the service share one Playlist object.
	    				playlist = current;
	    				audioService.startPosition = 0;
	    				audioService.setAutoPlay(false);
	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    				if (adapter != null) { adapter.setPlaylist(current); }
	    			}
	    		}
	    		else
	    		{
	    			audioService.setPlaylist(playlist);
	    			audioService.startPosition = 0;
	    			audioService.setAutoPlay(false);
	    		}
	    		
                // Reached only with both a playlist and a service present; the autoplay request is
                // consumed here and cleared so it fires once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
	        }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once connected, the cache service is pointed at the shared data file, and this
            // activity's own cache data file is preloaded.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
	        cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio573134_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
	        cacheServiceBound = false;
	        cacheSession = null;
        }
    };

	/**
	 * Builds "audio_event", which is "Audio" in lower case plus "_event".
	 */
	private static String getAnalyticsEventName()
	{
		String activityCategory = "Audio".toLowerCase();
		String label = activityCategory + "_event";
		return (label);
	}
	
	/**
	 * Title first, then artist, album and year in parentheses joined by ", ", skipping empty
	 * parts, then the URI for remote items. Title "Song", album "Best" and year "Y" give "Song
	 * (Best, Y)". With no title the URI alone is used. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem ai)
	{
		String nowPlayingText = "";
        if (ai != null)
        {
        	String mainTitle = ai.title;
            if (mainTitle != null && mainTitle.length() > 0)
            {
            	nowPlayingText = mainTitle;

            	String artistInfo = ai.artist;
            	String albumInfo = ai.album;
            	String yearInfo = ai.year;
            	boolean hasArtistInfo = (artistInfo != null && artistInfo.length() > 0);
            	boolean hasAlbumInfo = (albumInfo != null && albumInfo.length() > 0);
            	boolean hasYearInfo = (yearInfo != null && yearInfo.length() > 0);
            	
            	if (hasArtistInfo || hasAlbumInfo || hasYearInfo)
            	{
                	nowPlayingText += " (";

                	if (hasArtistInfo)
                	{
            			nowPlayingText += artistInfo;
            			if (hasAlbumInfo)
                    	{
            				nowPlayingText += ", " + albumInfo;
                    	}
            			if (hasYearInfo)
                    	{
            				nowPlayingText += ", " + yearInfo;
                    	}
                	}
                	else if (hasAlbumInfo)
                	{
                		nowPlayingText += albumInfo;
            			if (hasYearInfo)
                    	{
            				nowPlayingText += ", " + yearInfo;
                    	}
                	}
                	else if (hasYearInfo)
                	{
                		nowPlayingText += yearInfo;
                	}
                	
                	nowPlayingText += ")";
            	}
            	
            	if (ai.isRemote())
            	{
            		if (nowPlayingText.length() > 0)
            		{
            			nowPlayingText += " ";
            		}
            		nowPlayingText += ai.uri;
            	}
            }
            else
            {
            	String title = ai.uri;
                if (title != null && title.length() > 0)
                {
                	nowPlayingText = ai.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        
        return nowPlayingText;
	}
	
    private SharedPreferences getPrefs()
    {
    	// Shared by both modes, and separate from the activity-private preferences that
    	// savePlaybackState uses.
    	SharedPreferences prefs = this.getSharedPreferences("com.selratia.alisan.AudioActivity", Context.MODE_PRIVATE);
    	return prefs;
    }

    /**
     * The stored name wins and defaults to OFF; the playlist and then the service are consulted
     * only when no preferences object is available.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null)
        {
	        mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
            	mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
            	mode = audioService.getRepeatMode();
            }
            else
            {
            	mode = RepeatMode.OFF;
            }
        }

        return (mode);
    }

    /**
     * Resolved in the same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null)
        {
	        mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
            	mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
            	mode = audioService.getShuffleMode();
            }
            else
            {
            	mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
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
        
        return (getString(resId));
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a device with telephony. Each failure shows a toast. On success the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    {
		String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state))
        {
        	String typeName = soundTypeName(type);
        	String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

    	if (playlist == null)
    	{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}

    	AudioItem item = null;
    	if (playlist.isValidIndex(position)) { item = playlist.getItem(position); }
    	if (item != null)
    	{
        	if (item.trackType.isLiveStream())
        	{
            	String typeName = soundTypeName(type);
            	String message = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        		return;
        	}

            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
            {
            	// devices without telephony can't use ringtones
            	Toast.makeText(Audio573134.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            	return;
            }
            
            Intent intent = new Intent(Audio573134.this, SetRingtoneService.class);
            intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.selratia.alisan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.selratia.alisan.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
    	}
    	else
    	{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * One click listener serves both the OK and cancel buttons; back or an outside touch goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    	builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    /**
     * Hands newPlaylist to the service while keeping its place. Callers have already set the
     * playlist field to newPlaylist. When the service's list does not match it, newPlaylist must
     * be the same playlist or nothing is handed over. The service's current track is then found in
     * newPlaylist, by its old index if that still holds the same item, else by item, else by URI,
     * and becomes current if valid. The player state is copied in either case.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
    	if (audioService == null || newPlaylist == null) { return; }

    	Playlist current = audioService.getPlaylist();
    	if (current != null)
    	{
	    	Playlist.prepare();

	    	if (!current.matches(playlist))
	    	{
    			if (!current.isSamePlaylist(newPlaylist)) { return; }
	    		
	    		int selected = current.getCurrentIndex();
	    		// An index of -1, or one whose item differs from the service's current item, means
	    		// the old index cannot be used.
	    		if (selected == -1 || !AudioItem.areSame(current.getItem(selected), audioService.getCurrentItem()))
	    		{
		    		AudioItem track = audioService.getCurrentItem();
		    		if (track != null)
		    		{
			    		selected = newPlaylist.indexOf(track);
			    		if (selected == -1)
			    		{
			    			selected = newPlaylist.indexOfUri(track.uri);
			    		}
		    		}
		    		else
		    		{
		    			selected = -1;
		    		}
	    		}
	    		
		    	if (newPlaylist.isValidIndex(selected))
		    	{
		    		newPlaylist.setCurrentIndex(selected);
		    	}
	    	}

			newPlaylist.playerState = audioService.getState();
    	}

    	audioService.setPlaylist(newPlaylist);
    	audioService.startPosition = 0;
    }

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved row. With a bound service, a pending autoplay track plays only if the service is
	 * stopped, or paused on another list; the request is consumed either way.
	 */
	private void refreshPlaylistAdapter()
    {
		if (recyclerView == null) { return; }
		
    	if (recyclerView.getAdapter() == null)
    	{
    		PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573134);
    		recyclerView.setAdapter(adapter);
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    		{
        		adapter.setPlaylist(playlist);
    		}
    	}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	int listIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null)
        	{
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
        
        if (playlist != null && audioService != null)
        {
    		if (autoPlayTrack >= 0)
    		{
    	        boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
    	        
        		if (audioService.isStopped() || (audioService.isPaused() && !currentList))
        		{
                    playTrack(autoPlayTrack);
        		}
                
                autoPlayTrack = -1;
    		}
    		else
            {
    			// Without a pending request the method stops here, leaving autoPlayFirstTrack
    			// false.
    			if (!autoPlayFirstTrack) { return; }

    	        boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                
    		    // if this isn't the current playlist and we were playing, restart it with the new playlist
        		if (audioService.isStopped() || (audioService.isPaused() && !currentList))
        		{
	                playTrack(0);
        		}
            }

            autoPlayFirstTrack = false;
        }
    }

	/**
	 * Updates the seek bar and time from the service, then schedules itself again in 1000 ms only
	 * while playing, so it stops by itself after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null) { return; }
	    	
			int progress = audioService.getCurrentPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				String timeString = TimeFormatter.format(progress);
				setCurrentTimeText(timeString);
			}
			else
			{
				seekBar.setProgress(progress);
				String timeString = "0:00";
				setCurrentTimeText(timeString);
			}

			boolean isPlaying = audioService.isPlaying();
	    	if (isPlaying)
	    	{
		    	int SEEKBAR_REFRESH_RATE = 1000;
	    		seekBar.postDelayed(seekBarUpdater, SEEKBAR_REFRESH_RATE);
	    	}
		}
	};

	/**
	 * False without a service or a displayed playlist; otherwise, whether the service's playlist
	 * is the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService == null || playlist == null) { return false; }
		
		Playlist current = audioService.getPlaylist();
		return playlist.isSamePlaylist(current);
	}

    /**
     * Exactly one of play and pause is visible: pause shows only when playback has started and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean started)
    {
    	boolean displayPause = started && isPlayingCurrentPlaylist();
		
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null)
        {
	        if (displayPause)
	        {
	        	playButton.setVisibility(View.GONE);
	        }
	        else
	        {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        
        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null)
        {
	        if (displayPause)
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }

	/**
	 * Sets highlightColor from the argument or, when it is -1, from the foreground colour that
	 * matches the toolbar theme's background. inactiveColor is derived from that background and
	 * the highlight, or equals the highlight when there is no theme. The transport controls and
	 * time texts get the highlight; shuffle and repeat get the inactive colour.
	 */
	private void applyToolbarTheme(int highlight)
	{
        if (highlight == -1)
        {
			int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0)
        	{
        		highlight = ThemeAttributes.resolveBackgroundColor(this, toolbarTheme);
    			highlight = ThemeAttributes.getForegroundColor(highlight);
        		highlightColor = highlight;
        	}
        }
        else
        {
            highlightColor = highlight;
        }

    	inactiveColor = highlightColor;

		int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0)
    	{
    		int background = ThemeAttributes.resolveBackgroundColor(this, toolbarTheme);
    		inactiveColor = ThemeAttributes.getInactiveColor(background, highlightColor);
    	}
    	
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
        {
        	playImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
        	pauseImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
        {
        	titleTextView.setTextColor(highlightColor);
        }
        
        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null)
        {
        	timeTextView.setTextColor(highlightColor);
        }
        
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
        {
        	prevImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
        {
        	nextImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        
        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null)
        {
        	timeTotalTextView.setTextColor(highlightColor);
        }
	}

    /**
     * Re-tints both indicators from the persisted modes.
     */
    private void updateModeIndicators()
    {
    	updateShuffleIndicator(getShuffleMode());
    	updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and uses the highlight tint; SEQUENTIAL and any other
     * mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
	        int filter;
	        switch (mode)
	        {
	        case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filter = inactiveColor;
                break;
	        case SHUFFLE:
            	filter = highlightColor;
            	break;
	        default:
	            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            	return;
	        }
	        
        	shuffleIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
     * and unmatched modes get the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
	        int filter;
	        switch (mode)
	        {
	        case OFF:
	        {
	        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	filter = inactiveColor;
	        	break;
	        }
	        case ONE_TRACK:
	        {
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	filter = highlightColor;
            	break;
	        }
	        case ALL_TRACKS:
	        {
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
            	filter = highlightColor;
            	break;
	        }
	        default:
	        {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            	return;
	        }
	        }

        	repeatIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

    private void showRefreshAction()
    {
		// Replaces the refresh icon with the progress layout as its action view.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		}
		else
		{
			// the menu isn't created yet; show the progress once it is
			startProgressWhenActionReady = true;
		}
    }

    /**
     * Restores the icon and withdraws any deferred spinner request.
     */
    private void hideRefreshAction()
    {
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
    	
		startProgressWhenActionReady = false;
    }
	
    /**
     * The playlist is published through the manager's static holder before the SAVE intent starts
     * the service, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selratia.alisan.Audio573134.PlaylistManager.action.SAVE", null, this, Audio573134_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", FILE_TRACK_CACHE_JSON);

        Audio573134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the transport bar from the service. When the service is absent or plays another
     * list, everything shows idle with no_track. Otherwise the bar's maximum becomes the duration,
     * the title is filled if none is shown yet, position and total time are set with -1 shown as
     * 0:00, and the updater starts if playing.
     */
    private void refreshControls()
    {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) { return; }
		
    	if (audioService == null || !isPlayingCurrentPlaylist())
    	{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
	        updatePlayPauseButtons(false);
	        setCurrentTimeText("0:00");
	        setTotalTimeText("0:00");
	        setTrackTitle(getString(R.string.no_track));
	        hideCurrentTimeBlink();
    		
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null) { adapter.notifyDataSetChanged(); }
    		
    		return;
    	}

		seekBar.setEnabled(true);
		
		boolean isPrepared = audioService.isPrepared();
		if (isPrepared)
		{
			seekBar.setMax(audioService.getDuration());
		
			if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}
			
	    	int progress = audioService.getCurrentPosition();
	    	if (progress != -1)
			{
				seekBar.setProgress(progress);
				String timeString = TimeFormatter.format(progress);
    			setCurrentTimeText(timeString);
			}
			else
			{
			    seekBar.setProgress(0);
				String timeString = "0:00";
    			setCurrentTimeText(timeString);
			}
	    	
	    	int totalDuration = audioService.getDuration();
	    	String totalTimeString = "0:00";
	    	if (totalDuration != -1)
		    {
	    		totalTimeString = TimeFormatter.format(totalDuration);
		    }
	    	
	    	setTotalTimeText(totalTimeString);
			
	    	boolean isPlaying = audioService.isPlaying();
	    	if (isPlaying)
	    	{
	    		int SEEKBAR_REFRESH_RATE = 1000;
	    		seekBar.postDelayed(seekBarUpdater, SEEKBAR_REFRESH_RATE);
	    	}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener is set on each refresh. User drags seek the service only when it plays
		// this list, but the time text follows the drag in every case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
		        {
					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}
					
					String timeString = TimeFormatter.format(progress);
					setCurrentTimeText(timeString);
		        }
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) { }

			@Override
			public void onStopTrackingTouch(SeekBar bar) { }
		});
		updatePlayPauseButtons(audioService.isPlaying());
    }

    private void showToast(String message)
    {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
	    	{
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}

			if (toast != null)
		    {
		        toast.setText(message);
		    	toast.show();
		    }
		}
    }

    private void setCurrentTimeText(String text)
    {
    	// The view is looked up once and cached; if it is absent, the text is skipped.
    	if (currentTimeText == null) { currentTimeText = findViewById(R.id.time_current); }
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
    }

    private void setTotalTimeText(String text)
    {
    	if (totalTimeText == null) { totalTimeText = findViewById(R.id.time_total); }
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
    }

    private void resetSeekBar()
    {
    	if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
    	if (seekBar != null) { seekBar.setProgress(0);}
    	setCurrentTimeText("0:00");
    }

	/**
	 * statusText is updated even when the title view is absent, so later comparisons still see the
	 * latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleText == null) { trackTitleText = findViewById(R.id.track_title); }
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

    /**
     * Moves the displayed cursor, then needs both an item at that position in the adapter and a
     * bound service. The service gets this playlist and a PLAY intent for the index. If it is not
     * bound yet, the same intent is used to bind, and the controls refresh when the connection
     * arrives.
     */
    private void playTrack(int position)
    {
    	if (playlist != null) { playlist.setCurrentIndex(position); }

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;
		
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.alisan.extra.TRACK_INDEX", position);
            startService(intent);

    	    // Clearing the cached view makes refreshControls treat the title as unset and fill it
    	    // from the service.
    	    trackTitleText = null;
			if (!serviceBound)
			{ 
	        	serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshControls();
		}
    }

	/**
	 * Applies the mode to the service and the displayed playlist, re-tints the indicator, persists
	 * the name under REPEAT_MODE, and shows the message if there is one.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
    {
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }
		
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
        }
        
        if (message != null && message.length() > 0) { showToast(message); }
    }

	/**
	 * Shuffles the displayed playlist when SHUFFLE is chosen. The service's list is shuffled
	 * separately only when there is no displayed list or its order differs from the displayed one.
	 * The mode goes to both lists, and the name is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
    {
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
	        if (mode == ShuffleMode.SHUFFLE) { playlist.shuffle(); }
		}

        Playlist current = null;
        if (audioService != null) { current = audioService.getPlaylist(); }
		if (current != null)
		{
			current.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !current.hasSameOrder(playlist)) { current.shuffle(); }
			}
		}
		
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
	        }
        }
        
        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * Seeds the manager with a playlist built only from this path and the current modes, then asks
     * it to expand the four resource arrays into the playlist file and save afterwards. The
     * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selratia.alisan.Audio573134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573134_PlaylistManager.class);
		
        PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio573134/playlist_1013161_841869_573134";
        expander.source = PlaylistUpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        Playlist expanded = expander.build();
        Audio573134_PlaylistManager.setCurrentPlaylist(expanded);

        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573134_track_files);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573134_track_titles);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573134_track_descriptions);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573134_track_types);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", FILE_TRACK_CACHE_JSON);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * Asks the manager to load the playlist file, passing the max age in milliseconds; the reply
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.selratia.alisan.Audio573134.PlaylistManager.action.LOAD", null, this, Audio573134_PlaylistManager.class);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.FILENAME", FILE_TRACK_CACHE_JSON);
        intent.putExtra("com.selratia.alisan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        
        startService(intent);
    }

    private void showCurrentTimeBlink()
    {
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
    }
    
    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void hideCurrentTimeBlink()
    {
    	if (timeBlinker != null && currentTimeText != null)
    	{
    		timeBlinker.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Each tick sets the time view's visibility from timeBlinkVisible and then flips it, so
     * successive ticks alternate between visible and invisible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
       @Override
       public void run()
       {
           if (currentTimeText != null)
           {
               int visibility;
               if (timeBlinkVisible)
               {
                   visibility = View.VISIBLE;
               }
               else
               {
                   visibility = View.INVISIBLE;
               }
               
               currentTimeText.setVisibility(visibility);
               
               timeBlinkVisible = !timeBlinkVisible;
           }
       }
    });
}
