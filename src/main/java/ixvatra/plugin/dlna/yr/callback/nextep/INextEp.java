/*
 * Lets implementations rewrite raw position and status once onNextEvent arms them.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

public interface INextEp {
    void onNextEvent();

    void reset();

    boolean isActive();

    long computePosition(long rawPosition, long duration);

    int computePlayerStatus(int rawStatus);
}
