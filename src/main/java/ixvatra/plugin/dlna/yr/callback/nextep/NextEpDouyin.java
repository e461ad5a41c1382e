/*
 * After onNextEvent, reports a position at or past the end together with a playing status, for up
 * to 20 seconds. computePosition chooses the position from the value it returned on the previous
 * call and clears the flag once the timeout has passed. computePlayerStatus only reads the flag,
 * so it keeps forcing playing until a later position call notices the timeout.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

import android.os.SystemClock;

public class NextEpDouyin implements INextEp {
    private volatile boolean mForceComplete;
    private long mLastReturnPosition;
    private long mForceCompleteTimestamp;

    private static final int PLAY_STATE_PLAYING = 1;
    private static final long FORCE_COMPLETE_TIMEOUT_MS = 20000;
    private static final long FORCE_COMPLETE_OVERSHOOT_MS = 1;

    @Override
    public void onNextEvent() {
        this.mForceComplete = true;
        this.mForceCompleteTimestamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void reset() {
        this.mForceComplete = false;
        this.mLastReturnPosition = 0;
    }

    @Override
    public boolean isActive() {
        return mForceComplete;
    }

    @Override
    public long computePosition(long rawPosition, long duration) {
        long position = rawPosition;

        if (mForceComplete && duration > 0) {
            long nowMs = SystemClock.elapsedRealtime();
            if (nowMs - mForceCompleteTimestamp > FORCE_COMPLETE_TIMEOUT_MS) {
                mForceComplete = false;
            } else if (mLastReturnPosition >= 1000) {
                position = duration + FORCE_COMPLETE_OVERSHOOT_MS;
            } else {
                // Lift the position to at least 2000, or to the whole duration if that is shorter:
                // raw 300 with duration 60000 gives 2000.
                long target = Math.min(2000, duration);
                position = Math.max(position, target);
            }
        }

        mLastReturnPosition = position;
        return position;
    }

    @Override
    public int computePlayerStatus(int rawStatus) {
        return (mForceComplete && rawStatus != PLAY_STATE_PLAYING)
                ? PLAY_STATE_PLAYING : rawStatus;
    }
}
