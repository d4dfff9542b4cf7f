/*
 * Runs the same checks on the Audio542453 and Audio586684 screens through a parameterized
 * Robolectric runner, with a new media server on a free port and routes pointing the tracks at it
 * for each test. open builds the screen by name and feeds each service intent the screen starts to
 * that screen's own _PlaylistManager service until the list has rows. It then lays the list out so
 * the rows exist as child views. trackInfo and infoDialog drive a row's context menu and wait for
 * the info dialog. Both waiting loops run the main looper with short sleeps and fail after twenty
 * seconds.
 */
package com.mivorio.dev844351.app983815;

import static com.mivorio.dev844351.app983815.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

/**
 * The two screens that join their own manager and track-info callbacks, as Android runs them: the
 * manager's service intents are taken from those the screen started, and the feed and the lookups
 * go to the stand-in media server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio542453Audio586684Test {

    /**
     * Setting name to {0} puts the screen name in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // screen, its rows, the row of a file, the row of the live stream
        return Arrays.asList(new Object[][] {
            { "Audio542453", new String[] { "Bell", "Test tone", "Live stream" }, 1, 2 },
            { "Audio586684", new String[] { MediaServer.TITLES[0], MediaServer.TITLES[1], "Live stream" }, 0, 2 } });
    }

    private final String screen;
    private final String[] rows;
    private final int fileRow;
    private final int streamRow;
    /**
     * One application is shared by the test; started services and dialogs are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ActivityController<? extends Activity> controller;

    public Audio542453Audio586684Test(String screen, String[] rows, int fileRow, int streamRow) {
        this.screen = screen;
        this.rows = rows;
        this.fileRow = fileRow;
        this.streamRow = streamRow;
    }

    /** The stand-in server takes a free port; a proxy selector sends the tracks' 127.0.0.1:8765 to it. */
    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and the 5 comes back as the maximum listener count in the
        // stream status.
        server = new MediaServer(0, 5);
        TestSupport.routeStandInTo(server.port());
    }

    /** The screen goes, so its receiver leaves the shared broadcast manager. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Routes are undone before the server stops.
        TestSupport.restoreRoutes();
        server.stop();
    }

    private static void idle() {
        // Runs the work queued on the main thread, and the sleep gives background threads time to
        // progress between polls.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes a failure, so a polling loop cannot carry on unnoticed.
            throw new AssertionError(e);
        }
    }

    /** Opens the screen and runs each service intent it starts until its list has rows. */
    @SuppressWarnings("unchecked")
    private RecyclerView open(List<String> actions) throws Exception {
        // The manager class is named after the screen with _PlaylistManager added; both classes
        // are loaded by name so that one test serves both screens.
        final Class<Service> manager = (Class<Service>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(getClass().getPackage().getName() + "." + screen)).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        final long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            // Robolectric records started services instead of running them, so each intent is
            // taken once and run here.
            final Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // Keeps only the part of the action after the last dot, such as LOAD or EXPAND.
                actions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                // Each intent runs on a new service instance, with no flags and start id 1.
                Robolectric.buildService(manager, next).create().startCommand(0, 1);
            }
            assertTrue("no rows", System.currentTimeMillis() < end);
            idle();
        }
        // Measured and laid out at 480 by 800 so the RecyclerView creates child views; without
        // this, getChildAt finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void trackInfo(RecyclerView list, int row) {
        // The long press opens the context menu as a platform AlertDialog with a list.
        assertTrue(list.getChildAt(row).performLongClick());
        final ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks that item 0 is the track-info entry before clicking it.
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
    }

    /** Waits for the info dialog, which replaces the wait dialog, and returns it. */
    private Dialog infoDialog() {
        final long end = System.currentTimeMillis() + 20000;
        // Waits for a showing support AlertDialog; the wait dialog is a ProgressDialog, so it does
        // not end the loop.
        while (!(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue("no info dialog", System.currentTimeMillis() < end);
            idle();
        }
        // The wait dialog, id 3, must already be gone.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private void assertRows(RecyclerView list) {
        // Every row has to be on screen at once, which the 800-pixel height gives these short
        // lists.
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    /** The first opening expands the arrays and saves the list; the next one loads that file. */
    @Test
    public void openingListsThePlaylistThroughItsManager() throws Exception {
        // The broadcast name is built from the screen name, and it is recorded before opening so
        // the broadcast is not missed.
        final String saved = "com.mivorio.dev844351.app983815." + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
        final List<Intent> broadcasts = TestSupport.record(app, saved);
        final List<String> actions = new ArrayList<>();
        assertRows(open(actions));
        // On the first run LOAD finds no file, so EXPAND follows.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        // Waits for the save broadcast, so the file exists before the second opening.
        TestSupport.await(broadcasts, saved);
        controller.pause().stop().destroy();

        actions.clear();
        assertRows(open(actions));
        // The second run needs only LOAD.
        assertEquals(Arrays.asList("LOAD"), actions);
    }

    @Test
    public void trackInfoForAFileShowsItsTags() throws Exception {
        final RecyclerView list = open(new ArrayList<String>());
        // The file row's URL from the adapter is the metadata key, so it must be the same string
        // the lookup uses.
        final DataSource file = DataSource.toDataSource(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(fileRow)).url);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        trackInfo(list, fileRow);
        final View info = infoDialog().getWindow().getDecorView();
        assertEquals(rows[fileRow], text(info, R.id.title_text));
        assertEquals("Stand-in", text(info, R.id.artist_text));
        // A tag that was not registered reads as null.
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoForALiveStreamShowsItsStatus() throws Exception {
        trackInfo(open(new ArrayList<String>()), streamRow);
        final View info = infoDialog().getWindow().getDecorView();
        final String title = text(info, R.id.title_text);
        // 13 is the length of the prefix "Live stream" plus two line breaks, so the rest must be
        // one of the server's titles.
        assertTrue(title, title.startsWith("Live stream\n\n") && Arrays.asList(MediaServer.TITLES).contains(title.substring(13)));
        final String status = text(info, R.id.shoutcast_text);
        // The status starts with the online string and contains the listener count of 5 set in
        // startServer.
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)) && status.contains(app.getString(R.string.metadata_max_listeners, 5)));
        assertEquals(null, text(info, R.id.artist_text));
    }

    /**
     * Android shows a wait dialog again when it recreates the screen, which has no lookup then;
     * Robolectric does not restore managed dialogs, so the test shows it as the restore does.
     */
    @Test
    public void aWaitDialogWithoutALookupEndsInTheErrorToast() throws Exception {
        open(new ArrayList<String>());
        // Shown on a loaded screen while no lookup is running.
        controller.get().showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A single looper pass is enough for the dialog to end in the toast and be removed.
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    /** A stream whose status could not be read shows its title only, and is not asked again. */
    @Test
    public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        final RecyclerView list = open(new ArrayList<String>());
        // The server stops after the rows have loaded, so the status read fails.
        server.stop();
        trackInfo(list, streamRow);
        assertEquals("Live stream", text(infoDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(null, text(infoDialog().getWindow().getDecorView(), R.id.shoutcast_text));
        // Dismissed so that the next infoDialog wait finds the new dialog and not this one.
        infoDialog().dismiss();

        // A new server on a new port, with the routes moved to it, would answer a second lookup.
        server = new MediaServer(0, 5);
        TestSupport.routeStandInTo(server.port());
        trackInfo(list, streamRow);
        // Still null, because the earlier failure is kept for this stream.
        assertEquals(null, text(infoDialog().getWindow().getDecorView(), R.id.shoutcast_text));
    }

    /** A saved list may name an asset the app no longer ships: its title and description show. */
    @Test
    public void trackInfoForAMissingAssetShowsTheItemsOwnText() throws Exception {
        // Saved under the file name the screen loads, so this single row replaces the screen's
        // usual list.
        final Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(screen + "/playlist", "playlist");
        saved.items.add(new AudioItem("gone.wav", "Gone", "No longer shipped", AudioItem.ContentType.ASSET));
        new Playlist.PlaylistLoader(saved.build()).save(app, screen + "_playlist.json");
        // The missing asset is the only row, so it is row 0.
        trackInfo(open(new ArrayList<String>()), 0);
        final View info = infoDialog().getWindow().getDecorView();
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("No longer shipped", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
    }
}
