package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InitErrorTest {

    private final List<String> tracked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String trackUrl;

    @Before
    public void trackOnThisMachine() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tracked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        trackUrl = System.setProperty("ixvatra.track.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void restoreTrackUrl() {
        if (trackUrl == null) {
            System.clearProperty("ixvatra.track.url");
        } else {
            System.setProperty("ixvatra.track.url", trackUrl);
        }
        server.stop(0);
    }

    @Test
    public void initFailuresAreTrackedAndAirPlayIsRetriedFourSecondsLater() {
        PluginRun.awaitStart();
        int starts = ShadowDlnaService.startCount;
        int inits = ShadowAirplayService.initCount;
        ShadowDlnaService.nextStartResult = 1;
        ShadowAirplayService.nextInitResult = 1;

        new DlnaManager(App.getApp()).startDlna();
        assertFalse(ShadowDlnaService.started);
        assertFalse(ShadowAirplayService.started);
        awaitTracked("DLNA_ERROR");
        awaitTracked("AIRPLAY_ERROR");

        idleFor(3999);
        assertEquals(inits + 1, ShadowAirplayService.initCount);
        idleFor(1);
        assertEquals(starts + 2, ShadowDlnaService.startCount);
        assertEquals(inits + 2, ShadowAirplayService.initCount);
        assertTrue(ShadowDlnaService.started);
        assertTrue(ShadowAirplayService.started);
    }

    @Test
    public void aLastingAirPlayFailureIsRetriedOncePerStart() {
        PluginRun.awaitStart();
        DlnaManager manager = new DlnaManager(App.getApp());
        ShadowAirplayService.nextInitResult = 1;
        manager.startDlna();
        int inits = ShadowAirplayService.initCount;

        ShadowAirplayService.nextInitResult = 1;
        idleFor(4000);
        assertEquals(inits + 1, ShadowAirplayService.initCount);
        assertEquals("airplay服务不可用", ShadowToast.getTextOfLatestToast());
        ShadowAirplayService.nextInitResult = 1;
        idleFor(8000);
        assertEquals(inits + 1, ShadowAirplayService.initCount);

        // A new start meets the failure still pending and gets a retry of its own.
        manager.startDlna();
        idleFor(4000);
        assertEquals(inits + 3, ShadowAirplayService.initCount);
        assertTrue(ShadowAirplayService.started);
    }

    private void awaitTracked(String id) {
        long deadline = System.currentTimeMillis() + 10000;
        while (tracked.stream().noneMatch(body -> body.contains("\"id\":\"" + id + "\""))) {
            if (System.currentTimeMillis() > deadline) {
                fail(id + " was not tracked: " + tracked);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
