/*
 * Robolectric tests of downloads driven through AudioCacheService commands against a local
 * HttpServer on the loopback address. The server answers 404 for missing.mp3, a 5-byte HTML page
 * for paths ending .html, and otherwise the 200000-byte AUDIO body as audio/mpeg. Each test sends
 * DOWNLOAD or DELETE commands and advances queued work with host.runNext(). It then checks the
 * broadcasts, the cache items and the bytes on disk. A new server starts with each test instance
 * and is stopped after each test.
 */
package com.syrelix.app;

import static com.syrelix.app.AudioCacheServiceTest.BROADCAST;
import static com.syrelix.app.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * serve() fills each byte with the low byte of its index, so a download can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[200000];

    /**
     * The last action is FileDownloader's own, which downloadForAnotherCacheFileIsRecordedThere
     * awaits apart from the cache service's DOWNLOADED.
     */
    private final ServiceHost host = new ServiceHost(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "ERROR", BROADCAST + "DELETED", "com.syrelix.app.FileDownloader.broadcast.DOWNLOADED");
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = AudioCacheServiceTest.bind(controller);
    private final HttpServer server = serve();

    private static HttpServer serve() {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        try {
            // Port 0 makes the system pick a free port, which url() reads back. A backlog of 0
            // asks for the default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                if (exchange.getRequestURI().getPath().endsWith("missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length must match the body written below: 5 is the length of "<p/>\n", and
                // the audio body is AUDIO.length bytes.
                exchange.sendResponseHeaders(200, page ? 5 : AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page ? "<p/>\n".getBytes() : AUDIO);
                }
            });
            server.start();
            return server;
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped because serve() runs as a field initialiser,
            // which cannot throw it.
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, so no exchange is waited for.
        server.stop(0);
    }

    private String url(String path) {
        // Builds an absolute URI on the port the server was given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String uri) {
        // Every DOWNLOAD asks for autoplay with an immutable broadcast PendingIntent for
        // test.PLAY, which the first test finds among the app's sent broadcasts.
        controller.withIntent(new Intent("com.syrelix.app.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
    }

    @Test
    public void downloadAgainAndDelete() throws Exception {
        String uri = url("/music/song.mp3");
        start("DOWNLOAD", uri);
        // The item is marked downloading as soon as the command is handled, before host.runNext()
        // runs the transfer.
        assertTrue(service.isDownloading(uri));
        host.runNext();
        host.await(BROADCAST + "DOWNLOADING");
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCachePath(uri), path);
        // The cache file name is taken from the URI's last path segment.
        assertEquals("song.mp3", service.getCacheFileName(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(uri);
        // A finished download is both DOWNLOADED and pinned.
        assertTrue(item.status == CacheItem.Status.DOWNLOADED && item.pinned);
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a file already present answers ALREADY_IN_CACHE with the same path
        // and ends the service's foreground state.
        start("DOWNLOAD", uri);
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", uri);
        host.await(BROADCAST + "DELETED");
        assertFalse(new File(path).exists());
        // Deletion removes the file, returns the item to READY and unpins it.
        assertTrue(service.getCacheItem(uri).status == CacheItem.Status.READY && !service.getCacheItem(uri).pinned);
    }

    @Test
    public void refusedMimeTypeAndHttpErrorAreErrors() throws Exception {
        String uri = url("/page.html");
        start("DOWNLOAD", uri);
        host.runNext();
        Intent error = host.await(BROADCAST + "ERROR");
        // The page is refused for its text/html type. The error names the URI, the item becomes
        // ERROR, and no file is left at its cache path.
        assertTrue(uri.equals(error.getStringExtra(EXTRA + "FILE")) && error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());

        uri = url("/missing.mp3");
        start("DOWNLOAD", uri);
        host.runNext();
        // The HTTP 404 also becomes an ERROR, with the code in the message.
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/music/other.mp3");
        // first.json does not exist yet, so selecting it ends in ERROR. The download started next
        // is still recorded in first.json, even though second.json is selected before it finishes.
        service.selectCacheFile("first.json", false);
        host.runNext();
        host.await(BROADCAST + "ERROR");
        start("DOWNLOAD", uri);
        service.selectCacheFile("second.json", false);
        host.runNext();
        // FileDownloader's own broadcast comes first. Two more runNext calls are needed before the
        // service sends its DOWNLOADED with the final path.
        host.await("com.syrelix.app.FileDownloader.broadcast.DOWNLOADED");
        host.runNext();
        host.runNext();
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        // The URI is absent from the map now in use, which belongs to second.json.
        assertFalse(service.isCached(uri));

        // A standalone map reads first.json back to check the record written there.
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput("first.json")) {
            first.readFrom(in);
        }
        CacheItem item = first.getItem(uri);
        assertTrue(item.status == CacheItem.Status.DOWNLOADED && item.pinned && item.cachePath.equals(path));
    }
}
