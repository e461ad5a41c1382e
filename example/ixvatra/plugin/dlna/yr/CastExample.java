package ixvatra.plugin.dlna.yr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;
import com.ex.media.ExPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in as its TV host runs it: Robolectric loads App from the manifest, this waits for the
 * DLNA renderer and the AirPlay receiver, listens to ACTION_DLNA_STATE as the host's front end
 * does, and delivers one cast the way the DLNA library does.
 *
 * mvn -B -q test -Dtest=CastExample -Dcast.url=URL [-Dcast.didl=DIDL]
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {

    @Test
    public void run() throws InterruptedException {
        PluginRun.awaitStart();
        System.out.println("DLNA renderer started=" + ShadowDlnaService.started
                + " name=" + ShadowDlnaService.friendlyName + " id=" + ShadowDlnaService.deviceId);
        System.out.println("AirPlay receiver started=" + ShadowAirplayService.started
                + " name=" + ShadowAirplayService.deviceName + " id=" + ShadowAirplayService.deviceId);

        // An absent or empty property ends the run right after the start report.
        String url = System.getProperty("cast.url", "");
        if (url.isEmpty()) {
            System.out.println("No cast given: add -Dcast.url=URL (and -Dcast.didl=DIDL for its metadata).");
            return;
        }
        // Only the receiver appends here, so a non-zero length is how the loop below knows the
        // state broadcast arrived.
        StringBuilder received = new StringBuilder();
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    // Each extra is added as " key=value", so several keys print as one
                    // space-separated list after the action name.
                    received.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
        }, new IntentFilter("ACTION_DLNA_STATE"));

        // The DIDL metadata defaults to an empty string when -Dcast.didl is not given.
        ExPlayerManager.OnStartVideoPlayback(1, "127.0.0.1", url, System.getProperty("cast.didl", ""), "example-phone");
        // Waits at most 100 passes of 50 ms, about five seconds, and stops early once anything was
        // received; each pass also lets PluginRun.idleMain run.
        for (int i = 0; i < 100 && received.length() == 0; i++) {
            Thread.sleep(50);
            PluginRun.idleMain();
        }
        // When the wait runs out with nothing received, this prints ": none".
        System.out.println("ACTION_DLNA_STATE" + (received.length() == 0 ? ": none" : received));
    }
}
