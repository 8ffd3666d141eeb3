package com.RaldaRa.FaisalAbdulKarim;

/**
 * Implemented by AudioCacheService. A bound client attaches its StatusListener through it.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String cacheFilename, CacheItem.ItemState state);
    }

    /**
     * A null listener detaches the current one.
     */
    void setStatusListener(StatusListener listener);
}
