/*
 * After onNextEvent, returns positions that step toward the end across successive computePosition
 * calls, then a stop status once the end has been returned. computePosition stores the position
 * and duration it returned, and computePlayerStatus compares them, so the status follows the
 * latest position call. Only reset clears the active flag.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

import java.util.concurrent.atomic.AtomicInteger;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class NextEpIqiyi implements INextEp {
    private volatile boolean mActive;
    private long mLastReturnPosition;
    private long mDurationPosition;
    private final AtomicInteger mCallCount = new AtomicInteger(0);

    private static final int PLAY_STATE_STOP = 2;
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
        this.mLastReturnPosition = 0;
        this.mDurationPosition = 0;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public long computePosition(long rawPosition, long duration) {
        long position;

        if (!mActive || duration <= 0) {
            position = rawPosition;
        } else {
            // The counter restarts on each onNextEvent; e.g. duration 60000 yields 50000, then
            // 55000, then 60000 on every later call.
            int count = mCallCount.incrementAndGet();
            if (count == 1) {
                // Clamped at 0, so a duration of 3000 gives 0 rather than a negative value.
                position = Math.max(0, duration - 10000);
            } else if (count == 2) {
                position = Math.max(0, duration - 5000);
            } else {
                position = duration;
            }
        }

        mLastReturnPosition = position;
        mDurationPosition = duration;
        PluginLogger.d("NextEp", "computePosition " + position + " / " + duration);
        return position;
    }

    @Override
    public int computePlayerStatus(int rawStatus) {
        // Stop needs a positive stored position equal to the stored duration; a passed-through raw
        // position that equals the duration also matches.
        if (mActive && mLastReturnPosition > 0 && mLastReturnPosition == mDurationPosition) {
            PluginLogger.d("NextEp", "computePlayerStatus STOPPED");
            return PLAY_STATE_STOP;
        }
        return rawStatus;
    }
}
