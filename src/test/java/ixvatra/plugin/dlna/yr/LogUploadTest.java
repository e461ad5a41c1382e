/*
 * Drives log upload through broadcasts. ACTION_UPLOAD_LOG is sent, and the answer on
 * ACTION_UPLOAD_LOG_RESULT carries a state and, on failure, an error code and a message. With
 * today's log present the first upload succeeds; after HLog.clear the second must fail with
 * ERROR_NO_LOG and name today's date. PluginLogger.send with no days must call onSendCancel.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import dradelor.sdk.huan.log.HLog;
import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void uploadBroadcastAnswersWithTheOutcomeForToday() throws InterruptedException {
        PluginRun.awaitStart();
        assertEquals(App.STATE_SUCCESS, upload().getStringExtra(App.EXTRA_UPLOAD_STATE));

        // Tracking uploads log from threads of their own: let them end before the log is emptied.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EsDlnaTrack")) {
                // join has no timeout: the test waits for as long as any such thread runs.
                thread.join();
            }
        }
        HLog.clear();
        Intent fail = upload();
        assertEquals(App.STATE_FAIL, fail.getStringExtra(App.EXTRA_UPLOAD_STATE));
        assertEquals(HLog.ERROR_NO_LOG, fail.getIntExtra(App.EXTRA_ERROR_CODE, 0));
        // The failure message must contain today's date in the yyyy-MM-dd pattern and the default
        // locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(fail.getStringExtra(App.EXTRA_ERROR_MSG).contains(today));
    }

    @Test
    public void sendWithNoDaysIsCancelled() {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The listener overrides only onSendCancel.
        PluginLogger.send(new String[0], new PluginLogger.SendListener() {
            @Override
            public void onSendCancel() {
                cancelled.set(true);
            }
        });
        // Read right after send returns, with no wait, so the cancel must come before send
        // returns.
        assertTrue(cancelled.get());
    }

    /**
     * Waits on no clock: the answer must have arrived by the time idleMain has run the main
     * looper's work, or null is returned.
     */
    private Intent upload() {
        AtomicReference<Intent> result = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent);
            }
        };
        // Registered before the broadcast is sent, so the answer cannot come before a receiver
        // exists.
        App.getApp().registerReceiver(receiver, new IntentFilter(App.ACTION_UPLOAD_LOG_RESULT));
        App.getApp().sendBroadcast(new Intent(App.ACTION_UPLOAD_LOG));
        PluginRun.idleMain();
        App.getApp().unregisterReceiver(receiver);
        return result.get();
    }
}
