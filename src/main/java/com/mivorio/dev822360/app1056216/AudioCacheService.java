/*
 * Keeps an in-memory map of audio cache entries for one current cache file and starts downloads
 * into it through FileDownloader, while the AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services read, write and update cache files by name. Commands arrive as
 * intents in onStartCommand or as direct calls from bound clients. Results come back as local
 * broadcasts, which four inner receivers turn into status changes and outgoing broadcasts under
 * BROADCAST_PREFIX. The loadingFile and savingFile names allow only one running load and one
 * running save per name, and the queue set plus activeDownloads keep a foreground notification up
 * until the last download ends. lastChangeTime, set on each status change and each load, is
 * compared with lastSaveTime, set when a save succeeds, to decide whether the current map needs
 * writing.
 */
package com.mivorio.dev822360.app1056216;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through the ACTION_ constants, and as a bound service whose
 * public methods act directly on the current map; most public cache methods fall back to a neutral
 * result when the map is null, which only happens after onDestroy.
 */
public class AudioCacheService extends Service implements ActionTask {
    // === caches ===

    // Maps a cache file name to its cache. Safe for multithreaded access.
    private static Map<String, AudioCacheMap> caches;

    // Blank file names are ignored, a null map removes the cache
    public static void registerCache(String path, AudioCacheMap map) {
        // Null and empty names return before the static map is even created, so registering a
        // blank name never allocates it.
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            return;
        }
        // The map is created on first registration. ConcurrentHashMap rejects null keys and
        // values, which is why a null map is handled with remove instead of put.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map == null) {
            caches.remove(path);
        }
        else {
            caches.put(path, map);
        }
    }

    // returns cache or null
    public static AudioCacheMap findCache(String path) {
        // Null and empty names, and a lookup before any registration, all give null; selectCache
        // treats every null as "no map yet" and builds a new one.
        if (path == null) {
            return null;
        }
        if (path.length() == 0) {
            return null;
        }
        if (caches == null) {
            return null;
        }
        return caches.get(path);
    }

    // == private ==

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so the download start and each later
     * progress update change the same notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate
     * registers only when the field is null, and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * When set, receives every status change after statusListener has broadcast it.
     */
    private ActionTask.StatusListener listener;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called when the active download count reaches zero and from onDestroy. It writes the map
     * under currentFile, and startSaver drops the request when currentFile is still empty.
     */
    private void saveCurrentIfChanged() {
        // save cache if it was edited
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static and given a Context so the inner receivers can pass the outer service. It stores true
     * under the prefix plus the cache file name; mergeCache reads that flag and will not try to
     * merge that name again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String path) {
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(KEY_NOTFOUND_PREFIX + path, true);
        editor.apply();
    }

    // parameters can be null
    private void startSaver(String path, AudioCacheMap map) {
        // Null or empty names and a null map return early. A save for the name already held in
        // savingFile is dropped, but a different name starts another saver and replaces
        // savingFile.
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (path.equals(savingFile)) {
            return; // already saving this cache
        }
        Intent saver_intent = new Intent(this, AudioCacheSaver.class);
        // Registering before starting lets the saver receive only the file name and still reach
        // the map through the static map. savingFile stays set until AudioCacheSaverReceiver sees
        // SAVED, CANCELLED or ERROR for the same name.
        registerCache(path, map);
        saver_intent.putExtra(EXTRA_FILENAME, path);
        savingFile = path;
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, saver_intent);
    }

    /**
     * If no map is registered under path, a new empty map replaces the current one, is registered
     * under that name and a loader is started for the file; addCurrentToCache is ignored in that
     * case. Otherwise the registered map gets this service's listeners, optionally merges the
     * current map, and becomes current.
     */
    private void selectCache(String path, boolean addCurrentToCache) {
        AudioCacheMap cache = findCache(path);
        if (cache == null) {
            this.cache = new AudioCacheMap(deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(path, this.cache);
            startLoader(path);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (addCurrentToCache) {
                if (this.cache != null) {
                    // The identity check stops a map from merging into itself when the current map
                    // is already the one registered under path.
                    if (cache != this.cache) {
                        cache.merge(this.cache);
                    }
                }
            }
            this.cache = cache;
        }
        // Set in both branches, so a later LOADED broadcast for this name passes the currentFile
        // check in AudioCacheLoaderReceiver.
        currentFile = path;
    }

    /**
     * Both times start at zero, so a new instance reports no change until its first status change.
     * Example: a change at 5000 ms and a save at 4000 ms give true; after a save completes at 6000
     * ms it gives false again.
     */
    private boolean hasChanged() {
        // cache was changed after last save?
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the channel created in onCreate on Android O and later. It is ongoing and only alerts
     * once, so the repeated notify calls from progress broadcasts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // == overrides ==

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions skip channel creation;
        // low importance and no lights, vibration or badge keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already makes a map. A new one is made here only if the field is
        // null or holds the shared EMPTY instance, and in either case statusListener is attached,
        // because the initializer passes only deleteListener.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // broadcast receivers
        if (downloaderReceiver == null) {
            // Listens for every downloader result: start, progress, finish, cancel and error.
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // allow starting the saver
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // allow starting the loader
                loadingFile = "";
            }
        }
        // Updater results need no name flag; they are matched against the queued key set instead.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START does no work beyond what onCreate already did,
        // and actions that match none of the branches are ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing
        }
        else
            if (action.equals(ACTION_SAVE_CACHE)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty file name falls back to currentFile; if both are empty the
                // empty name reaches startSaver, which ignores it.
                if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
                boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // Example: with ONLY_IF_CHANGED true and lastChangeTime not after lastSaveTime, no
                // save starts; with the extra absent or false, the save always starts.
                if ((!ifChanged) || (hasChanged())) {
                    saveCache(path);
                }
            }
        else
            if (action.equals(ACTION_LOAD_CACHE)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // Same fallback as for saving; startLoader then ignores an empty name or a name
                // already loading.
                if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
                startLoader(path);
            }
        else
            if (action.equals(ACTION_DOWNLOAD)) {
                // The source URI doubles as the cache key; the boolean result of download is not
                // reported back to the sender.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(key, overwrite, autoplay, autoplayIntent);
            }
            else {
                if (action.equals(ACTION_DELETE)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    deleteCachedFile(key);
                }
                else {
                    if (action.equals(ACTION_SET_ITEM)) {

                    }
                }
            }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Raised by download right before startForeground and lowered by the receivers when a queued
     * download ends. Each decrement clamps it at zero, and reaching zero saves a changed map and
     * removes the foreground notification.
     */
    private int activeDownloads = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder built around this instance and call the public methods on it
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // to use onRebind
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so late broadcasts cannot touch the map during
        // teardown. Clearing savingFile before saveCurrentIfChanged means the final save starts
        // even if an earlier save of the same name was still running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        // The map may stay reachable through the static registry after the service is gone, so its
        // listeners are removed to stop callbacks into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // === public ===

    public static final String ACTION_PREFIX = "com.mivorio.dev822360.app1056216.AudioCache.action.";
    /**
     * Intent actions accepted by onStartCommand; SET_ITEM matches a branch that performs no work.
     */
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev822360.app1056216.AudioCache.broadcast.";
    /**
     * Actions of the local broadcasts this service sends, despite the ACTION_ prefix.
     */
    public static final String ACTION_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String ACTION_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String ACTION_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String ACTION_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    // generated when we are sure that file we try to download is already in cache
    public static final String ACTION_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String ACTION_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String ACTION_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String ACTION_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * Carries the cache key, which is also the download source passed to FileDownloader.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev822360.app1056216.extra.FROM_URI";
    /**
     * Destination path of a download, sent to FileDownloader and echoed back in DOWNLOADED,
     * DOWNLOADING and DELETED broadcasts.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev822360.app1056216.extra.TO_PATH";
    // matters only for DOWNLOAD action, other actions ignore it. Redownloads file even if it is already on the device.
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev822360.app1056216.extra.OVERWRITE";
    // matters only for DOWNLOAD action, other actions ignore it.
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev822360.app1056216.extra.AUTOPLAY";
    // matters only for DOWNLOAD action, other actions ignore it.
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT";
    // status value, name of a CacheItem.CacheStatus constant
    public static final String EXTRA_STATUS = "com.mivorio.dev822360.app1056216.extra.STATUS";
    // filename for SAVE_CACHE and LOAD_CACHE action
    public static final String EXTRA_FILENAME = "com.mivorio.dev822360.app1056216.extra.FILENAME";
    // matters only for SAVE_CACHE action, other actions ignore it.
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev822360.app1056216.extra.ONLY_IF_CHANGED";
    /**
     * Holds the key on STATUS_CHANGE and on errors from broadcastErrorMessage, an empty string on
     * errors from broadcastError, and the message text on downloader errors that carry one.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev822360.app1056216.extra.FILE";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE";

    /**
     * Used both to create the channel and by the notification builder, so the two values must stay
     * equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String SHARED_PREFS_FILE_NAME = "AudioCacheService";
    /**
     * Prepended to a cache file name to form the preference key that marks it as not found.
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Setup happens in onCreate and in the field initializers.
     */
    public AudioCacheService() {
    }

    // used internally
    final void broadcastDownloaded(String key, String path) {
        // Sent both for results seen directly from FileDownloader and for results that
        // AudioCacheUpdater recorded in another cache file.
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_DOWNLOADED);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_FROM_URI, key);
        out_intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(out_intent);
    }

    // used internally
    final void broadcastCancelled(String path) {
        // The file name comes from the saver or loader that cancelled, not from a download key.
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_CANCELLED);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(out_intent);
    }

    // used internally
    final void broadcastError() {
        // Carries no key or message, so listeners cannot tell which file failed.
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_ERROR);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(out_intent);
    }

    // used internally
    final void broadcastErrorMessage(String key, String message) {
        // Unlike broadcastError, this names the key in EXTRA_FILE and puts the text in
        // EXTRA_ERROR_MESSAGE.
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_ERROR);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        out_intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(out_intent);
    }

    // used internally
    final void broadcastLoaded(String path) {
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_LOADED);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(out_intent);
    }

    // used internally
    final void broadcastDeleted(String key, String path) {
        // Sent from the map's delete listener and from the callback in deleteCachedFile after a
        // file was removed.
        Intent out_intent = new Intent();
        out_intent.setAction(ACTION_DELETED);
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra(EXTRA_FROM_URI, key);
        out_intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(out_intent);
    }

    // === Cache functions ===

    // Does nothing if there is no cache, otherwise marks item as cached/not cached.
    public final void setCachedFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    // Does nothing if there is no cache, otherwise changes item progress.
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    // Does nothing if there is no cache, otherwise changes item status.
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    // Returns the cache item or an empty one if there is no cache
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Without a map every key counts as unknown.
     */
    public final boolean isKnown(String key) {
        if (cache != null) {
            return cache.isKnown(key);
        }
        return false;
    }

    /**
     * Without a map every key counts as not cached.
     */
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    // Returns "" if there is no cache.
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Attached to every map this service makes current. A failed delete becomes an error broadcast
     * with a localized message that names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(key, path);
            }
            else {
                // unable to delete file
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * The current map, shared with the receivers and replaced by selectCache and by merge loads.
     * Declared after deleteListener, so that listener is already set when this initializer runs.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Every status change sets lastChangeTime, so hasChanged turns true and the next
     * saveCurrentIfChanged writes the map. It then broadcasts the enum constant's name with the
     * key before forwarding to the optional outside listener.
     */
    private ActionTask.StatusListener statusListener = new ActionTask.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            // any status change marks the cache as changed
            lastChangeTime = System.currentTimeMillis();
            Intent out_intent = new Intent();
            out_intent.setAction(ACTION_STATUS_CHANGE);
            out_intent.addCategory(Intent.CATEGORY_DEFAULT);
            out_intent.putExtra(EXTRA_STATUS, newStatus.name());
            out_intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(out_intent);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Cleared by startLoader, by a matching LOADED broadcast, and by the saver receiver, which
     * loads it once the running save ends.
     */
    private String pendingFile = "";

    private String loadingFile; // it is loaded or will be loaded soon
    private String currentFile = ""; // it is loaded

    // sets new current cache name and adds current cache to cache
    // Parameter can't be null
    public final void setCurrentFile(String path) {
        // Example: with currentFile empty, setCurrentFile("a") takes the selectCache(path, true)
        // branch. A later setCurrentFile("b") registers the current map under "a", starts a save
        // of "a", then calls selectCache("b", false). Repeating the current name does nothing.
        if (path.length() == 0) {
            return;
        }
        if (cache != null) {
            if (path.equals(currentFile)) {
                return;
            }
            // Only a named current file is worth registering and saving. Otherwise the unnamed
            // in-memory map is merged into an existing map for path, if one is registered.
            if ((currentFile != null) && (currentFile.length() > 0)) {
                registerCache(currentFile, cache);
                saveCache(currentFile);
            }
            else {
                selectCache(path, true); // true - we have cache yet
                return;
            }
        }
        selectCache(path, false);
    }

    final void startLoader(String path) {
        // Null, empty and already-loading names are ignored. loadingFile stays set until the
        // loader receiver sees LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for the same name.
        if (path == null) {
            return;
        }
        if (path.length() == 0) {
            return;
        }
        if (path.equals(loadingFile)) {
            return; // already loading this cache
        }
        Intent loader_intent = new Intent(this, AudioCacheLoader.class);
        loader_intent.putExtra(EXTRA_FILENAME, path);
        loadingFile = path;
        // A plain startService, unlike the saver; the loader reports back through the broadcasts
        // registered in onCreate.
        startService(loader_intent);
        if (path.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    // loads cache in background, information from cache is merged into current cache
    public final void mergeCache(String path) {
        // ignore blank names
        if (path.length() > 0) {
            // Names flagged as not found in the preferences are skipped, as is the current file.
            // Those flags are set after a merge deletes a file or when a merge load reports the
            // file missing.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + path, false);
            }
            if (notFound) {
                return;
            }
            if (path.equals(currentFile)) {
                return;
            }
            // The merge flag sends the result down a separate path in AudioCacheLoaderReceiver,
            // and loadingFile is left alone, so a merge can run beside a normal load.
            Intent loader_intent = new Intent(this, AudioCacheLoader.class);
            loader_intent.putExtra(EXTRA_FILENAME, path);
            loader_intent.putExtra("com.mivorio.dev822360.app1056216.extra.MERGE_AND_DELETE", true);
            startService(loader_intent);
        }
    }

    // Saves cache to state file
    private void saveCache(String path) {
        // Always saves the current map, whatever name is given, so the map is written under that
        // name.
        startSaver(path, cache);
    }

    final boolean isQueued(String key) {
        // A null set means no key is queued; the receivers set it back to null once it empties.
        if (queuedUrls == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        return queuedUrls.contains(key);
    }

    // Queues a download of the file into the cache. Set autoplayIntent to start playing
    //  after download.
    // Returns false if file can't be downloaded
    public final boolean download(final String key, boolean redownload_if_in_cache,
                                  boolean play_after_download, PendingIntent autoplayIntent) {
        // A key already queued returns true without a second request or broadcast. False is
        // returned only when there is no map, the key is empty, or CachePolicy refuses the
        // download.
        if (isQueued(key)) {
            return true; // nothing else to do
        }

        // empty key and paths are not allowed
        if (cache != null) {
            if ((key != null) && (key.length() > 0)) {
                // if not forced to redownload and already in cache, do nothing
                if ((!redownload_if_in_cache) && cache.isCached(key)) {
                    String found_path = cache.getPath(key);
                    // check file existence
                    File f = new File(found_path);
                    if (f.exists()) {
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                        // broadcast that file is already downloaded
                        Intent out_intent = new Intent();
                        out_intent.setAction(ACTION_ALREADY_IN_CACHE);
                        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        out_intent.putExtra(EXTRA_FROM_URI, key);
                        out_intent.putExtra(EXTRA_TO_PATH, found_path);
                        broadcastManager.sendBroadcast(out_intent);
                        return true; // file already in cache
                    }
                }
                // The status is set to QUEUED and the target path stored in the map before the
                // intent is built, so the intent carries the path the map now holds.
                if (CachePolicy.isDownloadAllowed()) {
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    // generate path name
                    File dir = new File(cache.getCacheDir());
                    // Any failure of mkdirs is not checked here.
                    dir.mkdirs();
                    String path = cache.makePath(key);
                    cache.setPath(key, path);
                    Intent downloader_intent = new Intent(this, FileDownloader.class);
                    downloader_intent.putExtra(EXTRA_FROM_URI, key);
                    downloader_intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                    downloader_intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER,
                            "audio/*");
                    downloader_intent.putExtra(EXTRA_AUTOPLAY, play_after_download);
                    // The cache file name at queue time lets FileDownloaderReceiver tell whether a
                    // result still belongs to the current file after a switch.
                    downloader_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloader_intent.putExtra(FileDownloader.EXTRA_TIMESTAMP,
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloader_intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the redownload flag only
                    // decides whether the in-cache shortcut above is taken.
                    downloader_intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable_types = new ArrayList<>();
                    unacceptable_types.add("text/html");
                    downloader_intent
                            .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                                    unacceptable_types);
                    // Only a download that really starts counts and raises the notification; an answer
                    // from the cache or a refusal would leave it up, as nothing would lower it again.
                    Notification n = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count rises before startForeground so the matching decrement in a
                    // receiver can later take the notification down. The same notification id is
                    // reused for the progress updates.
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, n);
                    startService(downloader_intent);
                    // mark as queued
                    markQueued(key);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean startDownload(String key) {
        // No forced redownload and no autoplay.
        return download(key, false, false, null);
    }

    // Sends intent to cancel downloading a file
    public final void cancelDownload(final String key) {
        // Only QUEUED or DOWNLOADING keys get a cancel request; the status changes only when
        // FileDownloader answers with a CANCELLED broadcast.
        if (cache != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                    Intent cancel_intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                                getApplicationContext(), FileDownloader.class);
                    cancel_intent.putExtra(EXTRA_FROM_URI, key);
                    cancel_intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    cancel_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancel_intent);
                }
            }
        }
    }

    // Deletes a file from cache if it is marked as cached.
    //  Marks the item as not cached without deleting if the file is missing.
    // Returns false if the item is not cached or deleting is not possible
    public final boolean deleteCachedFile(final String key) {
        // Returns false without a map, for an empty key, or when CachePolicy refuses downloads. It
        // returns true for a cached key even when its path is null or empty, in which case nothing
        // changes.
        if (cache == null) {
            return false;
        }
        if ((key == null) || (key.length() == 0)) {
            return false;
        }
        if (!CachePolicy.isDownloadAllowed()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null) {
                if (path.length() > 0) {
                    File file_to_delete = new File(path);
                    if (file_to_delete.exists()) {
                        // The file is deleted in the background; the callback clears the cached
                        // flag, sets READY and broadcasts the deletion, or broadcasts an error
                        // naming the path.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean wasDeleted) {
                                if (wasDeleted) {
                                    // broadcast deletion
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    // unable to delete file
                                    String message = getString(R.string.unable_to_delete_file,
                                            path);
                                    broadcastErrorMessage(key, message);
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                        return true;
                    }
                    else {
                        // A cached entry whose file is already gone is marked not cached and READY
                        // without any broadcast.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void markQueued(String key) {
        if (queuedUrls == null) {
            // Created lazily as an ArraySet; adding a key twice leaves one entry.
            queuedUrls = new android.support.v4.util.ArraySet<>();
        }
        queuedUrls.add(key);
    }

    /**
     * Wall-clock milliseconds compared by hasChanged; both start at zero.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the cache file being saved, or empty when startSaver may start any save. It stays
     * null until onCreate.
     */
    private String savingFile;
    private Set<String> queuedUrls;

    /**
     * Reacts only to results for the name in savingFile. After any of the three outcomes it clears
     * savingFile and starts the load waiting in pendingFile, so a queued load runs only after the
     * save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file_with_saved_cache = intent.getStringExtra(EXTRA_FILENAME);
                if (file_with_saved_cache == null) {
                    return;
                }
                if (file_with_saved_cache.equals(savingFile)) {
                    // Recording the save time makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent out_intent = new Intent();
                    out_intent.setAction(ACTION_SAVED);
                    out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    out_intent.putExtra(EXTRA_FILENAME, file_with_saved_cache);
                    broadcastManager.sendBroadcast(out_intent);
                    savingFile = "";
                    // check if there is any pending cache file
                    if (pendingFile != null) {
                        if (pendingFile.length() > 0) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    // A cancelled save is passed on as ACTION_CANCELLED with the file name.
                    String file_not_saved = intent.getStringExtra(EXTRA_FILENAME);
                    if (file_not_saved == null) {
                        return;
                    }
                    if (file_not_saved.equals(savingFile)) {
                        broadcastCancelled(file_not_saved);
                        savingFile = "";
                        // check if there is any pending cache file
                        if (pendingFile != null) {
                            if (pendingFile.length() > 0) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    // A failed save leaves lastSaveTime unchanged, so hasChanged still reports the
                    // map as unsaved.
                    String file_not_saved = intent.getStringExtra(EXTRA_FILENAME);
                    if (file_not_saved == null) {
                        return;
                    }
                    if (file_not_saved.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        // check if there is any pending cache file
                        if (pendingFile != null) {
                            if (pendingFile.length() > 0) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
        }
    }

    /**
     * Handles loader results in two modes: merge loads started by mergeCache, marked with the
     * merge extra, and normal loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merged = false;
            String action = intent.getAction();
            if ("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loaded_file = intent.getStringExtra(EXTRA_FILENAME);
                if (loaded_file == null) {
                    return;
                }
                if (loaded_file.length() == 0) {
                    return;
                }
                // Merge example: with currentFile "main" and a merge of "old", the map registered
                // as "old" gets the current map merged in, becomes current, and is registered as
                // "main". The "old" file is then deleted, flagged as not found and removed from
                // the registry.
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev822360.app1056216.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    // ignore blank names and the same name
                    if (loaded_file.length() > 0) {
                        if (!loaded_file.equals(currentFile)) {
                            AudioCacheMap loaded_cache = findCache(loaded_file);
                            // If no map is registered under the loaded name, nothing merges and no
                            // LOADED broadcast is sent.
                            if (loaded_cache != null) {
                                if (loaded_cache != null) {
                                    loaded_cache.deleteListener = deleteListener;
                                    loaded_cache.statusListener = statusListener;
                                    if (loaded_cache != cache) {
                                        if (cache != null) {
                                            loaded_cache.merge(cache);
                                        }
                                    }
                                    cache = loaded_cache;
                                    registerCache(currentFile, cache);
                                }
                                // delete the merged cache file and mark it as not found
                                File filePath = getFileStreamPath(loaded_file);
                                final String path = filePath.getAbsolutePath();
                                if (filePath.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean wasDeleted) {
                                            // do nothing
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, loaded_file);
                                if (caches != null) {
                                    caches.remove(loaded_file);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // broadcast
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loaded_file);

                    }
                    return;
                }
                // A normal load for a file that is no longer current is dropped here, before any
                // map switch.
                if (!loaded_file.equals(currentFile)) {
                    return;
                }
                // The loaded file is already current, so this selects its registered map and
                // merges the unnamed or earlier in-memory entries into it.
                selectCache(loaded_file, true);
                if (loaded_file.equals(pendingFile)) {
                    pendingFile = "";
                }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(loaded_file);
                // Cleared last, after the LOADED broadcast, so another load of this name cannot
                // start during the switch.
                loadingFile = "";
            }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String canceled_file = intent.getStringExtra(EXTRA_FILENAME);
                    if (canceled_file == null) {
                        return;
                    }
                    // Cancellations for names other than the one loading are ignored.
                    if (!canceled_file.equals(loadingFile)) {
                        return;
                    }
                    broadcastCancelled(canceled_file);
                    loadingFile = "";
                    return;
                }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    final String not_found_file = intent.getStringExtra(EXTRA_FILENAME);
                    boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev822360.app1056216.extra.MERGE_AND_DELETE", false);
                    // For a merge, a missing file is flagged so mergeCache skips this name from
                    // then on; no error is broadcast.
                    if (merge_and_delete) {
                        markNotFound(AudioCacheService.this, not_found_file);
                        return;
                    }
                    if (not_found_file != null) {
                        if (!not_found_file.equals(loadingFile)) {
                            return;
                        }
                        broadcastError();
                        loadingFile = "";
                    }
                    return;
                }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    final String not_loaded_file = intent.getStringExtra(EXTRA_FILENAME);
                    boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev822360.app1056216.extra.MERGE_AND_DELETE", false);
                    // Merge errors are dropped without setting the not-found flag, so a later
                    // mergeCache may try the same name again.
                    if (merge_and_delete) {
                        return;
                    }
                    if (not_loaded_file == null) {
                        return;
                    }
                    if (not_loaded_file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in cache files other than the
     * current one. Each outcome removes a queued key and lowers activeDownloads the same way the
     * downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.KEY");
                if (key == null) {
                    return;
                }
                if (key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.PATH");
                boolean play_after_download = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The autoplay intent comes from the extras the downloader receiver copied into
                // the updater request; a cancelled PendingIntent is silently ignored.
                if (play_after_download) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only a key still queued here lowers
                // the active count.
                if (isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    // A cancelled update sends no broadcast; it only releases the queue entry and
                    // the count.
                    String key = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.KEY");
                    if (key == null || key.length() == 0) {
                        return;
                    }
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            else
                if ("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    // Update errors are not broadcast either; they only release the queue entry
                    // and the count.
                    String key = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.KEY");
                    if (key == null) {
                        return;
                    }
                    if (key.length() == 0) {
                        return;
                    }
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
        }
    }

    /**
     * is_current_file is true only when the broadcast names the active cache file. For other files,
     * events are handled only for keys the current map already knows.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The name was set to currentFile when the download was queued, so it stops matching
            // after setCurrentFile switches files.
            String file_with_cache = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.AUDIO_CACHE_FILENAME");
            boolean is_current_file = (file_with_cache != null && file_with_cache.equals(currentFile));
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                // Download start marks the key queued as well, so a later finishing broadcast
                // lowers activeDownloads even for a download this instance did not queue; the
                // clamp keeps the count at zero or above.
                if ((!is_current_file) && (!cache.isKnown(key))) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                markQueued(key);
                Intent out_intent = new Intent();
                out_intent.setAction(ACTION_DOWNLOADING);
                out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                out_intent.putExtra(EXTRA_FROM_URI, key);
                out_intent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(out_intent);
            }
            else
                if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if ((key == null) || (key.length() == 0)) {
                        return;
                    }
                    // setCached and the DOWNLOADED status both go through the map, and the status
                    // change raises lastChangeTime for the next save.
                    if (is_current_file || cache.isKnown(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean play_after_download = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (play_after_download) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download for the current file counts as queued even if its key was
                        // already removed, so the count is lowered once per finishing broadcast.
                        boolean was_queued = isQueued(key) || is_current_file;
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (was_queued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, all original extras plus the file name, key and path
                    // are forwarded to AudioCacheUpdater, which records the download in that file
                    // and answers through AudioCacheUpdaterReceiver.
                    if (!is_current_file) {
                        // let the updater record the download in the cache file it belongs to
                        String downloaded_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file_with_cache != null) {
                            if (file_with_cache.length() > 0) {
                                if (key != null) {
                                    if (key.length() > 0) {
                                        if (downloaded_path != null) {
                                            if (downloaded_path.length() > 0) {
                                                Intent updater_intent = new Intent("com.mivorio.dev822360.app1056216.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                        getApplicationContext(), AudioCacheUpdater.class);
                                                if (intent != null) {
                                                    updater_intent.putExtras(intent.getExtras());
                                                }
                                                updater_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUDIO_CACHE_FILENAME", file_with_cache);
                                                updater_intent.putExtra("com.mivorio.dev822360.app1056216.extra.KEY", key);
                                                updater_intent.putExtra("com.mivorio.dev822360.app1056216.extra.PATH", downloaded_path);
                                                ContextCompat.startForegroundService(AudioCacheService.this,
                                                        updater_intent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            else
                if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if ((key == null) || (key.length() == 0)) {
                        return;
                    }
                    if ((!is_current_file) && (!cache.isKnown(key))) {
                        return;
                    }
                    // Missing byte counts default to zero. The values are cast to int for the
                    // progress bar, so they must fit an int to show correctly.
                    long currentBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    // Strips directories from the path, trying '/' before '\'. Example:
                    // "/x/cache/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", and
                    // "song.mp3" stays as it is.
                    if (path != null) {
                        // ignore any path info in path
                        int lastSeparator = path.lastIndexOf('/');
                        if (lastSeparator < 0) {
                            lastSeparator = path.lastIndexOf('\\');
                        }
                        filename = path;
                        if (lastSeparator >= 0) {
                            filename = path.substring(lastSeparator + 1);
                        }
                    }
                    Notification n = getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int)totalBytes, (int)currentBytes, false)
                                        .build();
                    // Reusing the foreground id replaces the notification posted by download
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            else
            if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if ((key == null) || (key.length() == 0)) {
                        return;
                    }
                    if ((!is_current_file) && (!cache.isKnown(key))) {
                        return;
                    }
                    // The CANCELLED status is set before the queue check, so a known key of
                    // another cache file still shows as cancelled even when nothing is released.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if ((!is_current_file) && (!isQueued(key))) {
                        return;
                    }
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            else
                if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if ((key == null) || (key.length() == 0)) {
                        return;
                    }
                    if ((!is_current_file) && (!cache.isKnown(key))) {
                        return;
                    }
                    // The ERROR status is set before any broadcast, so status listeners hear of
                    // the failure first.
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((message != null) && (message.length() > 0)) {
                        // pass additional error description to the caller
                        Intent out_intent = new Intent();
                        out_intent.setAction(ACTION_ERROR);
                        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message text goes into EXTRA_FILE with no key, unlike
                        // broadcastErrorMessage, which keeps the two apart.
                        out_intent.putExtra(EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(out_intent);
                    }
                    else {
                        broadcastError();
                    }
                    // Keys of another cache file that are no longer queued stop here, so the count
                    // is lowered only once per download.
                    if (!is_current_file) {
                        if (!isQueued(key)) {
                            return;
                        }
                    }
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
        }
    }
}
