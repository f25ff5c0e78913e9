/*
 * Robolectric tests of AudioCacheService, used both as a bound client through its ServiceBinder
 * and as a started service through action intents. Each test changes the cache with direct calls
 * or commands, then reads back the broadcast Intents from a ServiceHost that was given the actions
 * in advance. Each test instance builds and binds its own created service, while cache files live
 * in app-private storage. Saving, loading and merging are each followed by host.runNext() before
 * their broadcast is awaited. Status changes and deletions are awaited with no such step.
 */
package com.syrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * FileDownloaderTest imports both prefixes, so these action and extra names must stay in step
     * with the service.
     */
    static final String BROADCAST = "com.syrelix.app.AudioCache.broadcast.";
    static final String EXTRA = "com.syrelix.app.extra.";

    /**
     * The host is told up front every broadcast action these tests await, so an action left out
     * here cannot be read back.
     */
    private final ServiceHost host = new ServiceHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
            BROADCAST + "ERROR", BROADCAST + "DELETED");

    /** A started AudioCacheService, as a bound client sees it. */
    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a plain IBinder, so the cast to the parameterised ServiceBinder is
        // unchecked.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // getService hands back the service instance itself, so tests call its methods directly,
        // not through intents.
        return binder.getService();
    }

    /**
     * create() runs only onCreate. bind() then goes through onBind, and start() delivers later
     * commands to this same instance.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = bind(controller);

    /**
     * Every command here sets ONLY_IF_CHANGED to true, so a SAVE_CACHE with no change to the cache
     * is expected to start nothing (see onlyIfChangedSavesChangesAlone).
     */
    private void start(String action, String filename) {
        controller.withIntent(new Intent("com.syrelix.app.AudioCache.action." + action).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
    }

    @Test
    public void statusChangesAreBroadcast() throws Exception {
        // QUEUED counts as both cached and downloading. The broadcast carries the status name
        // under STATUS and the key under FILE.
        service.setStatus("u1", CacheItem.Status.QUEUED);
        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED u1", change.getStringExtra(EXTRA + "STATUS") + " " + change.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isCached("u1") && service.isDownloading("u1"));

        // The progress (40) is stored along with the new status. DOWNLOADED is cached but no
        // longer downloading, and an unknown key such as u2 is not cached.
        service.setProgressStatus("u1", 40, CacheItem.Status.DOWNLOADED);
        assertEquals("DOWNLOADED", host.await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(40, service.getCacheItem("u1").progress);
        assertFalse(service.isDownloading("u1"));
        assertFalse(service.isCached("u2"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        service.setPinned("u1", true);
        // SAVED arrives only after host.runNext(), and it echoes the file name given in the
        // command.
        start("SAVE_CACHE", "saved.json");
        host.runNext();
        assertEquals("saved.json", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second service is built after null is registered for saved.json. The test expects u1
        // to come back with its status and pin once LOADED is sent.
        AudioCacheService.registerCacheMap("saved.json", null);
        AudioCacheService fresh = bind(Robolectric.buildService(AudioCacheService.class).create());
        // Selecting the file starts a load that completes only after host.runNext().
        fresh.selectCacheFile("saved.json", false);
        host.runNext();
        host.await(BROADCAST + "LOADED");
        CacheItem item = fresh.getCacheItem("u1");
        assertTrue(item.status == CacheItem.Status.DOWNLOADED && item.pinned);
    }

    @Test
    public void onlyIfChangedSavesChangesAlone() throws Exception {
        // A newly created service has no changes, so this save starts no other service and nothing
        // is queued.
        start("SAVE_CACHE", "unchanged.json");
        assertNull(shadowOf(host.app).getNextStartedService());

        // The 2 ms pause keeps the status change from falling in the same millisecond as the save
        // attempt above.
        Thread.sleep(2);
        service.setStatus("u1", CacheItem.Status.READY);
        start("SAVE_CACHE", "unchanged.json");
        host.runNext();
        host.await(BROADCAST + "SAVED");
    }

    @Test
    public void loadingAMissingCacheFails() throws Exception {
        // No missing.json exists among the app files, so the load ends in ERROR rather than
        // LOADED.
        start("LOAD_CACHE", "missing.json");
        host.runNext();
        host.await(BROADCAST + "ERROR");
    }

    @Test
    public void mergeAndDeleteMergesTheLoadedFile() throws Exception {
        // One pinned, DOWNLOADED entry keyed old, in the JSON form the loader reads back. It is
        // written to app-private files, where the loader opens it by name.
        String json = "[{\"key\":\"old\",\"status\":\"DOWNLOADED\",\"progress\":100,\"pinned\":true,\"path\":\"\"}]";
        try (OutputStream out = host.app.openFileOutput("other.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        service.setStatus("live", CacheItem.Status.READY);
        // AudioCacheLoader is started directly with MERGE_AND_DELETE. Its entries join the live
        // map, so live stays cached next to old, and the source file is removed.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runNext();
        host.await(BROADCAST + "LOADED");
        assertTrue(service.isCached("old") && service.getCacheItem("old").pinned && service.isCached("live"));
        // The file may be removed after LOADED is sent, so the test polls until it is gone.
        host.until(() -> !host.app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void deleteFinishingAfterDestroyIsReported() throws Exception {
        File file = new File(host.app.getFilesDir(), "late.mp3");
        assertTrue(file.createNewFile());
        // The cache map is reached directly to give key late a real file, so deleteCachedFile has
        // something to remove and returns true.
        service.cacheMap.setCachePath("late", file.getPath());
        assertTrue(service.deleteCachedFile("late"));
        // Destroying the service straight after the delete call checks that DELETED is still
        // broadcast and the file removed when the deletion finishes after onDestroy.
        controller.destroy();
        assertEquals("late", host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void fullCacheDropsItsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        File pinned = new File(host.app.getFilesDir(), "pinned.mp3");
        File present = new File(host.app.getFilesDir(), "present.mp3");
        assertTrue(pinned.createNewFile() && present.createNewFile());
        service.cacheMap.setCachePath("pinned", pinned.getPath());
        service.setPinned("pinned", true);
        // gone gets a path with no file behind it, so deleting it fails, unlike pinned and
        // present.
        service.cacheMap.setCachePath("gone", new File(host.app.getFilesDir(), "gone.mp3").getPath());
        service.cacheMap.setCachePath("present", present.getPath());
        // The loop adds capacity − 2 keys, which with the three set above is one over capacity.
        // For example, with capacity 10 that is 3 + 8 = 11 entries. The pinned entry is passed
        // over and gone is dropped as the least recently used. Its missing file is reported as
        // ERROR, while present stays cached.
        for (int i = 3; i <= AudioCacheService.getDefaultCapacity(); i++) service.setStatus("k" + i, CacheItem.Status.READY);
        Intent error = host.await(BROADCAST + "ERROR");
        assertEquals("gone", error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to delete file"));
        assertTrue(service.isCached("present"));

        // Another key overflows the cache again. present is now the oldest unpinned entry, so its
        // file is deleted and DELETED is sent, while pinned keeps both its entry and its file.
        service.setStatus("one more", CacheItem.Status.READY);
        assertEquals("present", host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(present.exists() || service.isCached("present"));
        assertTrue(pinned.exists() && service.isCached("pinned"));
    }
}
