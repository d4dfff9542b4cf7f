package com.mivorio.dev844351.app983815;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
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
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    private final ProxySelector defaultProxySelector = ProxySelector.getDefault();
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
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.put(intent.getComponent().getClassName(), controller);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
    }

    /**
     * Starts the stand-in media server on a free port and sends the requests for its default
     * address, which the track arrays name, to it.
     */
    MediaServer serveMedia() throws IOException {
        mediaServer = new MediaServer(0, 4);
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", mediaServer.port()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                final boolean standIn = "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 8765;
                return Collections.singletonList(standIn ? toServer : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return mediaServer;
    }

    /**
     * Destroys the services, whose receivers would otherwise outlive the test, the server and
     * the cache map that AudioCacheService keeps in a static field.
     */
    void close() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ProxySelector.setDefault(defaultProxySelector);
        if (mediaServer != null) {
            mediaServer.stop();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /** Tells the media player shadow about a track, as a device would know its file. */
    static void media(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Runs the services started since the last call; Robolectric lists binds there too. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs started services and the main looper until the condition holds. */
    void until(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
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
        row.createContextMenu(menu);
        return menu;
    }

    /** The menu's item of the group, or null. */
    static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
