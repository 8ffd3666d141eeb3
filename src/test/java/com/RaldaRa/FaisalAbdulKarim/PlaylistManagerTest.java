/*
 * Drives AudioplayerPlaylistManager through AndroidHost: host.start queues intents, runUntilIdle
 * handles them in order, and the local broadcasts they send are read back from host.broadcasts as
 * short "ACTION STATUS" strings. The tests cover saving, loading, expanding from resource arrays,
 * staleness by stored timestamp, cancellation, and the helpers that answer from the stored status.
 * The current playlist is set through static calls on the manager, so savePlaylist sets one and
 * clears its own broadcasts before a test's run.
 */
package com.RaldaRa.FaisalAbdulKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioplayerPlaylistManager's jobs, run as Android runs an IntentService, and the staleness and
 * cancellation rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix followed by a name such as FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    private final AndroidHost host = new AndroidHost();

    private Intent intent(String action, String filename) {
        return new Intent(AudioplayerPlaylistManager.getPackagePrefix() + "action." + action,
                null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Queues every intent before running any, so they are handled one after another as an
     * IntentService would, and a CANCEL affects the jobs queued behind it.
     */
    private void run(Intent... intents) {
        for (Intent intent : intents)
            host.start(intent);
        host.runUntilIdle();
    }

    /** Each broadcast as its action and status, for example "PLAYLIST_NOT_LOADED STALE". */
    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            results.add((intent.getAction().replaceAll(".*\\.", "") + " "
                    + intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS)).trim()
                    .replace(" null", ""));
        return results;
    }

    private void savePlaylist(String filename) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "album");
        builder.title = "Title";
        builder.artwork = "cover.png";
        // There are two tracks, and the second has a null description, so a load can be checked to
        // bring back that null.
        AudioplayerPlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"f1", "f2"}, new String[] {"t1", "t2"},
                new String[] {"d1", null}, new String[] {"audio/mpeg", "audio/ogg"}).build());
        run(intent("SAVE", filename));
        host.broadcasts.clear();
    }

    private void writeStamped(String filename, long timestamp) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
            // Writes a playlist with no tracks and the given timestamp, so a load's outcome turns
            // on the file's age.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"s\",\"tracks\":[]}").getBytes());
        }
    }

    @Test
    public void savedPlaylistIsLoadedBack() {
        savePlaylist("p.json");
        assertTrue(host.app.getFileStreamPath("p.json").exists());
        // Cleared so that the playlist checked below can only have come from the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "p.json"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results());
        assertEquals("p1", host.broadcasts.get(0)
                .getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Title", loaded.title);
        assertEquals("cover.png", loaded.artwork);
        // Subtitle was never set on the builder, so it stays null after the round trip.
        assertNull(loaded.subtitle);
        assertEquals(2, loaded.tracks.size());
        assertEquals("audio/ogg", loaded.tracks.get(1).type);
        assertNull(loaded.tracks.get(1).description);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
        // The loaded playlist is expected to be handed to AudioService as the very same object.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void saveBroadcastsSaved() {
        savePlaylist("first.json");
        run(intent("SAVE", "s.json"));

        // savePlaylist already cleared the first save's broadcast, so only this save's broadcast
        // remains.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), results());
        assertTrue(host.app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void expandBuildsFromTheTrackArraysAndSaves() {
        savePlaylist("p.json");

        run(intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // With SAVE_AFTER_EXPANDING set, the expansion is followed by a save, each sending its own
        // broadcast, and the stored status ends as SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The title is kept from the current playlist, while the tracks come from the three-entry
        // resource arrays.
        assertEquals("Title", expanded.title);
        assertEquals(3, expanded.tracks.size());
        assertEquals("track03.mp3", expanded.tracks.get(2).file);
        assertEquals("Track 3", expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("e.json").exists());
    }

    @Test
    public void failedLoadsReportTheirReason() throws InterruptedException {
        savePlaylist("old.json");
        // Sleeping 20 ms makes the file older than the 5 ms MAX_AGE_MILLISECS below, so it loads
        // as STALE.
        Thread.sleep(20);

        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L),
                intent("LOAD", "missing.json"),
                intent("LOAD", ""));

        // An empty filename ends in an ERROR broadcast rather than NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING"), results());
    }

    @Test
    public void stalenessRules() throws IOException {
        long hour = 60L * 60L * 1000L;
        writeStamped("future.json", System.currentTimeMillis() + hour);
        writeStamped("day-old.json", System.currentTimeMillis() - 25 * hour);
        writeStamped("fresh.json", System.currentTimeMillis() - 23 * hour);

        // Without a max-age extra, a future timestamp and a 25-hour age count as stale while 23
        // hours is fresh; the intent from createLoadIntent still loads the 25-hour file.
        run(intent("LOAD", "future.json"), intent("LOAD", "day-old.json"),
                intent("LOAD", "fresh.json"),
                AudioplayerPlaylistManager.createLoadIntent(host.app, "day-old.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "PLAYLIST_LOADED"), results());
    }

    @Test
    public void cancelReportsCancelledLoadingAndExpanding() {
        savePlaylist("p.json");

        // The CANCEL sends nothing itself; the load and the expand queued after it each report
        // their own cancellation.
        run(intent("CANCEL", null), AudioplayerPlaylistManager.createLoadIntent(host.app, "p.json"),
                intent("EXPAND", null));

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                results());
    }

    @Test
    public void cancelledFileAndBuilderStopAndKeepNothing() throws IOException {
        savePlaylist("p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        // A file already in the CANCELLED state reads nothing, so its timestamp stays at 0.
        file.load(host.app, "p.json");
        assertEquals(0, file.timestamp);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "album");
        builder.cancel();
        // Once the builder is cancelled, build returns null even after tracks are added.
        assertNull(builder.addTracks(new String[] {"f"}, new String[] {"t"},
                new String[] {"d"}, new String[] {"audio/mpeg"}).build());
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        String answers = "";
        for (String status : statuses) {
            // Writes each status straight into the manager's preferences under STATUS, without
            // running any job.
            host.app.getSharedPreferences(
                    "com.example.player.Audioplayer_1602786941_a82d049055.PlaylistManager", 0)
                    .edit().putString("STATUS", status).commit();
            answers += AudioplayerPlaylistManager.isLoadingOrExpanding(host.app) ? "L" : "-";
            answers += AudioplayerPlaylistManager.isSavingOrExpanding(host.app) ? "S " : "- ";
        }
        // For each status, L marks isLoadingOrExpanding and S marks isSavingOrExpanding: LOADING
        // gives L-, EXPANDING gives LS, SAVING gives -S and FRESH gives --.
        assertEquals("L- LS -S -- ", answers);
        // The last stored status is FRESH, so isExpanding is expected to be false.
        assertFalse(AudioplayerPlaylistManager.isExpanding(host.app));
    }
}
