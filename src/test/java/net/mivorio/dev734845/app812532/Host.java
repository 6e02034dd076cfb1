package net.mivorio.dev734845.app812532;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part under Robolectric, which records startService without running the
 * service: each started intent goes to its service's one instance. As a rule, also serves tracks
 * on 127.0.0.1 for the test.
 */
final class Host extends ExternalResource {
    /**
     * Every .mp3 and .html is served these same bytes, so only the content type tells them apart.
     */
    static final byte[] TRACK = "ID3 track bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * One controller per service class, so onCreate runs once and later intents only reach
     * onStartCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private HttpServer server;

    /** Hands the intent to its service, created on first use, as the system would. */
    Service start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // startId increases across all services and never repeats, like the system's start ids.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Runs the started services and the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // Services do real HTTP work on other threads, so a wall-clock deadline of 10 s bounds the
        // wait and the sleep yields to them.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Intent next;
            // Services the app started are recorded but not run, so they are drained here,
            // including any chain of starts.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(next);
            }
            // Runs main-looper messages posted from background threads, such as broadcasts and UI
            // updates.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The latest broadcast with this action, waiting for it. */
    Intent awaitBroadcast(String action) throws Exception {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda hand back the broadcast it found.
        runUntil(() -> (found[0] = broadcast(action)) != null);
        return found[0];
    }

    static Intent broadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches from the end so the latest match wins, and returns null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The address of a path on the test server, started on first use and stopped after the test. */
    String url(String path) throws IOException {
        if (server == null) {
            server = serve();
        }
        // Port 0 at bind time lets the OS pick a free port, which is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves any *.mp3 as audio, *.html as a page, /redirect as a redirect to /track.mp3, else 404. */
    private static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/track.mp3");
                // A 302 with length -1 has no body, and the relative Location resolves against the
                // same host.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.endsWith(".mp3") || path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, TRACK.length);
                exchange.getResponseBody().write(TRACK);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends every exchange, including the bodiless 302 and 404.
            exchange.close();
        });
        server.start();
        return server;
    }
}
