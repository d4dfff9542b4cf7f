/*
 * Robolectric tests of AssetInfoTask and FileInfoTask. Each test registers tags, or an exception,
 * with ShadowMediaMetadataRetriever for a data source, and then executes a task on that same
 * source. answer() pumps the main looper until the listener has received a TrackDetails, and the
 * test compares its title, artist, album and year.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackDetails> answers = new ArrayList<>();

    /**
     * The listener fails here if a task calls it from a background thread. The failed call adds
     * nothing, so answer() then finds no answer.
     */
    private final TrackInfoListener listener = details -> {
        assertTrue(Looper.getMainLooper().isCurrentThread());
        answers.add(details);
    };

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Waits on the main looper for the task's answer and returns its four tags. */
    private String[] answer() throws InterruptedException {
        // The test allows 20 seconds. idle() runs the messages queued on the main looper, which is
        // where the listener call is expected to land. If nothing arrives in time, remove(0)
        // throws IndexOutOfBoundsException and the test fails.
        final long end = System.currentTimeMillis() + 20000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Removing the oldest answer lets the second execute in the file test read only its own
        // result.
        final TrackDetails d = answers.remove(0);
        return new String[] { d.title, d.artist, d.album, d.year };
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTagsAndClosesIt() throws Exception {
        final File file = folder.newFile("tone.wav");
        Files.write(file.toPath(), new byte[100]);
        // The descriptor covers bytes 10 to 89 of the 100-byte file. The tags are keyed on the
        // same descriptor, offset 10 and length 80, so they only match a data source the task sets
        // with that range.
        final AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, 80);
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 10, 80), "Intro", "Band", "First", "2001");

        new AssetInfoTask(listener).execute(afd);

        assertArrayEquals(new String[] { "Intro", "Band", "First", "2001" }, answer());
        // An invalid descriptor after the answer shows the task closed it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void fileInfoTaskReadsAUrlsTagsAndAnswersEmptyForAnUnreadableFile() throws Exception {
        final String url = "http://127.0.0.1:8765/audio/tone1.wav";
        tag(DataSource.toDataSource(url), "Tone", "Stand-in", "Tones", "2024");
        // setDataSource on this path throws the registered exception. The test expects the task to
        // still answer, with four null tags (new String[4]).
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("unreadable"));

        new FileInfoTask(listener).execute(url);
        assertArrayEquals(new String[] { "Tone", "Stand-in", "Tones", "2024" }, answer());

        new FileInfoTask(listener).execute("/sdcard/broken.mp3");
        assertArrayEquals(new String[4], answer());
    }
}
