/*
 * Runs Downloader against local HTTP servers under Robolectric and checks the callbacks it makes.
 * The download helper starts the task, then keeps idling the main looper until a DownloadResult
 * arrives or 20 seconds pass. Any onError entries logged before that result are kept in order. The
 * shared calls list gathers every callback, so a test that downloads twice must clear it between
 * runs. Servers and connections go into stops, which runs after each test.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * The download helper returns this same list, so it gathers callbacks across downloads until
     * it is cleared.
     */
    private final List<Object> calls = new ArrayList<>();
    private final List<Runnable> stops = new ArrayList<>();

    @After
    public void stop() {
        for (Runnable s : stops) {
            s.run();
        }
    }

    /** Runs a Downloader on the stream URL and returns its callbacks in order: result or (url, code). */
    private List<Object> download(String streamUrl) throws InterruptedException {
        new Downloader(new Downloader.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                // onDownloaded must arrive on the main looper; onError is recorded from whatever
                // thread calls it.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(Arrays.asList(url, code));
            }
        }).execute(streamUrl);
        // Only a DownloadResult ends the wait. An error followed by the result therefore yields
        // both entries, in the order they came, and the looper is idled each round so callbacks
        // posted to it can run.
        final long end = System.currentTimeMillis() + 20000;
        while (!calls.stream().anyMatch(c -> c instanceof DownloadResult) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls;
    }

    @Test
    public void readsTheStandInsStatusLineWhileAListenerIsConnected() throws Exception {
        final MediaServer server = new MediaServer(0, 5);
        stops.add(server::stop);
        final String live = "http://127.0.0.1:" + server.port() + "/live";
        // A listener is connected and has read audio before the lookup, so the expected counts
        // below are 1 current, 1 unique and 1 peak listener.
        final HttpURLConnection listener = (HttpURLConnection) new URL(live).openConnection();
        stops.add(listener::disconnect);
        final InputStream audio = listener.getInputStream();
        assertTrue(audio.read(new byte[64]) > 0);

        final List<Object> calls = download(live);

        assertEquals(1, calls.size());
        final DownloadResult r = (DownloadResult) calls.get(0);
        // The expected order is status, current, unique, peak, max listeners and bitrate; the 5 is
        // the second argument passed to MediaServer.
        assertArrayEquals(new int[] { 1, 1, 1, 1, 5, 64 }, new int[] { r.status, r.currentListeners, r.uniqueListeners, r.peakListeners, r.maxListeners, r.bitrate });
        // The song titles hold commas; the whole title comes through.
        assertTrue(r.getCurrentSong(), Arrays.asList(MediaServer.TITLES).contains(r.getCurrentSong()));
    }

    @Test
    public void aFailedLookupReportsTheStreamUrlAndStillDeliversTheEmptyResult() throws Exception {
        final HttpServer html = TestSupport.serve("/7.html", exchange -> {
            final byte[] page = "<html><head><title>Radio</title></head><body>Welcome, listener</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        final HttpServer none = TestSupport.serve("/other", exchange -> exchange.sendResponseHeaders(500, -1));
        stops.add(() -> html.stop(0));
        stops.add(() -> none.stop(0));

        // Only /7.html is served, with a plain page, so the ERROR_NOT_STATUS expected below shows
        // the lookup reached that page and rejected it.
        final String notStatus = TestSupport.url(html, "/stream");
        assertEquals(Arrays.asList(Arrays.asList(notStatus, Downloader.ERROR_NOT_STATUS), DownloadResult.empty()), download(notStatus));
        calls.clear();
        // No 7.html there: the server answers 404.
        final String missing = TestSupport.url(none, "/stream");
        assertEquals(Arrays.asList(Arrays.asList(missing, Downloader.ERROR_FETCH), DownloadResult.empty()), download(missing));
        // The empty result is the very instance DownloadResult.empty() returns, not just an equal
        // one.
        assertSame(DownloadResult.empty(), calls.get(1));
    }
}
