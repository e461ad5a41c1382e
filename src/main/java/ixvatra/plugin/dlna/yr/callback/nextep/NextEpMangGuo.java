/*
 * After onNextEvent, returns the full duration as the position whenever the duration is positive,
 * and a stop status once that value has been returned. computePosition stores what it returned for
 * computePlayerStatus to compare, so the status follows the latest position call. Only reset
 * clears the flag and the stored values.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

import java.util.concurrent.atomic.AtomicInteger;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class NextEpMangGuo implements INextEp {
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

        // A zero or negative duration passes the raw position through even while active.
        if (!mActive || duration <= 0) {
            position = rawPosition;
        } else {
            position = duration;
        }

        mLastReturnPosition = position;
        mDurationPosition = duration;
        PluginLogger.d("NextEp", "computePosition " + position + " / " + duration);
        return position;
    }

    @Override
    public int computePlayerStatus(int rawStatus) {
        // E.g. duration 60000 returns 60000, so the status becomes 2; after reset both stored
        // values are 0 and the raw status is kept.
        if (mActive && mLastReturnPosition > 0 && mLastReturnPosition == mDurationPosition) {
            PluginLogger.d("NextEp", "computePlayerStatus STOPPED");
            return PLAY_STATE_STOP;
        }
        return rawStatus;
    }
}
