/*
 * Handles SET_DOWNLOADED requests that carry a cache file name, an item key and a downloaded file
 * path, all non-empty. It picks the registered cache or else loads one from disk, marks the item,
 * and saves the whole map back to the same file. Intents with any other action are dropped without
 * a broadcast, and the rest end in ERROR, CANCELLED or SAVED.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY becomes
 * cached and DOWNLOADED with the file PATH, in the cache registered under AUDIO_CACHE_FILENAME, or
 * else in the one read from that file, and the file is written. Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // actions
    private static final String ACTION_SET_DOWNLOADED =
            "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    // broadcasts
    private static final String BROADCAST_SAVED =
            "com.example.player.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.example.player.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.player.AudioCacheUpdater.broadcast.ERROR";
    // extras
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.player.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.example.player.extra.KEY";
    private static final String EXTRA_PATH =
            "com.example.player.extra.PATH";

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if ((workIntent == null)
                || !ACTION_SET_DOWNLOADED.equals(workIntent.getAction()))
            return;

        String filename = workIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = workIntent.getStringExtra(EXTRA_KEY);
        String path = workIntent.getStringExtra(EXTRA_PATH);
        if ((filename == null) || (filename.length() <= 0)
                || (key == null) || (key.length() <= 0)
                || (path == null) || (path.length() <= 0)) {
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        // A registered cache is changed in place, so its statusListener hears the setCached and
        // setState changes; a cache read from disk has no listener and is not registered.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // A file that exists but can't be parsed still throws IOException and ends in
                    // ERROR.
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new cache.
                }
            }

            if (cancelRequested) {
                broadcast(BROADCAST_CANCELLED, workIntent);
                return;
            }

            // Only the last path segment is kept, because getCachedPath joins the name with the
            // cache directory: a PATH of /x/AudioCache/a.mp3 stores a.mp3. The name is set before
            // setCached, so a listener told of that change already finds the cached path.
            cache.setFilename(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.ItemState.DOWNLOADED);

            // Saves even when no field changed, and replaces the whole file.
            cache.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        broadcast(BROADCAST_SAVED, workIntent);
    }
}
