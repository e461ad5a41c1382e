/*
 * Checks that App's start brings up both receivers under the uuid stored in "dlna_config", and
 * that both use one friendly name that InitConfig also holds. A second startDlna from a new
 * DlnaManager must start DLNA again under the same id.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dradelor.sdk.core.InitConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startPublishesBothReceiversUnderTheStoredIdAndName() {
        PluginRun.awaitStart();

        String id = App.getApp().getSharedPreferences("dlna_config", Context.MODE_PRIVATE).getString("uuid", null);
        // The uuid must come from the start itself, since each Robolectric test begins with empty
        // preferences.
        assertNotNull(id);
        assertTrue(ShadowDlnaService.started);
        assertTrue(ShadowAirplayService.started);
        assertEquals(id, ShadowDlnaService.deviceId);
        assertEquals(id, ShadowAirplayService.deviceId);
        String name = ShadowDlnaService.friendlyName;
        // The name must be the fixed prefix, an underscore and lowercase hex digits, possibly
        // none; the name is also the failure message, so a mismatch shows it.
        assertTrue(name, name.matches("示例电视_[0-9a-f]*"));
        assertEquals(name, ShadowAirplayService.deviceName);
        assertEquals(name, InitConfig.getDefault().getDeviceName());

        new DlnaManager(App.getApp()).startDlna();

        // Two starts: one made by App at launch and one by the manager just above.
        assertEquals(2, ShadowDlnaService.startCount);
        assertEquals(id, ShadowDlnaService.deviceId);
        assertEquals(id, ShadowAirplayService.deviceId);
    }
}
