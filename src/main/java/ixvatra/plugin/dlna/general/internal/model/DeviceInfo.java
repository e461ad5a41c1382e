/*
 * Holds a device's name, url and uuid in public mutable fields. The no-argument constructor leaves
 * all three null.
 */
package ixvatra.plugin.dlna.general.internal.model;

public final class DeviceInfo {
    public String name;
    public String url;
    public String uuid;

    public DeviceInfo() {
    }

    public DeviceInfo(String name, String url, String uuid) {
        this.name = name;
        this.url = url;
        this.uuid = uuid;

    }
}
