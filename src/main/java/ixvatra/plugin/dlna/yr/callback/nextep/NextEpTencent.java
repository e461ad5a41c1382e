/*
 * After onNextEvent, returns three positions that step to the end on successive computePosition
 * calls, then disarms itself; while armed, any status other than playing is reported as playing.
 * No position is stored, and the flag set by onNextEvent is cleared either by the third position
 * call or by reset.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

import java.util.concurrent.atomic.AtomicInteger;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class NextEpTencent implements INextEp {
    private volatile boolean mActive;
    private final AtomicInteger mCallCount = new AtomicInteger(0);

    private static final int PLAY_STATE_PLAYING = 1;

    @Override
    public void onNextEvent() {
        this.mActive = true;
        this.mCallCount.set(0);
    }

    @Override
    public void reset() {
        this.mActive = false;
        this.mCallCount.set(0);
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public long computePosition(long rawPosition, long duration) {
        if (!mActive || duration <= 0) {
            PluginLogger.d("NextEp", "computePosition pass-through: " + rawPosition + ", duration=" + duration);
            return rawPosition;
        }
        // E.g. duration 60000: the first call gives 50000, the second 55000 and the third 60000,
        // each clamped at 0.
        int count = mCallCount.incrementAndGet();
        if (count == 1) {
            PluginLogger.d("NextEp", "computePosition step1: " + Math.max(0, duration - 10000));
            return Math.max(0, duration - 10000);
        } else if (count == 2) {
            PluginLogger.d("NextEp", "computePosition step2: " + Math.max(0, duration - 5000));
            return Math.max(0, duration - 5000);
        } else {
            // Disarming here makes the fourth and later calls pass raw positions through and stops
            // status from being forced.
            mActive = false;
            PluginLogger.d("NextEp", "computePosition final: " + duration);
            return duration;
        }
    }

    @Override
    public int computePlayerStatus(int rawStatus) {
        return (mActive && rawStatus != PLAY_STATE_PLAYING)
                ? PLAY_STATE_PLAYING : rawStatus;
    }
}
