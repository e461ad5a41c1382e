/*
 * Checks how a change of Wi-Fi address reaches the receivers. connectTo swaps the address the
 * shadowed GatewayUtils reports, marks the active network as Wi-Fi, calls onAvailable on every
 * registered NetworkCallback and then runs the main looper. A new third octet with the same last
 * octet leaves both receivers alone. A new last octet stops DLNA and un-inits AirPlay, then starts
 * both again under a name ending in that octet. The second test checks that such a re-init gets
 * its own AirPlay retry 4000 ms later.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import ixvatra.plugin.dlna.yr.utils.GatewayUtils;

/**
 * GatewayUtils reads the machine's interfaces through java.net.NetworkInterface, which a test
 * cannot change: here a shadow gives the Wi-Fi address instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkChangeTest.ShadowGatewayUtils.class, instrumentedPackages = "ixvatra.plugin.dlna.yr.utils.GatewayUtils")
public class NetworkChangeTest {

    @Implements(value = GatewayUtils.class, isInAndroidSdk = false)
    public static class ShadowGatewayUtils {
        static volatile String wlan0 = "192.168.1.23";

        @Implementation
        protected static Map<String, String> getIp(Context context) {
            // Only a wlan0 entry is reported, with the current test address.
            return Collections.singletonMap("wlan0", wlan0);
        }
    }

    @After
    public void restoreAddress() {
        ShadowGatewayUtils.wlan0 = "192.168.1.23";
    }

    @Test
    public void aNewAddressSuffixRestartsBothReceiversUnderTheNewName() {
        PluginRun.awaitStart();
        // The name ends in _23, the last octet of the default address 192.168.1.23.
        assertEquals("示例电视_23", ShadowDlnaService.friendlyName);
        int starts = ShadowDlnaService.startCount;
        int stops = ShadowDlnaService.stopCount;
        int inits = ShadowAirplayService.initCount;
        int unInits = ShadowAirplayService.unInitCount;

        connectTo("192.168.2.23");
        assertEquals(starts, ShadowDlnaService.startCount);
        assertEquals(stops, ShadowDlnaService.stopCount);
        assertEquals(inits, ShadowAirplayService.initCount);

        // The last octet becomes 57: one stop and one un-init, then one start and one init, and
        // both names end in _57.
        connectTo("192.168.2.57");
        assertEquals(stops + 1, ShadowDlnaService.stopCount);
        assertEquals(unInits + 1, ShadowAirplayService.unInitCount);
        assertEquals(starts + 1, ShadowDlnaService.startCount);
        assertEquals(inits + 1, ShadowAirplayService.initCount);
        assertEquals("示例电视_57", ShadowDlnaService.friendlyName);
        assertEquals("示例电视_57", ShadowAirplayService.deviceName);
    }

    @Test
    public void aReInitAfterANetworkChangeGetsAnAirPlayRetryOfItsOwn() {
        PluginRun.awaitStart();
        // The re-init and its retry both fail: that re-init has used its retry.
        ShadowAirplayService.nextInitResult = 1;
        connectTo("192.168.1.57");
        ShadowAirplayService.nextInitResult = 1;
        idleFor(4000);
        // Read after the failed re-init and its failed retry, so the counts below belong to the
        // next re-init only.
        int inits = ShadowAirplayService.initCount;

        ShadowAirplayService.nextInitResult = 1;
        connectTo("192.168.1.58");
        idleFor(4000);
        // Two more inits: the re-init for .58, which fails, and its retry 4000 ms later, which
        // succeeds.
        assertEquals(inits + 2, ShadowAirplayService.initCount);
        assertTrue(ShadowAirplayService.started);
    }

    /** The active network becomes Wi-Fi and the registered callbacks hear of it, as from Android. */
    private static void connectTo(String address) {
        ShadowGatewayUtils.wlan0 = address;
        ConnectivityManager cm = App.getApp().getSystemService(ConnectivityManager.class);
        // Capabilities made through Robolectric that carry only TRANSPORT_WIFI.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The network the manager already reports as active gets the Wi-Fi capabilities, and the
        // callbacks are handed that same Network.
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        // Work the callbacks post to the main thread runs here, before the caller asserts.
        PluginRun.idleMain();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
