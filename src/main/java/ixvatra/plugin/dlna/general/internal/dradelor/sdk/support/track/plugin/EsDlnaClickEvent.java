/*
 * Tracking event that reports the type "click"; all building and posting comes from
 * EsDlnaTrackEvent.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin;

/**
 * A click (usage) event, such as CAST_SDK_INIT.
 */
public class EsDlnaClickEvent extends EsDlnaTrackEvent {
    public EsDlnaClickEvent() {
        super("click");
    }
}
