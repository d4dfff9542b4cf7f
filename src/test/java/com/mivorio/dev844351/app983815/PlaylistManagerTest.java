/*
 * Drives the five playlist manager services as Android would start them, with LOAD, EXPAND, SAVE
 * and CANCEL intents, and records the broadcasts they send through TestSupport. The managers keep
 * their playlist and status in static state, so each check reads it back through their static
 * getters. EXPAND fetches an RSS feed from a local server, reached through a route TestSupport
 * sets up. Playlists are saved to the app's files directory by Playlist.PlaylistLoader. tearDown
 * undoes the route, destroys the AudioService, opens the latch that may be holding the feed reply,
 * and stops the server, so no static or network state carries over to the next test.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The playlist managers as Android starts them: LOAD, EXPAND (with a feed over HTTP), SAVE, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share this one prefix for every manager; action names differ per manager.
     */
    private static final String EXTRA = "com.mivorio.dev844351.app983815.PlaylistManager.extra.";
    /**
     * Action prefix of Audio542430's manager, written out in full; the loops over all managers use
     * PREFIXES instead.
     */
    private static final String PREFIX = "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.";
    private static final String FILE = "Audio542430_playlist.json";
    /**
     * SCREENS, MANAGERS and PREFIXES are parallel arrays indexed by m, and must stay in the same
     * order.
     */
    private static final String[] SCREENS = {"Audio542430", "Audio542438", "Audio542443", "Audio542453", "Audio586684"};
    private static final Class<?>[] MANAGERS = {Audio542430_PlaylistManager.class, Audio542438_PlaylistManager.class,
        Audio542443_PlaylistManager.class, Audio542453_PlaylistManager.class, Audio586684_PlaylistManager.class};
    private static final String[] PREFIXES = {Audio542430_PlaylistManager.getActionPrefix(), Audio542438_PlaylistManager.getActionPrefix(),
        Audio542443_PlaylistManager.getActionPrefix(), Audio542453_PlaylistManager.getActionPrefix(),
        Audio586684_PlaylistManager.getActionPrefix()};
    /**
     * Four items: two with audio enclosures, one with no enclosure and one with a video enclosure.
     * The expand test expects each podcast entry to become exactly two items, Tone one then Tone
     * two, so the other two must be left out.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\"><channel><title>Tones</title><description>A feed</description>"
            + "<item><title>Tone one</title><description>The first</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/audio/tone1.wav\" type=\"audio/x-wav\" length=\"10\"/></item>"
            + "<item><title>No audio</title><description>Text only</description></item>"
            + "<item><title>A video</title><enclosure url=\"http://127.0.0.1:8765/v.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Tone two</title><description>The second</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/audio/tone2.wav\" type=\"audio/x-wav\" length=\"10\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the feed reply when serveFeed(true) is used; tearDown opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set only by the play test; tearDown destroys it when present.
     */
    private ServiceController<AudioService> player;

    @After
    public void tearDown() {
        TestSupport.restoreRoutes();
        if (player != null) {
            // Its static instance would otherwise outlive the test.
            player.destroy();
        }
        // Opened before the server stops, so a held feed handler returns at once instead of after
        // 20 seconds.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Three tracks, one each of the asset, file and stream types. Repeat mode and current index
     * are set after build, so a load can be checked to restore them. The part of the id before the
     * slash becomes the asset folder: "Screen0/playlist" gives "Screen0".
     */
    private static Playlist sample(String id) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "sample");
        expander.title = "Sample";
        expander.author = "Someone";
        expander.expand(new String[] {"a.wav", "http://127.0.0.1:1/f.mp3", "http://127.0.0.1:1/live"},
                new String[] {"A", "F", "L"}, new String[] {"dA", "dF", "dL"},
                new String[] {"asset", "file", "stream"});
        final Playlist playlist = expander.build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    private void save(Playlist playlist, String name) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, name);
    }

    /**
     * Each call builds a fresh service instance and starts it with start id 1.
     */
    private static <T extends Service> void start(Class<T> manager, Intent intent) {
        final ServiceController<T> controller = Robolectric.buildService(manager, intent);
        controller.create().startCommand(0, 1);
    }

    /**
     * MAX_AGE_MILLISECS is in milliseconds; 86400000 is one day.
     */
    private Intent load(String prefix, Class<?> manager, String name, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, context, manager)
                .putExtra(EXTRA + "FILENAME", name)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Only url, title, description and content type are compared for each track.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            final AudioItem e = expected.getItem(i);
            final AudioItem a = actual.getItem(i);
            assertEquals(e.url, a.url);
            assertEquals(e.title, a.title);
            assertEquals(e.description, a.description);
            assertEquals(e.contentType, a.contentType);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Service> manager(int m) {
        // The cast lets Robolectric.buildService accept an entry of the untyped MANAGERS array.
        return (Class<Service>) MANAGERS[m];
    }

    /** Saves a sample playlist with the id Screen{m}/playlist and loads it through manager m. */
    private String loadSample(int m) throws Exception {
        final Playlist saved = sample("Screen" + m + "/playlist");
        save(saved, "p" + m + ".json");
        // The recorder is set up before the service starts so the LOADED broadcast cannot be
        // missed. The PLAYLIST_ID it carries must equal the saved id, which is returned for use as
        // a PLAY target.
        final List<Intent> got = TestSupport.record(context, PREFIXES[m] + "broadcast.PLAYLIST_LOADED");
        start(manager(m), load(PREFIXES[m], manager(m), "p" + m + ".json", 86400000L));
        final Intent loaded = TestSupport.await(got, PREFIXES[m] + "broadcast.PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        return saved.id;
    }

    /** Manager m's EXPAND of its current playlist with its screen's four arrays, not saved. */
    private Intent expandWithArrays(int m) {
        final Intent intent = new Intent(PREFIXES[m] + "action.EXPAND", null, context, MANAGERS[m]);
        for (String[] names : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // Resource ids are looked up by name, e.g. SCREENS[0] with "files" gives
            // Audio542430_track_files; getIdentifier returns 0 when no such array exists.
            intent.putExtra(EXTRA + names[0] + "_RES_ID", context.getResources().getIdentifier(
                    SCREENS[m] + "_track_" + names[1], "array", context.getPackageName()));
        }
        return intent.putExtra(EXTRA + "FILENAME", "");
    }

    @Test
    public void eachManagerLoadsASavedPlaylist() throws Exception {
        // Every manager loads its own file, p0.json to p4.json, but only Audio542430's playlist is
        // then checked in detail.
        for (int m = 0; m < MANAGERS.length; m++) {
            loadSample(m);
        }
        final Playlist current = Audio542430_PlaylistManager.getCurrentPlaylist();
        final Playlist saved = sample("Screen0/playlist");
        assertSameTracks(saved, current);
        assertTrue(current.isSamePlaylist(saved));
        assertTrue(current.matches(saved));
        assertEquals("Sample", current.title);
        assertEquals("Someone", current.author);
        // The asset folder comes from the id "Screen0/playlist", not from the manager's name.
        assertEquals("Screen0", current.assetFolder);
        assertEquals(1, current.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, current.repeatMode);
        // A load within the one-day limit leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio542430_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aMissingFileIsNotFound() {
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        start(Audio542430_PlaylistManager.class, load(PREFIX, Audio542430_PlaylistManager.class, "none.json", 86400000L));
        final Intent notLoaded = TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anOldFileIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        save(sample("Audio542430/playlist"), FILE);
        final File file = context.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved timestamp is moved back two days, past the one-day MAX_AGE_MILLISECS the next
        // LOAD passes, so that LOAD must report STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_LOADED");
        start(Audio542430_PlaylistManager.class, load(PREFIX, Audio542430_PlaylistManager.class, FILE, 86400000L));
        assertEquals("STALE", TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The manager's own load intent must load the same two-day-old file.
        start(Audio542430_PlaylistManager.class, Audio542430_PlaylistManager.createLoadIntent(context, FILE));
        TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void aBrokenFileIsAnErrorLoading() throws Exception {
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // The JSON is cut off inside the items array, so parsing fails and the status is
            // ERROR_LOADING, not NOT_FOUND.
            out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
        }
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        start(Audio542430_PlaylistManager.class, load(PREFIX, Audio542430_PlaylistManager.class, FILE, 0L));
        assertEquals("ERROR_LOADING", TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Serves RSS at the feed URL of the Audio542430 arrays, http://127.0.0.1:8765/podcast.rss.
     * The server takes a free port, and a proxy selector sends requests for 127.0.0.1:8765 to it,
     * so a stand-in server or another run already on 8765 does not get in the way.
     */
    private void serveFeed(boolean hold) throws Exception {
        // The field is copied to a local for the handler lambda. Every request counts it down,
        // before any hold, so a test can tell the fetch has started while the reply is still held.
        final CountDownLatch requested = fetched;
        server = TestSupport.serve("/podcast.rss", exchange -> {
            requested.countDown();
            try {
                // With hold set, the reply waits until release opens or 20 seconds pass; the
                // cancel test relies on that delay.
                if (hold) {
                    release.await(20, TimeUnit.SECONDS);
                }
                final byte[] body = RSS.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        // Set up after serve, since the route needs the port the server picked.
        TestSupport.routeStandInTo(server.getAddress().getPort());
    }

    /**
     * Counted down on the first feed request; the cancel test waits on it so CANCEL arrives while
     * the fetch is in flight.
     */
    private final CountDownLatch fetched = new CountDownLatch(1);

    /** The screen's skeleton and its EXPAND intent, as Audio542430.expandPlaylist sends them. */
    private Intent expand(boolean saveAfter) {
        final Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.path = "Audio542430/playlist_983815_844351_542430";
        skeleton.ownerClassName = "Audio542430";
        // The skeleton becomes the manager's current playlist before the intent is sent. EXPAND
        // fills in that playlist, and the expand test reads its id before starting.
        Audio542430_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return new Intent(PREFIX + "action.EXPAND", null, context, Audio542430_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542430_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542430_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542430_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542430_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
    }

    @Test
    public void expandPutsTheFeedsAudioItemsInPlaceOfTheFeedAndSaves() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio542430_track_types, R.array.Audio542430_track_files));
        serveFeed(false);
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED");
        final Intent request = expand(true);
        final String id = Audio542430_PlaylistManager.getCurrentPlaylist().id;
        start(Audio542430_PlaylistManager.class, request);

        final Intent expanded = TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_EXPANDED");
        assertEquals(id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist playlist = Audio542430_PlaylistManager.getCurrentPlaylist();
        final String[] files = context.getResources().getStringArray(R.array.Audio542430_track_files);
        final String[] types = context.getResources().getStringArray(R.array.Audio542430_track_types);
        int expected = 0;
        // Each podcast entry expands to the two audio items of the RSS, every other entry to one:
        // types file, podcast and stream give 1 + 2 + 1 = 4 items.
        for (String type : types) {
            expected += "podcast".equals(type) ? 2 : 1;
        }
        assertEquals(expected, playlist.size());
        final int first = java.util.Arrays.asList(types).indexOf("podcast");
        assertEquals("http://127.0.0.1:8765/audio/tone1.wav", playlist.getItem(first).url);
        assertEquals("Tone one", playlist.getItem(first).title);
        assertEquals("The first", playlist.getItem(first).description);
        // The feed's enclosure becomes a FILE item that is cacheable.
        assertEquals(AudioItem.ContentType.FILE, playlist.getItem(first).contentType);
        assertTrue(playlist.getItem(first).isCacheable());
        assertEquals("Tone two", playlist.getItem(first + 1).title);
        // p walks the expanded playlist while i walks the arrays. A podcast entry advances p one
        // extra place so its two feed items are skipped. With types file, podcast, file, item 0 is
        // checked, p moves to 2 at the podcast, and item 3 is checked for the last file.
        for (int i = 0, p = 0; i < files.length; i++, p++) {
            if ("podcast".equals(types[i])) {
                p++;
            } else {
                assertEquals(files[i], playlist.getItem(p).url);
            }
        }
        assertEquals("Audio542430", playlist.assetFolder);

        TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio542430_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        final Playlist reloaded = loader.createPlaylist(context);
        assertSameTracks(playlist, reloaded);
        assertTrue(reloaded.isSamePlaylist(playlist));
        // The saved timestamp must be the time of saving, within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void cancelDuringAnExpandEndsCancelled() throws Exception {
        // With the reply held for up to 20 seconds, a cancel that waited for the fetch would miss
        // the 10-second limit checked below.
        serveFeed(true);
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.PLAYLIST_EXPANDED");
        final ServiceController<Audio542430_PlaylistManager> controller =
                Robolectric.buildService(Audio542430_PlaylistManager.class, expand(true));
        controller.create().startCommand(0, 1);
        assertTrue("the feed was never requested", fetched.await(20, TimeUnit.SECONDS));

        final long cancelledAt = System.currentTimeMillis();
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, context, Audio542430_PlaylistManager.class))
                .startCommand(0, 2);
        final Intent error = TestSupport.await(got, PREFIX + "broadcast.ERROR");
        // The fetch is aborted, not waited for: the server holds its answer for 20 s.
        assertTrue(System.currentTimeMillis() - cancelledAt < 10000);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio542430_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        for (Intent intent : got) {
            assertFalse((PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(intent.getAction()));
        }
        // SAVE_AFTER_EXPANDING was set, yet the cancelled expand must write no file.
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aPlayWaitingForAPlaylistPlaysFromEachManagersExpansionOfIt() throws Exception {
        serveFeed(false);
        // Indexed by m like MANAGERS; each manager exposes its playlist through a getter of its
        // own name.
        final List<Supplier<Playlist>> current = Arrays.asList(Audio542430_PlaylistManager::getCurrentPlaylist,
                Audio542438_PlaylistManager::getCurrentPlaylist, Audio542443_PlaylistManager::getCurrentPlaylist,
                Audio542453_PlaylistManager::getPlaylist, Audio586684_PlaylistManager::getLastPlaylist);
        player = Robolectric.buildService(AudioService.class).create();
        for (int m = 0; m < MANAGERS.length; m++) {
            final String id = loadSample(m);
            // A PLAY for the playlist whose LOAD (of a file that is not there) finds nothing.
            final Intent missing = load(PREFIXES[m], MANAGERS[m], "missing.json", 0L);
            player.withIntent(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(context, m, missing, PendingIntent.FLAG_IMMUTABLE)))
                    .startCommand(0, m + 1);

            final List<Intent> got = TestSupport.record(context, PREFIXES[m] + "broadcast.PLAYLIST_EXPANDED");
            start(manager(m), expandWithArrays(m));
            TestSupport.await(got, PREFIXES[m] + "broadcast.PLAYLIST_EXPANDED");
            // The main looper is idled so the player handles what the EXPANDED broadcast set off
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(current.get(m).get());
            // The player must hold the very playlist instance the manager now has, with playback
            // at track 0.
            assertSame(SCREENS[m], current.get(m).get(), player.get().getPlaylist());
            assertEquals(0, player.get().getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        for (int m = 0; m < MANAGERS.length; m++) {
            loadSample(m);
            final List<Intent> got = TestSupport.record(context, PREFIXES[m] + "broadcast.ERROR",
                    PREFIXES[m] + "broadcast.PLAYLIST_EXPANDED");
            final ServiceController<Service> controller = Robolectric.buildService(manager(m),
                    new Intent(PREFIXES[m] + "action.CANCEL", null, context, MANAGERS[m])).create().startCommand(0, 1);
            controller.withIntent(expandWithArrays(m)).startCommand(0, 2);

            assertEquals(SCREENS[m], "CANCELLED_EXPANDING",
                    TestSupport.await(got, PREFIXES[m] + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
            TestSupport.awaitHandled(controller.get(), 2);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast in all: the CANCELLED_EXPANDING error, and no EXPANDED.
            assertEquals(SCREENS[m], 1, got.size());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        final Playlist playlist = sample("Audio542430/playlist");
        Audio542430_PlaylistManager.setCurrentPlaylist(playlist);
        final List<Intent> got = TestSupport.record(context, PREFIX + "broadcast.PLAYLIST_SAVED");
        start(Audio542430_PlaylistManager.class, new Intent(PREFIX + "action.SAVE", null, context, Audio542430_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        TestSupport.await(got, PREFIX + "broadcast.PLAYLIST_SAVED");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertSameTracks(playlist, loader.createPlaylist(context));
        // A loader that has loaded nothing yields no playlist; only the one that read the file
        // yields one.
        assertNull(new Playlist.PlaylistLoader().createPlaylist(context));
        assertNotNull(loader.createPlaylist(context));
    }
}
