package com.RaldaRa.FaisalAbdulKarim;

/**
 * One entry of an AudioCacheMap: its state, its download progress, whether its file is cached,
 * and the name of that file in the cache directory.
 */
public class CacheItem {
    public enum ItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public ItemState state = ItemState.READY;

    public int progress;

    public boolean cached;

    /**
     * An empty string means no file name has been generated yet.
     */
    public String filename = "";

    /**
     * A new item every call, so callers may change it without touching any cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
