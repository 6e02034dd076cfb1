/*
 * Robolectric tests of AudioCacheService, driven mostly by intents that Host delivers to a single
 * service instance, with a few direct calls. Action, broadcast and extra names are the prefixes
 * below joined with a suffix. Results are read from broadcasts recorded by the shadow application
 * and from the service's own queries. Downloads reach Host's local HTTP server. The tests cover
 * downloading, failures, deleting, saving and reloading the cache index through AudioCacheSaver,
 * and binding to the service as an AudioCacheStore.
 */
package net.mivorio.dev734845.app812532;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.mivorio.dev734845.app812532.CacheItem.CacheState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "net.mivorio.dev734845.app812532.AudioCache.action.";
    private static final String BROADCAST = "net.mivorio.dev734845.app812532.AudioCache.broadcast.";
    private static final String EXTRA = "net.mivorio.dev734845.app812532.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host host = new Host();

    /**
     * Every intent carries FROM_URI and AUTOPLAY=true; actions such as START and SAVE_CACHE get a
     * null URI. Host reuses one service per class, so all sends in a test reach the same object.
     */
    private AudioCacheService send(String action, String from_uri) throws Exception {
        return (AudioCacheService) host.start(new Intent(app, AudioCacheService.class).setAction(ACTION + action)
            .putExtra(EXTRA + "FROM_URI", from_uri).putExtra(EXTRA + "AUTOPLAY", true));
    }

    private AudioCacheService download(String url, String broadcast) throws Exception {
        // Clearing first stops awaitBroadcast from matching a broadcast left over from an earlier
        // call.
        shadowOf(app).clearBroadcastIntents();
        AudioCacheService service = send("DOWNLOAD", url);
        host.awaitBroadcast(BROADCAST + broadcast);
        return service;
    }

    @Test
    public void downloadCachesTheServedTrack() throws Exception {
        String url = host.url("/track.mp3");
        shadowOf(app).clearBroadcastIntents();
        AudioCacheService service = send("DOWNLOAD", url);
        // This is read before anything is pumped, so QUEUED must be broadcast while the start
        // command runs.
        assertEquals("QUEUED", Host.broadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        Intent downloaded = host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertNotNull(Host.broadcast(BROADCAST + "DOWNLOADING"));
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The reported TO_PATH equals the service's own path for the URL, the same mapping
        // Audio334336Test gets from AudioCacheMap.
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(Host.TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));

        // A repeat download of a cached URL answers ALREADY_IN_CACHE, and the item is then READY,
        // not DOWNLOADED.
        download(url, "ALREADY_IN_CACHE");
        assertEquals(CacheState.READY, service.getStatus(url));
    }

    @Test
    public void failedDownloadsReportErrors() throws Exception {
        // /missing.ogg answers 404; /page.html answers 200 with a text/html type, yet both must
        // end in ERROR.
        for (String path : new String[] { "/missing.ogg", "/page.html" }) {
            String url = host.url(path);
            AudioCacheService service = download(url, "ERROR");
            Intent error = Host.broadcast(BROADCAST + "ERROR");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
        }
        // CacheSettings.enabled is static, so the finally block restores it for the tests that
        // follow.
        CacheSettings.enabled = false;
        try {
            assertFalse(send("START", null).download(host.url("/other.mp3"), false, false));
        } finally {
            CacheSettings.enabled = true;
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = host.url("/track.mp3");
        AudioCacheService service = download(url, "DOWNLOADED");
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        send("DELETE", url);
        assertEquals(url, host.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackAfterTheSave() throws Exception {
        // SET_ITEM with READY records an entry without downloading; setItemDownloaded then marks
        // it as cached.
        AudioCacheService service = (AudioCacheService) host.start(new Intent(app, AudioCacheService.class)
            .setAction(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://a/1.mp3").putExtra(EXTRA + "STATUS", "READY"));
        service.setItemDownloaded("http://a/1.mp3", true);
        // Keeping the old store lets the test show that loading replaces it with a new object.
        AudioCacheStore before = service.cache;

        send("SAVE_CACHE", null);
        send("LOAD_CACHE", null);
        // SAVE_CACHE starts AudioCacheSaver; the LOAD_CACHE sent afterwards must not start
        // anything until that save has run.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull("the load waits for the save", shadowOf(app).getNextStartedService());
        // Running the saver by hand lets the save finish; awaitBroadcast then pumps Host, which
        // starts whatever the load queues.
        host.start(saver);

        assertEquals("net.mivorio.dev734845.app812532_cache.dat", host.awaitBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(Host.broadcast(BROADCAST + "SAVED"));
        // A new store that still knows the READY entry shows it was read back from the saved file.
        assertNotEquals(before, service.cache);
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals(CacheState.READY, service.getStatus("http://a/1.mp3"));

        // Destroying the service starts another save to the same cache file.
        service.onDestroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("net.mivorio.dev734845.app812532_cache.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void boundComponentReadsAndHearsTheCache() throws Exception {
        AudioCacheService service = send("START", null);
        // The binder hands back the service itself as the store.
        AudioCacheStore store = (AudioCacheStore) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        assertSame(service, store);
        List<String> heard = new ArrayList<>();
        store.setListener((from_uri, status) -> heard.add(from_uri + " " + status));

        host.start(new Intent(app, AudioCacheService.class).setAction(ACTION + "SET_ITEM")
            .putExtra(EXTRA + "FROM_URI", "http://a/2.mp3").putExtra(EXTRA + "STATUS", "DOWNLOADED")
            .putExtra(EXTRA + "TO_PATH", "/x/2.mp3"));

        // The listener hears the change exactly once, already when the start command returns.
        assertEquals(List.of("http://a/2.mp3 DOWNLOADED"), heard);
        assertEquals(CacheState.DOWNLOADED, store.getStatus("http://a/2.mp3"));
        assertEquals("/x/2.mp3", store.getItem("http://a/2.mp3").path);
        // A DOWNLOADED item with a recorded path still does not count as cached.
        assertFalse(store.isCached("http://a/2.mp3"));
        // getFilePath is built under the cache directory whatever path the item recorded.
        assertTrue(store.getFilePath("http://a/2.mp3").startsWith(store.getCacheDirPath()));
    }
}
