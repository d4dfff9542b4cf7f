/*
 * Starts FileDownloader as a Robolectric service against a local HTTP server and records the five
 * broadcast actions it may send. The server writes HTML for .html paths. For other paths it sends
 * 5 MiB of audio, the first 1 KiB flushed at once. Under /slow it holds the rest until the release
 * latch opens. The tests cover a full download, a rejected content type and a cancel arriving
 * mid-transfer, and check that every broadcast carries the request's extras. After each test the
 * latch is opened and the server stopped.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 5 MiB, filled with 7s by startServer; large enough that a progress broadcast past 2 MiB can
     * be expected.
     */
    private final byte[] audio = new byte[5 * 1024 * 1024];
    /**
     * Holds /slow replies after their first 1 KiB, until it is counted down or 20 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Opened before stopping, so a handler still held on a /slow reply can finish instead of
        // waiting out its 20 seconds.
        release.countDown();
        server.stop(0);
    }

    private void startServer() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = TestSupport.serve("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // With the JDK HttpServer a length of 0 means a chunked body of unknown size, so the
            // HTML reply carries no length; audio replies announce their full 5 MiB.
            exchange.sendResponseHeaders(200, html ? 0 : audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (html) {
                    out.write("<html></html>".getBytes("UTF-8"));
                    return;
                }
                // The first 1 KiB is flushed on its own, so the client gets data and reports
                // DOWNLOADING before a /slow reply stalls.
                out.write(audio, 0, 1024);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(audio, 1024, audio.length - 1024);
            } catch (Exception e) {
                // The client went away.
            }
        });
    }

    /**
     * Timestamp 1000 is repeated in the cancel intent the cancel test sends. REQUEST_TAG is not
     * one of FileDownloader's extras, and the tests expect it to come back on every broadcast.
     */
    private Intent request(String path, File to) {
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable)
                .putExtra("REQUEST_TAG", "tag-1");
    }

    private List<Intent> recordAll() {
        // All five actions are recorded together, so tests can check both the order of stages and
        // that an unwanted one never appeared.
        return TestSupport.record(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @Test
    public void downloadsFileAndReportsEachStageWithTheRequestExtras() throws Exception {
        startServer();
        final File to = new File(context.getCacheDir(), "track.mp3");
        final List<Intent> received = recordAll();

        Robolectric.buildService(FileDownloader.class, request("/track.mp3", to)).create().startCommand(0, 1);

        final Intent downloaded = TestSupport.await(received, FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
        final Intent progress = TestSupport.await(received, FileDownloader.BROADCAST_PROGRESS);
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        // At least 2 MiB of the 5 MiB must have been reported in a progress broadcast.
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
        // DOWNLOADING must be the first broadcast of all.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, received.get(0).getAction());
        for (Intent broadcast : received) {
            assertEquals("tag-1", broadcast.getStringExtra("REQUEST_TAG"));
            assertEquals(TestSupport.url(server, "/track.mp3"), broadcast.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
    }

    @Test
    public void unacceptableHtmlReplyEndsInError() throws Exception {
        startServer();
        final File to = new File(context.getCacheDir(), "page.mp3");
        final List<Intent> received = recordAll();

        Robolectric.buildService(FileDownloader.class, request("/page.html", to)).create().startCommand(0, 1);

        final Intent error = TestSupport.await(received, FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals("tag-1", error.getStringExtra("REQUEST_TAG"));
        // The rejected reply must leave no file at the target path.
        assertFalse(to.exists());
    }

    @Test
    public void cancelForTheRunningUriEndsInCancelled() throws Exception {
        startServer();
        final File to = new File(context.getCacheDir(), "slow.mp3");
        final List<Intent> received = recordAll();
        final ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request("/slow.mp3", to)).create().startCommand(0, 1);
        // Waiting for DOWNLOADING ensures the cancel lands while the /slow transfer is held after
        // its first 1 KiB.
        TestSupport.await(received, FileDownloader.BROADCAST_DOWNLOADING);

        // The cancel goes to the same service instance as start id 2 and names the running
        // download by its URI and the same timestamp.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/slow.mp3"))
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L)).startCommand(0, 2);
        // The rest of the file is released only after the cancel is sent, so the test shows the
        // transfer ending does not turn the cancel into DOWNLOADED.
        release.countDown();

        final Intent cancelled = TestSupport.await(received, FileDownloader.BROADCAST_CANCELLED);
        assertEquals(TestSupport.url(server, "/slow.mp3"), cancelled.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The cancel intent passes through the queue too: one CANCELLED in all, and no error.
        TestSupport.awaitHandled(controller.get(), 2);
        // Idling the main looper delivers any broadcasts still pending, so the counts below cover
        // all of them.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(to.exists());
        int cancels = 0;
        for (Intent broadcast : received) {
            assertFalse(FileDownloader.BROADCAST_DOWNLOADED.equals(broadcast.getAction()));
            assertFalse(FileDownloader.BROADCAST_ERROR.equals(broadcast.getAction()));
            cancels += FileDownloader.BROADCAST_CANCELLED.equals(broadcast.getAction()) ? 1 : 0;
        }
        assertEquals(1, cancels);
    }
}
