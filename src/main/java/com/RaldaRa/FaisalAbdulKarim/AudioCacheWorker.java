package com.RaldaRa.FaisalAbdulKarim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The workers that AudioCacheService starts handle one intent at a time on a worker thread. Each
 * result is a local broadcast that carries the request's extras on.
 */
abstract class AudioCacheWorker extends IntentService {

    AudioCacheWorker(String name) {
        super(name);
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onDestroy. The intent being handled stops when it sees it.
     */
    volatile boolean cancelRequested;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelRequested = true;

        super.onDestroy();
    }

    Intent createBroadcast(String action, Intent workIntent) {
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(workIntent);
    }

    void broadcast(String action, Intent workIntent) {
        broadcastManager.sendBroadcast(createBroadcast(action, workIntent));
    }
}
