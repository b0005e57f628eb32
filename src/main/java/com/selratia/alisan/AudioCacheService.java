/*
 * Android service that tracks cached audio downloads, keyed by source URI, for the cache file
 * currently selected. It hands the actual work to other services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write map files, and AudioCacheUpdater records
 * downloads made under another cache file. Their results come back as local broadcasts, which four
 * inner receivers turn into map updates and this service's own broadcasts. The receivers, the
 * public methods and the callbacks share the current map, a static registry of maps by file name,
 * a set of pending download keys and a counter of active downloads. When that counter drops to
 * zero the service saves if anything changed and leaves the foreground.
 */
package com.selratia.alisan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess, unused")
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Intent extra keys shared with the worker services. The receivers below look extras up by
     * these exact strings, so the values must match what those services read and write.
     */
    private static final String EXTRA_OVERWRITE = "com.selratia.alisan.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.selratia.alisan.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILENAME = "com.selratia.alisan.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selratia.alisan.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FILE = "com.selratia.alisan.extra.FILE";
    private static final String EXTRA_STATUS = "com.selratia.alisan.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.selratia.alisan.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.selratia.alisan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selratia.alisan.extra.TO_PATH";
    private static final String EXTRA_KEY = "com.selratia.alisan.extra.KEY";
    private static final String EXTRA_PATH = "com.selratia.alisan.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.selratia.alisan.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.selratia.alisan.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_MERGE_AND_DELETE = "com.selratia.alisan.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TIMESTAMP = "com.selratia.alisan.extra.TIMESTAMP";

    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted but do
     * nothing.
     */
    private static final String ACTION_START = "com.selratia.alisan.AudioCache.action.START";
    private static final String ACTION_SAVE = "com.selratia.alisan.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD = "com.selratia.alisan.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.selratia.alisan.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.selratia.alisan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.selratia.alisan.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends. Every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = "com.selratia.alisan.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.selratia.alisan.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DOWNLOADED = "com.selratia.alisan.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.selratia.alisan.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.selratia.alisan.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = "com.selratia.alisan.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.selratia.alisan.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = "com.selratia.alisan.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.selratia.alisan.AudioCache.broadcast.CANCELLED";

    /**
     * Used both for the channel created in onCreate on API 26 and later, and for the notification
     * builder, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Registry of cache maps keyed by cache file name, shared by every instance of the service. It
     * stays null until the first registerMap call, which is why getRegisteredMap checks for null
     * before reading it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Name of the file whose plain load is in flight. loadCache will not start a second load for
     * the same name, and the loader receiver ignores non-merge results for any other name. It goes
     * back to "" when the load finishes, is cancelled or fails.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight. startSave skips a second save of the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, so
     * registerMap("a", null) drops "a" from the registry.
     */
    public static void registerMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(cacheFileName, cacheMap);
                } else {
                    audioCacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also before any map has been registered.
     */
    public static AudioCacheMap getRegisteredMap(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(cacheFileName);
        }
        return null;
    }

    /**
     * Records a "notfound_<name>" flag in the private "AudioCacheService" preferences, which
     * preloadFile reads to skip that file later. Because apply() writes asynchronously, the flag
     * becomes readable in memory at once but is saved to disk later.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For a cache file named "x.cache" the preference key is "notfound_x.cache".
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader broadcasts into updates to the current map, changes to the pending set
     * and counter, and this service's own broadcasts. An event is used only when it was started
     * under the current cache file or the current map tracks its key. Otherwise the early returns
     * end onReceive for that action.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // downloadFile tags each request with currentFileName, so this is true for downloads
            // started while the same cache file was selected.
            boolean isFileCurrent = (fileName != null && fileName.equals(currentFileName));
            if ("com.selratia.alisan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (!isFileCurrent && !audioCacheMap.isTracked(key)) {
                        return;
                    }
                    String matchedPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Adding the key to pendingDownloads is what lets the later DOWNLOADED,
                    // CANCELLED or ERROR event for this key decrement activeDownloads.
                    audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, matchedPath);
                }
            }
            if ("com.selratia.alisan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isFileCurrent || audioCacheMap.isTracked(key)) {
                        String matchedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        audioCacheMap.setDownloaded(key, true);
                        audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // This PendingIntent is the one downloadFile attached to the request.
                            // It is sent only once the file has been downloaded.
                            PendingIntent pendIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendIntent != null) {
                                try {
                                    pendIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }
                        // Must be worked out before the key is removed from pendingDownloads,
                        // because after the removal isPendingDownload would return false and the
                        // counter would never drop.
                        boolean decreaseCount = (isFileCurrent || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An empty set is dropped to null. addPendingDownload and
                            // isPendingDownload both treat null as empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, matchedPath);
                        if (decreaseCount) {
                            // Example: two downloads start, so activeDownloads is 2. The first
                            // DOWNLOADED brings it to 1 and nothing else happens. The second
                            // brings it to 0, which clamps it, saves the current map if it changed
                            // and removes the foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was started under another cache file, it is handed to
                    // AudioCacheUpdater with that file name, key and path. This happens even if
                    // the current map also tracks the key. Nothing is sent if any of the three
                    // values is empty.
                    if (!isFileCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.selratia.alisan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, so autoplay and
                                // the rest reach the updater. The explicit puts then fix the three
                                // fields the updater needs.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that. The updater's answer comes back through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.selratia.alisan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (!isFileCurrent && !audioCacheMap.isTracked(key)) {
                        return;
                    }
                    // Both values default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.selratia.alisan.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.selratia.alisan.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path == null) {
                        path = "";
                    }
                    if (path != null) {
                        // The path is reduced to its last segment, trying '/' first and then '\\'.
                        // For example "/data/cache/a.mp3" becomes "a.mp3". A path with no
                        // separator stays as it is, and a missing path shows as empty text.
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            path = path.substring(idx + 1);
                        }
                    }
                    // The builder is shared, so each progress event overwrites the text and bar
                    // set by the previous one. Using the same id as startForeground replaces the
                    // foreground notification instead of adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) length, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.selratia.alisan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (!isFileCurrent && !audioCacheMap.isTracked(key)) {
                        return;
                    }
                    audioCacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // Only downloads this service counted, meaning current-file downloads or
                    // pending keys, release the counter. Other events only change the status.
                    if (isFileCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.selratia.alisan.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (!isFileCurrent && !audioCacheMap.isTracked(key)) {
                        return;
                    }
                    audioCacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // When the downloader supplies a message, the error broadcast carries it
                    // together with the key. Without one, broadcastError sends an empty file name
                    // and no message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isFileCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads handed off by FileDownloaderReceiver. It
     * never touches the current map. It only runs autoplay, releases pending keys and the counter,
     * and broadcasts DOWNLOADED.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.alisan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendIntent != null) {
                            try {
                                pendIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a key that is still pending
                    // also decrements activeDownloads.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Updater cancellation and error only release the pending key and the counter. No
            // broadcast of their own goes out.
            if ("com.selratia.alisan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.selratia.alisan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheSaver results. Only the save named in savingFileName is acted on. Each
     * outcome clears that name and then starts any queued load.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.alisan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // This is compared with lastChangeTime in hasUnsavedChanges. Changes made
                    // after the save started still count as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load that was waiting behind the save runs as soon as the save is over,
                    // whether it succeeded, was cancelled or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.selratia.alisan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.selratia.alisan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results in two modes. Merge-and-delete results come from
     * preloadFile and fold another file's map into the current one. Plain results come from
     * loadCache and install the loaded map for the current file.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.alisan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean found_and_merged = false;
                        // The current file is never merged into itself. Nothing happens unless the
                        // registry holds a map for the loaded name, and in that case no LOADED
                        // broadcast is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getRegisteredMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                // The direction matters. The in-memory map is merged into the
                                // loaded one, and the loaded map then becomes current and is
                                // registered under the current file name, so the next save writes
                                // the combined entries.
                                if (cacheMap != audioCacheMap && audioCacheMap != null) {
                                    cacheMap.merge(audioCacheMap);
                                }
                                audioCacheMap = cacheMap;
                                registerMap(currentFileName, audioCacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted asynchronously, and the
                                // result of the delete is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // nothing
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Once its entries are merged, the source file is flagged so
                                // preloadFile skips it, and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(fileName);
                                    }
                                }
                                found_and_merged = true;
                            }
                        }

                        if (found_and_merged) {
                            // Stamping a change time makes hasUnsavedChanges true, so the merged
                            // map is written on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis(); // Snapshot time
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain LOADED is applied only for the current file. setCurrentCache
                        // with load true merges whatever was collected in memory into the loaded
                        // map. A LOADED for any other name leaves loadingFileName as it was.
                        if (fileName.equals(currentFileName)) {
                            setCurrentCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // The merged result counts as unsaved, for the same reason as in the
                            // merge branch.
                            lastChangeTime = System.currentTimeMillis(); // Snapshot time
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // In merge mode a missing file is only remembered, so preloadFile will not ask for it
            // again. In plain mode an error is reported only if the name is the load in flight.
            if ("com.selratia.alisan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.selratia.alisan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // Errors from merge-mode loads are dropped without any broadcast.
            if ("com.selratia.alisan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate and used for progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused for every notification afterwards.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads started by downloadFile and not yet finished. The service stays in the
     * foreground while it is above zero. The receivers decrement it and clamp it at 0.
     */
    private int activeDownloads;

    /**
     * Cache file whose map is audioCacheMap. It is "" until the first setCurrentFile or plain
     * load.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a save to finish. It is "" when nothing is queued.
     */
    private String queuedFileName = "";

    /**
     * Millisecond timestamps. hasUnsavedChanges compares lastChangeTime with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Set when a save starts and copied to lastSavedTime when that save succeeds, so changes made
     * during the save still count as unsaved.
     */
    private long savingStartTime;

    /**
     * Keys of downloads still being counted in activeDownloads. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Because it is a set, adding a key that is already there has no
     * effect.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * A null or empty name, or a repeat of the load already in flight, is ignored. The loader
     * intent carries only the file name, so its result comes back through the plain branch of the
     * loader receiver. A matching queued name is cleared because the load has now started.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Always saves the current map, under whatever name it is given.
     */
    private void saveCache(String fileName) {
        startSave(fileName, audioCacheMap);
    }

    /**
     * The map is registered under the name before the saver starts, so getRegisteredMap(fileName)
     * returns exactly the map being saved. A save of a name already being saved is skipped. A null
     * or empty name, or a null map, does nothing.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerMap(fileName, cacheMap);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFileName = fileName;
                    savingStartTime = System.currentTimeMillis(); // Snapshot time
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the current file only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, audioCacheMap);
        }
    }

    /**
     * With no registered map, a fresh empty map with both listeners is registered and a load is
     * started. With a registered map, the listeners are rebound onto it, and when load is true the
     * in-memory map is merged into it. currentFileName is updated in both cases.
     */
    private void setCurrentCache(String fileName, boolean load) {
        AudioCacheMap cacheMap = getRegisteredMap(fileName);
        if (cacheMap == null) {
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = statusListener;
            registerMap(fileName, audioCacheMap);
            loadCache(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (load && audioCacheMap != null && cacheMap != audioCacheMap) {
                cacheMap.merge(audioCacheMap);
            }
            audioCacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Example: a new service has both times at 0, so this returns false and nothing is saved until
     * a status change stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Only the fixed parts are set here. Callers add the content text and progress per
     * notification on the same shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Given to every map this service uses. It reports a deletion as a DELETED broadcast on
     * success or as an error message naming the path on failure.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map, visible to the package. onCreate attaches statusListener to it and
     * onDestroy sets it to null, which is why the public methods check it for null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional outside listener that receives each status change after it has been broadcast.
     */
    private StatusListener listener;

    /**
     * The callback handed to maps as statusListener. Each call stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true, then broadcasts the change and forwards it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis(); // Snapshot time
            broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Each helper builds a local broadcast with CATEGORY_DEFAULT. LocalBroadcastManager delivers
     * it only to receivers registered in this app's process.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message. Receivers cannot tell from it which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so DOWNLOADED is sent as the string "DOWNLOADED".
     */
    void broadcastStatusChange(String fromPath, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast manager is fetched first because every receiver registers with it. The channel
     * must exist on API 26 and later before any notification uses it. Each receiver is registered
     * at most once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The Empty placeholder is replaced by a real map, so status updates are never written
        // into the shared placeholder.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.Empty) {
            audioCacheMap = new AudioCacheMap(mapListener);
        }
        audioCacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.alisan.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.selratia.alisan.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.selratia.alisan.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.selratia.alisan.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selratia.alisan.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.alisan.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // A fresh registration starts with no save in flight, so earlier results are not
                // matched.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.alisan.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.alisan.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selratia.alisan.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * A missing or empty file name for save or load falls back to currentFileName. Unknown actions
     * fall through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing
        } else if (action.equals(ACTION_SAVE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true and lastChangeTime not newer than lastSavedTime, no
            // save starts. Without the flag the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(from, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }

        // The system will not recreate this service after killing it in order to redeliver a
        // start.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no downloader, saver or loader result can change state
     * while teardown is under way.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save still starts AudioCacheSaver, but its result is no longer received here.
        saveIfChanged();

        // The listeners are detached so a map kept in the static registry no longer calls back
        // into this destroyed instance.
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The name must be non-null. The current file and files already marked not found are skipped.
     * Other files are loaded with merge-and-delete, so their entries are folded into the current
     * map.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Reads the flag written by markNotFound, so a file that was once missing or
                    // already merged is not loaded again.
                    notFound = prefs.getBoolean(PREF_NOT_FOUND + fileName, false);
                }
            }

            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    // The merge flag routes the loader's result to the merge branch of
                    // AudioCacheLoaderReceiver.
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Selecting the same file does nothing. Selecting the first file loads it and merges whatever
     * is in memory. Switching from another file saves the old one and then switches without
     * merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (audioCacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // No change is needed. It's the same file, do nothing.
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                // Registering the outgoing map means a later switch back to that name finds the
                // same map through getRegisteredMap instead of starting a new load.
                registerMap(currentFileName, audioCacheMap);
                saveCache(currentFileName);
            }
            // When audioCacheMap is null, no save happens and the switch goes ahead directly.
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Downloads without overwrite and without autoplay.
     */
    public final boolean downloadFileDefault(String from) {
        return downloadFile(from, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is cached with its file still on disk, or a
     * download was started. Returns false when caching is disabled, the key is null or empty, or
     * there is no map.
     */
    public final boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // don't download while waiting for a download
        if (isPendingDownload(from)) {
            return true;
        }

        // Start the download
        if (audioCacheMap != null && from != null && from.length() > 0) {
            // A cached entry counts as a hit only if its file still exists. Otherwise the code
            // falls through and downloads it again.
            if (!overwrite && audioCacheMap.isCached(from)) {
                String matched = audioCacheMap.getPath(from);
                File file = new File(matched);
                if (file.exists()) { // Verify it still exists... we could be out of sync...
                    audioCacheMap.setStatus(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, matched);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // This check comes after the cache hit, so files that are already cached are still
            // reported while caching is disabled.
            if (!CacheSettings.isEnabled()) {
                return false;
            }

            audioCacheMap.setStatus(from, CacheItem.CacheState.QUEUED);

            // The directory is created before the target path is generated. The result of mkdirs
            // is not checked.
            File dir = new File(audioCacheMap.getDirectory());
            dir.mkdirs();

            String toPath = audioCacheMap.generatePath(from);
            audioCacheMap.setPath(from, toPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, audioCacheMap.getPath(from));
            intent.putExtra("com.selratia.alisan.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // This tag is how FileDownloaderReceiver computes isFileCurrent, and how it routes a
            // download finished under another file to AudioCacheUpdater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            // HTML responses are listed as unacceptable for an audio download.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.selratia.alisan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Update the notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter goes up and the service enters the foreground before the downloader
            // starts. Every path out of the receivers has to decrement it again, or the
            // notification stays.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPendingDownload(from);
            return true;
        }
        return false;
    }

    /**
     * Only a download in the QUEUED or DOWNLOADING state is cancelled. If the downloader then
     * reports CANCELLED, FileDownloaderReceiver releases the counter.
     */
    public final void cancelDownload(String from) {
        if (audioCacheMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.CacheState status = audioCacheMap.getStatus(from);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.selratia.alisan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any cached key while caching is enabled, even when the file is already
     * gone. An existing file is deleted asynchronously, and the map is updated only in the
     * callback. A missing file is marked not downloaded at once.
     */
    public final boolean deleteCachedFile(final String key) {
        if (audioCacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled()
                && audioCacheMap.isCached(key)) {
            final String path = audioCacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                audioCacheMap.setDownloaded(key, false);
                                audioCacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset right away without a broadcast.
                audioCacheMap.setDownloaded(key, false);
                audioCacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy the map is null, so CacheItem.empty() is returned instead.
     */
    public final CacheItem getCacheItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCachedPath(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(key);
        }
        return "";
    }

    /**
     * This and the two setters below pass straight through to the current map, and do nothing
     * after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(uri, status);
        }
    }

}
