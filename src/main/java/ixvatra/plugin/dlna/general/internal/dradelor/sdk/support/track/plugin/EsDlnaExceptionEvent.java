/*
 * Tracking event that reports the type "exception"; all building and posting comes from
 * EsDlnaTrackEvent.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin;

/**
 * An exception event, such as DLNA_ERROR or AIRPLAY_ERROR.
 */
public class EsDlnaExceptionEvent extends EsDlnaTrackEvent {
    public EsDlnaExceptionEvent() {
        super("exception");
    }
}
