package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ex.airplay.ShadowAirplayService;
import com.ex.controller.ExPlayerController;
import com.ex.dlna.ShadowDlnaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import dradelor.sdk.core.InitConfig;
import ixvatra.plugin.dlna.yr.utils.FileKVStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameAndWhiteListTest {

    /**
     * A private-range address used both to add to and to remove from the allowed list.
     */
    private static final String IP = "192.168.1.50";

    @Test
    public void aRenameRepublishesTheStoredNameAndAnEmptyOneFallsBack() {
        PluginRun.awaitStart();
        // Kept before any rename so the fallback check has the start name to compare with.
        String startName = ShadowDlnaService.friendlyName;

        rename("客厅电视");
        assertEquals("客厅电视", ShadowDlnaService.republishedName);
        assertEquals("客厅电视", ShadowAirplayService.deviceName);
        assertEquals("客厅电视", InitConfig.getDefault().getDeviceName());

        // An empty stored name counts as no custom name, so the name from start is published
        // again.
        rename("");
        assertEquals(startName, ShadowDlnaService.republishedName);
        assertEquals(startName, ShadowAirplayService.deviceName);
        assertEquals(startName, InitConfig.getDefault().getDeviceName());
    }

    @Test
    public void aManagerStartedTwiceAnswersARenameOnce() {
        PluginRun.awaitStart();
        DlnaManager manager = new DlnaManager(App.getApp());
        manager.startDlna();
        // Read after the first start so only this rename's republishes are counted; other managers
        // answer too, so the test compares two differences instead of expecting 1.
        int before = ShadowDlnaService.republishCount;
        rename("客厅电视");
        int answers = ShadowDlnaService.republishCount - before;

        // A second start of the same manager must not add another rename receiver, so the count
        // per rename stays the same.
        manager.startDlna();
        before = ShadowDlnaService.republishCount;
        rename("客厅电视");
        assertEquals(answers, ShadowDlnaService.republishCount - before);
    }

    @Test
    public void aRenameKeepsADlnaStartedDisabledFiltered() {
        PluginRun.awaitStart();
        // Per the test name, this start has DLNA disabled and the filter on; ipFilter 1 is the
        // same value enableWhiteList sets further down.
        new DlnaManager(App.getApp()).startDlna(false, true);
        assertEquals(1, ShadowDlnaService.ipFilter);

        // The plug-in's own manager (DLNA enabled) answers the rename first, this one last.
        rename("客厅电视");
        // The rename must leave the filter this manager set in place.
        assertEquals(1, ShadowDlnaService.ipFilter);
    }

    @Test
    public void whiteListBroadcastsSetTheFilterAndTheAllowedAddresses() {
        PluginRun.awaitStart();
        DlnaManager manager = new DlnaManager(App.getApp());
        manager.startDlna();
        // The manager keeps its controller, which lists the allowed addresses, to itself.
        ExPlayerController controller = ReflectionHelpers.getField(manager, "controller");

        // The "action" key picks the operation; the other keys carry its argument.
        handleDlna("{\"action\":\"enableWhiteList\",\"status\":true}");
        assertEquals(1, ShadowDlnaService.ipFilter);
        assertEquals(1, ShadowAirplayService.whiteListMode);

        handleDlna("{\"action\":\"addIpToWhiteList\",\"ip\":\"" + IP + "\"}");
        assertEquals(Collections.singleton(IP), ShadowDlnaService.allowedIps);
        assertEquals(Collections.singleton(0x3201A8C0L), ShadowAirplayService.allowedAddresses);
        assertEquals(Collections.singletonList(IP), controller.getIpList());

        handleDlna("{\"action\":\"removeIpFromWhiteList\",\"ip\":\"" + IP + "\"}");
        assertTrue(ShadowDlnaService.allowedIps.isEmpty());
        assertTrue(ShadowAirplayService.allowedAddresses.isEmpty());
        assertTrue(controller.getIpList().isEmpty());
    }

    @Test
    public void malformedWhiteListDataChangesNothing() {
        PluginRun.awaitStart();

        handleDlna("enableWhiteList");
        handleDlna("{\"action\":\"enableWhiteList\"}");
        handleDlna("{\"action\":\"addIpToWhiteList\",\"address\":\"" + IP + "\"}");

        assertEquals(0, ShadowDlnaService.ipFilter);
        assertEquals(0, ShadowAirplayService.whiteListMode);
        assertTrue(ShadowDlnaService.allowedIps.isEmpty());
        assertTrue(ShadowAirplayService.allowedAddresses.isEmpty());
    }

    @Test
    public void aPrivateChannelTurnsTheFilterOnAtStart() {
        PluginRun.awaitStart();
        // The channel is global InitConfig state, so finally sets it back even if the start
        // throws, keeping later tests on the default channel.
        InitConfig.getDefault().setChannel("private_hotel");
        try {
            new DlnaManager(App.getApp()).startDlna();
        } finally {
            InitConfig.getDefault().setChannel("");
        }

        assertEquals(1, ShadowDlnaService.ipFilter);
        assertEquals(1, ShadowAirplayService.whiteListMode);
    }

    private static void rename(String name) {
        // Stored before the broadcast, because the receiver reads the name from this store.
        new FileKVStore(App.getApp(), "dlna_name_kv_store").putString("dlna_name", name);
        LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(new Intent("ACTION_UPDATE_DEVICE_NAME"));
        PluginRun.idleMain();
    }

    private static void handleDlna(String data) {
        // The JSON travels as the "data" extra of a "handleDlna" broadcast.
        Intent intent = new Intent("handleDlna").putExtra("data", data);
        LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(intent);
        PluginRun.idleMain();
    }
}
