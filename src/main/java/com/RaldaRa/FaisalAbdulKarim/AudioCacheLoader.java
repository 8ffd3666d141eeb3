/*
 * Each request ends in one broadcast, chosen in this order: ERROR for a missing or empty name,
 * FILE_NOT_FOUND or ERROR while reading, CANCELLED if onDestroy ran during the read, else LOADED
 * once the map is registered.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name. Every broadcast carries EXTRA_FILENAME and echoes the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // broadcasts
    private static final String BROADCAST_LOADED =
            "com.example.player.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED =
            "com.example.player.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.player.AudioCacheLoader.broadcast.ERROR";

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null)
            return;

        String filename = workIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename == null)
                || (filename.length() <= 0)) {
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        // The new map has no delete listener, so items evicted while load fills it past the
        // default size have their files deleted without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.load(this, filename);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, workIntent);
            return;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        // Checked only after load returns, so a cancelled request never registers its cache; the
        // read itself is not interrupted.
        if (cancelRequested) {
            broadcast(BROADCAST_CANCELLED, workIntent);
            return;
        }

        AudioCacheService.registerCache(filename, cache);
        broadcast(BROADCAST_LOADED, workIntent);
    }
}
