/*
 * Handles one save request by looking up the cache registered for EXTRA_FILENAME and writing it
 * with AudioCacheMap.save, which replaces the private file with a JSON array of all items. The
 * request ends in ERROR when no cache is registered or writing fails, CANCELLED when onDestroy ran
 * first, else SAVED.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under EXTRA_FILENAME to that file in the
 * app's private files. Started as a foreground service, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // broadcasts
    private static final String BROADCAST_SAVED =
            "com.example.player.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.example.player.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.player.AudioCacheSaver.broadcast.ERROR";

    /**
     * Uses the channel that AudioCacheService creates. Also used by AudioCacheUpdater.
     */
    static Notification buildNotification(Context context) {
        // AudioCacheSaver and AudioCacheUpdater both post this same notification under their own
        // ids, and setOnlyAlertOnce keeps a repost of it from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null)
            return;

        String filename = workIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Nothing is read from disk here: only a cache that is already registered can be saved.
        if (cache == null) {
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        // This is the last point where a save can be cancelled; once save starts it runs to the
        // end.
        if (cancelRequested) {
            broadcast(BROADCAST_CANCELLED, workIntent);
            return;
        }

        try {
            cache.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, workIntent);
            return;
        }

        broadcast(BROADCAST_SAVED, workIntent);
    }
}
