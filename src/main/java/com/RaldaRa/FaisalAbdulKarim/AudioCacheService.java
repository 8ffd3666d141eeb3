/*
 * Keeps the state of audio items for the currently selected cache file in an AudioCacheMap and
 * drives four helper services by intent: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that finish
 * for a cache file that is no longer current. Their local broadcasts come back through four inner
 * receivers, which update the map and resend the outcome as this service's own broadcasts. The
 * receivers share the in-flight names (loading, saving, queued), the pending-download set, the
 * active-download count and the change and save timestamps. onCreate must run before anything
 * broadcasts, and each started download keeps the service in the foreground until its completion,
 * cancel or error brings the count back to zero. A static registry shares cache maps by file name
 * across instances.
 */
package com.RaldaRa.FaisalAbdulKarim;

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

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind, and the
 * CacheListener methods are the calls available to them.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry from cache file name to map, shared by every instance for the life of the
     * process. It stays null until the first registerCache call. Entries are added by
     * registerCache, and removed by registerCache with a null map or by the merge path in the
     * loader receiver.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Passed as the first constructor argument to every AudioCacheMap created here: the field
     * initialiser, onCreate and switchCache.
     */
    static int getDefaultCacheSize() {return 1024;}


    //
    // BROADCAST PROVIDER
    //


    LocalBroadcastManager broadcaster;

    /**
     * Copied into a local before the null check in statusBroadcaster, so the check and the call
     * see the same reference.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Lets a bound client attach the listener that every status change is passed on to.
     */
    @Override
    public void setStatusListener(CacheListener.StatusListener listener) {
        statusListener = listener;
    }


    //
    // CACHE MANAGEMENT
    //


    private String loadingFilename;

    /**
     * A cache file waiting to be loaded. When any saver outcome arrives, the saver receiver starts
     * a loader for it and clears it. startLoader also clears it when it starts a load for that
     * name.
     */
    private String queuedFilename = "";

    /**
     * Name of the cache file a save is running for, or "" when none is. startSaver refuses a
     * second save for the same name while it is set. The saver receiver acts only on broadcasts
     * that name it, and resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;

    /**
     * File the in-memory cache belongs to. switchCache sets it. It is the default name for the
     * SAVE and LOAD actions and the save target for saveIfChanged. download sends it to the
     * downloader so the result broadcasts can be matched against it.
     */
    String currentFilename = "";

    /**
     * Set only when the saver reports SAVED for savingFilename, to the time that save started, so
     * changes made while it ran stay pending. A cancelled or failed save leaves changes pending,
     * so the next saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Stamped by startSaver when a save starts, and copied into lastSaveTime when that save
     * reports SAVED. Example: a change at t=100, a save starts at t=150 and another change comes
     * at t=160. SAVED then sets lastSaveTime to 150, which is below 160, so the later change is
     * still pending.
     */
    private long savingStartTime;

    /**
     * Stamped on every item status change and after a load or merge swaps the cache. It is
     * compared against lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Strictly greater. Both stamps start at 0, so nothing is pending until the first change. A
     * change stamped in the same millisecond a save started counts as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Used to post progress updates under the same id as the foreground notification, which
     * replaces it in place.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and then reused. Each progress update changes its text and progress bar before
     * building a new Notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads that still keep the service in the foreground. showForeground is the
     * only place it is raised. The receivers lower it on completion, cancel or error, clamp it at
     * zero, and at zero save pending changes and leave the foreground.
     */
    private int activeDownloadCount;


    /**
     * Every call uses the same notification id, so one notification stands for all running
     * downloads while the count tracks how many there are.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Channel id "audio_cache" matches the channel onCreate creates on Android 8 and later. The
     * ongoing flag keeps the notification from being swiped away, and setOnlyAlertOnce keeps
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory("service")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);

        return notificationBuilder;
    }


    /**
     * Paths with a download started here or reported as downloading. The field goes back to null
     * whenever a receiver removes the last entry, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a path that is already there leaves it unchanged.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(path);
    }

    /**
     * False for a null path or when no set exists, so callers need no separate null checks.
     */
    boolean isPendingDownload(String path) {
        return (pendingDownloads != null)
                && (path != null)
                && pendingDownloads.contains(path);
    }


    /**
     * Handed to every AudioCacheMap this service creates or takes over from the registry, so
     * deletions done by the map are reported as DELETED or as an ERROR with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
                @Override
                public final void onFileDeleted(String filename, String path, boolean wasDeleted) {
                    if (wasDeleted)
                        broadcastDeleted(filename, path);
                    else
                        broadcastErrorMessage(filename,
                                getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Built at construction so the public delegates have a map before onCreate. onCreate replaces
     * it only when it is null or the shared EMPTY instance. onDestroy sets it to null, and each
     * delegate checks for that.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to whichever map is current. Every state change stamps lastChangeTime, which is
     * what makes saveIfChanged write. It then broadcasts STATUS_CHANGE carrying the enum name and
     * the item key, and passes the change to any attached listener.
     */
    private CacheListener.StatusListener statusBroadcaster = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String cacheFilename, CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_STATUS_CHANGE);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name, so a receiver can turn it back with
            // CacheItem.ItemState.valueOf.
            localIntent.putExtra(EXTRA_STATUS, state.name());
            localIntent.putExtra(EXTRA_FILE, cacheFilename);
            broadcaster.sendBroadcast(localIntent);

            CacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                // Also pass the status on to the attached listener.
                listener.onStatusChanged(cacheFilename, state);
            }
        }
    };

    /**
     * Records in this class's private preferences that a cache file was absorbed by a merge. The
     * key is "notfound_" plus the file name, so "a.cache" gives "notfound_a.cache", set to true.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;

        SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_"
                        .concat(filename),
                true);
        // apply writes in the background and reports no failure to the caller.
        editor.apply();
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. The registry
     * map is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename == null)
                || (filename.length() <= 0)
                || (cacheMaps == null))
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Saves to currentFilename. startSaver then ignores an empty name, and a save already running
     * for that name.
     */
    private void saveIfChanged() {
        // If any changes were made to the cache, commit those changes to disk.
        if (!hasPendingChanges())
            return;

        startSaver(currentFilename, cache);
    }


    //
    // INITIALISER
    //


    @Override
    public void onCreate() {
        // Order matters here: the broadcaster must exist before the channel, the cache listener
        // and the four receivers are set up, since each receiver is registered through it.
        super.onCreate();

        // Initialise broadcasting provider.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Initialise notification helper.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later a notification must name an existing channel. Low importance
        // posts it without sound, and the settings below keep it off the lock screen, the badge
        // count, the lights and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set up notification channel (Android 8+)
            String audioManagerNotificationChannel
                    = "audio_cache";
            NotificationChannel audioManagerNotificationChannelInstance
                    = new NotificationChannel(audioManagerNotificationChannel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioManagerNotificationChannelInstance
                    .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannelInstance.setShowBadge(false);
            audioManagerNotificationChannelInstance.enableLights(false);
            audioManagerNotificationChannelInstance.enableVibration(false);
            notificationManager.createNotificationChannel(
                    audioManagerNotificationChannelInstance);
        }

        // A fresh map replaces null or the shared EMPTY instance, so the listeners below are never
        // attached to that shared object.
        if ((cache == null)
                || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Register broadcaster.
        cache.statusListener = statusBroadcaster;

        // Register downloader receiver.
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null. Its category
            // must match the CATEGORY_DEFAULT the broadcasts here are sent with.
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Register initial saver receiver.
        if (saverReceiver == null) {
            // Once the saver receiver is registered, savingFilename starts as "", meaning no save
            // is in flight.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            }
        }

        // Register loader receiver.
        if (loaderReceiver == null) {
            // Loader outcomes include FILE_NOT_FOUND, which the merge path uses to mark a file as
            // absent.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        // Register updater receiver.
        if (updaterReceiver == null) {
            // Outcomes of recording a download into a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true instead of false makes sure that onRebind is called.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast can change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the saveIfChanged call below start a save even for a
            // file whose earlier save had not reported back yet.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This has to run while cache is still set. startSaver registers the map in the static
        // registry under the file name, so it stays reachable by that name after the field is
        // cleared below.
        saveIfChanged();

        // The map may outlive the service in the registry, so both listeners are detached to stop
        // it calling back into a destroyed instance.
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
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    //
    // BROADCASTERS
    //


    void broadcastDeleted(String fromPath, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromPath);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent by download when the item is cached and its file exists, so nothing is fetched.
     */
    void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromPath);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent when FileDownloader reports a finished file for a known item, or when the updater
     * reports one saved into another cache file.
     */
    void broadcastDownloaded(String fromPath, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromPath);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message text, for failures that have no item or
     * text to report.
     */
    void broadcastError() {
        // Broadcast (Intent) error.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Unlike broadcastError, this carries the item key and a readable message.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localIntent.putExtra(EXTRA_FILE, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Carries the name in EXTRA_FILENAME, not EXTRA_FILE, matching broadcastLoaded and the SAVED
     * broadcast.
     */
    void broadcastCancelled(String filename) {
        // Broadcast (Intent) cancelled.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    void broadcastLoaded(String filename) {
        // Broadcast (Intent) loaded.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }


    //
    // PUBLIC API
    //


    public static final String BROADCAST_STATUS_CHANGE =
            "com.example.player.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent by the saver receiver with the file name once a save for savingFilename succeeds.
     */
    public static final String BROADCAST_SAVED =
            "com.example.player.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_DELETED =
            "com.example.player.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DOWNLOADING =
            "com.example.player.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
            "com.example.player.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_LOADED =
            "com.example.player.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED =
            "com.example.player.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR =
            "com.example.player.AudioCache.broadcast.ERROR";


    /**
     * Actions for onStartCommand. The START and SET_ITEM branches there do nothing.
     */
    public static final String ACTION_START =
            "com.example.player.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE =
            "com.example.player.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE =
            "com.example.player.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM =
            "com.example.player.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD =
            "com.example.player.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
            "com.example.player.AudioCache.action.DELETE";


    /**
     * When true, the autoplay PendingIntent is sent once the file is downloaded or recorded by the
     * updater.
     */
    public static final String EXTRA_AUTOPLAY =
            "com.example.player.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.example.player.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_FILENAME =
            "com.example.player.extra.FILENAME";

    public static final String EXTRA_FILE =
            "com.example.player.extra.FILE";

    public static final String EXTRA_STATUS =
            "com.example.player.extra.STATUS";

    public static final String EXTRA_FROM_URI =
            "com.example.player.extra.FROM_URI";

    public static final String EXTRA_TO_PATH =
            "com.example.player.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.player.extra.ERROR_MESSAGE";

    /**
     * Makes ACTION_SAVE_CACHE write only when hasPendingChanges is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.player.extra.ONLY_IF_CHANGED";

    /**
     * Read by ACTION_DOWNLOAD. It only decides whether download skips the already-cached check.
     */
    public static final String EXTRA_OVERWRITE =
            "com.example.player.extra.OVERWRITE";

    /**
     * This method and the delegates below do nothing, or return an empty or false result, once
     * onDestroy has set cache to null.
     */
    public void setItemFlag(String cacheFilename, boolean flag) {
        if (cache != null)
            cache.setCached(cacheFilename, flag);
    }

    public void setItemProgressState(String cacheFilename, int value, CacheItem.ItemState state) {
        if (cache != null)
            cache.setProgressAndState(cacheFilename, value, state);
    }

    public void setItemState(String cacheFilename, CacheItem.ItemState state) {
        if (cache != null)
            cache.setState(cacheFilename, state);
    }

    public void setItemProgress(String cacheFilename, int value) {
        if (cache != null)
            cache.setProgress(cacheFilename, value);
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can use the result without a
     * null check.
     */
    public CacheItem getItemState(String id) {
        if (cache != null)
            return cache.getItem(id);

        return CacheItem.empty();
    }

    public boolean hasItem(String id) {
        return (cache != null)
                ? cache.contains(id)
                : false;
    }

    public boolean isCached(String cacheFilename) {
        return cache != null
                ? cache.isCached(cacheFilename)
                : false;
    }

    public String getCachedPath(String cacheFilename) {
        return (cache != null)
                ? cache.getCachedPath(cacheFilename)
                : "";
    }

    public String getItemPath(String cacheFilename) {
        return (cache != null)
                ? cache.getItemPath(cacheFilename)
                : "";
    }

    /**
     * Same as download with no overwrite and no autoplay. It returns true when the item is already
     * pending or cached on disk.
     */
    public boolean queueDownload(String cacheFilename) {
        return download(cacheFilename, false, false, null);
    }

    /**
     * Returns false for a null map, an empty name, no network or an item that is not cached. It
     * returns true for a cached item even when its path is empty and nothing is changed. An
     * existing file is deleted in the background, and a missing file only resets the record.
     */
    public boolean deleteCached(String cacheFilename) {
        if ((cache == null)
                || (cacheFilename == null)
                || (cacheFilename.length() <= 0)
                || !NetworkChecker.isAvailable())
            return false;

        if (cache.isCached(cacheFilename)) {
            // Delete raw file in background if it exists.
            final String path = cache.getCachedPath(cacheFilename);
            if ((path != null)
                    && (path.length() > 0)) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback resets the item in the cache that held it, which stays set
                    // after a switch or after the service is destroyed. The result arrives as a
                    // DELETED or ERROR broadcast.
                    final AudioCacheMap deletingCache = cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                deletingCache.setCached(cacheFilename, false);
                                deletingCache.setState(cacheFilename, CacheItem.ItemState.READY);
                                broadcastDeleted(cacheFilename, path);
                            } else
                                broadcastErrorMessage(cacheFilename,
                                        getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the record is reset right away and no DELETED
                    // broadcast is sent.
                    cache.setCached(cacheFilename, false);
                    cache.setState(cacheFilename, CacheItem.ItemState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns "" after onDestroy. download creates this directory before starting a fetch.
     */
    public String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();

        return "";
    }


    //
    // PUBLIC COMMANDS
    //


    public boolean download(String path, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A second request for a path already in flight returns true without starting another
        // download or raising activeDownloadCount.
        if (isPendingDownload(path))
            return true;

        if (cache == null
                || (path == null)
                || (path.length() <= 0)
                )
            return false;

        // With overwrite off, a cached item whose file exists is reported as already cached, even
        // with no network. A cached item whose file is missing falls through and is downloaded
        // again.
        if (!overwrite
                && cache.isCached(path)) {
            // Path already cached.
            String cachePath = cache.getCachedPath(path);

            File file = new File(cachePath);
            if (file.exists()) {
                // File exists, so there is nothing to download.
                cache.setState(path, CacheItem.ItemState.READY);

                broadcastAlreadyInCache(path, cachePath);

                return true;
            }
        }

        // Without a network the item state is left unchanged and false is returned.
        if (!NetworkChecker.isAvailable())
            return false;

        // QUEUED is set before any file work, so clients see the request through STATUS_CHANGE
        // right away.
        cache.setState(path, CacheItem.ItemState.QUEUED);

        File folder = new File(cache.getDirectory());
        // mkdirs reports no error here. If the folder cannot be made, the failure surfaces from
        // the downloader.
        folder.mkdirs();

        // The item's file name is generated and stored before the intent is built, so the TO_PATH
        // extra read from the cache below comes after it is set.
        String filename = cache.generateFilename(path);

        cache.setFilename(path, filename);

        // Launch new service to download the raw audio file in background.
        Intent downloadServiceIntent = new Intent(
                AudioCacheService.this,
                FileDownloader.class);
        downloadServiceIntent.putExtra(EXTRA_FROM_URI, path);
        downloadServiceIntent.putExtra(
                EXTRA_TO_PATH, cache.getCachedPath(path));
        downloadServiceIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
        downloadServiceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache file active now. The downloader receiver compares it
        // with currentFilename to tell whether the result belongs to the current cache.
        downloadServiceIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        downloadServiceIntent.putExtra("com.example.player.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadServiceIntent.putExtra(
                    EXTRA_AUTOPLAY_INTENT,
                    autoplayIntent);
        }

        // The downloader always receives false here. The overwrite argument only decides whether
        // the cached check above is skipped.
        downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);

        // A response of type text/html is listed as unacceptable for this download.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");

        downloadServiceIntent.putStringArrayListExtra(
                "com.example.player.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes);

        // Raises activeDownloadCount and enters the foreground before the downloader starts, so
        // the count is already up when its first broadcast arrives.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(downloadServiceIntent);

        // Marking the path pending is what makes a repeated request return early at the top of
        // this method.
        addPendingDownload(path);
        return true;
    }


    /**
     * With no registered map for the name, a fresh map is registered and a loader is started for
     * it, and the old map is not merged. With a registered map, the listeners are moved onto it
     * and, when asked, the current items are merged into it first. Either way currentFilename
     * becomes the new name.
     */
    void switchCache(String filename, boolean mergeAndDelete) {
        // Swap in the registered cache for this file, or create one and start loading it.
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);

            startLoader(filename);
        } else {
            // Cache found. Merge!
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            if (mergeAndDelete
                    && (cache != null)
                    && (newCache != cache))
                // Copy item states and progress over from current cache.
                newCache.mergeFrom(cache);

            cache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Ignores an empty name or the name already loading. loadingFilename is set before the loader
     * starts, so the loader receiver can match its outcome. Starting a load for the queued name
     * clears the queue.
     */
    void startLoader(String newFilename) {
        if ((newFilename == null)
                || (newFilename.length() <= 0))
            return;

        if (newFilename.equals(loadingFilename))
            return;

        // Launch new service to load the new cache.
        Intent startLoaderIntent = new Intent(
                AudioCacheService.this,
                AudioCacheLoader.class);
        startLoaderIntent.putExtra(EXTRA_FILENAME, newFilename);
        loadingFilename = newFilename;
        startService(startLoaderIntent);

        if (newFilename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Ignores an empty name, a null map or a save already running for this name. The map is
     * registered under the name before the saver starts. startForegroundService requires the saver
     * to enter the foreground soon after it starts on Android 8 and later.
     */
    void startSaver(String newFilename, AudioCacheMap audioCache) {
        if ((newFilename == null)
                || (newFilename.length() <= 0)
                || (audioCache == null))
            return;

        if (newFilename.equals(savingFilename))
            // Already dealing with this file.
            return;

        // Launch new service to save the cache.
        Intent startSaverIntent = new Intent(
                AudioCacheService.this,
                AudioCacheSaver.class);

        registerCache(newFilename, audioCache);
        startSaverIntent.putExtra(EXTRA_FILENAME, newFilename);

        savingFilename = newFilename;
        savingStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(
                AudioCacheService.this, startSaverIntent);
    }


    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    void saveCache(String filename) {
        startSaver(filename, AudioCacheService.this.cache);
    }


    /**
     * Expects an intent with a non-null action. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            // A missing or empty name falls back to currentFilename. If both are empty, startSaver
            // receives the empty name and ignores it.
            if (((filename == null)
                    || (filename.length() == 0))
                    && (currentFilename != null)
                    && (currentFilename.length() > 0))
                filename = currentFilename;

            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 500 skips the
            // save. Without the extra it always saves.
            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged
                    || hasPendingChanges())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            // Same fallback as SAVE_CACHE. startLoader ignores an empty result or a name already
            // loading.
            if (((filename == null)
                    || (filename.length() == 0))
                    && (currentFilename != null)
                    && (currentFilename.length() > 0))
                filename = currentFilename;

            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The item key arrives in FROM_URI, and the flags default to false when absent.
            String path = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT);

            download(path, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete takes the item key from FROM_URI. The result of deleteCached is discarded.
            String path = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCached(path);
        }

        return Service.START_NOT_STICKY;
    }


    //
    // RECEIVERS
    //


    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles a downloader broadcast only when it is tagged with currentFilename or names a key
     * the current map already holds. DOWNLOADED is the exception: it can also hand the result to
     * the updater for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            String filenameFromBroadcast =
                    intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A download started while another cache file was current carries that older name, so
            // this is false for it.
            boolean isCurrentFilename =
                    (filenameFromBroadcast != null)
                            && filenameFromBroadcast.equals(currentFilename);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(lastAction)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0)) {
                    // A download from another cache file is still handled when the current map has
                    // the same key.
                    if (!isCurrentFilename
                            && !cache.contains(path))
                        // Only handle items of the current cache or items known to it.
                        return;

                    String externalStoragePath = intent.getStringExtra(
                            EXTRA_TO_PATH);

                    cache.setState(path, CacheItem.ItemState.DOWNLOADING);

                    // A download reported as running is marked pending even if it was started
                    // elsewhere. The set ignores a duplicate, and activeDownloadCount is not
                    // raised here.
                    addPendingDownload(path);

                    Intent localIntent = new Intent();
                    localIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(
                            AudioCacheService.EXTRA_FROM_URI, path);
                    localIntent.putExtra(
                            AudioCacheService.EXTRA_TO_PATH, externalStoragePath);
                    broadcaster.sendBroadcast(localIntent);
                }

            } else if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(lastAction)) {
                // A DOWNLOADED broadcast can go through both blocks below. A known key updates the
                // current map, and a download from another cache file is also handed to the
                // updater.
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0)) {
                    if (isCurrentFilename
                            || cache.contains(path)) {
                        // Item of the current cache or known to it.

                        String externalStoragePath = intent.getStringExtra(
                                EXTRA_TO_PATH);

                        cache.setCached(path, true);
                        cache.setState(path, CacheItem.ItemState.DOWNLOADED);

                        // Autoplay fires only after the item is marked cached and DOWNLOADED, so
                        // the player finds it ready.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws here, and
                                    // autoplay is then skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the path leaves the pending set, since
                        // isPendingDownload would return false after that.
                        boolean wasInProgress =
                                isCurrentFilename
                                        || isPendingDownload(path);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(path, externalStoragePath);

                        // Only a download this service counted lowers the count, so a finish
                        // reported for an unrelated item cannot bring it below the number really
                        // running.
                        if (wasInProgress) {
                            // This was the completion of a file that was just downloaded.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The result belongs to a cache file that is no longer current, so the updater
                    // writes the downloaded state into that file.
                    if (!isCurrentFilename) {
                        // The download belongs to another cache file, so let the updater
                        // record it there.

                        String dstFilename =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater needs all three values. Without any one of them nothing is
                        // handed over.
                        if ((filenameFromBroadcast == null)
                                || filenameFromBroadcast.isEmpty()
                                || (path == null)
                                || path.isEmpty()
                                || (dstFilename == null)
                                || dstFilename.isEmpty())
                            return;

                        Intent startUpdaterIntent = new Intent(
                                "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // Copies all the downloader's extras, including the autoplay ones, then
                        // sets the target cache file, key and path on top of them.
                        if (intent != null)
                            startUpdaterIntent.putExtras(intent.getExtras());
                        startUpdaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                filenameFromBroadcast);
                        startUpdaterIntent.putExtra("com.example.player.extra.KEY", path);
                        startUpdaterIntent.putExtra("com.example.player.extra.PATH", dstFilename);

                        // Started as a foreground service, so on Android 8 and later the updater
                        // has to enter the foreground soon after it starts.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, startUpdaterIntent);
                    }
                }

            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(lastAction)) {
                // Progress changes no item state. It only updates the download notification.
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0)) {
                    if (!isCurrentFilename
                            && !cache.contains(path))
                        // Only handle items of the current cache or items known to it.
                        return;

                    // Sizes default to 0 when the extras are absent.
                    long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                    String filename = "";

                    String externalStoragePath = intent.getStringExtra(EXTRA_TO_PATH);

                    if (externalStoragePath != null) {
                        filename = externalStoragePath;

                        // Shows only the last part of the path, so "/storage/x/song.mp3" becomes
                        // "song.mp3". Backslash is tried only when there is no forward slash, and
                        // a path with neither shows as given.
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = filename.lastIndexOf('\\');
                        if (slashIndex >= 0) {
                            filename = filename.substring(slashIndex + 1);
                        }
                    }

                    // The casts keep the low 32 bits, so sizes up to Integer.MAX_VALUE bytes pass
                    // unchanged to the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes,
                                    (int)progressBytes,
                                    false)
                            .build();
                    // Reuses the foreground notification id, so this replaces the ongoing
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }

            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(lastAction)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0)) {
                    if (!isCurrentFilename
                            && !cache.contains(path))
                        // Only handle items of the current cache or items known to it.
                        return;

                    // CANCELLED is set for any item this receiver accepts, but the count and
                    // pending set change only for a download in progress.
                    cache.setState(path, CacheItem.ItemState.CANCELLED);

                    // A download counts as in progress when it is tagged with the current file or
                    // still pending. Only then is the count lowered.
                    if (isCurrentFilename
                        || isPendingDownload(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(lastAction)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0)) {
                    if (!isCurrentFilename
                            && !cache.contains(path))
                        // Only handle items of the current cache or items known to it.
                        return;

                    // The item goes to ERROR before the broadcast, so STATUS_CHANGE goes out ahead
                    // of the error message.
                    cache.setState(path, CacheItem.ItemState.ERROR);

                    // Sends the downloader's text when there is some, and otherwise the generic
                    // ERROR with an empty file.
                    String messageText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((messageText != null)
                            && (messageText.length() > 0))
                        broadcastErrorMessage(path, messageText);
                    else
                        broadcastError();

                    // Same bookkeeping as a cancelled download, so a failed download also releases
                    // the foreground once it is the last one.
                    if (isCurrentFilename
                        || isPendingDownload(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate, and cleared and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Acts only on outcomes naming savingFilename, so stale outcomes from earlier saves are
     * ignored. Every outcome clears savingFilename and starts any queued load. Only SAVED moves
     * lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)
                        && filename.equals(savingFilename)) {
                    // Marks all changes made before the save started as saved.
                    lastSaveTime = savingStartTime;

                    // Broadcast (Intent) saved.
                    Intent localIntent = new Intent();
                    localIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);

                    // Clearing the name lets a later startSaver for the same file go ahead.
                    savingFilename = "";

                    // A load waiting for the save starts only after it is done, so the loader
                    // never runs beside a save.
                    if ((queuedFilename != null)
                            && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);

                        queuedFilename = "";
                    }
                }

            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)
                        && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so the changes stay pending.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null)
                            && (queuedFilename.length() > 0)) {
                        // Saving is over, so load the queued cache now.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)
                        && filename.equals(savingFilename)) {
                    // A failed save also leaves changes pending, and the broadcast carries no file
                    // name.
                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null)
                            && (queuedFilename.length() > 0)) {
                        // Saving is over, so load the queued cache now.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate, and cleared and unregistered in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * LOADED has two modes. With MERGE_AND_DELETE the loaded file's contents are absorbed into the
     * current cache. Without it, the load is taken up only when it names currentFilename. The
     * other outcomes are matched against loadingFilename, unless they are merge results.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null)
                        && (filename.length() > 0)) {
                    // In merge mode the loaded file's registered map becomes the current map, and
                    // the current items are merged into it.
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        boolean wasSwitched = false;

                        // Only merge a cache that differs from the current one.
                        if ((filename != null)
                                && (filename.length() > 0)
                                && !filename.equals(currentFilename)) {
                            // Needs a map registered under the loaded name, and nothing happens
                            // without one. A file equal to currentFilename is never merged into
                            // itself.
                            AudioCacheMap newCache = getCache(filename);

                            if (newCache != null) {
                                // Cache found. Merge!
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusBroadcaster;

                                if ((newCache != cache)
                                        && (cache != null)) {
                                    // Copy item states and progress over from previous cache.
                                    newCache.mergeFrom(cache);
                                }

                                // After the switch, the merged map is registered under
                                // currentFilename, so the next save of the current file writes the
                                // merged items.
                                cache = newCache;

                                registerCache(currentFilename, cache);

                                // Delete the merged cache file in background.
                                File file = getFileStreamPath(filename);
                                final String mergedFilePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The merged file is removed in the background, and whether
                                    // that works does not change what follows.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used.
                                        }
                                    }).execute(mergedFilePath);
                                }

                                // Mark the merged file as not found.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null)
                                        && (filename.length() > 0)
                                        && (cacheMaps != null))
                                    cacheMaps.remove(filename);

                                wasSwitched = true;
                            }
                        }

                        // Stamping a change makes the merged contents count as unsaved, so the
                        // next saveIfChanged writes them.
                        if (wasSwitched) {
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast (Intent) loaded.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Takes up the map registered for this name and merges the current items
                        // into it. A LOADED outcome for any other name is ignored in this mode.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        // Marks the switched map as changed, so a later saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clears the in-flight load only after the switch, so a repeated
                        // startLoader for this name is refused until then.
                        loadingFilename = "";
                    }
                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(lastAction)) {
                // A cancelled load changes no cache and only clears the in-flight name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)
                    && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only marked as not found and the current load
                // stays in flight. Otherwise the current load ends with a generic error.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file as not found.
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null)
                            && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }

            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(lastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a loader error is dropped and the current load stays in flight.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                } else if ((filename != null)
                            && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Set in onCreate, and cleared and unregistered in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles outcomes of recording a download into another cache file. The key and destination
     * path come back in the KEY and PATH extras that the downloader receiver set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(lastAction)) {
                String path = intent.getStringExtra("com.example.player.extra.KEY");
                if ((path != null)
                        && (path.length() > 0)) {
                    String externalStoragePath = intent.getStringExtra(
                            "com.example.player.extra.PATH");

                    // Autoplay fires here when the updater's broadcast carries the autoplay
                    // extras.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A pending key means this service counted the download, so it is released and
                    // the count lowered. Any other key only gets the DOWNLOADED broadcast.
                    if (isPendingDownload(path)) {
                        // This was the completion of a file that was just downloaded.

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(path, externalStoragePath);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(path, externalStoragePath);
                    }
                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(lastAction)) {
                String path = intent.getStringExtra("com.example.player.extra.KEY");
                // Only a download this service still counts as pending is released, so the count
                // drops once per download.
                if ((path != null)
                        && (path.length() > 0)
                    && isPendingDownload(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }

            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(lastAction)) {
                // An updater error is handled like a cancel. It sends no broadcast and only
                // releases the pending download and the count.
                String path = intent.getStringExtra("com.example.player.extra.KEY");
                if ((path != null)
                        && (path.length() > 0)
                    && isPendingDownload(path)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(path);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
