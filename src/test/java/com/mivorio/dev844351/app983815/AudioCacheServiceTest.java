/*
 * Robolectric tests that drive AudioCacheService through its intents and its bound API against a
 * local HTTP server. Every response is the 4096-byte pattern in audio, sent as 1024 bytes and then
 * the rest. Robolectric only records the services the code under test starts, so each test runs
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater itself, in the order they
 * were started. Results are checked through the recorded broadcasts, the items' statuses and the
 * files on disk. tearDown destroys every controller and clears the static cache maps so nothing
 * carries over to the next test.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev844351.app983815.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio542430_cache.dat";
    /**
     * Prefix of the FileDownloader broadcast actions; the DOWNLOADING, DOWNLOADED and CANCELLED
     * suffixes are recorded in setUp.
     */
    private static final String FD = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with i cast to byte, so it repeats 0..255 sixteen times and a cached file with bytes
     * lost, doubled or reordered fails assertArrayEquals.
     */
    private final byte[] audio = new byte[4096];
    /**
     * Holds a "/slow" response after its first 1024 bytes; the cancel test counts it down once the
     * queued download is cancelled.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> received;
    /**
     * Every controller built by cacheService, so tearDown can destroy it; a test that destroys one
     * itself removes it first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Caching is checked against this state; cachingUnavailableStartsNothing switches it to
        // MEDIA_REMOVED partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // The declared length is always 4096, so a client cut off during the wait on release sees
        // a short body; the catch below swallows the write failure that follows.
        server = TestSupport.serve("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1024);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(audio, 1024, audio.length - 1024);
            } catch (Exception e) {
                // The client went away.
            }
        });
        // Collects each broadcast with one of these actions in arrival order; await removes the
        // ones it returns, statuses only reads them.
        received = TestSupport.record(app, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, FD + "DOWNLOADING", FD + "DOWNLOADED", FD + "CANCELLED");
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager instance outlives the test, and so would their receivers.
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        // Frees a handler still blocked in release.await before the server stops, so it does not
        // wait out its 20 seconds.
        release.countDown();
        server.stop(0);
        // The maps are static and would outlive the test.
        for (String name : new String[] {CACHE, OLD_CACHE, "other.dat"}) {
            // Null drops the static map for that name; OLD_CACHE and "other.dat" are cleared too
            // because some tests load them.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private ServiceController<AudioCacheService> cacheService(Intent intent) {
        // Only created, not started; each test either sends an intent with startCommand or calls
        // the service directly.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        caches.add(controller);
        return controller;
    }

    private String url(String path) {
        return TestSupport.url(server, path);
    }

    /** Starts the next service the code under test started, checking its class. */
    private <T extends Service> ServiceController<T> runNext(Class<T> service) {
        // getNextStartedService hands back the oldest recorded start and forgets it, so calls must
        // follow the order the code under test started them in.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Start id 1 suits a fresh service; a second intent to the same service goes through
        // withIntent with a higher id instead.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Each broadcast with the action is removed whether or not its URI matches, so ones for other
     * URIs are dropped and a null uri takes the first.
     */
    private Intent await(String action, String uri) {
        while (true) {
            final Intent intent = TestSupport.await(received, action);
            received.remove(intent);
            // Matches on EXTRA_FROM_URI, while statuses matches on EXTRA_FILE.
            if (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                return intent;
            }
        }
    }

    /**
     * The statuses in broadcast order; unlike await it leaves received as it is.
     */
    private List<String> statuses(String uri) {
        final List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                list.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return list;
    }

    /** Downloads the URI through the bound API and FileDownloader, and returns the cached file. */
    private File download(AudioCacheService cache, String uri) {
        assertTrue(cache.download(uri));
        runNext(FileDownloader.class);
        await(AudioCacheService.BROADCAST_DOWNLOADED, uri);
        // The path comes from the service after DOWNLOADED, so it is the path the cache recorded.
        return new File(cache.getFilePath(uri));
    }

    private PendingIntent playIntent() {
        // The target class only has to be a service; tests detect the autoplay by finding the
        // "test.PLAY" action among the started services.
        return PendingIntent.getService(app, 0, new Intent("test.PLAY").setClass(app, AudioCacheLoader.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadIntentCachesTheUriAndReportsEachStatus() throws Exception {
        final String uri = url("/track.mp3");
        final AudioCacheService cache = cacheService(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1).get();
        // Still QUEUED because FileDownloader has not run yet, and the service is still in the
        // foreground.
        assertEquals(Status.QUEUED, cache.getItem(uri).status);
        assertFalse(shadowOf(cache).isForegroundStopped());

        runNext(FileDownloader.class);

        // DOWNLOADED is taken first; the earlier DOWNLOADING broadcast stays in received and is
        // found next.
        final Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED, uri);
        final String path = downloaded.getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
        assertEquals(path, await(AudioCacheService.BROADCAST_DOWNLOADING, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(cache.hasFile(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // Once no download is left the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadFromBeforeAnyCacheFileIsKeptByTheFirstOne() {
        final String uri = url("/track.mp3");
        final AudioCacheService cache = cacheService(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1).get();
        // The download intent is kept back so the cache file is set, and its loader run, before
        // the download finishes.
        final Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile(CACHE);
        runNext(AudioCacheLoader.class);

        // Runs the download held back since before CACHE was the current file; its result must
        // still land in the map loaded for CACHE.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        final String path = await(AudioCacheService.BROADCAST_DOWNLOADED, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
        assertTrue(cache.hasFile(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceTheFileIsIn() {
        final String uri = url("/track.mp3");
        final AudioCacheService cache = cacheService(null).get();
        // Arguments are the URI, two flags and the PendingIntent that is sent once the file is in.
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        runNext(FileDownloader.class);
        await(AudioCacheService.BROADCAST_DOWNLOADED, uri);
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());

        // Already cached: no download and no notification, but the track is played.
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        // The second request finds the file and answers with ALREADY_IN_CACHE carrying the same
        // path instead of starting FileDownloader.
        assertEquals(cache.getFilePath(uri), await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
        // Exactly one play intent was started, with no download before or after it.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Status.READY, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cachingUnavailableStartsNothing() {
        final String uri = url("/track.mp3");
        final AudioCacheService cache = cacheService(null).get();
        final File file = download(cache, uri);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        // With storage gone, neither a new download nor a delete is started, the URI gets no entry
        // and the cached file stays.
        assertFalse(cache.startDownload(url("/other.mp3"), false, true, playIntent()));
        assertFalse(cache.deleteCached(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasEntry(url("/other.mp3")));
        assertTrue(file.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadEndsInCancelledAndFreesTheNotification() throws Exception {
        final String running = url("/slow.mp3");
        final String queued = url("/track.mp3");
        final AudioCacheService cache = cacheService(null).get();
        // "/slow" stops after 1024 bytes until release, so this download is still running while
        // the second one waits behind it.
        assertTrue(cache.download(running));
        assertTrue(cache.download(queued));
        final ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // DOWNLOADING for the slow URI means FileDownloader is inside its transfer before the
        // queued intent and the cancel reach it.
        await(FD + "DOWNLOADING", running);
        // The second start is the queued download; it reaches the same downloader with start id 2,
        // behind the running one.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        cache.cancelDownload(queued);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // Start id 3 is the cancel, which the downloader handles after the download it cancels.
        downloader.withIntent(cancel).startCommand(0, 3);
        release.countDown();

        await(AudioCacheService.BROADCAST_DOWNLOADED, running);
        await(FD + "CANCELLED", queued);
        // The cancel intent itself is the last in the queue; it must not come back as an error.
        TestSupport.awaitHandled(downloader.get(), 3);
        // Runs the main-looper messages that turn the downloader broadcasts into the service's
        // status changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.CANCELLED, cache.getItem(queued).status);
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
        // The cancelled download leaves no file behind at its path.
        assertFalse(new File(cache.getFilePath(queued)).exists());
        assertEquals(Status.DOWNLOADED, cache.getItem(running).status);
        for (Intent intent : received) {
            assertFalse(AudioCacheService.BROADCAST_ERROR.equals(intent.getAction()));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        final String uri = url("/track.mp3");
        final ServiceController<AudioCacheService> controller = cacheService(null);
        final File file = download(controller.get(), uri);

        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);

        assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_DELETED, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().hasFile(uri));
        // Deleting removes the file but keeps the item, now READY.
        assertEquals(Status.READY, controller.get().getItem(uri).status);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        final String uri = url("/track.mp3");
        final ServiceController<AudioCacheService> controller = cacheService(null);
        final File file = download(controller.get(), uri);
        // Kept before destroy so the map can still be checked after the service is gone.
        final AudioCacheMap map = controller.get().cacheMap;

        // Starts the delete and returns at once; the destroy below comes before the delete
        // reports.
        assertTrue(controller.get().deleteCached(uri));
        caches.remove(controller);
        controller.destroy();

        assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_DELETED, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(map.hasFile(uri));
    }

    @Test
    public void aFailedDownloadReportsItsMessage() {
        // Nothing listens on port 1 of this machine.
        final String uri = "http://127.0.0.1:1/track.mp3";
        final AudioCacheService cache = cacheService(null).get();
        assertTrue(cache.download(uri));
        runNext(FileDownloader.class);

        // A null URI takes the first ERROR; the URI is checked in EXTRA_FILE below.
        final Intent error = await(AudioCacheService.BROADCAST_ERROR, null);
        assertTrue(error.getStringExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE").length() > 0);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(Status.ERROR, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedNext() throws Exception {
        final String uri = url("/track.mp3");
        final String other = url("/other.mp3");
        final ServiceController<AudioCacheService> controller = cacheService(null);
        controller.get().setCurrentFile(CACHE);
        // Loads CACHE so the map is tied to a file and the download's changes lead to a save.
        runNext(AudioCacheLoader.class);
        download(controller.get(), uri);
        // The saver writes the file; its reply waits on the main thread, which is not run here.
        final Intent save = shadowOf(app).getNextStartedService();
        final ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        // Called directly so only the saver's work runs; its reply is posted to the main looper,
        // which does not run before setStatus below.
        saver.get().onStartCommand(save, 0, 1);
        TestSupport.awaitHandled(saver.get(), 1);
        Thread.sleep(5);
        // A change made after the saver wrote the file but before its reply reaches the service.
        controller.get().setStatus(other, Status.PAUSED);
        await(AudioCacheService.BROADCAST_SAVED, null);

        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        await(AudioCacheService.BROADCAST_SAVED, null);
        // Read from disk: the second save holds the change made while the first was in flight.
        assertEquals(Status.PAUSED, AudioCacheMap.load(app.getFileStreamPath(CACHE)).getStatus(other));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() {
        final String uri = url("/track.mp3");
        final ServiceController<AudioCacheService> first = cacheService(null);
        first.get().setCurrentFile(CACHE);
        runNext(AudioCacheLoader.class);
        // CACHE does not exist yet, so this first load ends in ERROR.
        await(AudioCacheService.BROADCAST_ERROR, null);
        final File file = download(first.get(), uri);
        // The last reply saved the changed map; the saver runs in the foreground.
        assertNotNull(shadowOf(runNext(AudioCacheSaver.class).get()).getLastForegroundNotification());
        assertEquals(CACHE, await(AudioCacheService.BROADCAST_SAVED, null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        caches.remove(first);
        first.destroy();
        // After the save, nothing else is started.
        assertNull(shadowOf(app).getNextStartedService());

        // As in a new process: nothing in memory, the file only.
        AudioCacheService.putCacheMap(CACHE, null);
        final AudioCacheService second = cacheService(null).get();
        second.setCurrentFile(CACHE);
        runNext(AudioCacheLoader.class);
        assertEquals(CACHE, await(AudioCacheService.BROADCAST_LOADED, null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(second.hasFile(uri));
        assertEquals(file.getPath(), second.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, second.getItem(uri).status);
    }

    @Test
    public void oldPerScreenFileIsMergedOnceAndDeleted() throws Exception {
        final String oldUri = url("/old.mp3");
        final String newUri = url("/new.mp3");
        final File oldFile = app.getFileStreamPath(OLD_CACHE);
        // Written straight to OLD_CACHE as a map from before the shared cache file, with a kept,
        // downloaded entry.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(oldUri, "/sdcard/old.mp3");
        old.setKept(oldUri, true);
        old.setStatus(oldUri, Status.DOWNLOADED);
        old.save(oldFile);
        final AudioCacheService cache = cacheService(null).get();
        cache.setCurrentFile(CACHE);
        runNext(AudioCacheLoader.class);
        // An entry only in the current map, which the merge must keep.
        cache.setStatus(newUri, Status.PAUSED);

        // Starts a loader for OLD_CACHE, whose entries are merged into the current map.
        cache.loadAndMerge(OLD_CACHE);
        runNext(AudioCacheLoader.class);

        assertEquals(OLD_CACHE, await(AudioCacheService.BROADCAST_LOADED, null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.hasFile(oldUri));
        assertEquals("/sdcard/old.mp3", cache.getFilePath(oldUri));
        assertEquals(Status.PAUSED, cache.getItem(newUri).status);
        // The merged file's static map is not kept.
        assertNull(AudioCacheService.getCacheMap(OLD_CACHE));
        // The old file is deleted off the main thread, so this waits up to 2000 rounds of 10 ms,
        // running the main looper each time.
        for (int i = 0; i < 2000 && oldFile.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(oldFile.exists());
        // With the old file gone, a second merge starts nothing.
        cache.loadAndMerge(OLD_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        final String uri = url("/track.mp3");
        final AudioCacheService cache = cacheService(null).get();
        cache.setCurrentFile("other.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        // Kept back so the download finishes only after the current file has changed.
        final Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile(CACHE);
        // Switching files first saves the map of "other.dat", then loads CACHE.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        await(FD + "DOWNLOADED", uri);
        // The finished download belongs to a file no longer current, so an AudioCacheUpdater is
        // started in the foreground to record it there.
        assertNotNull(shadowOf(runNext(AudioCacheUpdater.class).get()).getLastForegroundNotification());

        final String path = await(AudioCacheService.BROADCAST_DOWNLOADED, uri)
                .getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The current map gets no entry; the entry and its path are only in "other.dat" on disk.
        assertFalse(cache.hasEntry(uri));
        final AudioCacheMap other = AudioCacheMap.load(app.getFileStreamPath("other.dat"));
        assertTrue(other.hasFile(uri));
        assertEquals(path, other.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, other.getStatus(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
