package com.RaldaRa.FaisalAbdulKarim;

/**
 * Stands in for the app's audio player, which is not part of this project.
 * AudioplayerPlaylistManager calls only these two hooks, and each keeps the playlist it is handed,
 * for the player.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist handedPlaylist) {
        playlist = handedPlaylist;
    }

    static void onPlaylistExpanded(Playlist handedPlaylist) {
        playlist = handedPlaylist;
    }
}
