/*
 * Keeps the latest playlist that PlaylistManager hands over in one static field, replaced on every
 * load or expand.
 */
package com.Milevan.Abdullah;

/**
 * Stand-in for the app's player service, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands over.
 */
public class AudioService {
    static Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
