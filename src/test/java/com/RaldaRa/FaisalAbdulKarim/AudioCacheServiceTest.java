/*
 * Tests AudioCacheService as a bound service together with the AudioCacheMap rules it relies on.
 * Each test gets a fresh AndroidHost, which resets the app's statics as a new process would.
 * Service tests call the bound instance, then run the host until idle so that queued broadcasts
 * and deletions finish before the recorded actions are checked. Map tests use either the service's
 * own map or standalone maps whose first argument is the capacity.
 */
package com.RaldaRa.FaisalAbdulKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bound service's jobs, and the rules of AudioCacheMap that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own host and sees no cache
     * map or recorded broadcast left by another test.
     */
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService service = host.bind(AudioCacheService.class);

    /**
     * The filename must be set before getCachedPath can build a path from it. mkdirs is needed
     * because FileOutputStream creates no parent directories, and the item is marked cached only
     * once its empty file exists.
     */
    private File cachedFile(AudioCacheMap cache, String key, String filename) throws IOException {
        cache.setFilename(key, filename);
        File file = new File(cache.getCachedPath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setCached(key, true);
        return file;
    }

    @Test
    public void itemStateChangeIsBroadcastAndReachesAttachedListener() {
        final List<String> heard = new ArrayList<>();
        service.setStatusListener(new CacheListener.StatusListener() {
            @Override
            public void onStatusChanged(String cacheFilename, CacheItem.ItemState state) {
                heard.add(cacheFilename + " " + state);
            }
        });

        // Local broadcasts are delivered through the main looper, so runUntilIdle must run before
        // anything is checked.
        service.setItemState("http://h/a.mp3", CacheItem.ItemState.QUEUED);
        host.runUntilIdle();

        assertEquals(Arrays.asList("http://h/a.mp3 QUEUED"), heard);
        // actions() cuts each action down to its class segment and name, so an action ending in
        // AudioCache.broadcast.STATUS_CHANGE reads as AudioCache.STATUS_CHANGE.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE"), host.actions());
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void queriesAnswerFromTheMap() throws IOException {
        String key = "http://h/a.mp3";
        service.setItemProgressState(key, 40, CacheItem.ItemState.DOWNLOADING);
        assertEquals(40, service.getItemState(key).progress);
        assertTrue(service.hasItem(key));
        assertFalse(service.isCached(key));
        // While an item has no cached file, its path is its key, the remote URL; once cachedFile
        // gives it a file, the path is that file's path.
        assertEquals(key, service.getItemPath(key));

        File file = cachedFile(service.cache, key, "a.mp3");
        assertTrue(service.isCached(key));
        assertEquals(file.getPath(), service.getCachedPath(key));
        assertEquals(file.getPath(), service.getItemPath(key));
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertFalse(service.hasItem("http://h/other.mp3"));
        // A key the map does not hold still gets an answer, in state READY.
        assertEquals(CacheItem.ItemState.READY, service.getItemState("http://h/other.mp3").state);
    }

    @Test
    public void deleteCachedDeletesTheFileAndResetsTheItem() throws IOException {
        String key = "http://h/a.mp3";
        File file = cachedFile(service.cache, key, "a.mp3");
        service.setItemState(key, CacheItem.ItemState.DOWNLOADED);

        // deleteCached returns true while a cached file exists and false afterwards. The reset and
        // the DELETED broadcast are checked only after runUntilIdle has run the queued work.
        assertTrue(service.deleteCached(key));
        host.runUntilIdle();

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.ItemState.READY, service.getItemState(key).state);
        assertTrue(host.actions().contains("AudioCache.DELETED"));
        assertFalse(service.deleteCached(key));

        // A deletion that ends after the service is destroyed still resets the item.
        AudioCacheMap cache = service.cache;
        cachedFile(cache, key, "a.mp3");
        assertTrue(service.deleteCached(key));
        // onDestroy comes before the queued work runs. The map was kept from the service so that
        // the reset can still be seen in it.
        service.onDestroy();
        host.runUntilIdle();
        assertFalse(cache.isCached(key));
    }

    @Test
    public void evictedItemsFileIsDeletedAndBroadcast() throws IOException {
        File file = cachedFile(service.cache, "http://h/first.mp3", "first.mp3");
        // The service map starts with first.mp3, and getDefaultCacheSize newer keys push it one
        // past that size, so first.mp3, the least recently used item, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemState("http://h/" + i + ".mp3", CacheItem.ItemState.QUEUED);
        host.runUntilIdle();

        assertFalse(file.exists());
        assertFalse(service.hasItem("http://h/first.mp3"));
        List<String> actions = host.actions();
        // actions() keeps broadcast order, so this index also picks the matching intent from
        // host.broadcasts.
        int deleted = actions.indexOf("AudioCache.DELETED");
        assertEquals(file.getPath(), host.broadcasts.get(deleted)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedItem() {
        AudioCacheMap cache = new AudioCacheMap(2, null);
        cache.setState("a", CacheItem.ItemState.QUEUED);
        cache.setState("b", CacheItem.ItemState.QUEUED);
        // At capacity 2, reading a leaves b as the least recently used item, so adding c evicts b.
        cache.getItem("a");
        cache.setState("c", CacheItem.ItemState.QUEUED);

        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("c"));
        assertFalse(AudioCacheMap.EMPTY.contains("a"));
    }

    @Test
    public void mapMergeCopiesStatesAndAddsMissingItems() {
        AudioCacheMap from = new AudioCacheMap(4, null);
        from.setProgressAndState("a", 50, CacheItem.ItemState.DOWNLOADING);
        from.setFilename("b", "b.mp3");
        from.setCached("b", true);
        AudioCacheMap into = new AudioCacheMap(4, null);
        into.setFilename("a", "own.mp3");

        // Merging copies state and progress onto an item the target already holds but keeps the
        // target's filename. It adds missing items together with their filename and cached flag.
        into.mergeFrom(from);

        assertEquals(CacheItem.ItemState.DOWNLOADING, into.getItem("a").state);
        assertEquals(50, into.getItem("a").progress);
        assertEquals("own.mp3", into.getItem("a").filename);
        assertTrue(into.isCached("b"));
        assertEquals("b.mp3", into.getItem("b").filename);
    }

    @Test
    public void mapGeneratesDistinctFilenames() throws IOException {
        AudioCacheMap cache = service.cache;
        // The name is the URL's last path segment without the query. The same key gets its own
        // name back, while another key that wants a taken name gets the prefix 1_.
        assertEquals("a.mp3", cache.generateFilename("http://one/a.mp3?x=1"));
        cache.setFilename("http://one/a.mp3?x=1", "a.mp3");
        assertEquals("a.mp3", cache.generateFilename("http://one/a.mp3?x=1"));
        assertEquals("1_a.mp3", cache.generateFilename("http://two/a.mp3"));

        cachedFile(cache, "http://three/b.mp3", "b.mp3");
        // With the stored name emptied, b.mp3 exists only as a file on disk, so the expected
        // 1_b.mp3 shows that an existing file also counts as taken.
        cache.setFilename("http://three/b.mp3", "");
        assertEquals("1_b.mp3", cache.generateFilename("http://four/b.mp3"));
        assertEquals("audio", cache.generateFilename("http://five/"));
    }

    @Test
    public void mapIsWrittenAndReadBackWholeInOrder() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setProgressAndState("a", 7, CacheItem.ItemState.ERROR);
        cache.setFilename("b", "b.mp3");
        cache.setCached("b", true);
        cache.setState("b", CacheItem.ItemState.DOWNLOADED);
        cache.save(host.app, "map.cache");

        AudioCacheMap read = new AudioCacheMap(4, null);
        read.load(host.app, "map.cache");

        assertEquals(7, read.getItem("a").progress);
        assertEquals(CacheItem.ItemState.ERROR, read.getItem("a").state);
        assertEquals(CacheItem.ItemState.DOWNLOADED, read.getItem("b").state);
        assertEquals("b.mp3", read.getItem("b").filename);
        assertTrue(read.isCached("b"));
        // The checks above last read b after a. At capacity 4, adding c, d and e therefore evicts
        // a and keeps b.
        read.setState("c", CacheItem.ItemState.QUEUED);
        read.setState("d", CacheItem.ItemState.QUEUED);
        read.setState("e", CacheItem.ItemState.QUEUED);
        assertFalse(read.contains("a"));
        assertTrue(read.contains("b"));
    }

    @Test
    public void mapLoadTellsMissingFromUnreadable() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(4, null);
        try {
            cache.load(host.app, "missing.cache");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = host.app.openFileOutput("bad.cache", 0);
        out.write("[{\"key\":\"a\"}]".getBytes());
        out.close();
        try {
            cache.load(host.app, "bad.cache");
            throw new AssertionError("loaded a broken file");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException expected) {
        }
    }
}
