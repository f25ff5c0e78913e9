package com.syrelix.app;

// Stand-in for the app's player: the playlist manager hands it each playlist it loads or expands,
//   and it keeps the latest one. Playback itself is not part of this code.
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        playlist = expandedPlaylist;
    }
}
