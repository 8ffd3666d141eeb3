/*
 * Runs AudioCacheService's worker services against an HttpServer on a free local port that answers
 * every path with the same 40000 random bytes. The reply is audio/mpeg for paths ending in .mp3
 * and HTML otherwise, with status 404 for paths starting with /gone. For /slow.mp3 the server
 * stops halfway until the test counts down release. Most tests bind the service through
 * AndroidHost, switch it to a named cache file, start intents and run the host until idle, which
 * also runs each worker intent that gets started. They then check files on disk, saved caches and
 * the recorded broadcast actions.
 */
package com.RaldaRa.FaisalAbdulKarim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The workers that AudioCacheService starts, run as Android runs them, against an HTTP server on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    /**
     * The constructor fills this from a fixed seed, so each test serves the same bytes and
     * downloads can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Used only by /slow.mp3: the server thread opens halfSent once half the body is out, then
     * waits for release before sending the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private AndroidHost host = new AndroidHost();
    private AudioCacheService service;

    public CacheWorkersTest() throws IOException {
        new Random(7).nextBytes(AUDIO);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Content-Length is always the full 40000, even on a 404. For /slow.mp3 this keeps the
            // client reading while the server waits, so the download is caught half done.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, slow ? AUDIO.length / 2 : AUDIO.length);
                out.flush();
                if (slow) {
                    halfSent.countDown();
                    release.await();
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Binds, switches to the named cache file and runs until idle, then drops the broadcasts sent
     * so far. Each test then checks only what its own steps send.
     */
    private void switchedTo(String filename) {
        service = host.bind(AudioCacheService.class);
        service.switchCache(filename, false);
        host.runUntilIdle();
        host.broadcasts.clear();
    }

    private Intent serviceIntent(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    private void download(String url) {
        host.start(serviceIntent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    /**
     * Targets FileDownloader directly, without the cache service, giving it a source URL and a
     * target path.
     */
    private Intent downloaderIntent(String url, String path) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, path);
    }

    @Test
    public void downloadsStoreTheFilesShowProgressAndSaveTheCache() throws IOException {
        // Registered before the service's own receivers, so it sees the notification before
        // the end of the downloads removes it.
        final List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // At each DOWNLOADED broadcast this reads the progress value of the download
                // notification. The expected list holds 40000 twice, so progress counts the bytes
                // of the finished file.
                NotificationManager manager = (NotificationManager)
                        host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager)
                        .getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        switchedTo("jobs.cache");

        download(url("a.mp3"));
        download(url("b.mp3"));
        // One run handles both downloads: the host starts each worker intent the service starts
        // and idles the IntentService loopers until nothing is left.
        host.runUntilIdle();

        for (String name : new String[] {"a.mp3", "b.mp3"})
            assertArrayEquals(AUDIO, Files.readAllBytes(
                    new File(service.getCachedPath(url(name))).toPath()));
        List<String> actions = host.actions();
        assertEquals(2, Collections.frequency(actions, "AudioCache.DOWNLOADING"));
        assertEquals(2, Collections.frequency(actions, "AudioCache.DOWNLOADED"));
        assertEquals(Collections.nCopies(2, AUDIO.length), progress);
        // SAVED comes last, after both downloads. A fresh map loading the file shows that the
        // finished state was written.
        assertEquals("AudioCache.SAVED", actions.get(actions.size() - 1));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(host.app, "jobs.cache");
        assertEquals(CacheItem.ItemState.DOWNLOADED, saved.getItem(url("b.mp3")).state);

        host.broadcasts.clear();
        download(url("a.mp3"));
        host.runUntilIdle();
        // A second request for a cached URL is answered with ALREADY_IN_CACHE and leaves no
        // foreground notification behind.
        assertTrue(host.actions().contains("AudioCache.ALREADY_IN_CACHE"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A download after the answer still ends by saving and leaving the foreground.
        download(url("c.mp3"));
        host.runUntilIdle();
        assertEquals("AudioCache.SAVED", host.actions().get(host.actions().size() - 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlPageIsRefusedAndLeavesNoFile() {
        switchedTo("html.cache");

        // A path without .mp3 is served as text/html with status 200, so only the content type can
        // make this download fail. No file may remain at the item's cached path.
        download(url("page"));
        host.runUntilIdle();

        assertTrue(host.actions().contains("AudioCache.ERROR"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItemState(url("page")).state);
        assertFalse(new File(service.getCachedPath(url("page"))).exists());
    }

    @Test
    public void savedCacheIsLoadedBackBySwitchingAndByLoadCache() throws IOException {
        switchedTo("s.cache");
        service.setItemProgressState("k", 30, CacheItem.ItemState.CANCELLED);
        host.start(serviceIntent(AudioCacheService.ACTION_SAVE_CACHE));
        host.runUntilIdle();
        assertTrue(host.actions().contains("AudioCache.SAVED"));

        // A new process switches to the saved file.
        host = new AndroidHost();
        AudioCacheService again = host.bind(AudioCacheService.class);
        again.switchCache("s.cache", false);
        host.runUntilIdle();
        assertTrue(host.actions().contains("AudioCache.LOADED"));
        assertEquals(30, again.getItemState("k").progress);
        assertEquals(CacheItem.ItemState.CANCELLED, again.getItemState("k").state);

        // The file now holds only k2, yet after ACTION_LOAD_CACHE the service has both k2 and its
        // earlier k. Loading therefore merges the file into the current map rather than replacing
        // it.
        AudioCacheMap written = new AudioCacheMap(8, null);
        written.setState("k2", CacheItem.ItemState.DOWNLOADED);
        written.save(host.app, "s.cache");
        host.start(serviceIntent(AudioCacheService.ACTION_LOAD_CACHE));
        host.runUntilIdle();
        assertEquals(CacheItem.ItemState.DOWNLOADED, again.getItemState("k2").state);
        assertEquals(CacheItem.ItemState.CANCELLED, again.getItemState("k").state);
    }

    @Test
    public void switchingToAMissingFileGivesError() {
        service = host.bind(AudioCacheService.class);
        service.switchCache("missing.cache", false);
        host.runUntilIdle();

        assertEquals("AudioCache.ERROR", host.actions().get(host.actions().size() - 1));
    }

    @Test
    public void mergeAndDeleteLoaderMergesTheFileIntoTheCurrentCache() throws IOException {
        switchedTo("current.cache");
        service.setItemState("mine", CacheItem.ItemState.QUEUED);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState("theirs", CacheItem.ItemState.DOWNLOADED);
        old.save(host.app, "old.cache");

        // The loader is started directly with the merge-and-delete extra. The old file's items
        // join the current cache, items only in the current cache stay, the file is removed, and a
        // preference named after the file is set to true.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
                .putExtra("com.example.player.extra.MERGE_AND_DELETE", true));
        host.runUntilIdle();

        assertTrue(host.actions().contains("AudioCache.LOADED"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItemState("theirs").state);
        assertEquals(CacheItem.ItemState.QUEUED, service.getItemState("mine").state);
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws IOException {
        switchedTo("first.cache");
        // host.start hands the download to the service while first.cache is current, and the
        // switch to second.cache happens before runUntilIdle runs the download. The finished item
        // is expected in first.cache, written through AudioCacheUpdater, with its file at the path
        // that map gives.
        download(url("a.mp3"));
        service.switchCache("second.cache", false);
        host.runUntilIdle();

        assertTrue(host.actions().contains("AudioCacheUpdater.SAVED"));
        assertTrue(host.actions().contains("AudioCache.DOWNLOADED"));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.load(host.app, "first.cache");
        assertTrue(first.isCached(url("a.mp3")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, first.getItem(url("a.mp3")).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(
                new File(first.getCachedPath(url("a.mp3"))).toPath()));
    }

    @Test
    public void workersReportTheirErrors() throws IOException {
        // A map of capacity 1 serves only to give the cache directory that the two failing
        // downloads would write to.
        File dir = new File(new AudioCacheMap(1, null).getDirectory());
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the second download is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        host.start(downloaderIntent(url("gone.mp3"), new File(dir, "gone.mp3").getPath()));
        host.start(downloaderIntent("http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3",
                new File(dir, "refused.mp3").getPath()));
        // The saver gets a file name that no cache in this host was switched to, the loader gets a
        // file that is not cache data, and the updater gets an action with no extras. Each of them
        // must broadcast its own ERROR.
        host.start(new Intent(host.app, AudioCacheSaver.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "unregistered.cache"));
        try (FileOutputStream out = host.app.openFileOutput("bad.cache", 0)) {
            out.write("not a cache".getBytes());
        }
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "bad.cache"));
        host.start(new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, host.app, AudioCacheUpdater.class));
        host.runUntilIdle();

        List<String> actions = host.actions();
        assertEquals(2, Collections.frequency(actions, "FileDownloader.ERROR"));
        assertTrue(actions.containsAll(List.of("AudioCacheSaver.ERROR",
                "AudioCacheLoader.ERROR", "AudioCacheUpdater.ERROR")));
        // Both downloads go through one FileDownloader in start order, so the first
        // FileDownloader.ERROR is the 404 one, whose message starts with HTTP 404.
        assertTrue(host.broadcasts.get(actions.indexOf("FileDownloader.ERROR"))
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
        assertFalse(new File(dir, "gone.mp3").exists());
        assertFalse(new File(dir, "refused.mp3").exists());
    }

    @Test
    public void stoppedDownloaderCancelsAndLeavesNoFile() throws Exception {
        // The downloader is built outside the host and run on its own thread, so the test can act
        // while onHandleIntent is blocked mid-transfer. Waiting on halfSent ensures that half the
        // body has been sent first.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File file = new File(host.app.getFilesDir(), "slow.mp3");
        final Intent intent = downloaderIntent(url("slow.mp3"), file.getPath());
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        halfSent.await();

        // onDestroy comes while the transfer is paused. release then lets the rest arrive so the
        // worker returns and can be joined, and runUntilIdle delivers its broadcasts, the last of
        // which must be CANCELLED, with no file left behind.
        downloader.onDestroy();
        release.countDown();
        worker.join();
        host.runUntilIdle();

        assertEquals("FileDownloader.CANCELLED", host.actions().get(host.actions().size() - 1));
        assertFalse(file.exists());
    }
}
