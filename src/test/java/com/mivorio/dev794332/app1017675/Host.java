package com.mivorio.dev794332.app1017675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: bindService reaches the real AudioService, started services run, and the
 * local server on 127.0.0.1:8790 serves the feeds and the streams' status pages that the track arrays name.
 */
final class Host {
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode One</title><description>The first episode</description>"
            + "<enclosure url=\"http://127.0.0.1:8790/episode/1.ogg\" type=\"audio/ogg\" length=\"5000\"/></item>"
            + "</channel></rss>";
    static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Local Song</body></html>";

    private static AudioService audioService;

    private Host() {
    }

    static AudioService startAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        return audioService;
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

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
