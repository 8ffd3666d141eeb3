/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Callers send action intents (createLoadIntent builds a load one), and onHandleIntent
 * dispatches them. Loading and saving go through Playlist.PlaylistFile, and expansion builds a new
 * playlist from four resource string arrays with Playlist.PlaylistBuilder. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so static helpers such as
 * isExpanding can check progress without an instance, and results are announced as local
 * broadcasts. Expand and save both read the static current playlist, so a successful load or
 * setCurrentPlaylist must come first, and cancel requests are caught in onStartCommand on the main
 * thread before the queued intent reaches the worker.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    public AudioplayerPlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1602786941_a82d049055_PlaylistManager");
    }

    // actions
    private static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";
    // extras
    private static final String EXTRA_FILENAME =
            "com.example.player.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. A value of zero or less turns the staleness test off, and a missing extra
     * defaults to 24 hours in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE =
            "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the ID of a string array resource read with getStringArray during expansion; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";
    // extras for broadcast intents
    public static final String EXTRA_STATUS =
            "com.example.player.PlaylistManager.extra.STATUS";
    /**
     * On loaded and expanded broadcasts this is the new current playlist's id; on error broadcasts
     * after an expand it is the parent playlist's id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.player.PlaylistManager.extra.PLAYLIST_ID";


    // preferences
    private static final String PREFS_PLAYLISTMANAGER =
            "com.example.player.Audioplayer_1602786941_a82d049055.PlaylistManager";
    /**
     * Key under which the name() of the latest status is stored.
     */
    private static final String PREF_STATUS = "STATUS";


    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Zero makes loadPlaylist skip the age test, which requires maxAgeMillisecs > 0, so any
        // readable file ends as FRESH.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    /** Attempts to load the requested file into a Playlist. Returns null and records the
     * reason in the status if the file is stale, missing, unreadable or loading was cancelled. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in a field so onStartCommand and onDestroy, on the main thread, can mark this load
        // cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return null;

        // The clock is read before loading, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        try {
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() ||
                    playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // A cancelled load gets its status from the caller.
                if (!playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: timestamp 1,000, now 90,000,000 and max age 86,400,000 give an age of
            // 89,999,000, which is over the limit, so STALE. A negative age, from a timestamp in
            // the future, is also stale. A stale file falls through to return null.
            long fileAge = now - playlistFile.timestamp;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                // file is too old, it is stale
                setStatus(PlaylistStatus.STALE);
            } else {
                /* loaded playlist file */

                Playlist playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key is absent; because it reads preferences, it works from any
     * ContextWrapper.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Shared prefix for the action and broadcast strings; receivers must register with the same
     * full strings.
     */
    public static String getPackagePrefix() {
        return "com.example.player.Audioplayer_1602786941_a82d049055.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every instance and outlives the service; set by successful loads
     * and expansions and read by expand and save.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves a Playlist to a file. Sends a {@link #BROADCAST_PLAYLIST_SAVED} broadcast when done. */
    private void savePlaylist(Playlist playlist, String filename) {

        // check parameters
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null or empty filename or a null playlist ends with ERROR_SAVING; the error
            // broadcast carries the filename only if it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Recording SAVING before writing makes onDestroy leave this file running.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;

        // save the Playlist to the requested file
        try {
            playlistFile.save(this, filename);
            // SAVED is recorded only when save returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /** Broadcasts a {@link #BROADCAST_PLAYLIST_SAVED} broadcast. */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        // broadcastManager is assigned in onCreate, so any broadcast needs onCreate to have run.
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * commit writes synchronously on the calling worker thread, so a static reader sees the new
     * status as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so after a finished run it reflects the last state reached;
     * after FRESH, for example, this and the two helpers below return false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();


        // Needed before any broadcast is sent from onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running PlaylistFile cancelled unless the status is SAVING, so a save in
     * progress can finish, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {

        // abort pending tasks
        if (this.status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
                playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistBuilder.ExpansionState.PENDING ||
                playlistExpander.state == Playlist.PlaylistBuilder.ExpansionState.RUNNING)) {
            playlistExpander.cancel();
        }

        // The superclass is called last, after the tasks have been flagged.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // the IntentService class calls this method from a worker thread
        // assume there is only one thread calling it at a time

        // gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
                // true at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // 60 × 60 × 24 × 1000 = 86,400,000 ms is used only when the extra is missing;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE,
                        60L * 60L * 24L * 1000L); // 24 hours default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first and wins even when a playlist was loaded; the
                // expander field may still hold a builder from an earlier expand, and its
                // cancelled state counts here too.
                if (cancelRequested ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null) && playlistExpander.isCancelled()) {

                    /* loading was cancelled */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist == null) {
                    /* loading failed */
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // or LOADING if loadPlaylist returned without setting one.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);

                } else {
                    /* loading succeeded */
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the static variable, callers must know to check for type and ID
                        currentPlaylist = playlist;

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                currentPlaylist.id);

                        // Sent after currentPlaylist is replaced, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                // gets data from currentPlaylist

                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the rest of this branch uses one playlist even if the static
                // field changes.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts sent after the expansion attempt.
                String parentPlaylistId = playlist.id;


                // Each missing resource extra reads as 0.
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(filename) &&
                        workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                /* expand the data into new arrays */
                if (cancelRequested) {
                    /* expanding was cancelled */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    // load the track data from the resources
                    Resources res = getResources();
                    if (res != null) {

                        // build the expanded playlist from the resource arrays
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.type);
                        if (playlistExpander != null) {
                            String[] trackFiles = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Header fields are copied from the parent, and only the tracks come
                            // from the resource arrays.
                            playlistExpander.title = playlist.title;
                            playlistExpander.description = playlist.description;
                            playlistExpander.subtitle = playlist.subtitle;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist = playlistExpander
                                    .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after build so a cancel that arrived during expansion discards the
                // result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    /* expanding was cancelled */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);

                } else if (expandedPlaylist != null) {
                    /* expanding succeeded */

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the broadcast and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Later expand and save requests now work on the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                currentPlaylist.id);

                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // Saving runs on the same worker thread after the broadcast, and its SAVING
                    // then SAVED or ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    /* expanding failed */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // gets parameters and data from the incoming Intent and currentPlaylist

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist handles a null current playlist by recording ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * reaches the running task at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request aborts the running tasks before the queued work is handled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            // cancel all tasks
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop once cancellation has been flagged on both tasks.
            stopSelf();
        }

        // The superclass queues every intent, including cancel ones, whose branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the worker thread assigns these while the main thread reads them to cancel.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
}
