/*
 * Holds one cast event's payload as an untyped Object; readers cast getData themselves, and
 * toString shows the payload's own toString.
 */
package ixvatra.plugin.dlna.yr.bean;

/**
 * Carries one parsed cast event; the data is a MediaModel for a DLNA playback.
 */
public class Event {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Event{data=" + data + "}";
    }
}
