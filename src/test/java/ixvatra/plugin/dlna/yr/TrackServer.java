/*
 * Starts an HTTP server on loopback at a port the system picks, because the port given is 0. It
 * keeps each request body as UTF-8 and answers 200 with no body. The constructor points the
 * ixvatra.track.url property at it, and close restores the earlier value or clears it, then stops
 * the server at once. await polls the kept bodies every 20 ms for up to 10 s, parsing each as JSON
 * and matching its id.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tracking server on this machine: while it is open, -Dixvatra.track.url points the plug-in's
 * uploads at it, and it keeps the bodies it gets.
 */
final class TrackServer implements AutoCloseable {

    /**
     * The server's handler threads add bodies while await iterates on the test thread; each loop
     * over the list reads a snapshot.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String previousUrl;

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // setProperty returns the earlier value, kept so close can put it back.
        previousUrl = System.setProperty("ixvatra.track.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
    }

    /** Waits for the event with this id and returns it as posted. */
    JSONObject await(String id) throws InterruptedException, JSONException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String body : bodies) {
                // Every body is parsed as a JSON object; a body that is not one throws
                // JSONException out of await.
                JSONObject json = new JSONObject(body);
                // optString does not throw when a body has no id.
                if (id.equals(json.optString("id"))) {
                    return json;
                }
            }
            Thread.sleep(20);
        }
        fail(id + " was not tracked: " + bodies);
        // fail throws, so this return is never reached.
        return null;
    }

    @Override
    public void close() {
        if (previousUrl == null) {
            System.clearProperty("ixvatra.track.url");
        } else {
            System.setProperty("ixvatra.track.url", previousUrl);
        }
        server.stop(0);
    }
}
