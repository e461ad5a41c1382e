// Stand-in for the host SDK's InitConfig: the host's start-up settings. It holds the channel the
// host was built for (never null, "" when unset; a test sets it with setChannel) and the device
// name the plug-in announces.
package dradelor.sdk.core;

public class InitConfig {

    private static final InitConfig DEFAULT = new InitConfig();

    private volatile String channel = "";
    private volatile String deviceName;

    public static InitConfig getDefault() {
        return DEFAULT;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel == null ? "" : channel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
