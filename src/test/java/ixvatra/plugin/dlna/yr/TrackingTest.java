package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ex.dlna.ShadowDlnaService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dradelor.sdk.huan.log.HLog;
import ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin.EsDlnaExceptionEvent;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void startPostsInitAndErrorEventsAsJsonToTheTrackingUrl() throws Exception {
        PluginRun.awaitStart();
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String previous = System.getProperty("ixvatra.track.url");
        System.setProperty("ixvatra.track.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
        try {
            ShadowDlnaService.nextStartResult = -1;
            new DlnaManager(App.getApp()).startDlna();

            Map<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < 2; i++) {
                String body = bodies.poll(10, TimeUnit.SECONDS);
                assertNotNull(body);
                JSONObject json = new JSONObject(body);
                byId.put(json.getString("id"), json);
            }
            assertEquals("click", byId.get("CAST_SDK_INIT").getString("type"));
            assertEquals("exception", byId.get("DLNA_ERROR").getString("type"));
            assertEquals("-1", byId.get("DLNA_ERROR").getString("pageId"));
        } finally {
            System.setProperty("ixvatra.track.url", previous);
            server.stop(0);
        }
    }

    @Test
    public void unreachableUrlIsLoggedWithoutBlockingTheCaller() throws InterruptedException {
        long begin = System.nanoTime();
        new EsDlnaExceptionEvent().id("MIRROR_CAST_TIME").putWithSourceId("time", "12").upload("http://127.0.0.1:9/track");
        assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(1));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        long deadline = System.currentTimeMillis() + 10000;
        while (HLog.getLines(today).stream().noneMatch(line -> line.contains("MIRROR_CAST_TIME upload error"))) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
