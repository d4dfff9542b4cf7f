/*
 * Lets screen tests run the services a screen binds and starts, one instance per service class.
 * The constructor creates AudioService and AudioCacheService and registers their binders, so a
 * screen's bind connects at once. runStartedServices drains the application shadow's
 * started-service queue, builds a controller the first time a class is started and delivers every
 * intent with a rising start id. until combines that drain with idling the main looper, and the
 * static helpers lay out the screen's RecyclerView to drive row context menus and the track info
 * dialog. A test makes one host and must call close, or services, proxy routes, the media server
 * and the static cache map would carry into later tests.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Plays the Android host's part for screen tests: the services a screen binds are created and
 * connected, and the services it starts are run, one instance per class, as Android keeps a
 * started service alive while it has work.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by class name; bound and started services share this map, so a start
     * reuses the instance a bind created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The exact intents registered for binding; isBind checks queue entries against them.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * The last start id handed out; every startCommand gets the next one, across all services.
     */
    private int startId;

    private MediaServer mediaServer;

    ScreenHost() {
        bindable(new Intent("com.mivorio.dev844351.app983815.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Binding with the intent the screens use connects to one created instance. */
    @SuppressWarnings("unchecked")
    private void bindable(Intent intent) {
        final ServiceController<? extends Service> controller;
        try {
            // The class is loaded by name from the intent's component, so the intent must name an
            // explicit class; create runs before onBind below needs the instance.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.put(intent.getComponent().getClassName(), controller);
        bindIntents.add(intent);
        // onBind runs once here, and its binder is handed to every later bind made with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
    }

    /**
     * Starts the stand-in media server on a free port and sends the requests for its default
     * address, which the track arrays name, to it.
     */
    MediaServer serveMedia() throws IOException {
        // Port 0 asks for a free port, which port() then reports to the routing.
        mediaServer = new MediaServer(0, 4);
        TestSupport.routeStandInTo(mediaServer.port());
        return mediaServer;
    }

    /**
     * Destroys the services, whose receivers would otherwise outlive the test, the server and
     * the cache map that AudioCacheService keeps in a static field.
     */
    void close() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        TestSupport.restoreRoutes();
        if (mediaServer != null) {
            mediaServer.stop();
        }
        // Every controller is destroyed, whether bound, started, or put in by downloadThenCancel.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException for a class this host never bound or started.
        return type.cast(services.get(type.getName()).get());
    }

    /** Tells the media player shadow about a track, as a device would know its file. */
    static void media(String url, int durationMillis) {
        // The URL must be the exact string the player is given, since the shadow looks media info
        // up by data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Picks the row's download (group 12) and then its cancel (13), with the downloader created
     * as its first start would create it and its worker held until both starts are in: the
     * cancel arrives before the worker begins the short download, as a user's cancel of a longer
     * one does.
     */
    void downloadThenCancel(Activity screen, int position) {
        // Putting the controller in the map under the class name makes runStartedServices reuse
        // it, so the looper paused below is the one the starts use.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        services.put(FileDownloader.class.getName(), downloader);
        // The field is read by name from the service instance; pausing its looper holds the
        // handled work until unPause, so both starts reach the service before any of it runs.
        final ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper"));
        worker.pause();
        assertTrue(select(screen, position, 12));
        // The cancel item has to be on offer once the download has been picked.
        assertTrue(offers(screen, position, 13));
        assertTrue(select(screen, position, 13));
        // Delivers both starts, download then cancel, to the one downloader while its worker is
        // still paused.
        runStartedServices();
        worker.unPause();
    }

    /** Runs the services started since the last call; Robolectric lists binds there too. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so every intent is delivered once;
        // null ends the drain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binds show up in the same queue; they are skipped because the constructor already
            // connected them.
            if (isBind(intent)) {
                continue;
            }
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // A class started with no controller yet is built with its intent and created
                    // once, then kept for later starts.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // startId is incremented before use, so the first start gets 1.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, class and categories, but not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs started services and the main looper until the condition holds. */
    void until(BooleanSupplier condition) {
        // Polls for up to 20 s, sleeping 20 ms between rounds so the services' background threads
        // can make progress.
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after both steps, so it sees what the round produced.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** The context menu a long press on the row builds. */
    static ContextMenuBuilder contextMenu(View row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // createContextMenu fills the builder through the row's own listeners, as a long press
        // would.
        row.createContextMenu(menu);
        return menu;
    }

    /** The menu's item of the group, or null. */
    static MenuItem item(ContextMenuBuilder menu, int group) {
        // Returns the first item of the group; later items of the same group are never returned.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The number of rows in the screen's list, 0 before it has an adapter. */
    static int rows(Activity screen) {
        final RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The row at the position of the screen's list, laid out. */
    static View row(Activity screen, int position) {
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring unconstrained and laying out a 480 by 2000 box makes the RecyclerView bind
        // rows; a position past the laid-out height has no holder, and .itemView then throws
        // NullPointerException.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Whether the row's context menu has an item of the group. */
    static boolean offers(Activity screen, int position, int group) {
        return item(contextMenu(row(screen, position)), group) != null;
    }

    /** Picks the item of the group in the row's context menu; false where there is none. */
    static boolean select(Activity screen, int position, int group) {
        final ContextMenuBuilder menu = contextMenu(row(screen, position));
        // The menu is built once and searched twice; && skips onContextItemSelected when the group
        // is missing.
        return item(menu, group) != null && screen.onContextItemSelected(item(menu, group));
    }

    static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the TextView with the id below the view, or null while it is not visible. */
    static String text(View info, int id) {
        final TextView view = info.findViewById(id);
        // Only VISIBLE counts; INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Picks "Track info" (group 6) for the row, sees the wait dialog and waits for the info
     * dialog; returns the info view, the dialog still showing.
     */
    View showTrackInfo(Activity screen, int position) {
        assertTrue(select(screen, position, 6));
        // Right after the pick, the wait dialog must be the latest dialog, before any looping
        // happens.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Loops until an AlertDialog has replaced the wait dialog as the latest one and is
        // showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /**
     * The row's info view, the dialog dismissed and removed: Robolectric prepares a managed
     * dialog only when it creates it; Android, on every show.
     */
    View trackInfo(Activity screen, int position) {
        final View info = showTrackInfo(screen, position);
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the dialog means the next pick creates it anew, and so prepares it for that
        // row.
        screen.removeDialog(2);
        return info;
    }
}
