/*
 * Drives AudioCacheService through a Host against a local HTTP server, and checks its broadcasts,
 * files, cache map and notification. The server gives fixed bodies. /song.mp3 counts its fetches,
 * /page.html answers with HTML, and /slow.mp3 stalls after 8192 bytes until the release latch
 * opens, so a test can catch a download midway. Before each test every broadcast action is
 * listened for, so extras() can read back what the service sent and in which order. Tests use
 * deliver() to wait for all work, or start() to return at once while a transfer is still stalled.
 */
package com.Milevan.Abdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key. The request builders and extras() append a name such as FROM_URI
     * or STATUS to it.
     */
    static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * Prefix of the service's local broadcast actions. serve() registers a listener for each
     * suffix.
     */
    private static final String BROADCAST = "com.example.audioapp.AudioCache.broadcast.";

    private final Host host = new Host();
    /**
     * Host builds and creates each service class once, so this is the same instance the delivered
     * intents reach. The bound-client test asserts this with assertSame.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Counts requests for /song.mp3, so a test can prove that a cached file is fetched only once.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds the /slow.mp3 handler after its first 8192 bytes. A test or stopServing() counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String song;

    /**
     * Sends a 200 with a fixed Content-Length. The content type matters: a text/html body must end
     * the download in an error that names that type.
     */
    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor gives each exchange its own thread, so a stalled /slow.mp3 handler
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            fetches.incrementAndGet();
            reply(exchange, "audio/mpeg", new byte[20000]);
        });
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[100]));
        // Sends the first 8192 of 20000 bytes, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[8192]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(new byte[20000 - 8192]);
            exchange.close();
        });
        server.start();
        song = url("/song.mp3");
        // Listeners are registered before any test delivers an intent, so the very first
        // broadcasts are recorded too.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            host.listen(BROADCAST + action);
        }
    }

    @After
    public void stopServing() {
        // Opens the latch in case a test ended without releasing it, so the stalled handler thread
        // can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The intent names its class explicitly, because Host finds the target service from the
     * intent's component.
     */
    private Intent command(String action) {
        return new Intent("com.example.audioapp.AudioCache.action." + action).setClass(host.context, AudioCacheService.class);
    }

    private Intent download(String key) {
        return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    /**
     * Collects one string extra from every broadcast of the action, in arrival order. A broadcast
     * that lacks the extra adds null.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : host.received(BROADCAST + action)) {
            values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    /** Runs the main looper until the notification shows the first 8192 bytes of the slow body. */
    private Notification awaitProgress() throws InterruptedException {
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 1000 times, about 10 ms apart. The bytes arrive on a server thread while the
        // notification is posted through the main looper, so the loop idles the looper and then
        // looks again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            // Waits for exactly 8192, the amount written before the handler stalls, so an earlier
            // partial update cannot satisfy the check.
            if (null != notification && 8192 == notification.extras.getInt(Notification.EXTRA_PROGRESS)) {
                return notification;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the download shows no progress to 8192 bytes");
    }

    @Test
    public void downloadsIntoTheCacheShowingProgressAndAutoplays() throws Exception {
        String key = url("/slow.mp3");
        // The service should send this intent once the file is ready. The last assertion finds it
        // on the context.
        PendingIntent play = PendingIntent.getBroadcast(host.context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // start() returns without idling, so the transfer is still stalled while awaitProgress()
        // polls.
        host.start(download(key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // The maximum is the full Content-Length of 20000, shown while only 8192 bytes have
        // arrived.
        assertEquals(20000, awaitProgress().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();
        // idle() waits for the download worker and the main looper, so the file and every
        // broadcast are complete before the checks.
        host.idle();

        assertTrue(service.isDownloaded(key));
        assertEquals(20000, new File(service.getFilePath(key)).length());
        // The status broadcasts arrive in order: QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(key), extras("DOWNLOADING", "FROM_URI"));
        assertEquals(Arrays.asList(service.getFilePath(key)), extras("DOWNLOADED", "TO_PATH"));
        // Local broadcasts do not appear in the context's broadcast list, so its first entry is
        // the autoplay intent.
        assertEquals("test.PLAY", shadowOf(host.context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() throws Exception {
        host.deliver(download(song));
        // The second request finds the file cached and answers with ALREADY_IN_CACHE instead of
        // fetching again.
        host.deliver(download(song));
        assertEquals(Arrays.asList(song), extras("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(song).status);
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE skips that check, but the downloader is told to keep a file that exists.
        host.deliver(download(song).putExtra(EXTRA + "OVERWRITE", true));
        // The OVERWRITE request reaches the downloader, which sends a second DOWNLOADED but never
        // requests the URL again, so fetches stays at 1.
        assertEquals(1, host.received(BROADCAST + "ALREADY_IN_CACHE").size());
        assertEquals(2, host.received(BROADCAST + "DOWNLOADED").size());
        assertEquals(1, fetches.get());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // The three failures are a 404 from an unknown path, a non-audio content type, and a host
        // that cannot be resolved.
        String[] keys = {url("/missing.mp3"), url("/page.html"), "http://nosuch.invalid/song.mp3"};
        for (String key : keys) {
            host.deliver(download(key));
            assertEquals(key, CacheItem.ItemStatus.ERROR, service.getItem(key).status);
            // A failed download leaves no partial file behind.
            assertFalse(key, new File(service.getFilePath(key)).exists());
        }
        // Each failure sends one ERROR broadcast carrying its key in FILE, in the order the
        // requests were made.
        assertEquals(Arrays.asList(keys), extras("ERROR", "FILE"));
        List<String> messages = extras("ERROR", "ERROR_MESSAGE");
        // The message names the cause in each case: the status code, the content type, or the
        // host.
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertTrue(messages.get(2), messages.get(2).contains("nosuch.invalid"));
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        String key = url("/slow.mp3");
        host.start(download(key));
        awaitProgress();
        // host.stop() destroys FileDownloader mid-transfer and queues its worker thread for idle()
        // to join.
        host.stop(FileDownloader.class);
        // The latch opens only after the stop, so the cancellation is seen before the body could
        // complete.
        release.countDown();
        host.idle();
        // A cancelled download ends CANCELLED, keeps no file and never sends DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(key).status);
        assertFalse(new File(service.getFilePath(key)).exists());
        assertTrue(host.received(BROADCAST + "DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception {
        host.deliver(download(song));
        String path = service.getFilePath(song);
        host.deliver(command("DELETE").putExtra(EXTRA + "FROM_URI", song));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(song));
        // Deleting removes the file but keeps the map entry in READY, so getItem() still finds the
        // key.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(song).status);
        assertEquals(Arrays.asList(path), extras("DELETED", "TO_PATH"));

        String never = url("/never.mp3");
        // Deleting a key that was never cached sends no DELETED broadcast and leaves isSaved
        // false.
        host.deliver(command("DELETE").putExtra(EXTRA + "FROM_URI", never));
        assertEquals(1, host.received(BROADCAST + "DELETED").size());
        assertFalse(service.isSaved(never));
    }

    @Test
    public void aBoundClientReachesTheServiceAndItsCache() throws Exception {
        // bind() goes through the same Host map, so onBind is called on the instance the other
        // requests use.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.bind(new Intent(host.context, AudioCacheService.class));
        AudioCacheService bound = (AudioCacheService) binder.getService();
        assertSame(service, bound);
        // queueDownload() reports true for a key it accepts. idle() then runs the downloader it
        // started.
        assertTrue(bound.queueDownload(song));
        host.idle();
        assertTrue(bound.isDownloaded(song));
        assertTrue(bound.isSaved(song));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, bound.getItem(song).status);
        File file = new File(bound.getFilePath(song));
        // A cached file lies directly in getCurrentPath() and carries the name getFileName()
        // returns.
        assertEquals(bound.getCurrentPath(), file.getParent());
        assertEquals(file.getName(), bound.getFileName(song));
    }

    @Test
    public void aFullCacheDropsItsEldestEntryAndFile() throws Exception {
        // Swaps in a map that holds 2 entries and keeps the service's delete listener, so
        // evictions still reach the service's broadcasts.
        service.cache = new AudioCacheMap(2, service.cache.deleteListener);
        File eldest = new File(host.context.getFilesDir(), "eldest.mp3");
        File undeletable = new File(host.context.getFilesDir(), "full");
        // eldest is a plain file that deletes. undeletable is a non-empty directory, which
        // File.delete cannot remove.
        assertTrue(eldest.createNewFile() && undeletable.mkdir() && new File(undeletable, "in").createNewFile());
        service.cache.setPath("a", eldest.getPath());
        service.cache.setPath("b", undeletable.getPath());
        // Adding c and d to the full 2-entry map evicts a and then b, oldest first.
        service.setStatus("c", CacheItem.ItemStatus.QUEUED);
        service.setStatus("d", CacheItem.ItemStatus.QUEUED);
        host.idle();
        assertFalse(eldest.exists());
        assertFalse(service.isSaved("a"));
        assertFalse(service.isSaved("b"));
        // Only a's eviction sends DELETED. b's failed removal is reported as an ERROR with that
        // message, yet neither key stays in the map.
        assertEquals(Arrays.asList("a"), extras("DELETED", "FROM_URI"));
        assertEquals(Arrays.asList("Unable to delete file " + undeletable.getPath()), extras("ERROR", "ERROR_MESSAGE"));
    }

    private Intent save(String filename) {
        return command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    private static AudioCacheMap read(Context context, String filename) throws IOException {
        // Capacity 10 with no delete listener, filled from the named private file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.read(context, filename);
        return cache;
    }

    @Test
    public void saveCacheWritesTheMapWhenAskedOrChanged() throws Exception {
        host.deliver(download(song));
        // The download changed the map, so this ONLY_IF_CHANGED save writes and sends SAVED.
        host.deliver(save("saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("saved"), extras("SAVED", "FILENAME"));
        AudioCacheMap saved = read(host.context, "saved");
        assertTrue(saved.isDownloaded(song));
        assertEquals(service.getFilePath(song), saved.getFilePath(song));

        // Nothing has changed since the last save, so no second SAVED is sent.
        host.deliver(save("saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(1, host.received(BROADCAST + "SAVED").size());
    }

    @Test
    public void setCurrentFileReadsASavedCacheBack() throws Exception {
        host.deliver(download(song));
        host.deliver(save("current"));
        AudioCacheService.registerCache("current", null);
        host.stop(AudioCacheService.class);
        // The fresh service holds no entries of its own, so the LOADED broadcast and the
        // DOWNLOADED item must come from reading the saved file.
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.setCurrentFile("current", false);
        host.idle();
        assertEquals(Arrays.asList("current"), extras("LOADED", "FILENAME"));
        assertTrue(fresh.isDownloaded(song));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, fresh.getItem(song).status);

        // A missing file, and one that is not an audio cache file, give an error.
        host.deliver(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        try (FileWriter writer = new FileWriter(host.context.getFileStreamPath("broken"))) {
            writer.write("not\tan entry\n");
        }
        host.deliver(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
        // Both the missing file and the malformed line are reported as ERROR broadcasts.
        assertEquals(2, host.received(BROADCAST + "ERROR").size());

        // A file that is not the current one can be loaded again.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.write(host.context, "other");
        // "other" is not the current file, so a second LOAD_CACHE reads it again, and the
        // registered map shows the path written afterwards.
        host.deliver(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        other.setPath(song, "/other.mp3");
        other.write(host.context, "other");
        host.deliver(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        assertEquals("/other.mp3", AudioCacheService.getCache("other").getFilePath(song));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The download starts while "first" is current. Switching to "second" before it finishes
        // still records the download in "first", and the service's current map never gains it.
        service.setCurrentFile("first", false);
        host.start(download(song));
        service.setCurrentFile("second", false);
        host.idle();
        assertTrue(read(host.context, "first").isDownloaded(song));
        assertFalse(service.isDownloaded(song));
        assertEquals(Arrays.asList(song), extras("DOWNLOADED", "FROM_URI"));
    }
}
