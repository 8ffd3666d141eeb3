/*
 * Playlist holds a playlist's fields and an ordered list of immutable tracks. PlaylistFile turns a
 * playlist into JSON in the app's private files and back, and PlaylistBuilder assembles one from
 * parallel arrays. Both keep a volatile state that another thread may set to CANCELLED, which load
 * and build poll between tracks. The public Playlist constructor copies the result of a
 * PlaylistFile that holds a playlist.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is loaded and saved through PlaylistFile, and expanded from
 * resource arrays through PlaylistBuilder.
 */
public class Playlist {
    /**
     * All fields are final, so tracks can be shared between playlists, as the copy constructor and
     * PlaylistBuilder.build do.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String type;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Copies the playlist that the file loaded.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // Requires a PlaylistFile whose load reached DONE or that was built with a playlist;
        // otherwise its playlist is null and this line throws NullPointerException.
        this(playlistFile.playlist.id, playlistFile.playlist.type);

        title = playlistFile.playlist.title;
        description = playlistFile.playlist.description;
        subtitle = playlistFile.playlist.subtitle;
        artwork = playlistFile.playlist.artwork;
        // The list is new, but its Track objects are the same ones the file holds.
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * Reads and writes a whole playlist as JSON in the app's private files, stamped with the time
     * of saving.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Set to CANCELLED from the main thread. A running load stops when it sees it.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;

        /**
         * The time of saving, in milliseconds, as written or read back.
         */
        public long timestamp;

        /**
         * Set only by the constructor or by a load that reaches DONE.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read. A cancelled load returns early and keeps no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts returns without setting RUNNING, so state stays
            // CANCELLED.
            if (isCancelled())
                return;

            state = PlaylistFileState.RUNNING;
            try {
                JSONObject json = new JSONObject(AudioCacheMap.readPrivateFile(context, filename));
                // optString with a null fallback gives null for a missing field. tracks and
                // timestamp are required: without them getJSONArray or getLong throws, and the
                // load ends FAILED.
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("type", null));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.artwork = json.optString("artwork", null);

                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returning here leaves state CANCELLED and keeps the previous playlist and
                    // timestamp, since both are assigned only after every track has been read.
                    if (isCancelled())
                        return;

                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null)));
                }

                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Null fields are left out of the file and read back as null.
         */
        public void save(Context context, String filename) throws IOException {
            // save does not check isCancelled and overwrites any earlier state with RUNNING. It
            // needs a playlist, either from the constructor or from an earlier load.
            state = PlaylistFileState.RUNNING;
            // Stamped before writing, so the field keeps the new time even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }

                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("type", playlist.type)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("subtitle", playlist.subtitle)
                        .put("artwork", playlist.artwork)
                        .put("tracks", tracks);

                // openFileOutput in MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the parent's fields and the tracks of four parallel arrays of equal
     * length.
     */
    public static class PlaylistBuilder {
        public enum ExpansionState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread. A running build stops when it sees it.
         */
        public volatile ExpansionState state = ExpansionState.PENDING;

        public String title;
        public String description;
        public String subtitle;
        public String artwork;

        private final String id;
        private final String type;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // files sets the count: a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException, and extra entries in longer ones are ignored.
            // Returning this allows chained calls.
            for (int i = 0; i < files.length; i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));

            return this;
        }

        /**
         * Returns null when cancelled before or while building.
         */
        public Playlist build() {
            if (isCancelled())
                return null;

            state = ExpansionState.RUNNING;
            // The public fields are read at this point, so changes made after build don't reach
            // the built playlist.
            Playlist playlist = new Playlist(id, type);
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            // The Track objects are shared with the builder, which keeps its own list, so build
            // can run again and give a new playlist with the same tracks.
            for (Track track : tracks) {
                if (isCancelled())
                    return null;

                playlist.tracks.add(track);
            }

            state = ExpansionState.DONE;
            return playlist;
        }

        public void cancel() {
            // Takes effect from any state, even DONE, so a later build returns null.
            state = ExpansionState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpansionState.CANCELLED;
        }
    }
}
