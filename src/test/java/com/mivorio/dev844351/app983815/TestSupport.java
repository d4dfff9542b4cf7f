/*
 * Shared helpers for the tests. A test first records local broadcasts with given actions into a
 * list, which the await step polls while idling the main looper. awaitHandled instead polls a
 * service shadow's stop-self id. Loopback HTTP servers are started on free ports and addressed
 * through url. routeStandInTo replaces the JVM-wide default ProxySelector, so any test that routes
 * must later call restoreRoutes, as ScreenHost.close does.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared test helpers: recording local broadcasts, waiting for them, a loopback HTTP server and
 * the routing of the stand-in server's address to it.
 */
final class TestSupport {

    /**
     * Captured when the class initialises, which happens before routeStandInTo can run, so
     * restoreRoutes always returns to the selector the JVM started with.
     */
    private static final ProxySelector DEFAULT_ROUTES = ProxySelector.getDefault();

    private TestSupport() {
    }

    /** Records every local broadcast with one of the actions, in arrival order. */
    static List<Intent> record(Context context, String... actions) {
        // A copy-on-write list lets await iterate while receivers may still add to it.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // Broadcasts carrying CATEGORY_DEFAULT still match, since a filter must contain every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until a broadcast with the action has been recorded, and returns it. */
    static Intent await(List<Intent> received, String action) {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first delivers pending local broadcasts before the list is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Returns the first recorded intent with the action, including one recorded before
                // this call.
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no broadcast " + action + " in " + received);
        // Never reached, because fail throws; the return is there only to satisfy the compiler.
        return null;
    }

    /** Waits, up to 20 s, until the IntentService has handled the intent started with the id. */
    static void awaitHandled(Service service, int startId) throws InterruptedException {
        // Up to 2000 polls at 10 ms, about 20 s; on timeout it returns without failing, so the
        // caller must check the outcome itself.
        for (int i = 0; i < 2000 && shadowOf(service).getStopSelfId() != startId; i++) {
            Thread.sleep(10);
        }
    }

    /** A loopback HTTP server with one handler at the path; the caller stops it. */
    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        // With no executor set, handlers run on the server's own dispatcher thread.
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // The bound port is read back because binding to 0 leaves it unknown beforehand.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends the requests for the stand-in server's default address, 127.0.0.1:8765, which the
     * track arrays and feeds name, to the loopback server on the port; others go direct.
     */
    static void routeStandInTo(int port) {
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                final boolean standIn = "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 8765;
                // A request sent through an HTTP proxy carries the full original URL, so the
                // loopback server still sees the path it was asked for.
                return Collections.singletonList(standIn ? toServer : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Puts back the proxy selector the tests started with. */
    static void restoreRoutes() {
        ProxySelector.setDefault(DEFAULT_ROUTES);
    }
}
