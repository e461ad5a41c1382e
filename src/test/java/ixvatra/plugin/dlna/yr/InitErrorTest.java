/*
 * Checks how a start is reported and retried when both receivers fail. The shadows' next results
 * are set to 1 so the DLNA start and the AirPlay init fail. The tracking server must then receive
 * DLNA_ERROR and AIRPLAY_ERROR, and the main looper's virtual clock is moved on to find the
 * AirPlay retry at exactly 4000 ms. The shadows' counters are static and carry over from earlier
 * starts and tests, so each test reads them first and asserts only on differences.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InitErrorTest {

    private TrackServer trackServer;

    @Before
    public void trackOnThisMachine() throws IOException {
        trackServer = new TrackServer();
    }

    @After
    public void closeTrackServer() {
        trackServer.close();
    }

    @Test
    public void initFailuresAreTrackedAndAirPlayIsRetriedFourSecondsLater() throws Exception {
        // App's own start must finish first, so that its counts and events do not mix with the
        // ones read here.
        PluginRun.awaitStart();
        int starts = ShadowDlnaService.startCount;
        int inits = ShadowAirplayService.initCount;
        // A result of 1 makes only the next call fail: the retry below succeeds without this value
        // being set again.
        ShadowDlnaService.nextStartResult = 1;
        ShadowAirplayService.nextInitResult = 1;

        new DlnaManager(App.getApp()).startDlna();
        assertFalse(ShadowDlnaService.started);
        assertFalse(ShadowAirplayService.started);
        trackServer.await("DLNA_ERROR");
        trackServer.await("AIRPLAY_ERROR");

        // After 3999 ms only the first, failed init has run; one more millisecond brings the total
        // to 4000 ms and runs the retry.
        idleFor(3999);
        assertEquals(inits + 1, ShadowAirplayService.initCount);
        idleFor(1);
        // After 4000 ms there are two DLNA starts and two inits, and both receivers report
        // started.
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
        // The count is read after the first failed init, so inits + 1 below counts only its retry.
        int inits = ShadowAirplayService.initCount;

        ShadowAirplayService.nextInitResult = 1;
        idleFor(4000);
        assertEquals(inits + 1, ShadowAirplayService.initCount);
        assertEquals("airplay服务不可用", ShadowToast.getTextOfLatestToast());
        ShadowAirplayService.nextInitResult = 1;
        // Eight more seconds bring no further init: a failing retry is not retried again for the
        // same start.
        idleFor(8000);
        assertEquals(inits + 1, ShadowAirplayService.initCount);

        // A new start meets the failure still pending and gets a retry of its own.
        manager.startDlna();
        idleFor(4000);
        // The start's own init fails, since the pending result is still unused, and its retry 4000
        // ms later succeeds: two more inits.
        assertEquals(inits + 3, ShadowAirplayService.initCount);
        assertTrue(ShadowAirplayService.started);
    }

    /**
     * Advances the paused main looper's clock and runs every task due in that span, so a 4000 ms
     * delay passes at once.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
