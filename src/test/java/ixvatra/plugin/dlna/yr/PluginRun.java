/*
 * Waits for App's own start by polling every 20 ms until the DLNA shadow has started at least once
 * and no thread is inside DlnaManager.startDlna. It fails after 20 s, then runs the main looper's
 * pending tasks. idleMain is what tests call after each step that posts work to the main thread.
 */
package ixvatra.plugin.dlna.yr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ex.dlna.ShadowDlnaService;

/**
 * The host's side of a test: App.onCreate (run by Robolectric from the manifest) starts
 * DlnaManager on a thread of its own; this waits until that start has run through.
 */
public final class PluginRun {

    private PluginRun() {
    }

    public static void awaitStart() {
        long deadline = System.currentTimeMillis() + 20000;
        // A start count above zero alone is not enough: startDlna can still be running after the
        // DLNA start has been counted.
        while (ShadowDlnaService.startCount == 0 || isStarting()) {
            if (System.currentTimeMillis() > deadline) {
                fail("DlnaManager.startDlna did not finish");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idleMain();
    }

    public static void idleMain() {
        // Runs the tasks already due on the paused main looper without moving its clock on, so
        // delayed retries stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isStarting() {
        // A snapshot of every live thread's stack; a startDlna frame on any thread, a test's own
        // start included, counts as starting.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(DlnaManager.class.getName()) && frame.getMethodName().equals("startDlna")) {
                    return true;
                }
            }
        }
        return false;
    }
}
