/*
 * Robolectric tests of PlaylistManager driven by started-service actions: LOAD, EXPAND, SAVE and
 * CANCEL. Each test writes playlist JSON into app files, sends command intents, and awaits the
 * manager's broadcasts through a ServiceHost. It then checks the status from
 * PlaylistManager.getStatus and the static current playlist. Expansion takes four string-array
 * resource ids and builds one track per file entry. Broadcasts are awaited directly, with no
 * host.runNext() step.
 */
package com.syrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from the manager's own prefix, while extras use a fixed
     * prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.syrelix.app.PlaylistManager.extra.";

    private final ServiceHost host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    private final ServiceController<PlaylistManager> manager =
            Robolectric.buildService(PlaylistManager.class).create();

    /**
     * The current playlist is static, so it is cleared before each test; otherwise a playlist
     * loaded in one test would reach the next.
     */
    @Before
    public void noPlaylist() {
        PlaylistManager.setCurrentPlaylist(null);
    }

    private void start(Intent intent) {
        manager.withIntent(intent).startCommand(0, 1);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * Writes playlist p1 with no tracks and the given timestamp, which decides between FRESH and
     * STALE on load.
     */
    private void writePlaylist(String fileName, long timestamp) throws Exception {
        String json = "{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"name\":\"Evening\",\"sourceLocation\":\"src\","
                + "\"mediaLocation\":\"media\",\"cacheLocation\":\"cache\",\"storageLocation\":\"store\",\"tracks\":[]}";
        try (OutputStream out = host.app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    @Test
    public void loadExpandSaveAndReload() throws Exception {
        // A timestamp of now loads as FRESH.
        writePlaylist("evening.json", System.currentTimeMillis());
        start(PlaylistManager.createLoadIntent(host.app, "evening.json"));
        assertEquals("p1", host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Evening", PlaylistManager.getCurrentPlaylist().name);

        // Platform arrays serve as data: files and descriptions share one array, and titles and
        // track types share another. This is why each track's four fields repeat in pairs in the
        // check below.
        start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // Expansion puts one track per entry of the files array into AudioService.playlist.
        assertEquals(files.length, AudioService.playlist.tracks.size());
        // SAVE_AFTER_EXPANDING makes the manager save under FILENAME after expanding, which leaves
        // the status at SAVED.
        assertEquals("expanded.json", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // With the current playlist cleared, everything checked below must come from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "expanded.json"));
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist reloaded = PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(android.R.array.postalAddressTypes);
        assertEquals("p1 Evening src media cache store",
                String.join(" ", reloaded.id, reloaded.name, reloaded.sourceLocation, reloaded.mediaLocation,
                        reloaded.cacheLocation, reloaded.storageLocation));
        assertEquals(files.length, reloaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = reloaded.tracks.get(i);
            // Each track keeps its file, title, description and type in array order.
            assertEquals(files[i] + titles[i] + files[i] + titles[i], track.file + track.title + track.description + track.type);
        }
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception {
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // A file that does not exist is reported through PLAYLIST_NOT_LOADED, not ERROR.
        assertEquals("NOT_FOUND", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Two days back (2 × 86400000 ms) is old enough to load as STALE, and the manager is not
        // left loading or expanding.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * 86400000L);
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));

        start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        // An empty file name goes to ERROR as ERROR_LOADING, unlike a missing file.
        assertEquals("ERROR_LOADING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedAPlaylist() throws Exception {
        // No playlist is loaded, so EXPAND fails with ERROR_EXPANDING. SAVE then fails with
        // ERROR_SAVING without writing the file.
        start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void arraysOfDifferentLengthsFailTheExpansion() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        start(PlaylistManager.createLoadIntent(host.app, "evening.json"));
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");

        // The titles array differs in length from the other three, so the expansion fails. The
        // error still names the loaded playlist's id.
        start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));
        Intent error = host.await(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelBeforeALoad() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        // A CANCEL sent before LOAD still cancels that load: LOAD reports CANCELLED_LOADING and no
        // playlist becomes current.
        start(action("CANCEL"));
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "evening.json"));
        assertEquals("CANCELLED_LOADING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(PlaylistManager.getCurrentPlaylist() == null);
    }
}
