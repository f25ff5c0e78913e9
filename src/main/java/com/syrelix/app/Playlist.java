/*
 * Reading a file is two steps: PlaylistFileLoader.load() parses it into a json object and a
 * timestamp, then the Playlist(loader, context) constructor copies fields out of that json.
 * PlaylistExpander yields a new Playlist only after its state reaches EXPANDED. Both helpers keep
 * a volatile state that another thread may set to CANCELLED, and they check it between steps.
 */
package com.syrelix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A playlist: its id, name, locations and tracks. PlaylistFileLoader loads and saves it as JSON in
//   the app's private files; PlaylistExpander builds its tracks from four parallel string arrays.
public class Playlist
{
    /**
     * Any field may be null. The loading constructor falls back to null for absent keys, and
     * save() writes whatever values it is given.
     */
    static class Track
    {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    String sourceLocation;
    String mediaLocation;
    String cacheLocation;
    String storageLocation;
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    // Builds the playlist that the loader read from its file.
    Playlist(PlaylistFileLoader loader, Context context)
    {
        // Reads loader.json directly, so the loader must have reached LOADED first; json is still
        // null after a failed or cancelled load.
        this(loader.json.optString("id", null), loader.json.optString("name", null));
        sourceLocation = loader.json.optString("sourceLocation", null);
        mediaLocation = loader.json.optString("mediaLocation", null);
        cacheLocation = loader.json.optString("cacheLocation", null);
        storageLocation = loader.json.optString("storageLocation", null);
        JSONArray array = loader.json.optJSONArray("tracks");
        // A missing or non-array tracks value yields no tracks, and non-object elements are
        // skipped, so there may be fewer tracks than array elements.
        for (int i = 0; (array != null) && (i < array.length()); i++)
         {
            JSONObject track = array.optJSONObject(i);
            if (track != null)
             {
                tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                                     track.optString("description", null), track.optString("type", null)));
             }
         }
    }

    // Loads a playlist file (PlaylistFileLoader()), or saves the given playlist to one
    //   (PlaylistFileLoader(Playlist)).
    static class PlaylistFileLoader
    {
        enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Written by load() on its own thread and, to cancel, by other threads; volatile makes
         * that write visible to the read loop.
         */
        volatile LoadState state = LoadState.PENDING;
        // The time the file was saved.
        long timestampMillis;
        /**
         * Assigned only after a parse that found a timestamp, so it stays null on FAILED or on an
         * early cancel.
         */
        private JSONObject json;
        private final Playlist playlist;

        PlaylistFileLoader()
        {
            this(null);
        }

        PlaylistFileLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        // A missing file throws FileNotFoundException; content that cannot be parsed ends in
        //   FAILED.
        void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled before it starts returns without reading or throwing, and its
            // state stays CANCELLED.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName))
             {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so at most one 8 KB chunk is read
                // after a cancel. All chunks are collected before the content is decoded as UTF-8.
                for (int count; !isCancelled() && ((count = in.read(buffer)) > 0); )
                 {
                    content.write(buffer, 0, count);
                 }
             }
            if (isCancelled()) return;
            try
             {
                JSONObject parsed = new JSONObject(content.toString("UTF-8"));
                // The timestamp is required: without a numeric one, getLong() throws JSONException
                // and the load ends in FAILED rather than IOException.
                timestampMillis = parsed.getLong("timestamp");
                json = parsed;
                // A cancel that arrives during parsing is not overwritten, even though json and
                // timestampMillis are already set.
                if (!isCancelled()) state = LoadState.LOADED;
             }
            catch (JSONException e)
             {
                state = LoadState.FAILED;
             }
        }

        // Writes the playlist, its tracks and the current time as its timestamp.
        void save(Context context, String fileName) throws IOException
        {
            try
             {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                 {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                                               .put("description", track.description).put("type", track.type));
                 }
                // put() with a null value removes the key, so a null field is stored as absent and
                // is read back as null.
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("sourceLocation", playlist.sourceLocation)
                        .put("mediaLocation", playlist.mediaLocation)
                        .put("cacheLocation", playlist.cacheLocation)
                        .put("storageLocation", playlist.storageLocation)
                        .put("tracks", tracks);
                // The file is opened only after the whole JSON has been built, so a JSONException
                // leaves any existing file untouched.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
                 {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                 }
             }
            catch (JSONException e)
             {
                throw new IOException(e);
             }
        }
    }

    // Builds the tracks of a playlist from four parallel arrays: file, title, description and type.
    static class PlaylistExpander
    {
        enum LoadState { PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        public String sourceLocation;
        public String mediaLocation;
        public String cacheLocation;
        public String storageLocation;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            state = LoadState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        // Arrays of different lengths fail the expansion.
        PlaylistExpander inflate(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A cancelled expander returns itself unchanged, so the chained getExpandedPlaylist()
            // call yields null.
            if (isCancelled()) return this;
            state = LoadState.RUNNING;
            // Example: three files with two titles fails at once, before any track is added.
            if ((titles.length != files.length) || (descriptions.length != files.length) || (trackTypes.length != files.length))
             {
                state = LoadState.FAILED;
                return this;
             }
            // Cancellation is checked before each track; tracks added before a cancel remain, but
            // the state never reaches EXPANDED.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
             {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
             }
            if (!isCancelled()) state = LoadState.EXPANDED;
            return this;
        }

        // Returns null unless the expansion finished.
        Playlist getExpandedPlaylist()
        {
            if (state != LoadState.EXPANDED) return null;
            // Each call builds a new Playlist whose list holds the same Track objects.
            Playlist playlist = new Playlist(id, name);
            playlist.sourceLocation = sourceLocation;
            playlist.mediaLocation = mediaLocation;
            playlist.cacheLocation = cacheLocation;
            playlist.storageLocation = storageLocation;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
