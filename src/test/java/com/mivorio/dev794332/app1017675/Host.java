package com.mivorio.dev794332.app1017675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: bindService reaches the real AudioService and AudioCacheService, started services run, and the
 * local server on 127.0.0.1:8790 serves the feeds and the streams' status pages that the track arrays name.
 */
final class Host {
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode One</title><description>The first episode</description>"
            + "<enclosure url=\"http://127.0.0.1:8790/episode/1.ogg\" type=\"audio/ogg\" length=\"5000\"/></item>"
            + "</channel></rss>";
    static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Local Song</body></html>";

    private static AudioService audioService;
    private static AudioCacheService cacheService;

    private Host() {
    }

    static AudioService startAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        if (audioService == null || audioService.getApplication() != app) {
            // A new process: the receivers of an earlier test's services and screens hear none of this test's broadcasts.
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        // The screens bind the cache service beside the player.
        startCacheService();
        return audioService;
    }

    /**
     * The test's real AudioCacheService, created at its first call in a new process (no cache maps in memory): the
     * screens' bindService with its START action reaches it, while other binds keep reaching AudioService, and its
     * started intents go to it.
     */
    static AudioCacheService startCacheService() {
        if (cacheService == null || cacheService.getApplication() != RuntimeEnvironment.getApplication()) {
            org.robolectric.util.ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            cacheService = bindReal(AudioCacheService.class, "com.mivorio.dev794332.app1017675.AudioCache.action.START");
        }
        return cacheService;
    }

    /** Creates the real service cls and makes a bindService with that action on it reach it. */
    static <T extends Service> T bindReal(Class<T> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * The key under which ShadowMediaPlayer finds a data source: a URL as it stands, or a bundled asset (path under
     * assets/) as the player opens it through an AssetFileDescriptor. Such descriptors are keyed by their offset in
     * the resource package, since the shadow's default key holds the descriptor object, new at every openFd.
     */
    static DataSource mediaSource(String urlOrAsset) throws IOException {
        if (urlOrAsset.contains("://")) {
            return DataSource.toDataSource(urlOrAsset);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(urlOrAsset)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Runs every service that the app started, as the system would, until none is left. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class && audioService != null) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class && cacheService != null && cacheService.getApplication() == app) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Idles the main looper while background work (AsyncTasks) runs, until done holds or 5 s have passed. */
    static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Serves /feed/... (one episode) and /stream/7.html (a status page) on 127.0.0.1:8790. */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8790), 0);
        server.createContext("/feed/", exchange -> reply(exchange, 200, FEED));
        server.createContext("/stream/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().endsWith("7.html");
            reply(exchange, status ? 200 : 404, status ? STATUS_PAGE : "not found");
        });
        server.start();
        return server;
    }

    /** Serves feed at /feed/, once the host's own feed context is removed. */
    static void serveFeed(HttpServer server, String feed) {
        server.createContext("/feed/", exchange -> reply(exchange, 200, feed));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
