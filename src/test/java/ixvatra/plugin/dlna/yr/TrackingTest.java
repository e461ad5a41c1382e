/*
 * Checks the tracking events. A start whose DLNA start result is -1 must post CAST_SDK_INIT with
 * type click and DLNA_ERROR with type exception and pageId "-1". An upload to an address that
 * cannot be reached must return within 1 s, and the failure must show up in today's HLog lines
 * within 10 s.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ex.dlna.ShadowDlnaService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dradelor.sdk.huan.log.HLog;
import ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin.EsDlnaExceptionEvent;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void startPostsInitAndErrorEventsAsJsonToTheTrackingUrl() throws Exception {
        // App's own start is over before the server sets the URL, so the events matched come from
        // the start below.
        PluginRun.awaitStart();
        try (TrackServer server = new TrackServer()) {
            ShadowDlnaService.nextStartResult = -1;
            new DlnaManager(App.getApp()).startDlna();

            assertEquals("click", server.await("CAST_SDK_INIT").getString("type"));
            JSONObject error = server.await("DLNA_ERROR");
            assertEquals("exception", error.getString("type"));
            // pageId carries the start result set above, -1, as a string.
            assertEquals("-1", error.getString("pageId"));
        }
    }

    @Test
    public void unreachableUrlIsLoggedWithoutBlockingTheCaller() throws InterruptedException {
        long begin = System.nanoTime();
        new EsDlnaExceptionEvent().id("MIRROR_CAST_TIME").putWithSourceId("time", "12").upload("http://127.0.0.1:9/track");
        // Returning in under a second shows the sending is done off the calling thread.
        assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(1));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        long deadline = System.currentTimeMillis() + 10000;
        // The error line is written later, on another thread, so it is polled for; the assertion
        // ends the test after 10 s.
        while (HLog.getLines(today).stream().noneMatch(line -> line.contains("MIRROR_CAST_TIME upload error"))) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
